/*
 * Builds and decodes the ranking-list API call on top of ApiLoader. request() checks its
 * arguments, packs them into a Bundle and starts the loader. buildParams() later reads the same
 * Bundle keys back into HTTP parameters and records the period. decodeResult() hands the response
 * text to the parser that ListFragmentFactory makes for the genre-ranking type. getSearchPeriod()
 * returns the period seen by the last buildParams() call, so it is null until parameters have been
 * built.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.fragment.ListFragmentFactory;
import jp.co.renbezo.jml.fragment.LyricLinkSource;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.JmlUtil;

/**
 * 急上昇、ランキング取得
 */
public class RankingRequest extends ApiLoader {

	/**
	 * Overwritten from the loader arguments on every buildParams() call.
	 */
	private String searchPeriod = null;

	@Override
	public Object decodeResult(int id, Bundle args, String result) {
		return parseRankingList(id, args, result);
	}
	
	public RankingRequest(final BaseScreenFragment listener) {
		super(listener);
	}

	@Override
	public String getUrl(int id) {
		String url = ApiUrls.getProxyUrl() + super.getString(R.string.api_url_ranking_list);
		return url;
	}

	@Override
	public List<HttpParam> buildParams(int id, Bundle args) {
		// No parameters are built without arguments; request() always supplies a Bundle.
		if (args == null) {
			return null;
		}

		List<HttpParam> paramList = new ArrayList<HttpParam>();
		
		// パラメタ値を設定する。
		paramList.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
		
		// 種類 ( kind )
		String kind = args.getString("KEY_ARGUMENT_KIND");
		paramList.add(new TextParam(super.getString(R.string.api_request_key_ranking_list_kind), kind));
		
		// ランキングID(ranking_id)
		if ((kind != null) && !kind.equals("all")) {
			paramList.add(new TextParam(super.getString(R.string.api_request_key_ranking_list_ranking_id),
					Integer.valueOf(args.getInt("KEY_ARGUMENT_GENRE_ID"))));
		}
		
		// 期間(period)
		searchPeriod = args.getString("KEY_ARGUMENT_PERIOD");
		paramList.add(new TextParam(super.getString(R.string.api_request_key_ranking_list_period), searchPeriod));
		
		// ヒンダー番号開始(start) 固定(1です)
		paramList.add(new TextParam(super.getString(R.string.api_request_key_ranking_list_start), Integer.valueOf(1)));
		
		// ヒット件数(count)
		paramList.add(new TextParam(super.getString(R.string.api_request_key_ranking_list_count),
				Integer.valueOf(args.getInt("KEY_ARGUMENT_COUNT"))));
		
		// ランキング終了順位(end_rank)
		paramList.add(new TextParam(super.getString(R.string.api_request_key_ranking_list_end_rank),
				Integer.valueOf(args.getInt("KEY_ARGUMENT_END_RANK"))));
		
		String appId = String.valueOf(JmlUtil.getAppId());
		paramList.add(new TextParam(super.getString(R.string.api_request_key_ranking_list_app_id), appId));
		
		return paramList;
	}

	public List<RankedSong> parseRankingList(int id, Bundle args, String result) {
		LyricLinkSource creator = ListFragmentFactory.create(ListFragmentFactory.ListType.RANK_GENRE);
		List<RankedSong> rankingList = null;
		// When the factory gives no parser, or gives one whose class is named
		// "NewSongResponseParser", the response is not parsed and an empty list is returned
		// instead of null.
		if (creator != null && !creator.getClass().getSimpleName().equals("NewSongResponseParser")) {
			creator.loadLinks(super.getContext(), args, result);
			rankingList = creator.getLinks();
		}
		else {
			rankingList = new ArrayList<RankedSong>();
		}

		return rankingList;
	}
	public boolean request(int loaderId, int genreId, String period, int count, int endRank) {
		// Any invalid argument returns false without starting a loader; genre 0 is valid.
		if (loaderId < 0) return false;
		if (genreId < 0) return false;
		if (period == null || period.isEmpty()) return false;
		if (count <= 0) return false;
		if (endRank <= 0) return false;

		// 値を設定する。
		Bundle args = new Bundle();
		// For example, genreId 0 sends kind "all" and no ranking_id, while genreId 12 sends kind
		// "genre" with ranking_id 12.
		if (genreId == 0) {
			args.putString("KEY_ARGUMENT_KIND", "all");
		} else {
			args.putString("KEY_ARGUMENT_KIND", "genre");
			args.putInt("KEY_ARGUMENT_GENRE_ID", genreId);
		}
		args.putString("KEY_ARGUMENT_PERIOD", period);
		args.putInt("KEY_ARGUMENT_COUNT", count);
		args.putInt("KEY_ARGUMENT_END_RANK", endRank);
		
		// The boolean result is the one returned by ApiLoader.startLoader().
		return super.startLoader(loaderId, args);
	}
	
	public String getSearchPeriod() {
		return this.searchPeriod;
	}
}

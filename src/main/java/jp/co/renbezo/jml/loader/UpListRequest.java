/*
 * Fetches a surge or ranking list from the proxy API and decodes it with the parser that
 * ListFragmentFactory makes for the list type given at construction. buildParams() sends the kind
 * from the loader arguments, a fixed start of 1 and count of 2500, the app id, and a
 * server-selection value read from the app preferences. decodeResult() hands the response text to
 * parseUpList().
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.fragment.ListFragmentFactory;
import jp.co.renbezo.jml.fragment.LyricLinkSource;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.JmlUtil;

/**
 * 急上昇/ランキング取得
 */
public class UpListRequest extends ApiLoader {

	private final ListFragmentFactory.ListType listType;

	@Override
	public Object decodeResult(int id, Bundle args, String result) {
		return parseUpList(id, args, result);
	}
	
	public UpListRequest(final BaseScreenFragment listener, final ListFragmentFactory.ListType type) {
		super(listener);
		// Kept for parseUpList(), which asks the factory for a new parser of this type on every
		// decode.
		this.listType = type;
	}

	@Override
	public String getUrl(int id) {
		String url = ApiUrls.getProxyUrl() + super.getString(R.string.api_url_up_list);
		return url;
	}

	@Override
	public List<HttpParam> buildParams(int id, Bundle args) {
		// No parameters are built without arguments.
		if (args == null) {
			return null;
		}

		List<HttpParam> paramList = new ArrayList<HttpParam>();
		
		// パラメタ値を設定する。
		paramList.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
		
		/* 種類(kind) */
		paramList.add(new TextParam(
				super.getString(R.string.api_request_key_new_kind), args.getString("KEY_ARGUMENT_KIND")));
		
		/* start */
		paramList.add(new TextParam(super.getString(R.string.api_request_key_new_start), Integer.valueOf(1)));
		
		/* count */
		paramList.add(new TextParam(
				super.getString(R.string.api_request_key_new_count),
				Integer.valueOf(2500)));
		
		/* app_id */
		paramList.add(new TextParam(super.getString(R.string.api_request_key_new_app_id), JmlUtil.getAppId()));
		

		/* 処理実行先のサーバを制御 */
		paramList.add(new TextParam(super.getString(R.string.api_request_key_new_pre),
				Integer.valueOf(AppPreferences.getDebugFutureService(super.getContext()))));
		
		return paramList;
	}
	
	public List<RankedSong> parseUpList(int id, Bundle args, String result) {
		LyricLinkSource creator = ListFragmentFactory.create(listType);
		List<RankedSong> rankList = null;
		// When the factory gives no parser for the type, or gives one whose class is named
		// "RankingResponseParser", the response is not parsed and an empty list is returned
		// instead of null.
		if (creator != null && !creator.getClass().getSimpleName().equals("RankingResponseParser")) {
			creator.loadLinks(super.getContext(), args, result);
			rankList = creator.getLinks();
		}
		else {
			rankList = new ArrayList<RankedSong>();
		}

		return rankList;
	}

}

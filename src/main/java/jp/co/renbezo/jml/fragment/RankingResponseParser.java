/*
 * Parses a JSON genre ranking response into RankedSong entries with current and previous ranks,
 * which getLinks returns. loadLinks caps the number of entries by the response's hit count and the
 * caller's KEY_ARGUMENT_COUNT argument. It also ends early at the first entry whose rank is past
 * KEY_ARGUMENT_END_RANK. Keys are read from string resources through the Context, and args must be
 * supplied, since both limits are read from it.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.util.LyricUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RankingResponseParser implements LyricLinkSource {
	
	private List<RankedSong> songs;
	
	@Override
	public void loadLinks(Context context, Bundle args, String response) {
		// The list is reset on every call, so a null or empty response leaves getLinks returning
		// an empty list.
		this.songs = new ArrayList<RankedSong>();
		
		if ((null == context) || (null == response) || (response.isEmpty())) return;
		
		try {
			JSONObject jsonResponse = new JSONObject(response);
			
			// 抽出曲数を取得する(指定件数を上限とする)
			int hitCount = jsonResponse.getInt(context.getString(R.string.api_response_key_ranking_list_hit_count));
			// The smaller of the reported hit count and KEY_ARGUMENT_COUNT (default 300) is used;
			// for example, a reported 500 with no argument becomes 300.
			hitCount = (hitCount > args.getInt("KEY_ARGUMENT_COUNT", 300)) ? args.getInt("KEY_ARGUMENT_COUNT", 300) : hitCount;
			
			// ランキング一覧を取得する
			JSONArray jsonContents = jsonResponse.getJSONArray(context.getString(R.string.api_response_key_ranking_list_genre_ranking_list));
			
			// The loop also stops at the array's length, so a hit count larger than the actual
			// list never reads past its end.
			for (int i = 0; i < hitCount && i < jsonContents.length(); i++) {
				// 1つのJSONオブジェクトを取得
				JSONObject jsonPiece = jsonContents.getJSONObject(i);

				// 選曲番号を取得してみる
				long songNo = jsonPiece.getLong(context.getString(R.string.api_response_key_ranking_list_sel_song_no));
				
				// 曲名を取得してみる
		    	String songName = jsonPiece.getString(context.getString(R.string.api_response_key_ranking_list_song_name));
				
				// 歌手名を取得してみる
		    	String artistName = jsonPiece.getString(context.getString(R.string.api_response_key_ranking_list_artist_name));
		    	
				// The flags are reset for each entry and set only by the service type codes below;
				// two codes both set isHiragana, which feeds withHasRuby.
				boolean isKaraoke = false;
				boolean isHiragana = false;
				boolean isAlphabet = false;

				// サービス種別一覧を取得してみる
		    	JSONArray jsonServiceTypeList = jsonPiece.getJSONArray(context.getString(R.string.api_response_key_ranking_list_service_type_list));

		    	for (int k = 0; k < jsonServiceTypeList.length(); k++) {
		    		JSONObject jsonServiceType = jsonServiceTypeList.getJSONObject(k);
		    		String strServiceType = jsonServiceType.getString(context.getString(R.string.api_response_key_ranking_list_service_type));

		    		switch (strServiceType) {
					case "003000902":
						isHiragana = true;	break;
					case "003000903":
						isAlphabet = true;	break;
					case "003000904":
						isKaraoke = true;	break;
					case "003000905":
						isHiragana = true;	break;
					default:
						break;
					}
				}
				
		    	// タイアップ名を取得してみる
		    	String tieupName = LyricUtil.getTieupNames(jsonPiece);
		    	
                // パッケージ名を取得してみる
                String packageName = LyricUtil.getPackageNames(jsonPiece);
                
                // 画像情報を取得してみる
		    	String imageUrl = LyricUtil.getThumbnailUrl(jsonPiece.getJSONObject(context.getString(R.string.api_response_key_ranking_list_url_info)));
		    	
		    	// 順位を取得してみる
		    	int currRank = jsonPiece.getInt(context.getString(R.string.api_response_key_ranking_list_curr_rank));
		    	
		    	// 前回順位を取得してみる
		    	int prevRank = jsonPiece.getInt(context.getString(R.string.api_response_key_ranking_list_prev_rank));
		    	
		    	// 終了順位を超えたら打ち切る
		    	if (currRank > args.getInt("KEY_ARGUMENT_END_RANK", 99))
		    		return;
		    	// An entry is built only if its current rank is within KEY_ARGUMENT_END_RANK
		    	// (default 99). The first entry past it makes loadLinks return at once, keeping
		    	// only the entries before it; for example, with the default, rank 100 ends
		    	// parsing.
		    	RankedSong rankedSong = new RankedSong.Builder(songNo, songName, artistName, tieupName, imageUrl)
		    			.withAlbum(packageName)
		    			.withRank(currRank)
		    			.withPreRank(prevRank)
		    			.withHasLyricSync(isKaraoke)
		    			.withHasRuby(isHiragana)
		    			.withHasTranslation(isAlphabet).build();
		    	// The songs keep the order of the response array and are not re-sorted by rank.
		    	this.songs.add(rankedSong);
			}
		}
		catch(JSONException e) {
			// On any JSON error the user sees a toast, and the entries parsed before the failure
			// remain available through getLinks.
			Toast toast =
					Toast.makeText(context,
								   context.getString(R.string.msg_receive_data_err),
								   Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	@Override
	public List<RankedSong> getLinks() {
		return this.songs;
	}
}

/*
 * Turns a JSON new-release response into a list of RankedSong entries that getLinks returns.
 * loadLinks walks the response's publication groups and their contents, reads each song's number,
 * name, artist, service types, tie-up, package and thumbnail, and stops once hit count songs have
 * been added. The response keys come from string resources, so loadLinks needs a non-null Context.
 * A JSON error shows a toast and keeps the songs parsed before it.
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

class NewSongResponseParser implements LyricLinkSource {
	
	private List<RankedSong> songs;
	
	@Override
	public void loadLinks(Context context, Bundle args, String response) {
		// The list is replaced at the start of every call, so after a null or empty input getLinks
		// returns an empty list rather than the previous result.
		this.songs = new ArrayList<RankedSong>();
		
		if ((null == context) || (null == response) || (response.isEmpty()))
			return;
		
		try {
			JSONObject jsonResponse = new JSONObject(response);
			
			// 抽出曲数を取得する
			int hitCount = jsonResponse.getInt(context.getString(R.string.api_response_key_new_hit_count));
			
			// 公開情報一覧を取得する
			JSONArray jsonUpList = jsonResponse.getJSONArray(context.getString(R.string.api_response_key_new_up_list));
			// Counts songs across all publication groups, so hit count limits the total and not
			// each group.
			int songCount = 0;
			for (int i = 0; i < jsonUpList.length(); i++) {
				JSONObject jsonPiece = jsonUpList.getJSONObject(i);

				// サービス開始日を取得してみる
				String startDate = jsonPiece.getString(context.getString(R.string.api_response_key_new_svc_start_date));
				
				// コンテンツ群を取得してみる
				JSONArray jsonContentsList = jsonPiece.getJSONArray(context.getString(R.string.api_response_key_new_contents_list));

				// コンテンツ毎の情報を取得する
				for (int j = 0; j < jsonContentsList.length(); j++) {
					JSONObject jsonSong = jsonContentsList.getJSONObject(j);

					// 選曲番号を取得してみる
					long songNo = jsonSong.getLong(context.getString(R.string.api_response_key_new_sel_song_no));
					
					// 曲名を取得してみる
					String songName = jsonSong.getString(context.getString(R.string.api_response_key_new_song_name));
					
					// 歌手名を取得してみる
					String artistName = jsonSong.getString(context.getString(R.string.api_response_key_new_artist_name));

					// The flags start false for each song, and only a service type code listed
					// below turns one on; two different codes both set isHiragana.
					boolean isKaraoke = false;
					boolean isHiragana = false;
					boolean isAlphabet = false;

					// サービス種別一覧を取得してみる
					JSONArray jsonServiceTypeList = jsonSong.getJSONArray(context.getString(R.string.api_response_key_new_service_type_list));

					for (int k = 0; k < jsonServiceTypeList.length(); k++) {
						JSONObject jsonServiceType = jsonServiceTypeList.getJSONObject(k);
						String strServiceType = jsonServiceType.getString(context.getString(R.string.api_response_key_new_service_type));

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
					String tieupName = LyricUtil.getTieupNames(jsonSong);

					// パッケージ名を取得してみる
					String packageName = LyricUtil.getPackageNames(jsonSong);

					// 外部画像情報を取得してみる
					String imageUrl = LyricUtil.getThumbnailUrl(jsonSong.getJSONObject(context.getString(R.string.api_response_key_new_outside_url_info)));

					// The flags map to lyric sync, ruby and translation, and startDate is stored
					// as the data path.
					RankedSong rankedSong = new RankedSong.Builder(songNo, songName, artistName, tieupName, imageUrl)
							.withAlbum(packageName)
							.withDataPath(startDate)
							.withHasLyricSync(isKaraoke)
							.withHasRuby(isHiragana)
							.withHasTranslation(isAlphabet).build();
					this.songs.add(rankedSong);
					songCount++;
					// For example, with hit count 2 and a first group of three songs, the second
					// song is added and the inner loop ends before the third.
					if (songCount >= hitCount) {
						break;
					}
					// 開始日は公開日毎の先頭の曲にのみ設定する
					startDate = null;
				}
			}
		}
		catch (JSONException e) {
			// On any JSON error the user sees a toast, and the songs added up to that point stay
			// in the list.
			Toast toast = Toast.makeText(
								context,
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

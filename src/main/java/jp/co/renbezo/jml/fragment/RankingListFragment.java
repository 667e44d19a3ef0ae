/*
 * Lists the ranking entries passed in the arguments and opens whatever a tapped row or row button
 * points to. onCreate reads the entries, the source screen type and the push-notification details,
 * and builds the adapter only for a non-empty list; createContentView attaches that adapter. A row
 * tap opens a lyrics player for song entries or follows the entry's URL, and row buttons act on
 * the entry whose index is stored in the button's tag. Analytics events are sent only when the
 * screen was opened from a push notification, together with the stored push ID.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.analytics.GoogleAnalyticsTracker;
import jp.co.renbezo.jml.data.RankingListData;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.FunctionMenu;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * ランキングリストを表示する画面。
 */
public class RankingListFragment extends BaseScreenFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	/** ランキングデータ */
	private RankingListData rankingData;
	/** アダプタ */
	private RankingListAdapter adapter;
	/** 起動元を識別 */
	private String prevViewType;
	/** プッシュ通知を開いた場合に記録 */
	private boolean isPushTap = false;
	/** プッシュ通知IDを保持 */
	private String pushId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//広告はデフォルトで非表示に指定
		super.setAdVisible(false);

		//クラス名
		String className = getClass().getSimpleName();
		//ログ出力
		Log.d(className, "onCreate()");

		//引数を取得
		Bundle bundle = getArguments();
		// Missing arguments leave rankingData null, so no adapter is built and the list stays
		// empty.
		if (bundle != null) {
			//ランキングデータ取得
			rankingData = (RankingListData) bundle.getSerializable("KEY_RANKING_DATA");
			//起動元を識別
			prevViewType = bundle.getString("KEY_PREV_VIEW_TYPE");
			//プッシュ通知を開いた場合に記録
			isPushTap = bundle.getBoolean("KEY_IS_PUSH_TAP", false);
			//プッシュ通知IDを保持
			pushId = bundle.getString("KEY_PUSH_ID");
		}

		//リストデータが取得できた場合
		if (rankingData != null && rankingData.getEntries().size() > 0) {
			//アダプタを作成
			adapter = new RankingListAdapter(getActivity(), R.layout.info_list_item, rankingData, this);
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list gets a title and an adapter only when onCreate built one; otherwise the
		// inflated layout is returned empty.
		super.createContentView(inflater, container, savedInstanceState);

		//クラス名
		String className = getClass().getSimpleName();
		//ログ出力
		Log.d(className, "onCreateMainView()");

		//メインビューを作成
		View rootView = inflater.inflate(R.layout.list_only, container, false);

		//リストデータが取得できた場合
		if (adapter != null) {
			//タイトルを設定
			setTitle(rankingData.getTitle());
			//リスト
			ListView listView = (ListView)rootView.findViewById(R.id.listView_main);
			//アダプタをセット
			listView.setAdapter(adapter);
			//イベントリスナーをセットする
			listView.setOnItemClickListener(this);
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//クラス名
		String className = getClass().getSimpleName();
		//ヘッダーを除いたindex
		int index = 0;
		//ログ送信用ID
		String recommendId = null;

		//ヘッダーの場合は処理しない
		if (adapter.getItemViewType(position) != RankingListAdapter.ViewType.VIEW_TYPE_HEADER.ordinal()) {
			//ログ出力
			Log.d(className, "onItemClick() :"+ (position - 1));

			// Row 0 is the header, so entries are offset by one: position 3 maps to entry 2.
			index = position -1;
			// データの取得
			RankingListData.RankingEntry entry = rankingData.getEntries().get(index);
			// TypeがSongの場合は、詳細画面へ
			if (entry.getTargetType().equals(RankingListData.TargetType.TARGET_TYPE_SONG)) {
				// Song entries open the lyrics player by song number; every other type follows the
				// entry URL.
				openLyricById(entry.getSongNo());
			} else {
				// 指定のURLを開く
				openRankingLink(entry.getUrl(),index);
			}

			// ログ送信用ID取得
			recommendId = rankingData.getEntries().get(index).getId();
			// Entries without an ID are still opened but are not logged.
			if( recommendId == null || recommendId.isEmpty() ){
				return;
			}

			//ログ送信
			if( isPushTap ){
				// Push-opened screens log to the push tracker; otherwise the log goes to the info
				// or ranking tracker depending on the source screen, together with the list image
				// URL.
				FlurryUtil.PushTracker.logPushItem(recommendId);
			} else {
				if( prevViewType.equals("PREV_VIEW_TYPE_INFO")){
					FlurryUtil.InfoTracker.logInfoTopItemWithId(rankingData.getImageUrl(), recommendId);
				} else {
					FlurryUtil.RankingTracker.logRankingTopItemWithId(rankingData.getImageUrl(), recommendId);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		//クラス名
		String className = getClass().getSimpleName();
		//メソッド名
		String methodName;
		//タグindex
		int tag = Integer.parseInt(v.getTag().toString());
		// データの取得
		RankingListData.RankingEntry entry = rankingData.getEntries().get(tag);

		// The tag parsed above indexes the entries directly, without the header offset that
		// onItemClick applies.
		switch (v.getId()) {
		case R.id.btn_list_kashi:
			openLyricById(entry.getSongNo());
			break;
		case R.id.btn_list_navi:

			openKyokuNavi(entry.getKyokuNaviId());
			break;
		case R.id.btn_list_kara:
			// カラオケ＋
			openKaraokePlus(entry.getKaraokePlusId());

			break;
		// The badge and the thumbnail share one action, which opens the entry's item link in an
		// outside app.
		case R.id.badge_amazon:
		case R.id.thumbnail:
			try {
				//メソッド名
				methodName = "onClick() : thumbnail : "+ tag;
				//ログ出力
				Log.d(className, methodName);

				// 画像クリック時のURLオープン処理
				String url = entry.getItemLinkUrl();
				if( url == null || url.isEmpty() ){
					// An empty link leaves the switch without opening anything.
					break;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				// Any failure here, including no app able to handle the link, is only logged.
				DebugLog.logError(getClass().getSimpleName(), e.getMessage());
			}

			break;
		}
	}

	/**
	 * 選曲番号を使用して歌詞ページを開く
	 * @param songNo 選曲番号
	 */
	private void openLyricById(String songNo) {

		// songNo must be a decimal number; otherwise Long.valueOf throws and the catch below logs
		// the error.
		if (songNo != null && !songNo.isEmpty()) {
			try {
				//引数のBundleを生成
				Bundle bundle = new Bundle();
				//表示モード(歌詞プレーヤー画面)
				bundle.putInt("KEY_DISPLAY_MODE", 0);
				//歌詞IDを設定する
				bundle.putLong("KEY_LYRIC_ID", Long.valueOf(songNo));

				//起動元を識別
				if( prevViewType.equals("PREV_VIEW_TYPE_INFO")){
					// KEY_FROM tells the player whether the list was opened from the info screen
					// or the ranking screen.
					bundle.putString("KEY_FROM", "Info");
				}else {
					bundle.putString("KEY_FROM", "Ranking");
				}

				//歌詞プレーヤー画面を生成
				Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
				//引数のBundleをセットする
				fragment.setArguments(bundle);
				//子フラグメントを追加し、アクティビティの表示をそのフラグメントに切り替える
				addChildFragment(LyricsPlayerFragment.class.getSimpleName(), fragment);
				// プッシュ通知を開いた場合のみログを送信する
				trackEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationLyric);
			} catch (Exception e) {
				DebugLog.logError(getClass().getSimpleName(), e.getMessage());
			}
		}else{
			DebugLog.logDebug(getClass().getSimpleName(), "選曲番号が不正");
		}
	}

	/**
	 * URLを使用してランキングリンクを開く
	 * @param url リンクURL
	 * @param tag リスト内の位置(ヘッダーを除く)
	 */
	private void openRankingLink(String url, int tag) {
		if(url == null || url.isEmpty() ) {
			DebugLog.logDebug(getClass().getSimpleName(), "URLが不正");
			return;
		}
		// http/https opens in WebViewFragment. The browser schemes become http/https for an
		// external app. The two custom schemes use the entry's IDs, not the URL. Any other URL
		// opens nothing but is still tracked.
		try {
			//URLがhttpの場合
			if (url.startsWith("http://") || url.startsWith("https://")) {
				//引数のBundleを生成
				Bundle bundle = new Bundle();
				// The entry's title becomes the title of the web screen.
				bundle.putString("KEY_SCREEN_TITLE", rankingData.getEntries().get(tag).getTitle());
				bundle.putString("KEY_URL", url);

				//WebViewFragmentを生成
				Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), WebViewFragment.class.getName());
				//引数のBundleをセットする
				fragment.setArguments(bundle);
				//子フラグメントを追加し、アクティビティの表示をそのフラグメントに切り替える
				addChildFragment(WebViewFragment.class.getSimpleName(), fragment);

				//URLがbrowser://の場合
			} else if (url.startsWith("browser://") || url.startsWith("browser-ssl://")) {
				//http://に変換
				String new_link = ((url.startsWith("browser-ssl://")) ? url.replace("browser-ssl://", "https://")
						: url.replace("browser://", "http://"));
				//インテントのアクションをVIEWに設定
				Intent intent = new Intent(Intent.ACTION_VIEW);
				//URLを設定
				intent.setData(Uri.parse(new_link));
				startActivity(intent);

			} else if (url.startsWith("xgi-js-spnavi")) {
				// キョクナビの場合
				String id = rankingData.getEntries().get(tag).getKyokuNaviId();

				// Custom-scheme links ignore the rest of the URL and use the entry's stored ID; an
				// empty ID is only logged, but the event below is still tracked.
				if (id != null && !id.isEmpty()) {
					FunctionMenu.openSpNaviSongDetails(this, id);
				} else {
					DebugLog.logDebug(getClass().getSimpleName(), "キョクナビ連携IDが不正");
				}

			} else if (url.startsWith("xgi-js-karaokplus")) {
				// カラオケ＋連携の場合
				String id = rankingData.getEntries().get(tag).getKaraokePlusId();
				if (id != null && !id.isEmpty()) {
					FunctionMenu.openKaraokePlusSongDetails(this, id);
				} else {
					DebugLog.logDebug(getClass().getSimpleName(), "カラオケ＋連携IDが不正");
				}
			}
			// プッシュ通知を開いた場合のみログを送信する
			trackEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationUrl);
		} catch (Exception e) {
			DebugLog.logError(getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * カラオケ＋画面を開く
	 */
	private void openKaraokePlus(String karaokePlusId) {
		// The tracking event is sent even when the ID is empty and nothing opens.
		try {
			if (karaokePlusId != null && !karaokePlusId.isEmpty()) {
				FunctionMenu.openKaraokePlusSongDetails(this, karaokePlusId);
			} else {
				DebugLog.logDebug(getClass().getSimpleName(), "カラオケ＋連携IDが不正");
			}
			// プッシュ通知を開いた場合のみログを送信する
			trackEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationKaraokePlus);
		} catch (Exception e) {
			DebugLog.logError(getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * キョクナビ画面を開く
	 */
	private void openKyokuNavi(String kyokuNaviId) {
		// As with openKaraokePlus, the event is tracked even when the ID is empty.
		try {
			if (kyokuNaviId != null && !kyokuNaviId.isEmpty()) {
				FunctionMenu.openSpNaviSongDetails(this, kyokuNaviId);
			} else {
				DebugLog.logDebug(getClass().getSimpleName(), "キョクナビ連携IDが不正");
			}
			// プッシュ通知を開いた場合のみログを送信する
			trackEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationKyokuNavi);
		} catch (Exception e) {
			DebugLog.logError(getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * プッシュ通知を開いた場合のみログを送信する
	 */
	private void trackEvent(GoogleAnalyticsTracker.TrackerEvent event){
		// pushId is sent with each event and stays null when the arguments did not carry one.
		if (isPushTap) {
			GoogleAnalyticsTracker.sendPushEvent(event, pushId);
		}
	}
}

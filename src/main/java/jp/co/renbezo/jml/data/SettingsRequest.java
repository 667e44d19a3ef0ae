/*
 * Takes a snapshot of stored app preferences when constructed and turns each one into the integer
 * code that the settings request (API code "10800") sends. Every value is read once in the
 * constructor through the application context, so a request built earlier does not see later
 * preference changes. toJson groups the fields into nested JSON objects whose leaf values are all
 * strings, and passes the result to buildRequestJson. Some values never come from preferences:
 * mic_input, facebook and youtube_reproduce are always 0.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import jp.co.renbezo.jml.util.JmlApplication;

import org.json.JSONObject;

public class SettingsRequest extends ApiRequest {

	/**
	 * Passed through as stored, with no mapping.
	 */
	private final int vocaloff_level;
	private final int mic_input;

	/**
	 * These four hold mapCode results, so an unrecognised stored shortcut index is sent as 0.
	 */
	private final int snsbar_first;
	private final int snsbar_second;
	private final int snsbar_third;
	private final int snsbar_fourth;

	private final int screen_rotate;
	private final int rotate_app_setting;
	private final int sync_bgimage;
	private final int slide_randam;
	private final int slide_interval;
	private final int display_item;

	private final int twitter;
	private final int facebook;

	private final int headset;
	private final int lockscreen;
	private final int lockscreen_type;
	private final int location_access;
	private final int vocaloff;
	private final int widget;

	private final int info;
	private final int search;
	private final int ranking;
	private final int other;

	public SettingsRequest() {
		super("10800");
		vocaloff_level = AppPreferences.getVocalOffLevel(JmlApplication.getAppContext());
		mic_input = 0;	// Fixed Off

		snsbar_first = mapCode(AppPreferences.getLyricFunctionShortcut01(JmlApplication.getAppContext()));
		snsbar_second = mapCode(AppPreferences.getLyricFunctionShortcut02(JmlApplication.getAppContext()));
		snsbar_third = mapCode(AppPreferences.getLyricFunctionShortcut03(JmlApplication.getAppContext()));
		snsbar_fourth = mapCode(AppPreferences.getLyricFunctionShortcut04(JmlApplication.getAppContext()));

		int orientationValue = AppPreferences.getLsOrientationSetting(JmlApplication.getAppContext());
		// Only a stored value of exactly 1 gives 1. Any other value, such as 0 or 2, gives 0.
		if (orientationValue != 1) {
			screen_rotate = 0;
		} else {
			screen_rotate = 1;
		}

		int orientationAppliValue = AppPreferences.getLsOrientationAppliSetting(JmlApplication.getAppContext());
		// Only a stored value of exactly 4 sets this flag to 1. Any other value gives 0.
		if (orientationAppliValue != 4) {
			rotate_app_setting = 0;
		} else {
			rotate_app_setting = 1;
		}

		// 0:連動しない(off), 1:チャートのジャケット, 2:ユーザーの壁紙, 3:プレイリストの一枚目の画像
		int bgType = AppPreferences.getLsBackgroundSetting(JmlApplication.getAppContext());
		// Stored values and sent codes differ: stored 1 sends 3, stored 2 sends 1, stored 3 sends
		// 2, and any other value, including negatives, sends 0.
		switch (bgType) {
		case 1:
			sync_bgimage = 3;
			break;
		case 2:
			sync_bgimage = 1;
			break;
		case 3:
			sync_bgimage = 2;
			break;
		default:
			sync_bgimage = 0;
			break;
		}

		// 0:off, 1:on
		if (AppPreferences.getLsBackgroundRandom(JmlApplication.getAppContext())) {
			slide_randam = 1;
		} else {
			slide_randam = 0;
		}

		// 0:off, それ以外:切替え間隔
		if (AppPreferences.getLsBackgroundSwitch(JmlApplication.getAppContext())) {
			// The stored interval is sent only while switching is on. When it is off, 0 is sent
			// even if an interval is stored.
			slide_interval = AppPreferences.getLsBackgroundSwitchInterval(JmlApplication.getAppContext());
		} else {
			slide_interval = 0;
		}

		// 0:表示しない, 1:表示する
		if (AppPreferences.getLsBackgroundPriority(JmlApplication.getAppContext()) == 0) {
			display_item = 0;
		} else {
			display_item = 1;
		}

		String twitterValue = AppPreferences.getTwitterId(JmlApplication.getAppContext());
		// 0:OFF, 1:ON
		if (twitterValue == null || twitterValue.length() == 0) {
			twitter = 0;
		} else {
			twitter = 1;
		}

		// Fixed Off
		facebook = 0;

		// ヘッドセットボタン 0:充てない, 1:充てる
		if (AppPreferences.getHeadsetFlag(JmlApplication.getAppContext())) {
			headset = 1;
		} else {
			headset = 0;
		}

		// ロック画面 0:OFF, 1:ON
		if (AppPreferences.getLockScreenFlag(JmlApplication.getAppContext())) {
			lockscreen = 1;
		} else {
			lockscreen = 0;
		}

		// ロック画面でタイトル歌詞表示　　0:表示(ロック画面歌詞固定表示), 1:非表示(ロック画面歌詞固定表示)
		if (AppPreferences.getLockScreenMode(JmlApplication.getAppContext()) == 0) {
			lockscreen_type = 0;
		} else {
			lockscreen_type = 1;
		}

		// 位置情報利用：0:利用する, 1:利用しない
		if (AppPreferences.getLocationAccess(JmlApplication.getAppContext()) == 0) {
			location_access = 1;
		} else {
			location_access = 0;
		}

		// ボーカルオフ：0:無効化, 1:有効化
		if (AppPreferences.getVocalOffValid(JmlApplication.getAppContext()) == 0) {
			vocaloff = 1;
		} else {
			vocaloff = 0;
		}

		// Passed through as stored, with no range check.
		widget = AppPreferences.getWidgetUseStatus(JmlApplication.getAppContext());

		// 0:OFF, 1:ON
		info = AppPreferences.getYoutubeAutoPlayInfo(JmlApplication.getAppContext()) ? 1 : 0;
		search = AppPreferences.getYoutubeAutoPlaySearch(JmlApplication.getAppContext()) ? 1 : 0;
		ranking = AppPreferences.getYoutubeAutoPlayRanking(JmlApplication.getAppContext()) ? 1 : 0;
		other = AppPreferences.getYoutubeAutoPlayOther(JmlApplication.getAppContext()) ? 1 : 0;
	}

	/**
	 * Turns a stored shortcut index from 0 to 11 into its request code, for example 3 into 11 or 8
	 * into 201. Any index outside 0 to 11, including negatives, gives 0.
	 */
	private int mapCode(int code) {
		int ret;
		switch(code) {
		case 0:	// 0(Twitter)	-> code:1 snsbar_id:1
			ret = 1;
			break;
		case 1: // 1(SL)		-> code:2 snsbar_id:2
			ret = 2;
			break;
		case 2: // 2(歌詞投稿)	-> code:3 snsbar_id:3
			ret = 3;
			break;
		case 3: // 3(歌詞ジェネレータ)	-> code:11 snsbar_id:1
			ret = 11;
			break;
		case 4: // 4(歌詞すべて表示)	-> code:101 snsbar_id:1
			ret = 101;
			break;
		case 5: // 5(お気に入り登録/解除)	-> code:102 snsbar_id:2
			ret = 102;
			break;
		case 6: // 6(プレイリストに追加)	-> code:103 snsbar_id:3
			ret = 103;
			break;
		case 7: // 7(新Facebook API)	-> code:104 snsbar_id:4
			ret = 104;
			break;
		case 8: // 8(新Youtube API)	-> code:201 snsbar_id:1
			ret = 201;
			break;
		case 9: // 9(ボケタグ)	-> code:202 snsbar_id:2
			ret = 202;
			break;
		case 10: // 10(歌詞編集)	-> code:203 snsbar_id:3
			ret = 203;
			break;
		case 11: // 11(メニュー)	-> code:204 snsbar_id:4
			ret = 204;
			break;
		default:
			ret = 0;
			break;
		}
		return ret;
	}

	@Override
	public JSONObject toJson() {
		// Each leaf value is built with "" + int, so the JSON holds strings, not numbers:
		// slide_interval 30 becomes "30".
		Map<String, Object> params = new HashMap<String, Object>();
		// vocaloff_setting
		Map<String, String> vocalSettings = new HashMap<String, String>();
		vocalSettings.put("vocaloff_level", "" + vocaloff_level);
		vocalSettings.put("mic_input", "" + mic_input);
		params.put("vocaloff_setting", new JSONObject(vocalSettings));

		// snsbar_setting
		Map<String, String> snsbarSettings = new HashMap<String, String>();
		snsbarSettings.put("first", "" + snsbar_first);
		snsbarSettings.put("second", "" + snsbar_second);
		snsbarSettings.put("third", "" + snsbar_third);
		snsbarSettings.put("fourth", "" + snsbar_fourth);
		params.put("snsbar_setting", new JSONObject(snsbarSettings));

		// sync_setting
		Map<String, String> ls_settings = new HashMap<String, String>();
		ls_settings.put("screen_rotate", "" + screen_rotate);
		ls_settings.put("rotate_app_setting", "" + rotate_app_setting);
		// 0:連動しない(off), 1:チャートのジャケット, 2:ユーザーの壁紙, 3:プレイリストの一枚目の画像
		ls_settings.put("sync_bgimage", "" + sync_bgimage);
		// 0:off, 1:on
		ls_settings.put("slide_randam", "" + slide_randam);
		// 0:off, それ以外:切替え間隔
		ls_settings.put("slide_interval", "" + slide_interval);
		// 0:表示しない, 1:表示する
		ls_settings.put("display_item", "" + display_item);
		params.put("sync_setting", new JSONObject(ls_settings));

		// sns_service
		Map<String, String> sns_service = new HashMap<String, String>();
		sns_service.put("twitter", "" + twitter);
		sns_service.put("facebook", "" + facebook);
		params.put("sns_service", new JSONObject(sns_service));

		// Android共通設定
		Map<String, String> android_setting = new HashMap<String, String>();
		android_setting.put("headset", "" + headset);
		android_setting.put("lockscreen", "" + lockscreen);
		android_setting.put("lockscreen_type", "" + lockscreen_type);
		android_setting.put("location_access", "" + location_access);
		android_setting.put("vocaloff", "" + vocaloff);
		android_setting.put("widget", "" + widget);
		params.put("android_setting", new JSONObject(android_setting));

		// YouTube自動再生
		Map<String, String> auto_reproduce = new HashMap<String, String>();
		// Always sent as "0", independent of any preference or field.
		auto_reproduce.put("youtube_reproduce", "0");
		auto_reproduce.put("info_reproduce", "" + info);
		auto_reproduce.put("search_reproduce", "" + search);
		auto_reproduce.put("ranking_reproduce", "" + ranking);
		auto_reproduce.put("other_reproduce", "" + other);
		params.put("auto_reproduce", new JSONObject(auto_reproduce));

		// The nested object with its six groups is wrapped by buildRequestJson, which this class
		// inherits.
		return buildRequestJson(new JSONObject(params));
	}

}

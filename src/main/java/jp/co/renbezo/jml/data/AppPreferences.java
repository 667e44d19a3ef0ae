/*
 * Keeps the app's persistent settings and cached server data in one SharedPreferences file named
 * "preference", opened in private mode through static getters and setters that hold no state of
 * their own. Each setter opens an Editor, puts one value under a fixed KEY_ constant and writes
 * it; all use the synchronous commit() except the push-notification and option-notice setters,
 * which use apply(). Getters return a default chosen per key when nothing is stored. A few getters
 * derive their result: the lyric mode is mapped to radio-button resource IDs, shortcut IDs are
 * checked against FunctionMenu, and the background setting picks a default from the SDK level.
 * Some values pass through DataEncryptor before they are stored or after they are read, and the
 * old agreed-license path is rewritten to the new one when it is read.
 */
package jp.co.renbezo.jml.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.util.Iterator;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DataEncryptor;
import jp.co.renbezo.jml.util.FunctionMenu;

/**
 * アプリケーションの設定情報を保存するクラス
 */
public final class AppPreferences {

    /**
     * Each KEY_ constant is the name under which one value sits in the "preference" file. The
     * string persists, not the constant name, so editing a string strands earlier saved data under
     * the old key and readers fall back to their defaults.
     */
    private static final String KEY_TWITTER_ID = "TWITTER_ID";
	private static final String KEY_TWITTER_REQUEST_TOKEN = "TWITTER_REQUEST_TOKEN";
	private static final String KEY_TWITTER_REQUEST_TOKEN_SECRET = "TWITTER_REQUEST_TOKEN_SECRET";
	private static final String KEY_TWITTER_ACCESS_TOKEN = "TWITTER_ACCESS_TOKEN";
	private static final String KEY_TWITTER_ACCESS_TOKEN_SECRET = "TWITTER_ACCESS_TOKEN_SECRET";
    private static final String KEY_TWITTER_CHECK = "TWITTER_CHECK";
    private static final String KEY_USER_BIRTHDAY = "USER_BIRTHDAY";
    private static final String KEY_USER_SEX = "USER_SEX";
    private static final String KEY_APP_INSTALL_TIME = "APP_INSTALL_TIME";
    private static final String KEY_APP_LAST_AUTOSEARCH_TIME = "APP_LAST_AUTOSEARCH_TIME";
    private static final String KEY_APP_ALL_LAST_AUTOSEARCH_TIME = "APP_ALL_LAST_AUTOSEARCH_TIME";
    private static final String KEY_TOTAL_PLAY_TIME = "TOTAL_PLAY_TIME";
    private static final String KEY_HEADSET_FLAG = "HEADSET_FLAG";
    private static final String KEY_LIFELOG_UL_LIMIT = "LIFELOG_UL_LIMIT";
    private static final String KEY_ALL_LYRICS_CHECK_INTERVAL = "ALL_LYRICS_CHECK_INTERVAL";
    private static final String KEY_DIV_ALL_LYRICS_CHECK_INTERVAL = "DIV_ALL_LYRICS_CHECK_INTERVAL";
    private static final String KEY_JOYSOUND_ID = "JOYSOUND_ID";
    private static final String KEY_JOYSOUND_PASSWD = "JOYSOUND_PASSWD";
    private static final String KEY_DEBUG_MODE = "DEBUG_MODE";
    private static final String KEY_DEBUG_FUTURE_SERVICE = "DEBUG_FUTURE_SERVICE";
    private static final String KEY_DEBUG_AUTH = "DEBUG_AUTH";
    private static final String KEY_DEBUG_AUTH_USER = "DEBUG_AUTH_USER";
    /**
     * Holds an encoded value; getDebugAuthPasswd runs it through DataEncryptor.decode before
     * returning it.
     */
    private static final String KEY_DEBUG_AUTH_PASSWD = "DEBUG_AUTH_PASSWD";
    private static final String KEY_DEBUG_INQUIRY = "DEBUG_INQUIRY";
    private static final String KEY_DEBUG_INQUIRY_URL = "DEBUG_INQUIRY_URL";
    private static final String KEY_DEBUG_REQUEST = "DEBUG_REQUEST";
    private static final String KEY_DEBUG_REQUEST_URL = "DEBUG_REQUEST_URL";
    private static final String KEY_WIDGET_USE_STATUS = "WIDGET_USE_STATUS";
    private static final String KEY_LOCK_SCREEN_FLAG = "LOCK_SCREEN_FLAG";
    private static final String KEY_LOCK_SCREEN_MODE = "LOCK_SCREEN_MODE";
    private static final String KEY_SORT_KIND = "SORT_KIND";
    private static final String KEY_MUSIC_SEARCH_MODE = "MUSIC_SEARCH_MODE";
    private static final String KEY_MUSIC_SEARCH_CONDITION = "MUSIC_SEARCH_CONDITION";
    private static final String KEY_MUSIC_SEARCH_SUB_CONDITION = "MUSIC_SEARCH_SUB_CONDITION";
    private static final String KEY_MUSIC_SEARCH_PLAYLIST_ID = "MUSIC_SEARCH_PLAYLIST_ID";
    private static final String KEY_MUSIC_SEARCH_FOLDER = "MUSIC_SEARCH_FOLDER";
    private static final String KEY_PLAY_MUSIC_POS_ID = "PLAY_MUSIC_POS_ID";
    private static final String KEY_PLAY_SITE = "PLAY_SITE";
    private static final String KEY_PLAY_TITLE = "PLAY_TITLE";
    private static final String KEY_PLAY_ARTIST = "PLAY_ARTIST";
    private static final String KEY_GENRE_LIST_VER = "GENRE_LIST_VER";
    private static final String KEY_RANKING_LIST_VER = "RANKING_LIST_VER";
    private static final String KEY_SPOT_RANKING_LIST_VER = "SPOT_RANKING_LIST_VER";
    private static final String KEY_LYRIC_MODE = "LYRIC_MODE";
    /**
     * The stored string is spelled differently from the constant name; it must stay as it is, or
     * versions saved under it can no longer be found.
     */
    private static final String KEY_LATEST_LICENSE_VER = "LASTEST_LICENSE_VER";
    private static final String KEY_AGREED_LICENSE_VER = "AGREED_LICENSE_VER";
    private static final String KEY_AGREED_LICENSE_URL = "AGREED_LICENSE_URL";
    /**
     * Like the latest-license key, this stored string differs from the constant's spelling and
     * must keep its current text to reach saved data.
     */
    private static final String KEY_LATEST_INFO_VER = "LASTEST_INFO_VER";
    private static final String KEY_SHOWN_INFO_VER = "SHOWN_INFO_VER";
    private static final String KEY_INTERACTION_KYOKUNAVI_VER = "INTERACTION_KYOKUNAVI_VER";
    private static final String KEY_INTERACTION_KYOKUNAVI_URL = "INTERACTION_KYOKUNAVI_URL";
    private static final String KEY_INTERACTION_KARAOKE_VER = "INTERACTION_KARAOKE_VER";
    private static final String KEY_INTERACTION_KARAOKE_URL = "INTERACTION_KARAOKE_URL";
    private static final String KEY_INTERACTION_MOYAUTA_VER = "INTERACTION_MOYAUTA_VER";
    private static final String KEY_INTERACTION_MOYAUTA_URL = "INTERACTION_MOYAUTA_URL";
    private static final String KEY_LS_ORIENTATION_SETTING = "LS_ORIENTATION_SETTING";
    private static final String KEY_LS_ORIENTATION_APPLI_SETTING = "LS_ORIENTATION_APPLI_SETTING";
    private static final String KEY_LS_BACKGROUND_SETTING = "LS_BACKGROUND_SETTING";
    private static final String KEY_LS_BACKGROUND_RANDOM = "LS_BACKGROUND_RANDOM";
    private static final String KEY_LS_BACKGROUND_SWITCH = "LS_BACKGROUND_SWITCH";
    private static final String KEY_LS_BACKGROUND_SWITCH_INTERVAL = "LS_BACKGROUND_SWITCH_INTERVAL";
    private static final String KEY_LS_BACKGROUND_SWITCH_EFFECT = "LS_BACKGROUND_SWITCH_EFFECT";
    private static final String KEY_LS_BACKGROUND_ALPHA = "LS_BACKGROUND_ALPHA";
    private static final String KEY_LS_BACKGROUND_OPACITY = "LS_BACKGROUND_OPACITY";
	private static final String KEY_LS_BACKGROUND_PRIORITY = "LS_BACKGROUND_PRIORITY";
	private static final String KEY_LAST_START_APP_VERSION = "LAST_START_APP_VERSION";
	private static final String KEY_MUSIC_ROOT_FOLDER = "MUSIC_ROOT_FOLDER";
    /**
     * The four shortcut keys share one pattern: the getter with the same number defaults to a
     * FunctionMenu tweet ID and returns -2 when the saved ID is no longer in the menu.
     */
    private static final String KEY_LYRIC_FUNCTION_SHOTCUT01 = "LYRIC_FUNCTION_SHOTCUT01";
    private static final String KEY_LYRIC_FUNCTION_SHOTCUT02 = "LYRIC_FUNCTION_SHOTCUT02";
    private static final String KEY_LYRIC_FUNCTION_SHOTCUT03 = "LYRIC_FUNCTION_SHOTCUT03";
    private static final String KEY_LYRIC_FUNCTION_SHOTCUT04 = "LYRIC_FUNCTION_SHOTCUT04";
    private static final String KEY_LOCATION_ACCESS = "LOCATION_ACCESS";
    private static final String KEY_VOCAL_OFF_LEVEL = "VOCAL_OFF_LEVEL";
    private static final String KEY_VOCAL_OFF_VOLUME_OFFSET = "VOCAL_OFF_VOLUME_OFFSET";
    private static final String KEY_CHECK_VOCAL_OFF_NOTIFY = "CHECK_VOCAL_OFF_NOTIFY";
    private static final String KEY_VOCALOFF_VALID = "VOCALOFF_VALID";
    private static final String KEY_LIFELOG_SETTING_SEND_TIME = "LIFELOG_SETTING_SEND_TIME";
    private static final String KEY_BACKGROUND_LOG_SEND_TIME = "BACKGROUND_LOG_SEND_TIME";
    private static final String KEY_LIFELOG_SEND_STATE = "LIFELOG_SEND_STATE";
    private static final String KEY_SUPPORT_OS_VERSION = "SUPPORT_OS_VERSION";
    private static final String KEY_SUPPORT_APP_VERSION = "SUPPORT_APP_VERSION";
    private static final String KEY_UNSUPPORT_ANNOUNCE_DATE = "UNSUPPORT_ANNOUNCE_DATE";
    private static final String KEY_APP_UPDATE_URL = "APP_UPDATE_URL";
    private static final String KEY_OS_UNSUPPORT_MESSAGE = "OS_UNSUPPORT_MESSAGE";
    /**
     * Stored in encoded form: setUuid passes the value through DataEncryptor.encode, and getUuid
     * decodes it when it is non-empty.
     */
    private static final String KEY_UUID = "UUID";
    private static final String KEY_PRIVACY_POLICY_VER = "PRIVACY_POLICY_VER";
    private static final String KEY_AGREED_PRIVACY_POLICY_VER = "AGREED_PRIVACY_POLICY_VER";
    private static final String KEY_AGREED_PRIVACY_POLICY_URL = "AGREED_PRIVACY_POLICY_URL";
    private static final String KEY_TAC_AGREE_APP_VER = "TAC_AGREE_APP_VER";
    private static final String KEY_YOUTUBE_LYRICSYNC_TUTORIAL = "YOUTUBE_LYRICSYNC_TUTORIAL";
    private static final String KEY_PUSH_NOTIFICATION_SHOW_MODE = "PUSH_NOTIFICATION_SHOW_MODE";
    private static final String KEY_PUSH_NOTIFICATION_LIST_SHOW_PUSH_LIST_ID = "PUSH_NOTIFICATION_LIST_SHOW_PUSH_LIST_ID";
    private static final String KEY_PUSH_NOTIFICATION_WEB_SHOW_TITLE = "PUSH_NOTIFICATION_WEB_SHOW_TITLE";
    private static final String KEY_PUSH_NOTIFICATION_WEB_SHOW_URL = "PUSH_NOTIFICATION_WEB_SHOW_URL";
    private static final String KEY_PUSH_NOTIFICATION_PUSH_ID = "PUSH_NOTIFICATION_PUSH_ID";
    private static final String KEY_LYRICS_PLAYER_ACTIVITY_INTENT_DATA = "LYRICS_PLAYER_ACTIVITY_INTENT_DATA";
	private static final String KEY_MEDIA_STORE_MUSIC_NUMBER = "MEDIA_STORE_MUSIC_NUMBER";
	private static final String KEY_MEDIA_STORE_DATE_ADD_EPOCH_TIME = "MEDIA_STORE_DATE_ADD_EPOCH_TIME";
	private static final String KEY_MEDIA_STORE_DATE_MOD_EPOCH_TIME = "MEDIA_STORE_DATE_MOD_EPOCH_TIME";
	private static final String KEY_YOUTUBE_AUTO_PLAY_INFO = "YOUTUBE_AUTO_PLAY_INFO";
    private static final String KEY_YOUTUBE_AUTO_PLAY_SEARCH = "YOUTUBE_AUTO_PLAY_SEARCH";
    private static final String KEY_YOUTUBE_AUTO_PLAY_RANKING = "YOUTUBE_AUTO_PLAY_RANKING";
    private static final String KEY_YOUTUBE_AUTO_PLAY_OTHER = "YOUTUBE_AUTO_PLAY_OTHER";
    private static final String KEY_YOUTUBE_AUTO_PLAY_ALERT = "YOUTUBE_AUTO_PLAY_ALERT";
    private static final String KEY_YOUTUBE_LINK_DIALOG_SHOW = "YOUTUBE_LINK_DIALOG_SHOW";
    private static final String KEY_STARTUP_MESSAGE_INFORMATION = "STARTUP_MESSAGE_INFORMATION";
    private static final String KEY_RANKING_ALL_NEXT_UPDATE_DATE = "RANKING_ALL_NEXT_UPDATE_DATE";
    private static final String KEY_RANKING_ALL = "RANKING_ALL";
    private static final String KEY_RANKING_ANIME_NEXT_UPDATE_DATE = "RANKING_ANIME_NEXT_UPDATE_DATE";
    private static final String KEY_RANKING_ANIME = "RANKING_ANIME";
    private static final String KEY_RANKING_WESTERN_MUSIC_NEXT_UPDATE_DATE = "RANKING_WESTERN_MUSIC_NEXT_UPDATE_DATE";
    private static final String KEY_RANKING_WESTERN_MUSIC = "RANKING_WESTERN_MUSIC";
    private static final String KEY_RANKING_VOCALOID_NEXT_UPDATE_DATE = "RANKING_VOCALOID_NEXT_UPDATE_DATE";
    private static final String KEY_RANKING_VOCALOID = "RANKING_VOCALOID";
    private static final String KEY_STAFF_PICKUP = "STAFF_PICKUP";
    private static final String KEY_RANKING_DATA_FORCING_APP_VER = "RANKING_DATA_FORCING_APP_VER";
    private static final String KEY_ALBUM_KEY_BASE64_FLAG = "ALBUM_KEY_BASE64_FLAG";
    /**
     * Holds an expiry instant in milliseconds, compared with System.currentTimeMillis() by
     * isConfigDateDue.
     */
    private static final String KEY_GET_CONFIG_DATE = "GET_CONFIG_DATE";
    private static final String KEY_INFO_TOP_BANNER = "INFO_TOP_BANNER";
    private static final String KEY_INFO_TOP_STAFF_PICKUP = "INFO_TOP_STAFF_PICKUP";
    private static final String KEY_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    private static final String KEY_OPTION_NOTICE = "OPTION_NOTICE";
    private static final String KEY_REGISTRATION_ID = "REGISTRATION_ID";
    private static final String KEY_REGISTRATION_ID_REGISTER_UUID = "REGISTRATION_ID_REGISTER_UUID";

    /**
     * Twitter IDを取得
     * 
     * @param context コンテキスト
     * @return Twitter ID
     */
	public static String getTwitterId(Context context) {
		// Context.getSharedPreferences hands back one shared instance per file name within a
		// process, so reopening it on each call reads from memory. A missing ID gives "".
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		return preference.getString(KEY_TWITTER_ID, "");
    }

    /**
     * Twitter IDを設定
     * 
     * @param context コンテキスト
     * @param id Twitter ID
     */
    public static void setTwitterId(Context context , String id) {
        // A null ID returns at once and leaves the stored value untouched; clearing goes through
        // clearTwitterId, which stores "" rather than removing the key.
        if (id == null) return;

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_TWITTER_ID, id);
        // commit() writes to disk synchronously and returns whether it succeeded; that result is
        // dropped, so a failed write is not reported to the caller.
        ed.commit();
    }

    /**
     * Twitter IDを消去
     * 
     * @param context コンテキスト
     */
    public static void clearTwitterId(Context context) {
    	// Clearing stores "", the same value getTwitterId returns for a missing key, so callers
    	// see a cleared ID and one never set alike.
    	setTwitterId(context , "");
    }

    /**
     * Twitter連携用のリクエストトークンを取得
     * 
     * @param context コンテキスト
     * @return リクエストトークン
     */
	public static String getTwitterRequestToken(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		// Returns "" until setTwitterRequestToken stores a value, and again after
		// clearTwitterRequestToken.
		return preference.getString(KEY_TWITTER_REQUEST_TOKEN, "");
    }

    /**
     * Twitter連携用のリクエストトークンを設定
     * 
     * @param context コンテキスト
     * @param request_token リクエストトークン
     */
    public static void setTwitterRequestToken(Context context , String request_token) {
        // Null is ignored rather than stored, so a null argument cannot wipe an existing request
        // token; only the clear method empties it.
        if (request_token == null) return;

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_TWITTER_REQUEST_TOKEN, request_token);
        ed.commit();
    }

    /**
     * Twitter連携用リクエストトークンを消去
     * 
     * @param context コンテキスト
     */
    public static void clearTwitterRequestToken(Context context) {
    	// Writes "" through the setter; because "" passes its null check, the key stays present
    	// with an empty value.
    	setTwitterRequestToken(context , "");
    }

    /**
     * Twitter連携用のリクエストトークンシークレットを取得
     * 
     * @param context コンテキスト
     * @return リクエストトークンシークレット
     */
	public static String getTwitterRequestTokenSecret(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		// The request token secret is read on its own key, independent of the token itself; ""
		// when absent or cleared.
		return preference.getString(KEY_TWITTER_REQUEST_TOKEN_SECRET, "");
    }

    /**
     * Twitter連携用のリクエストトークンシークレットを設定
     * 
     * @param context コンテキスト
     * @param request_token_secret リクエストトークンシークレット
     */
    public static void setTwitterRequestTokenSecret(Context context , String request_token_secret) {
        // A null secret leaves the previous secret in place; the token and its secret are saved by
        // separate calls, each committed on its own.
        if (request_token_secret == null) return;

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_TWITTER_REQUEST_TOKEN_SECRET, request_token_secret);
        ed.commit();
    }

    /**
     * Twitter連携用のリクエストトークンシークレットを消去
     * 
     * @param context コンテキスト
     */
    public static void clearTwitterRequestTokenSecret(Context context) {
    	// Empties the request token secret by writing "", matching the default its getter returns.
    	setTwitterRequestTokenSecret(context , "");
    }

    /**
     * Twitter連携用のアクセストークンを取得
     * 
     * @param context コンテキスト
     * @return アクセストークン
     */
	public static String getTwitterAccessToken(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		// Returns "" when no access token is saved, the same value left behind by
		// clearTwitterAccessToken.
		return preference.getString(KEY_TWITTER_ACCESS_TOKEN, "");
    }

    /**
     * Twitter連携用のアクセストークンを設定
     * 
     * @param context コンテキスト
     * @param access_token アクセストークン
     */
    public static void setTwitterAccessToken(Context context , String access_token) {
        // Null is ignored; a non-null token, including "", replaces the stored one and is
        // committed immediately.
        if (access_token == null) return;

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_TWITTER_ACCESS_TOKEN, access_token);
        ed.commit();
    }

    /**
     * Twitter連携用のアクセストークンを消去
     * 
     * @param context コンテキスト
     */
    public static void clearTwitterAccessToken(Context context) {
    	// Stores "" instead of removing the key, so the key remains in the file with an empty
    	// string.
    	setTwitterAccessToken(context , "");
    }

    /**
     * Twitter連携用のアクセストークンシークレットを取得
     * 
     * @param context コンテキスト
     * @return アクセストークンシークレット
     */
	public static String getTwitterAccessTokenSecret(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		// Returns "" when the access token secret is absent or cleared; it is kept separate from
		// the access token key.
		return preference.getString(KEY_TWITTER_ACCESS_TOKEN_SECRET, "");
    }

    /**
     * Twitter連携用のアクセストークンシークレットを設定
     * 
     * @param context コンテキスト
     * @param access_token_secret アクセストークンシークレット
     */
    public static void setTwitterAccessTokenSecret(Context context , String access_token_secret) {
        // The null guard keeps the previous secret; each token field is committed separately, so a
        // crash between two setter calls can leave one updated and the other not.
        if (access_token_secret == null) return;

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_TWITTER_ACCESS_TOKEN_SECRET, access_token_secret);
        ed.commit();
    }

    /**
     * Twitter連携用のアクセストークンシークレットを消去
     * 
     * @param context コンテキスト
     */
    public static void clearTwitterAccessTokenSecret(Context context) {
    	// Clears by writing "" through setTwitterAccessTokenSecret, which passes the null check.
    	setTwitterAccessTokenSecret(context , "");
    }


    /**
     * Twitterチェック有効化設定
     * 
     * @param context コンテキスト
     * @param check true:有効 false:無効
     */
    public static void setTwitterCheck(Context context, boolean check) {
        // A primitive boolean cannot be null, so unlike the string setters there is no guard and
        // the flag is always written.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_TWITTER_CHECK, check);
        ed.commit();
    }

    /**
     * 誕生日を取得
     * 
     * @param context コンテキスト
     * @return 誕生日
     */
	public static String getUserBirthday(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		// The birthday is kept as free text; no format is checked here, and "" means nothing
		// stored.
		return preference.getString(KEY_USER_BIRTHDAY, "");
    }

    /**
     * 誕生日を設定
     * 
     * @param context コンテキスト
     * @param birthday 誕生日
     */
    public static void setUserBirthday(Context context, String birthday) {
        // A null birthday is skipped, leaving any earlier value in place.
        if (birthday == null) return;

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_USER_BIRTHDAY, birthday);
        ed.commit();
    }

    /**
     * 性別を取得
     * 
     * @param context コンテキスト
     * @return 性別
     */
	public static int getUserSex(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		// -1 is both the default and the value setUserSex stores for any code other than 0 or 1,
		// so an unknown sex and an unset one read the same.
		return preference.getInt(KEY_USER_SEX, -1);
    }

    /**
     * 性別を設定
     * 
     * @param context コンテキスト
     * @param sex 性別
     */
    public static void setUserSex(Context context, int sex) {
    	// Only 0 and 1 are kept; every other input becomes -1. For example, setUserSex(ctx, 5)
    	// stores -1, and getUserSex then returns -1 just as if nothing had been saved.
    	int user_sex = -1;
    	switch (sex){
	    	case 0:
	    		user_sex = 0;
	    		break;
	    	case 1:
	    		user_sex = 1;
	    		break;
	    	default:
	    		user_sex = -1;
	    		break;
    	}

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_USER_SEX, user_sex);
        ed.commit();
    }

    /**
     * アプリケーション初回起動時刻を取得
     * 
     * @param context コンテキスト
     * @return 時間
     */
    public static long getAppInstallTime(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns 0 when no time has been recorded.
        return preference.getLong(KEY_APP_INSTALL_TIME, 0);
    }
    
    /**
     * アプリケーション初回起動時刻を設定
     * 
     * @param context コンテキスト
     * @param time 時間
     */
    public static void setAppInstallTime(Context context, long time) {
        // Overwrites unconditionally; nothing here checks whether an install time already exists,
        // so calling it again replaces the first value.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_APP_INSTALL_TIME, time);
        ed.commit();
    }

    /**
     * 選択歌詞情報自動検索時刻を取得
     * 
     * @param context コンテキスト
     * @return 時刻
     */
    public static long getAppLastAutosearchTime(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Last automatic search time for the selected lyrics; 0 when it has never been recorded.
        return preference.getLong(KEY_APP_LAST_AUTOSEARCH_TIME, 0);
    }
    
    /**
     * 選択歌詞情報自動検索時刻を設定
     * 
     * @param context コンテキスト
     * @param time 時刻
     */
    public static void setAppLastAutosearchTime(Context context, long time) {
        // Writes the time as given, with no comparison against the stored value, so an earlier
        // time can replace a later one.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_APP_LAST_AUTOSEARCH_TIME, time);
        ed.commit();
    }

    /**
     * 全歌詞情報自動検索時刻を取得
     * 
     * @param context コンテキスト
     * @return 時刻
     */
    public static long getAppAllLastAutosearchTime(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Kept apart from the selected-lyrics search time, under its own key, with 0 as the unset
        // value.
        return preference.getLong(KEY_APP_ALL_LAST_AUTOSEARCH_TIME, 0);
    }
    
    /**
     * 全歌詞情報自動検索時刻を設定
     * 
     * @param context コンテキスト
     * @param time 時刻
     */
    public static void setAppAllLastAutosearchTime(Context context, long time) {
        // Stores the whole-lyrics search time verbatim and commits it at once.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_APP_ALL_LAST_AUTOSEARCH_TIME, time);
        ed.commit();
    }

    /**
     * プレイ時間合計を取得
     * 
     * @param context コンテキスト
     * @return プレイ時間合計
     */
    public static long getTotalPlayTime(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns the running total built up by addTotalPlayTime; 0 before any play is added.
        return preference.getLong(KEY_TOTAL_PLAY_TIME, 0);
    }

    /**
     * プレイ時間を加算
     * 
     * @param context コンテキスト
     * @param time プレイ時間
     */
    public static void addTotalPlayTime(Context context, long time) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        // Reads the current total (0 if absent), adds time and writes the sum. For example, a
        // stored 1000 plus 250 becomes 1250. A negative time lowers the total, and long addition
        // wraps silently on overflow.
        ed.putLong(KEY_TOTAL_PLAY_TIME, preference.getLong(KEY_TOTAL_PLAY_TIME, 0) + time);
        ed.commit();
    }

    /**
     * ヘッドセット接続判定フラグ取得
     * 
     * @param context コンテキスト
     * @return true 判定する false 判定しない
     */
    public static boolean getHeadsetFlag(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Defaults to true, so headset-connection checking is on until setHeadsetFlag(false) is
        // stored.
        return preference.getBoolean(KEY_HEADSET_FLAG, true);
    }

    /**
     * ヘッドセット接続判定フラグ設定
     * 
     * @param context コンテキスト
     * @param flag true 判定する false 判定しない
     */
    public static void setHeadsetFlag(Context context, boolean flag) {
        // Stores the flag; once false is written, the getter no longer falls back to its true
        // default.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_HEADSET_FLAG, flag);
        ed.commit();
    }

    /**
     * ライフログ送信間隔取得
     * 
     * @param context コンテキスト
     * @return 時間
     */
    public static int getLifelogUlLimit(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 when nothing is stored, so callers can tell an absent interval from any stored value
        // of zero or more.
        return preference.getInt(KEY_LIFELOG_UL_LIMIT, -1);
    }

    /**
     * 全歌詞情報バージョン情報更新間隔取得
     * 
     * @param context コンテキスト
     * @return 時間
     */
    public static int getAllLyricsCheckInterval(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Same -1 convention as the upload limit: absent stays distinguishable from any stored
        // interval.
        return preference.getInt(KEY_ALL_LYRICS_CHECK_INTERVAL, -1);
    }

    /**
     * 分割時の全歌詞情報バージョン情報更新間隔取得
     * 
     * @param context コンテキスト
     * @return 時間
     */
    public static int getDivAllLyricsCheckInterval(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The interval used when the whole-lyrics check is split; -1 means no value is stored.
        return preference.getInt(KEY_DIV_ALL_LYRICS_CHECK_INTERVAL, -1);
    }

    /**
     * 会員ID 取得
     * 
     * @param context コンテキスト
     * @return 会員ID
     */
	public static String getJoysoundId(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The value comes back exactly as stored, with no decode step here, while the matching
        // setter stores the output of DataEncryptor.encode.
        return preference.getString(KEY_JOYSOUND_ID, "");
    }

    /**
     * 会員ID 設定
     * 
     * @param context コンテキスト
     * @param joysoundId 会員ID
     */
    public static void setJoysoundId(Context context , String joysoundId) {
        // The Editor is created before encoding, but nothing is put into it unless encoding yields
        // a non-null result.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        // The plain ID is replaced by its encoded form before storage.
        joysoundId = DataEncryptor.encode(joysoundId);
        // If the encoded result is null, nothing is written and the previously stored ID stays.
        if (joysoundId != null) {
            ed.putString(KEY_JOYSOUND_ID, joysoundId);
            ed.commit();
        }
    }


    /**
     * 会員パスワードを設定
     * 
     * @param context コンテキスト
     * @param password 会員パスワード
     */
    public static void setJoysoundPasswd(Context context , String password) {
        // Same order as the member-ID setter: open, encode, then store only on a non-null result.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        // Encoding replaces the parameter, so only the encoded form ever reaches the preferences
        // file.
        password = DataEncryptor.encode(password);
        // A null encoding result skips both put and commit, leaving any earlier password value
        // unchanged.
        if (password != null) {
            ed.putString(KEY_JOYSOUND_PASSWD, password);
            ed.commit();
        }
    }

    /**
     * デバッグモード取得
     * @param context コンテキスト
     * @return デバッグモード
     */
    public static boolean getDebugMode(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Debug mode is off unless true has been stored under DEBUG_MODE.
        return preference.getBoolean(KEY_DEBUG_MODE, false);
    }

    /**
     * デバッグ接続先（今後予定されている選択肢）モード取得
     * @param context コンテキスト
     * @return デバッグモード
     */
    public static int getDebugFutureService(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // 0 when no debug service choice is stored.
        return preference.getInt(KEY_DEBUG_FUTURE_SERVICE, 0);
    }
    
    /**
     * アプリ認証モード取得
     * @param context コンテキスト
     * @return アプリ認証モード
     */
    public static boolean getDebugAuth(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // App-authentication debug mode defaults to off.
        return preference.getBoolean(KEY_DEBUG_AUTH, false);
    }

    /**
     * アプリ認証ユーザ取得
     * @param context コンテキスト
     * @return アプリ認証ユーザ
     */
	public static String getDebugAuthUser(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns the stored user name as is; "" when unset.
        return preference.getString(KEY_DEBUG_AUTH_USER, "");
    }

    /**
     * アプリ認証パスワード取得
     * @param context コンテキスト
     * @return アプリ認証パスワード
     */
	public static String getDebugAuthPasswd(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Starts from the stored, encoded text, or "" when the key is absent.
        String password = preference.getString(KEY_DEBUG_AUTH_PASSWD, "");
        
        // A stored value is decoded; if decoding yields null the method falls back to "". The
        // default and every stored string are non-null, so the result is never null.
        if(password != ""){
	        password = DataEncryptor.decode(password);
	        if(password == null){
	        	password = "";
	        }
        }

        return password;
    }

    /**
     * 問い合わせデバッグモード取得
     * @param context コンテキスト
     * @return 問い合わせデバッグモード
     */
    public static boolean getDebugInquiry(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Inquiry debug mode defaults to off.
        return preference.getBoolean(KEY_DEBUG_INQUIRY, false);
    }

    /**
     * 問い合わせデバッグ URL取得
     * @param context コンテキスト
     * @return 問い合わせデバッグURL
     */
    public static String getDebugInquiryUrl(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns "" when no inquiry debug URL is stored.
        return preference.getString(KEY_DEBUG_INQUIRY_URL, "");
    }

    /**
     * リクエストデバッグモード取得
     * @param context コンテキスト
     * @return リクエストデバッグモード
     */
    public static boolean getDebugRequest(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Request debug mode defaults to off.
        return preference.getBoolean(KEY_DEBUG_REQUEST, false);
    }

    /**
     * リクエストデバッグ URL取得
     * @param context コンテキスト
     * @return リクエストデバッグURL
     */
    public static String getDebugRequestUrl(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns "" when no request debug URL is stored.
        return preference.getString(KEY_DEBUG_REQUEST_URL, "");
    }

    /**
     * WIDGET使用状態
     * @param context コンテキスト
     */
    public static int getWidgetUseStatus(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Widget use status defaults to 0 when nothing is stored.
        return preference.getInt(KEY_WIDGET_USE_STATUS, 0);
    }

    /**
     * WIDGET使用状態設定
     * @param context コンテキスト
     * @param status 使用状態
     */
    public static void setWidgetUseStatus(Context context , int status) {
        // Stores the status number without checking its range.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_WIDGET_USE_STATUS, status);
        ed.commit();
    }

    /**
     * ライブスクリーン有効有無
     * @param context コンテキスト
     */
    public static boolean getLockScreenFlag(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The lock-screen flag defaults to off.
        return preference.getBoolean(KEY_LOCK_SCREEN_FLAG, false);
    }

    /**
     * ライブスクリーン設定
     * @param context コンテキスト
     * @param status true:有効 false:無効
     */
    public static void setLockScreenFlag(Context context , boolean status) {
        // Persists the flag immediately through commit().
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_LOCK_SCREEN_FLAG, status);
        ed.commit();
    }

    /**
     * ライブスクリーンモード
     * @param context コンテキスト
     */
    public static int getLockScreenMode(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The lock-screen mode defaults to 1, not 0, when unset.
        return preference.getInt(KEY_LOCK_SCREEN_MODE, 1);
    }

    /**
     * ライブスクリーンモード
     * @param context コンテキスト
     * @param value ライブスクリーンモード
     */
    public static void setLockScreenMode(Context context , int value) {
        // Stores any int; no range check is made here.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LOCK_SCREEN_MODE, value);
        ed.commit();
    }

    /**
     * ソート
     * @param context コンテキスト
     */
    public static int getSortKind(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Sort kind defaults to 1 when nothing is stored.
        return preference.getInt(KEY_SORT_KIND, 1);
    }

    /**
     * ソート
     * @param context コンテキスト
     * @param value ソート
     */
    public static void setSortKind(Context context , int value) {
        // The sort value is stored as given; meaning and range are left to the caller.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_SORT_KIND, value);
        ed.commit();
    }

    /**
     * 曲検索方法
     * @param context コンテキスト
     */
    public static int getMusicSearchMode(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Defaults to the int value of SortKey.Unknown, so an unset mode reads as that value.
        return preference.getInt(KEY_MUSIC_SEARCH_MODE, SortKey.Unknown.getValue());
    }

    /**
     * 曲検索方法
     * @param context コンテキスト
     * @param value 曲検索方法
     */
    public static void setMusicSearchMode(Context context , int value) {
        // Stores the search mode as a plain int.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_MUSIC_SEARCH_MODE, value);
        ed.commit();
    }

    /**
     * 曲検索条件
     * @param context コンテキスト
     * @return 曲検索条件
     */
    public static String getMusicSearchCondition(Context context) {
        // Unlike most string getters, this one guards against a type mismatch on the key.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        String value;
        try{
            // getString throws ClassCastException when the key holds a non-String value; the catch
            // below turns that into "".
            value = preference.getString(KEY_MUSIC_SEARCH_CONDITION, "");
        } catch(ClassCastException e) {
            // The stack trace is printed and the mismatched entry is left in the file; only the
            // return value is replaced.
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    /**
     * 曲検索条件
     * @param context コンテキスト
     * @param value 曲検索条件
     */
    public static void setMusicSearchCondition(Context context , String value) {
        // On Android, putString with a null value removes the key, so passing null here makes the
        // getter return "" afterwards.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_MUSIC_SEARCH_CONDITION, value);
        ed.commit();
    }

    /**
     * 曲検索サブ条件
     * @param context コンテキスト
     * @return 曲検索サブ条件
     */
    public static String getMusicSearchSubCondition(Context context) {
        // Same ClassCastException guard as the main search condition, for the sub-condition key.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        String value;
        try{
            value = preference.getString(KEY_MUSIC_SEARCH_SUB_CONDITION, "");
        } catch(ClassCastException e) {
            e.printStackTrace();
            // A wrongly typed stored value yields "", the same result as an absent key.
            value = "";
        }
        return value;
    }

    /**
     * 曲検索サブ条件
     * @param context コンテキスト
     * @param value 曲検索サブ条件
     */
    public static void setMusicSearchSubCondition(Context context , String value) {
        // Null removes the sub-condition key, after which the getter returns "".
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_MUSIC_SEARCH_SUB_CONDITION, value);
        ed.commit();
    }

    /**
     * 曲検索プレイリストID
     * @param context コンテキスト
     * @return プレイリストID
     */
    public static int getMusicSearchPlaylistId(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns -1 when no playlist has been chosen.
        return preference.getInt(KEY_MUSIC_SEARCH_PLAYLIST_ID, -1);
    }

    /**
     * 曲検索プレイリストID
     * @param context コンテキスト
     * @param value プレイリストID
     */
    public static void setMusicSearchPlaylistId(Context context , int value) {
        // Stores the playlist ID without checking that it exists.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_MUSIC_SEARCH_PLAYLIST_ID, value);
        ed.commit();
    }

    /**
     * 曲検索フォルダ
     * @param context コンテキスト
     * @return フォルダ
     */
    public static String getMusicSearchFolder(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns "" when no search folder is stored.
        return preference.getString(KEY_MUSIC_SEARCH_FOLDER, "");
    }

    /**
     * 曲検索フォルダ
     * @param context コンテキスト
     * @param value フォルダ
     */
    public static void setMusicSearchFolder(Context context , String value) {
        // Null removes the folder key, so the getter falls back to "".
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_MUSIC_SEARCH_FOLDER, value);
        ed.commit();
    }

    /**
     * 再生個所
     * @param context コンテキスト
     * @param value ポジションナンバー
     */
    public static void setPlayMusicPosId(Context context , int value) {
        // Stores the position number; there is no getter for this key in this class.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_PLAY_MUSIC_POS_ID, value);
        ed.commit();
    }

    /**
     * 再生サイト
     * @param context コンテキスト
     * @param value 再生サイト
     */
    public synchronized static void setPlaySite(Context context , String value) {
        // synchronized locks the AppPreferences class, so setPlaySite, setPlayTitle and
        // setPlayArtist run one at a time; the other setters do not take this lock.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_PLAY_SITE, value);
        ed.commit();
    }

    /**
     * 再生曲名
     * @param context コンテキスト
     * @param value 再生曲名
     */
    public synchronized static void setPlayTitle(Context context , String value) {
        // Shares the class lock with the other play setters; each still commits on its own, so
        // title and artist are separate writes.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_PLAY_TITLE, value);
        ed.commit();
    }

    /**
     * 再生アーティスト名
     * @param context コンテキスト
     * @param value 再生アーティスト名
     */
    public synchronized static void setPlayArtist(Context context , String value) {
        // Also class-synchronized; a null artist removes the key rather than storing null.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_PLAY_ARTIST, value);
        ed.commit();
    }

    /**
     * 曲ジャンルデータバージョン
     * @param context コンテキスト
     */
    public static long getGenreListVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The genre list version starts at 0 when nothing is stored.
        return preference.getLong(KEY_GENRE_LIST_VER, 0);
    }

    /**
     * 曲ジャンルデータバージョン
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setGenreListVer(Context context , long value) {
        // Stores the version as given, with no check that it is newer.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_GENRE_LIST_VER, value);
        ed.commit();
    }

    /**
     * カラオケランキングデータバージョン
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setRankingListVer(Context context , long value) {
        // Stores the karaoke ranking list version as given; it is committed immediately.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_RANKING_LIST_VER, value);
        ed.commit();
    }

    /**
     * 各地のカラオケランキングデータバージョン
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setSpotRankingListVer(Context context , long value) {
        // The regional ranking version is kept under its own key, separate from the overall
        // ranking version.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_SPOT_RANKING_LIST_VER, value);
        ed.commit();
    }

    /**
     * 歌詞表示設定
     * @param context コンテキスト
     */
    public static int getLyricModeViewId(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The stored lyric mode is a small code from 0 to 3, not a view ID; the switch below turns
        // it into a resource ID.
        int value = preference.getInt(KEY_LYRIC_MODE, 0);
        int id;
        // Mapping: 0 to radio_std, 1 to radio_ruby, 2 to radio_trans, 3 to radio_sync.
        switch (value)
        {
        // default shares the case 0 body, so any code outside 0–3 gives R.id.radio_std; for
        // example, a stored 7 yields radio_std.
        default:
        case 0:
        	id = R.id.radio_std;
        	break;
        case 1:
        	id = R.id.radio_ruby;
        	break;
        case 2:
        	id = R.id.radio_trans;
        	break;
        case 3:
        	id = R.id.radio_sync;
        	break;
        }
        return id;
    }

    /**
     * 歌詞表示設定
     * @param context コンテキスト
     * @param value 歌詞表示設定
     */
    public static void setLyricMode(Context context , int value) {
    	// This is the inverse of getLyricModeViewId: it receives a radio-button resource ID and
    	// stores the small code.
    	int lyric_mode;
    	
    	switch(value)
    	{
    	// Each radio button ID maps back to the code that getLyricModeViewId turns into that same
    	// ID, so a value stored here and read back round-trips.
    	case R.id.radio_std:
	    	lyric_mode = 0;
	    	break;
    	case R.id.radio_ruby:
    		lyric_mode = 1;
    		break;
    	case R.id.radio_trans:
    		lyric_mode = 2;
    		break;
    	case R.id.radio_sync:
    		lyric_mode = 3;
    		break;
    	// Any other ID is stored as 0, so reading it back returns radio_std rather than the ID
    	// that was passed in.
    	default:
    		lyric_mode = 0;
    		break;
    	}

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LYRIC_MODE, lyric_mode);
        ed.commit();
    }

    /**
     * 最新のライセンス版取得
     * @param context コンテキスト
     * @return バージョン
     */
    public static long getLatestLicenseVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The latest license version defaults to 0.
        return preference.getLong(KEY_LATEST_LICENSE_VER, 0);
    }

    /**
     * 最新のライセンス版設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setLatestLicenseVer(Context context , long value) {
        // Stores the newest license version number as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_LATEST_LICENSE_VER, value);
        ed.commit();
    }

    /**
     * 同意済みのライセンス版取得
     * @param context コンテキスト
     * @return バージョン
     */
    public static long getAgreedLicenseVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The -1 default sits below the 0 default of getLatestLicenseVer, so with nothing stored
        // the agreed and latest versions differ.
        return preference.getLong(KEY_AGREED_LICENSE_VER, -1);
    }

    /**
     * 同意済みのライセンス版設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setAgreedLicenseVer(Context context , long value) {
        // Stores the version the user agreed to.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_AGREED_LICENSE_VER, value);
        ed.commit();
    }
    
    /**
     * The new path replaces the old one, and getAgreedLicenseUrl compares stored values with the
     * old path.
     */
    private static final String LICENSE_URL_NEW_PATH = "https://appview.musicplayer.example/musicplayer/kiyaku/android.html";
    private static final String LICENSE_URL_OLD_PATH = "http://app.musicplayer.example/app/musicplayer/kiyaku/android_4_7_4.html";
    
    /**
     * 同意済みのライセンス版URL取得
     * @param context コンテキスト
     * @return ライセンス版URL
     */
    public static String getAgreedLicenseUrl(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        
        // Returns "" when no URL has been agreed.
        String path = preference.getString(KEY_AGREED_LICENSE_URL, "");

        // 不正な(変更前の)urlをpreferenceに保存している場合は、
        // 新しいライセンス同意のパスへ変更する
        if ( path.equals(LICENSE_URL_OLD_PATH) ) {
            // The returned value is swapped first, so this call already yields the new path.
            path = LICENSE_URL_NEW_PATH;
            // Persisting the new path means later reads no longer match the old one and skip this
            // branch. Only an exact string match is rewritten.
            setAgreedLicenseUrl(context, LICENSE_URL_NEW_PATH);
        }
        
        return path;
    }

    /**
     * 同意済みのライセンス版URL設定
     * @param context コンテキスト
     * @param value ライセンス版URL
     */
    public static void setAgreedLicenseUrl(Context context , String value) {
        // Also used by getAgreedLicenseUrl to persist the rewritten path.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_AGREED_LICENSE_URL, value);
        ed.commit();
    }

    /**
     * 最新のお知らせ版取得
     * @param context コンテキスト
     * @return バージョン
     */
    public static long getLatestInfoVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The latest information version defaults to 0.
        return preference.getLong(KEY_LATEST_INFO_VER, 0);
    }

    /**
     * 最新のお知らせ版設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setLatestInfoVer(Context context , long value) {
        // Stores the newest information version number.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_LATEST_INFO_VER, value);
        ed.commit();
    }

    /**
     * 表示済みのお知らせ版取得
     * @param context コンテキスト
     * @return バージョン
     */
    public static long getShownInfoVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Defaults to 0, the same as the latest version, so with nothing stored the two read
        // equal.
        return preference.getLong(KEY_SHOWN_INFO_VER, 0);
    }

    /**
     * 表示済みのお知らせ版設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setShownInfoVer(Context context , long value) {
        // Records which information version has been shown.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_SHOWN_INFO_VER, value);
        ed.commit();
    }
    
    /**
     * 曲ナビ連動バナー表示情報取得
     * @param context コンテキスト
     * @return バージョン
     */
    public static String getInteractionKyokunaviVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // This version is a String, unlike the long license and information versions; "" when
        // unset.
        return preference.getString(KEY_INTERACTION_KYOKUNAVI_VER, "");
    }

    /**
     * 曲ナビ連動バナー表示情報設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setInteractionKyokunaviVer(Context context , String value) {
        // A null value removes the key, and the getter then returns "".
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_INTERACTION_KYOKUNAVI_VER, value);
        ed.commit();
    }
    
    /**
     * 曲ナビ連動バナーURL取得
     * @param context コンテキスト
     * @return URL
     */
    public static String getInteractionKyokunaviUrl(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns "" when no banner URL is stored.
        return preference.getString(KEY_INTERACTION_KYOKUNAVI_URL, "");
    }

    /**
     * 曲ナビ連動バナーURL
     * @param context コンテキスト
     * @param value URL
     */
    public static void setInteractionKyokunaviUrl(Context context , String value) {
        // Stores the banner URL exactly as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_INTERACTION_KYOKUNAVI_URL, value);
        ed.commit();
    }

    /**
     * カラオケ連動お知らせ情報取得
     * @param context コンテキスト
     * @return バージョン
     */
    public static String getInteractionKaraokeVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The karaoke interaction version is also a String; "" when unset.
        return preference.getString(KEY_INTERACTION_KARAOKE_VER, "");
    }

    /**
     * カラオケ連動お知らせ情報設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setInteractionKaraokeVer(Context context , String value) {
        // Stores the version text; null removes the key.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_INTERACTION_KARAOKE_VER, value);
        ed.commit();
    }

    /**
     * カラオケ連動お知らせURL取得
     * @param context コンテキスト
     * @return URL
     */
    public static String getInteractionKaraokeUrl(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns "" when no karaoke notice URL is stored.
        return preference.getString(KEY_INTERACTION_KARAOKE_URL, "");
    }

    /**
     * カラオケ連動お知らせURL
     * @param context コンテキスト
     * @param value URL
     */
    public static void setInteractionKaraokeUrl(Context context , String value) {
        // Stores the notice URL exactly as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_INTERACTION_KARAOKE_URL, value);
        ed.commit();
    }


    /**
     * モヤウタ！情報を設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setInteractionMoyautaVer(Context context , String value) {
        // Stores the version text under its own key; this class has no getter for it.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_INTERACTION_MOYAUTA_VER, value);
        ed.commit();
    }

    /**
     * モヤウタ！情報URLを設定
     * @param context コンテキスト
     * @param value URL
     */
    public static void setInteractionMoyautaUrl(Context context , String value) {
        // Stores the URL under its own key; this class has no getter for it either.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_INTERACTION_MOYAUTA_URL, value);
        ed.commit();
    }

    /**
     * ロックスクリーン表示向き設定
     */
    public static int getLsOrientationSetting(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The lock-screen orientation defaults to 1.
        return preference.getInt(KEY_LS_ORIENTATION_SETTING, 1);
    }

    /**
     * ロックスクリーン表示向き設定
     * @param value 設定向き
     */
    public static void setLsOrientationSetting(Context context, int value) {
        // Stores the orientation code without validation.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LS_ORIENTATION_SETTING, value);
        ed.commit();
    }

    /**
     * アプリ内歌詞表示部表示向き設定
     */
    public static int getLsOrientationAppliSetting(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The in-app orientation default is 4, unlike the lock-screen default of 1.
        return preference.getInt(KEY_LS_ORIENTATION_APPLI_SETTING, 4);
    }

    /**
     * アプリ内歌詞表示部表示向き設定
     * @param value 設定向き
     */
    public static void setLsOrientationAppliSetting(Context context, int value) {
        // Stores the in-app orientation code as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LS_ORIENTATION_APPLI_SETTING, value);
        ed.commit();
    }

    /**
     * ライブスクリーン背景設定
     */
    public static int getLsBackgroundSetting(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 is the unset marker, so a stored -1 is treated the same as no value.
        int value = preference.getInt(KEY_LS_BACKGROUND_SETTING, -1);
        // The fallback is computed on each read and never saved, so it follows the device until
        // setLsBackgroundSetting stores a value. For example, SDK 10 gives 2 and SDK 9 gives 0.
        if ( -1 == value )
        {
            // 未設定時はOSバージョンで既定値を決める
            if ( 10 <= AndroidUtil.getSdkVersion() )
            {
                // Android OS 2.3.3以上であれば
                value = 2;
            }
            else
            {
                // SDK versions below 10 fall back to 0.
                value = 0;
            }
        }

        return value;
    }

    /**
     * ライブスクリーン背景設定
     */
    public static void setLsBackgroundSetting(Context context, int value) {
        // Once any value other than -1 is stored, the SDK-based default is no longer used.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LS_BACKGROUND_SETTING, value);
        ed.commit();
    }

    /**
     * ライブスクリーン背景ランダム設定
     */
    public static boolean getLsBackgroundRandom(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Random background selection defaults to on.
        return preference.getBoolean(KEY_LS_BACKGROUND_RANDOM, true);
    }

    /**
     * ライブスクリーン背景ランダム設定
     */
    public static void setLsBackgroundRandom(Context context, boolean value) {
        // Stores the random-selection flag.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_LS_BACKGROUND_RANDOM, value);
        ed.commit();
    }

    /**
     * ライブスクリーン背景切替設定
     */
    public static boolean getLsBackgroundSwitch(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Background switching defaults to on.
        return preference.getBoolean(KEY_LS_BACKGROUND_SWITCH, true);
    }

    /**
     * ライブスクリーン背景切替設定
     */
    public static void setLsBackgroundSwitch(Context context, boolean value) {
        // Stores the switch flag.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_LS_BACKGROUND_SWITCH, value);
        ed.commit();
    }

    /**
     * ライブスクリーン背景切替間隔設定
     */
    public static int getLsBackgroundSwitchInterval(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The 30000 default is in milliseconds, as the setter's parameter shows: 30 seconds
        // between background changes.
        return preference.getInt(KEY_LS_BACKGROUND_SWITCH_INTERVAL, 30000);
    }

    /**
     * ライブスクリーン背景切替間隔設定
     */
    public static void setLsBackgroundSwitchInterval(Context context, int milliSec) {
        // Stores the interval in milliseconds without a lower or upper bound.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LS_BACKGROUND_SWITCH_INTERVAL, milliSec);
        ed.commit();
    }

    /**
     * ライブスクリーン背景切替エフェクト設定
     */
    public static int getLsBackgroundSwitchEffect(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 when no switch effect has been chosen.
        return preference.getInt(KEY_LS_BACKGROUND_SWITCH_EFFECT, -1);
    }

    /**
     * ライブスクリーン背景切替エフェクト設定
     */
    public static void setLsBackgroundSwitchEffect(Context context, int id) {
        // Stores the effect ID as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LS_BACKGROUND_SWITCH_EFFECT, id);
        ed.commit();
    }

    /**
     * ライブスクリーン背景透過設定
     */
    public static int getLsBackgroundAlpha(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The alpha setting defaults to 100.
        return preference.getInt(KEY_LS_BACKGROUND_ALPHA, 100);
    }

    /**
     * ライブスクリーン背景透過設定
     */
    public static void setLsBackgroundAlpha(Context context, int value) {
        // Stores the alpha value; no range is enforced here.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LS_BACKGROUND_ALPHA, value);
        ed.commit();
    }

    /**
     * ライブスクリーン不透明設定
     */
    public static boolean getLsBackgroundOpacity(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The opacity flag defaults to true.
        return preference.getBoolean(KEY_LS_BACKGROUND_OPACITY, true);
    }

    /**
     * ライブスクリーン不透明設定
     */
    public static void setLsBackgroundOpacity(Context context, boolean value) {
        // Stores the opacity flag.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_LS_BACKGROUND_OPACITY, value);
        ed.commit();
    }

    /**
     * ライブスクリーン背景優先度設定
     */
    public static int getLsBackgroundPriority(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The background priority defaults to 0.
        return preference.getInt(KEY_LS_BACKGROUND_PRIORITY, 0);
    }

    /**
     * ライブスクリーン背景優先度設定
     */
    public static void setLsBackgroundPriority(Context context, int value) {
        // Stores the priority value as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LS_BACKGROUND_PRIORITY, value);
        ed.commit();
    }

	/**
	 * 最後に起動したアプリのバージョン情報設定
	 * 
     * @param context コンテキスト
	 * @param version バージョン情報
	 */
	public static void setLastStartAppVersion(Context context, String version) {
		
        // A null version is ignored, so the previously recorded version stays.
        if (version == null) return;

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        // Overwrites the last-start version with the current one; no getter for it exists in this
        // class.
        ed.putString(KEY_LAST_START_APP_VERSION, version);
        ed.commit();
        
	}
	
    /**
     * スキャン開始ルートディレクトリを取得
	 * 
     * @param context コンテキスト
	 */
	public static String getMusicRootFolder(Context context) {

		// The null default below lets an absent key be told apart from a stored "".
		String root_dir = null;

        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        root_dir = preference.getString(KEY_MUSIC_ROOT_FOLDER, null);
        if(root_dir == null){
        	// With no stored folder, the external storage path plus a trailing slash is used; a
        	// path P becomes "P/". A stored "" is returned as "", not replaced.
        	root_dir = Environment.getExternalStorageDirectory().getPath() + "/";
        }
        return root_dir;
	}
	
    /**
     * スキャン開始ルートディレクトリを設定
	 * 
     * @param context コンテキスト
     * @param root_dir ルートディレクトリ
     */
    public static void setMusicRootFolder(Context context , String root_dir) {

        // Passing null removes the key, so the next getMusicRootFolder call falls back to the
        // external storage path.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_MUSIC_ROOT_FOLDER, root_dir);
        ed.commit();
    }
    
    /**
     * 歌詞機能ショートカット
     * @param context コンテキスト
     */
    public static int getLyricFunctionShortcut01(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 marks "never set", so a stored -1 behaves the same as an absent key.
        int value = preference.getInt(KEY_LYRIC_FUNCTION_SHOTCUT01, -1);
        if (value == -1)
        {
        	// デフォルト
        	value = FunctionMenu.TWEET01_ID;
        }
        else
        {
        	// 機能メニューにあるかチェック
        	Iterator<Integer> it = FunctionMenu.functionGroups.keySet().iterator();
        	while(it.hasNext()){
        		Integer key = it.next();
        		Iterator<FunctionMenu.FunctionItem> itr = FunctionMenu.functionGroups.get(key).iterator();
        		while(itr.hasNext()){
        			if(value == itr.next().id){
        				// あった
        				return value;
        			}
        		}
        	}
        	// 無い
        	value = -2;
        }
        return value;
    }

    /**
     * 歌詞機能ショートカット
     * @param context コンテキスト
     * @param value 歌詞機能ショートカット
     */
    public static void setLyricFunctionShortcut01(Context context , int value) {
        // Stores the ID without validation; the getter checks it against the menu. Writing -1
        // restores the tweet default.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LYRIC_FUNCTION_SHOTCUT01, value);
        ed.commit();
    }
    
    /**
     * 歌詞機能ショートカット
     * @param context コンテキスト
     */
    public static int getLyricFunctionShortcut02(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Same logic as shortcut 01, on its own key, with TWEET02_ID as the default.
        int value = preference.getInt(KEY_LYRIC_FUNCTION_SHOTCUT02, -1);
        if (value == -1)
        {
        	// デフォルト
        	value = FunctionMenu.TWEET02_ID;
        }
        else
        {
        	// 機能メニューにあるかチェック
        	Iterator<Integer> it = FunctionMenu.functionGroups.keySet().iterator();
        	// Walks every group's items; a match returns early, so -2 is reached only when no
        	// group contains the value.
        	while(it.hasNext()){
        		Integer key = it.next();
        		Iterator<FunctionMenu.FunctionItem> itr = FunctionMenu.functionGroups.get(key).iterator();
        		while(itr.hasNext()){
        			if(value == itr.next().id){
        				// あった
        				return value;
        			}
        		}
        	}
        	// 無い
        	value = -2;
        }
        return value;
    }

    /**
     * 歌詞機能ショートカット
     * @param context コンテキスト
     * @param value 歌詞機能ショートカット
     */
    public static void setLyricFunctionShortcut02(Context context , int value) {
        // Stored as given; -1 brings back the TWEET02_ID default on the next read.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LYRIC_FUNCTION_SHOTCUT02, value);
        ed.commit();
    }

    /**
     * 歌詞機能ショートカット
     * @param context コンテキスト
     */
    public static int getLyricFunctionShortcut03(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Third shortcut: -1 gives TWEET03_ID, a saved ID still in the menu is returned, and
        // anything else gives -2.
        int value = preference.getInt(KEY_LYRIC_FUNCTION_SHOTCUT03, -1);
        if (value == -1)
        {
        	// デフォルト
        	value = FunctionMenu.TWEET03_ID;
        }
        else
        {
        	// 機能メニューにあるかチェック
        	Iterator<Integer> it = FunctionMenu.functionGroups.keySet().iterator();
        	// Each group of FunctionMenu.functionGroups is searched in turn for an item with the
        	// stored id.
        	while(it.hasNext()){
        		Integer key = it.next();
        		Iterator<FunctionMenu.FunctionItem> itr = FunctionMenu.functionGroups.get(key).iterator();
        		while(itr.hasNext()){
        			if(value == itr.next().id){
        				// あった
        				return value;
        			}
        		}
        	}
        	// 無い
        	value = -2;
        }
        return value;
    }

    /**
     * 歌詞機能ショートカット
     * @param context コンテキスト
     * @param value 歌詞機能ショートカット
     */
    public static void setLyricFunctionShortcut03(Context context , int value) {
        // Stores the third shortcut ID; nothing is checked until it is read.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LYRIC_FUNCTION_SHOTCUT03, value);
        ed.commit();
    }

    /**
     * 歌詞機能ショートカット
     * @param context コンテキスト
     */
    public static int getLyricFunctionShortcut04(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Fourth shortcut, with the same three outcomes: TWEET04_ID for unset, the saved ID if it
        // is in the menu, otherwise -2.
        int value = preference.getInt(KEY_LYRIC_FUNCTION_SHOTCUT04, -1);
        if (value == -1)
        {
        	// デフォルト
        	value = FunctionMenu.TWEET04_ID;
        }
        else
        {
        	// 機能メニューにあるかチェック
        	Iterator<Integer> it = FunctionMenu.functionGroups.keySet().iterator();
        	// Nested scan over groups and their items; the first matching id ends the method.
        	while(it.hasNext()){
        		Integer key = it.next();
        		Iterator<FunctionMenu.FunctionItem> itr = FunctionMenu.functionGroups.get(key).iterator();
        		while(itr.hasNext()){
        			if(value == itr.next().id){
        				// あった
        				return value;
        			}
        		}
        	}
        	// 無い
        	value = -2;
        }
        return value;
    }

    /**
     * 歌詞機能ショートカット
     * @param context コンテキスト
     * @param value 歌詞機能ショートカット
     */
    public static void setLyricFunctionShortcut04(Context context , int value) {
        // Stores the fourth shortcut ID; -1 resets it to the TWEET04_ID default.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LYRIC_FUNCTION_SHOTCUT04, value);
        ed.commit();
    }

    /**
     * 位置情報連動設定
     * @param context コンテキスト
     */
    public static int getLocationAccess(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Location access defaults to 0.
        return preference.getInt(KEY_LOCATION_ACCESS, 0);
    }

    /**
     * 位置情報連動設定
     * @param context コンテキスト
     * @param value 位置情報連動設定
     */
    public static void setLocationAccess(Context context , int value) {
        // Stores the location setting as an int code.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LOCATION_ACCESS, value);
        ed.commit();
    }

    /**
     * ボーカルカット度設定
     * @param context コンテキスト
     */
    public static int getVocalOffLevel(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The vocal cut level defaults to 3, not 0.
        return preference.getInt(KEY_VOCAL_OFF_LEVEL, 3);
    }

    /**
     * ボーカルカット度設定
     * @param context コンテキスト
     * @param value ボーカルカット度
     */
    public static void setVocalOffLevel(Context context , int value) {
        // Stores the level without clamping it.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_VOCAL_OFF_LEVEL, value);
        ed.commit();
    }

    /**
     * ボーカルカット時の音量補正設定
     * @param context コンテキスト
     */
    public static int getVocalOffVolumeOffset(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The volume offset defaults to 0.
        return preference.getInt(KEY_VOCAL_OFF_VOLUME_OFFSET, 0);
    }

    /**
     * ボーカルカット時の音量補正設定
     * @param context コンテキスト
     * @param value 音量補正値
     */
    public static void setVocalOffVolumeOffset(Context context , int value) {
        // Stores the offset; negative values are passed through unchanged.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_VOCAL_OFF_VOLUME_OFFSET, value);
        ed.commit();
    }

    /**
     * ボーカルカット初回通知
     * @param context コンテキスト
     */
    public static boolean getCheckVocalOffNotify(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Defaults to false until the first-time notice flag is stored.
        return preference.getBoolean(KEY_CHECK_VOCAL_OFF_NOTIFY, false);
    }

    /**
     * ボーカルカット初回通知
     * @param context コンテキスト
     * @param check true:有効 false:無効
     */
    public static void setCheckVocalOffNotify(Context context , boolean check) {
        // Stores the notice flag.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_CHECK_VOCAL_OFF_NOTIFY, check);
        ed.commit();
    }

    /**
     * ボーカルカット有効
     * @param context コンテキスト
     */
    public static int getVocalOffValid(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Validity is kept as an int, not a boolean; 0 when unset.
        return preference.getInt(KEY_VOCALOFF_VALID, 0);
    }

    /**
     * ボーカルカット有効
     * @param context コンテキスト
     * @param value ボーカルカット有効
     */
    public static void setVocalOffValid(Context context , int value) {
        // Stores the validity code as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_VOCALOFF_VALID, value);
        ed.commit();
    }

    /**
     * ライフログ設定ファイル送信時刻
     * @param context コンテキスト
     */
    public static long getLifelogSettingSendTime(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // 0 means no settings-file send time has been recorded.
        return preference.getLong(KEY_LIFELOG_SETTING_SEND_TIME, 0);
    }

    /**
     * ライフログ設定ファイル送信時刻
     * @param context コンテキスト
     * @param value 送信時刻
     */
    public static void setLifelogSettingSendTime(Context context , long value) {
        // Stores the send time as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_LIFELOG_SETTING_SEND_TIME, value);
        ed.commit();
    }

    /**
     * バックグラウンドログ送信時刻
     * @param context コンテキスト
     */
    public static long getBackgroundLogSendTime(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // 0 means no background log has been sent yet.
        return preference.getLong(KEY_BACKGROUND_LOG_SEND_TIME, 0);
    }

    /**
     * バックグラウンドログ送信時刻
     * @param context コンテキスト
     * @param value 送信時刻
     */
    public static void setBackgroundLogSendTime(Context context , long value) {
        // Stores the background send time.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_BACKGROUND_LOG_SEND_TIME, value);
        ed.commit();
    }

    /**
     * ライフログ送信状態
     * @param context コンテキスト
     */
    public static int getLifelogSendState(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The send state defaults to 0.
        return preference.getInt(KEY_LIFELOG_SEND_STATE, 0);
    }

    /**
     * ライフログ送信状態
     * @param context コンテキスト
     * @param value 送信状態
     */
    public static void setLifelogSendState(Context context , int value) {
        // Stores the state code.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_LIFELOG_SEND_STATE, value);
        ed.commit();
    }

    /**
     * サポートOSバージョン情報
     * @param context コンテキスト
     */
    public static String getSupportOsVersion(Context context) {
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	// The supported OS version is kept as text; "" when unset.
    	return preference.getString(KEY_SUPPORT_OS_VERSION, "");
    }

    /**
     * サポートOSバージョン情報
     * @param context コンテキスト
     * @param value サポートOSバージョン番号
     */
    public static void setSupportOsVersion(Context context , String value) {
    	// Stores the version text; null removes the key.
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	Editor ed = preference.edit();
    	ed.putString(KEY_SUPPORT_OS_VERSION, value);
    	ed.commit(); 
    }

    /**
     * サポートアプリバージョン情報
     * @param context コンテキスト
     */
    public static String getSupportAppVersion(Context context) {
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	// The supported app version is also text; "" when unset.
    	return preference.getString(KEY_SUPPORT_APP_VERSION, "");
    }

    /**
     * サポートアプリバージョン情報
     * @param context コンテキスト
     * @param value サポートアプリバージョン番号
     */
    public static void setSupportAppVersion(Context context , String value) {
    	// Stores the version text as given.
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	Editor ed = preference.edit();
    	ed.putString(KEY_SUPPORT_APP_VERSION, value);
    	ed.commit();
    }

    /**
     * 非サポートアナウンス表示日
     * @param context コンテキスト
     */
	public static long getUnsupportAnnounceDate(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		// 0 when the unsupported notice has never been shown.
		return preference.getLong(KEY_UNSUPPORT_ANNOUNCE_DATE, 0);
    }
    
    /**
     * 非サポートアナウンス表示日
     * @param context コンテキスト
     * @param value アナウンス表示日
     */
    public static void setUnsupportAnnounceDate(Context context , long value) {
    	// Stores the date value given by the caller.
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	Editor ed = preference.edit();
    	ed.putLong(KEY_UNSUPPORT_ANNOUNCE_DATE, value);
    	ed.commit();
    }

    /**
     * アップデートURL
     * @param context コンテキスト
     */
	public static String getAppUpdateUrl(Context context) {
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	// Returns "" when no update URL is stored.
    	return preference.getString(KEY_APP_UPDATE_URL, "");
		
	}

    /**
     * アップデートURL
     * @param context コンテキスト
     * @param value URL
     */
    public static void setAppUpdateUrl(Context context , String value) {
    	// Stores the update URL.
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	Editor ed = preference.edit();
    	ed.putString(KEY_APP_UPDATE_URL, value);
    	ed.commit();
    }

    /**
     * 非サポートアナウンスメッセージ
     * @param context コンテキスト
     */
	public static String getOsUnsupportMessage(Context context) {
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	// Returns "" when no message is stored.
    	return preference.getString(KEY_OS_UNSUPPORT_MESSAGE, "");
		
	}

    /**
     * 非サポートアナウンスメッセージ
     * @param context コンテキスト
     * @param value メッセージ
     */
    public static void setOsUnsupportMessage(Context context , String value) {
    	// Stores the message text as given.
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	Editor ed = preference.edit();
    	ed.putString(KEY_OS_UNSUPPORT_MESSAGE, value);
    	ed.commit();
    }

    /**
     * UUID
     * @param context コンテキスト
     */
	public static String getUuid(Context context) {
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	// The null default means a never-set UUID returns null, not "".
    	String uuidKey = preference.getString(KEY_UUID, null);
    	// Only a non-empty stored value is decoded; a stored "" is returned as "", and an absent
    	// key as null.
    	if(uuidKey != null && uuidKey.length() != 0){
        	uuidKey = DataEncryptor.decode(uuidKey);
    	}
    	return uuidKey;
	}

    /**
     * UUID
     * @param context コンテキスト
     * @param value UUID
     */
    public static void setUuid(Context context , String value) {
    	SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    	Editor ed = preference.edit();
    	// The UUID is encoded before storage; if encode yields null, putString with null removes
    	// the key and getUuid then returns null.
    	value = DataEncryptor.encode(value);
    	ed.putString(KEY_UUID, value);
    	ed.commit();
    }

    /**
     * 最新のプライバシーポリシー版取得
     * @param context コンテキスト
     * @return バージョン
     */
    public static long getPrivacyPolicyVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The latest privacy-policy version defaults to 0.
        return preference.getLong(KEY_PRIVACY_POLICY_VER, 0);
    }

    /**
     * 最新のプライバシーポリシー版設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setPrivacyPolicyVer(Context context , long value) {
        // Stores the newest policy version number.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_PRIVACY_POLICY_VER, value);
        ed.commit();
    }

    /**
     * 同意済みのプライバシーポリシー版取得
     * @param context コンテキスト
     * @return バージョン
     */
    public static long getAgreedPrivacyPolicyVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The -1 default keeps it below the 0 default of getPrivacyPolicyVer, so with nothing
        // stored the two differ.
        return preference.getLong(KEY_AGREED_PRIVACY_POLICY_VER, -1);
    }

    /**
     * 同意済みのプライバシーポリシー版設定
     * @param context コンテキスト
     * @param value バージョン
     */
    public static void setAgreedPrivacyPolicyVer(Context context , long value) {
        // Records the policy version the user agreed to.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_AGREED_PRIVACY_POLICY_VER, value);
        ed.commit();
    }
    
    /**
     * 同意済みのプライバシーポリシー版URL取得
     * @param context コンテキスト
     * @return プライバシーポリシー版URL
     */
    public static String getAgreedPrivacyPolicyUrl(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // "" when no policy URL is stored; unlike the license URL, no path rewriting happens here.
        return preference.getString(KEY_AGREED_PRIVACY_POLICY_URL, "");
    }

    /**
     * 同意済みのプライバシーポリシー版URL設定
     * @param context コンテキスト
     * @param value プライバシーポリシー版URL
     */
    public static void setAgreedPrivacyPolicyUrl(Context context , String value) {
        // Stores the policy URL exactly as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_AGREED_PRIVACY_POLICY_URL, value);
        ed.commit();
    }
    
    /**
     * 利用規約 同意済みのVersion
     * @param context コンテキスト
     * @return バージョン
     */
    public static String getTacAgreeAppVer(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The agreed app version is a String with a null default, so "never agreed" reads as null
        // rather than "".
        return preference.getString(KEY_TAC_AGREE_APP_VER, null);
    }

    /**
     * 利用規約 同意済みのVersion
     * @param context コンテキスト
     * @param appver バージョン
     */
    public static void setTacAgreeAppVer(Context context, String appver) {
        // Passing null removes the key, returning the getter to null.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_TAC_AGREE_APP_VER, appver);
        ed.commit();
    }
    
    /**
     * YouTube歌詞同期チュートリアル表示フラグ取得
     * @param context コンテキスト
     * @return true:表示 false:非表示
     */
    public static boolean getYoutubeLyricsyncTutorial(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Defaults to true, so the tutorial counts as due until it is hidden.
        return preference.getBoolean(KEY_YOUTUBE_LYRICSYNC_TUTORIAL, true);
    }
    
    /**
     * YouTube歌詞同期チュートリアル表示フラグ非表示設定
     * @param context コンテキスト
     */
    public static void hideYoutubeLyricsyncTutorial(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        // Only false is ever written by this class; no method here sets the flag back to true.
        ed.putBoolean(KEY_YOUTUBE_LYRICSYNC_TUTORIAL, false);
        ed.commit();
    }
    
    /**
     * プッシュ通知表示モード
     * @param context コンテキスト
     * @param value 表示モード
     */
    public static void setPushNotificationShowMode(Context context , int value) {
        // Stores the display mode used for push notifications.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_PUSH_NOTIFICATION_SHOW_MODE, value);
        ed.commit();
    }
    
    /**
     * プッシュ表示モード
     * @param context コンテキスト
     * @return 表示モード
     */
    public static int getPushNotificationShowMode(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The push display mode defaults to 0.
        return preference.getInt(KEY_PUSH_NOTIFICATION_SHOW_MODE, 0);
    }
    
    /**
     * プッシュ リスト表示プッシュID
     * @param context コンテキスト
     * @param value プッシュID
     */
    public static void setPushNotificationListShowPushListId(Context context, String value){
        // Stores the list push ID; null removes the key.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_PUSH_NOTIFICATION_LIST_SHOW_PUSH_LIST_ID, value);
        ed.commit();
    }
    
    /**
     * プッシュ リスト表示プッシュID
     * @param context コンテキスト
     * @return プッシュID
     */
    public static String getPushNotificationListShowPushListId(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no list push ID is stored.
        return preference.getString(KEY_PUSH_NOTIFICATION_LIST_SHOW_PUSH_LIST_ID, null);
    }
    
    /**
     * プッシュ WEB表示(タイトル)
     * @param context コンテキスト
     * @param value タイトル
     */
    public static void setPushNotificationWebShowTitle(Context context, String value){
        // Stores the title for the web display; null removes it.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_PUSH_NOTIFICATION_WEB_SHOW_TITLE, value);
        ed.commit();
    }
    
    /**
     * プッシュ WEB表示(タイトル)
     * @param context コンテキスト
     * @return タイトル
     */
    public static String getPushNotificationWebShowTitle(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null, not "", when no title is stored.
        return preference.getString(KEY_PUSH_NOTIFICATION_WEB_SHOW_TITLE, null);
    }
    
    /**
     * プッシュ WEB表示(URL)
     * @param context コンテキスト
     * @param value URL
     */
    public static void setPushNotificationWebShowUrl(Context context, String value){
        // Stores the URL for the web display.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_PUSH_NOTIFICATION_WEB_SHOW_URL, value);
        ed.commit();
    }
    
    /**
     * プッシュ WEB表示(URL)
     * @param context コンテキスト
     * @return URL
     */
    public static String getPushNotificationWebShowUrl(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no web URL is stored.
        return preference.getString(KEY_PUSH_NOTIFICATION_WEB_SHOW_URL, null);
    }
    
    /**
     * プッシュID
     * @param context コンテキスト
     * @param value プッシュID
     */
    public static void setPushNotificationPushId(Context context, String value){
        // Stores the push ID as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_PUSH_NOTIFICATION_PUSH_ID, value);
        ed.commit();
    }
    
    /**
     * プッシュID
     * @param context コンテキスト
     * @return プッシュID
     */
    public static String getPushNotificationPushId(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no push ID is stored.
        return preference.getString(KEY_PUSH_NOTIFICATION_PUSH_ID, null);
    }
    
    /**
     * 歌詞再生時に使用するIntentデータ
     * @param context コンテキスト
     * @param value Intentデータ
     */
    public static void setLyricsPlayerActivityIntentData(Context context, String value){
        // The intent data is kept as a plain string; null removes it.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_LYRICS_PLAYER_ACTIVITY_INTENT_DATA, value);
        ed.commit();
    }
    
    /**
     * 歌詞再生時に使用するIntentデータ
     * @param context コンテキスト
     * @return Intentデータ
     */
    public static String getLyricsPlayerActivityIntentData(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no intent data has been saved.
        return preference.getString(KEY_LYRICS_PLAYER_ACTIVITY_INTENT_DATA, null);
    }
    
    /**
     * MediaStore 楽曲数
     * @param context コンテキスト
     * @param value 楽曲数
     */
    public static void setMediaStoreMusicNumber(Context context, int value){
        // Stores the song count as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putInt(KEY_MEDIA_STORE_MUSIC_NUMBER, value);
        ed.commit();
    }
    
    /**
     * MediaStore 楽曲数
     * @param context コンテキスト
     * @return 楽曲数
     */
    public static int getMediaStoreMusicNumber(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 separates "never counted" from a count of 0 songs.
        return preference.getInt(KEY_MEDIA_STORE_MUSIC_NUMBER, -1);
    }
    
    /**
     * MediaStore 最新追加楽曲
     * @param context コンテキスト
     * @param value 楽曲追加UNIX時
     */
    public static void setMediaStoreDateAddEpochTime(Context context, long value){
        // Stores the newest add time as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_MEDIA_STORE_DATE_ADD_EPOCH_TIME, value);
        ed.commit();
    }
    
    /**
     * MediaStore 最新追加楽曲
     * @param context コンテキスト
     * @return 楽曲追加UNIX時
     */
    public static long getMediaStoreDateAddEpochTime(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // 0 when no add time has been recorded.
        return preference.getLong(KEY_MEDIA_STORE_DATE_ADD_EPOCH_TIME, 0);
    }
    
    /**
     * MediaStore 最新修正楽曲
     * @param context コンテキスト
     * @param value 楽曲編集UNIX時
     */
    public static void setMediaStoreDateModEpochTime(Context context, long value){
        // Stores the newest modification time as given.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_MEDIA_STORE_DATE_MOD_EPOCH_TIME, value);
        ed.commit();
    }
    
    /**
     * MediaStore 最新修正楽曲
     * @param context コンテキスト
     * @return 楽曲編集UNIX時
     */
    public static long getMediaStoreDateModEpochTime(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // 0 when no modification time has been recorded.
        return preference.getLong(KEY_MEDIA_STORE_DATE_MOD_EPOCH_TIME, 0);
    }
    
    /**
     * Youtube自動再生設定 INFO
     * @param context コンテキスト
     * @param value 自動再生設定
     */
    public static void setYoutubeAutoPlayInfo(Context context, boolean value){
        // Stores the auto-play flag for the information screen.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_YOUTUBE_AUTO_PLAY_INFO, value);
        ed.commit();
    }
    
    /**
     * Youtube自動再生設定 INFO
     * @param context コンテキスト
     * @return 自動再生設定
     */
    public static boolean getYoutubeAutoPlayInfo(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Auto-play defaults to on for the information screen.
        return preference.getBoolean(KEY_YOUTUBE_AUTO_PLAY_INFO, true);
    }
    
    /**
     * Youtube自動再生設定 SEARCH(検索結果)
     * @param context コンテキスト
     * @param value 自動再生設定
     */
    public static void setYoutubeAutoPlaySearch(Context context, boolean value){
        // Stores the auto-play flag for search results.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_YOUTUBE_AUTO_PLAY_SEARCH, value);
        ed.commit();
    }
    
    /**
     * Youtube自動再生設定 SEARCH(検索結果)
     * @param context コンテキスト
     * @return 自動再生設定
     */
    public static boolean getYoutubeAutoPlaySearch(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Search results default to auto-play off, unlike information, ranking and other, which
        // default to on.
        return preference.getBoolean(KEY_YOUTUBE_AUTO_PLAY_SEARCH, false);
    }
    
    /**
     * Youtube自動再生設定 RANKING(ランキング)
     * @param context コンテキスト
     * @param value 自動再生設定
     */
    public static void setYoutubeAutoPlayRanking(Context context, boolean value){
        // Stores the auto-play flag for ranking.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_YOUTUBE_AUTO_PLAY_RANKING, value);
        ed.commit();
    }
    
    /**
     * Youtube自動再生設定 RANKING(ランキング)
     * @param context コンテキスト
     * @return 自動再生設定
     */
    public static boolean getYoutubeAutoPlayRanking(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Ranking auto-play defaults to on.
        return preference.getBoolean(KEY_YOUTUBE_AUTO_PLAY_RANKING, true);
    }
    
    /**
     * Youtube自動再生設定 OTHER(その他)
     * @param context コンテキスト
     * @param value 自動再生設定
     */
    public static void setYoutubeAutoPlayOther(Context context, boolean value){
        // Stores the auto-play flag for other screens.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_YOUTUBE_AUTO_PLAY_OTHER, value);
        ed.commit();
    }
    
    /**
     * Youtube自動再生設定 OTHER(その他)
     * @param context コンテキスト
     * @return 自動再生設定
     */
    public static boolean getYoutubeAutoPlayOther(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Auto-play elsewhere defaults to on.
        return preference.getBoolean(KEY_YOUTUBE_AUTO_PLAY_OTHER, true);
    }
    
    /**
     * Youtube自動再生設定 ALERT(アラート)
     * @param context コンテキスト
     * @param value 自動再生設定
     */
    public static void setYoutubeAutoPlayAlert(Context context, boolean value){
        // Stores the alert flag.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_YOUTUBE_AUTO_PLAY_ALERT, value);
        ed.commit();
    }
    
    /**
     * Youtube自動再生設定 ALERT(アラート)
     * @param context コンテキスト
     * @return 自動再生設定
     */
    public static boolean getYoutubeAutoPlayAlert(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The alert flag defaults to off.
        return preference.getBoolean(KEY_YOUTUBE_AUTO_PLAY_ALERT, false);
    }
    
    /**
     * 動画連携設定 表示・非表示
     * @param context コンテキスト
     * @param value 表示設定
     */
    public static void setYoutubeLinkDialogShow(Context context, boolean value){
        // Stores whether the video link dialog is shown.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_YOUTUBE_LINK_DIALOG_SHOW, value);
        ed.commit();
    }
    
    /**
     * 動画連携設定 表示・非表示
     * @param context コンテキスト
     * @return 表示設定
     */
    public static boolean getYoutubeLinkDialogShow(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The link dialog flag defaults to false.
        return preference.getBoolean(KEY_YOUTUBE_LINK_DIALOG_SHOW, false);
    }
    
    /**
     * 起動時メッセージ -お知らせ-
     * @param context コンテキスト
     * @param value 本文
     */
    public static void setStartupMessageInformation(Context context, String value){
        // Stores the startup message text; null removes it.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_STARTUP_MESSAGE_INFORMATION, value);
        ed.commit();
    }
    
    /**
     * 起動時メッセージ -お知らせ-
     * @param context コンテキスト
     * @return 本文
     */
    public static String getStartupMessageInformation(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // "" when no startup message is stored.
        return preference.getString(KEY_STARTUP_MESSAGE_INFORMATION, "");
    }
    
    /**
     * 総合ランキング 次回更新日
     * @param context コンテキスト
     * @param value 更新日 UNIX時間
     */
    public static void setRankingAllNextUpdateDate(Context context, long value){
        // Stores the next update time for the overall ranking.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_RANKING_ALL_NEXT_UPDATE_DATE, value);
        ed.commit();
    }
    
    /**
     * 総合ランキング 次回更新日
     * @param context コンテキスト
     * @return 更新日 UNIX時間
     */
    public static long getRankingAllNextUpdateDate(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 when no next update time is stored.
        return preference.getLong(KEY_RANKING_ALL_NEXT_UPDATE_DATE, -1);
    }
    
    /**
     * 総合ランキング 保存データ
     * @param context コンテキスト
     * @param value ランキングデータ
     */
    public static void setRankingAll(Context context, String value){
        // The ranking data is cached as a single string under one key.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_RANKING_ALL, value);
        ed.commit();
    }
    
    /**
     * 総合ランキング 保存データ
     * @param context コンテキスト
     * @return ランキングデータ
     */
    public static String getRankingAll(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // "" when no overall ranking data is cached.
        return preference.getString(KEY_RANKING_ALL, "");
    }
    
    /**
     * アニソンランキング 次回更新日
     * @param context コンテキスト
     * @param value 更新日 UNIX時間
     */
    public static void setRankingAnimeNextUpdateDate(Context context, long value){
        // Stores the next update time for the anime ranking.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_RANKING_ANIME_NEXT_UPDATE_DATE, value);
        ed.commit();
    }
    
    /**
     * アニソンランキング 次回更新日
     * @param context コンテキスト
     * @return 更新日 UNIX時間
     */
    public static long getRankingAnimeNextUpdateDate(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 when no anime ranking update time is stored.
        return preference.getLong(KEY_RANKING_ANIME_NEXT_UPDATE_DATE, -1);
    }
    
    /**
     * アニソンランキング 保存データ
     * @param context コンテキスト
     * @param value ランキングデータ
     */
    public static void setRankingAnime(Context context, String value){
        // Caches the anime ranking as one string.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_RANKING_ANIME, value);
        ed.commit();
    }
    
    /**
     * アニソンランキング 保存データ
     * @param context コンテキスト
     * @return ランキングデータ
     */
    public static String getRankingAnime(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // "" when no anime ranking data is cached.
        return preference.getString(KEY_RANKING_ANIME, "");
    }
    
    /**
     * 洋楽ランキング 次回更新日
     * @param context コンテキスト
     * @param value 更新日 UNIX時間
     */
    public static void setRankingWesternMusicNextUpdateDate(Context context, long value){
        // Stores the next update time for the western ranking.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_RANKING_WESTERN_MUSIC_NEXT_UPDATE_DATE, value);
        ed.commit();
    }
    
    /**
     * 洋楽ランキング 次回更新日
     * @param context コンテキスト
     * @return 更新日 UNIX時間
     */
    public static long getRankingWesternMusicNextUpdateDate(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 when no western ranking update time is stored.
        return preference.getLong(KEY_RANKING_WESTERN_MUSIC_NEXT_UPDATE_DATE, -1);
    }
    
    /**
     * 洋楽ランキング 保存データ
     * @param context コンテキスト
     * @param value ランキングデータ
     */
    public static void setRankingWesternMusic(Context context, String value){
        // Caches the western ranking as one string.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_RANKING_WESTERN_MUSIC, value);
        ed.commit();
    }
    
    /**
     * 洋楽ランキング 保存データ
     * @param context コンテキスト
     * @return ランキングデータ
     */
    public static String getRankingWesternMusic(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // "" when no western ranking data is cached.
        return preference.getString(KEY_RANKING_WESTERN_MUSIC, "");
    }
    
    /**
     * ボカロランキング 次回更新日
     * @param context コンテキスト
     * @param value 更新日 UNIX時間
     */
    public static void setRankingVocaloidNextUpdateDate(Context context, long value){
        // Stores the next update time for the vocaloid ranking.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_RANKING_VOCALOID_NEXT_UPDATE_DATE, value);
        ed.commit();
    }
    
    /**
     * ボカロランキング 次回更新日
     * @param context コンテキスト
     * @return 更新日 UNIX時間
     */
    public static long getRankingVocaloidNextUpdateDate(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // -1 when no vocaloid ranking update time is stored.
        return preference.getLong(KEY_RANKING_VOCALOID_NEXT_UPDATE_DATE, -1);
    }
    
    /**
     * ボカロランキング 保存データ
     * @param context コンテキスト
     * @param value ランキングデータ
     */
    public static void setRankingVocaloid(Context context, String value){
        // Caches the vocaloid ranking as one string.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_RANKING_VOCALOID, value);
        ed.commit();
    }
    
    /**
     * ボカロランキング 保存データ
     * @param context コンテキスト
     * @return ランキングデータ
     */
    public static String getRankingVocaloid(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // "" when no vocaloid ranking data is cached.
        return preference.getString(KEY_RANKING_VOCALOID, "");
    }
    
    /**
     * スタッフ おすすめ 保存データ
     * @param context コンテキスト
     * @param value おすすめデータ
     */
    public static void setStaffPickup(Context context, String value){
        // Caches the staff pickup data as one string.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_STAFF_PICKUP, value);
        ed.commit();
    }
    
    /**
     * スタッフ おすすめ 保存データ
     * @param context コンテキスト
     * @return おすすめデータ
     */
    public static String getStaffPickup(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Unlike the ranking caches, the default here is null rather than "".
        return preference.getString(KEY_STAFF_PICKUP, null);
    }
    
    /**
     * ランキングデータ更新判定用の最新のアプリバージョン情報
     * @param context コンテキスト
     * @param value アプリバージョン
     */
    public static void setRankingDataForcingAppVer(Context context, String value){
        // Stores the app version that ranking data is checked against.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_RANKING_DATA_FORCING_APP_VER, value);
        ed.commit();
    }
    
    /**
     * ランキングデータ更新判定用の最新のアプリバージョン情報
     * @param context コンテキスト
     * @return アプリバージョン
     */
    public static String getRankingDataForcingAppVer(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no version has been stored.
        return preference.getString(KEY_RANKING_DATA_FORCING_APP_VER, null);
    }
    
    /**
     * アルバムキーのBASE64化アップグレードflag
     * @param context コンテキスト
     * @param value 処理を行ったか
     */
    public static void setAlbumKeyBase64Flag(Context context, boolean value){
        // Records whether the album key conversion has run.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putBoolean(KEY_ALBUM_KEY_BASE64_FLAG, value);
        ed.commit();
    }
    
    /**
     * アルバムキーのBASE64化アップグレードflag
     * @param context コンテキスト
     * @return 処理を行ったか
     */
    public static boolean getAlbumKeyBase64Flag(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // false until the flag is stored as true.
        return preference.getBoolean(KEY_ALBUM_KEY_BASE64_FLAG, false);
    }
    
    /**
     * Configから取得したデータの期限が切れているか
     * @param context コンテキスト
     * @return 期限が切れているか
     */
    public static boolean isConfigDateDue(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // True when the stored expiry is earlier than now. An unset key reads as 0, so it is
        // always due; an expiry of now plus 60000 stays not due for about a minute.
        return preference.getLong(KEY_GET_CONFIG_DATE, 0) < System.currentTimeMillis();
    }
    
    /**
     * Config有効期限のリセット
     * @param context コンテキスト
     */
    public static void resetConfigDate(Context context){
        // Storing 0 makes isConfigDateDue return true on its next call, since the current time in
        // milliseconds is always above 0.
        setConfigDate(context, 0);
    }
    
    /**
     * Config有効期限の設定
     * @param context コンテキスト
     * @param value 有効期限
     */
    public static void setConfigDate(Context context, long value){
        // Stores the expiry instant in milliseconds, the unit isConfigDateDue compares against.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putLong(KEY_GET_CONFIG_DATE, value);
        ed.commit();
    }
    
    /**
     * 共通トップ下配置バナー 保存データ
     * @param context コンテキスト
     * @param value バナーデータ
     */
    public static void setInfoTopBanner(Context context, String value){
        // Caches the top banner data as one string.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_INFO_TOP_BANNER, value);
        ed.commit();
    }
    
    /**
     * 共通トップ下配置バナー 保存データ
     * @param context コンテキスト
     * @return バナーデータ
     */
    public static String getInfoTopBanner(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no banner data is cached.
        return preference.getString(KEY_INFO_TOP_BANNER, null);
    }
    
    /**
     * 共通トップ スタッフ おすすめ 保存データ
     * @param context コンテキスト
     * @param value おすすめデータ
     */
    public static void setInfoTopStaffPickup(Context context, String value){
        // Caches the top staff pickup data, kept apart from the staff pickup key.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_INFO_TOP_STAFF_PICKUP, value);
        ed.commit();
    }
    
    /**
     * 共通トップ スタッフ おすすめ 保存データ
     * @param context コンテキスト
     * @return おすすめデータ
     */
    public static String getInfoTopStaffPickup(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when nothing is cached.
        return preference.getString(KEY_INFO_TOP_STAFF_PICKUP, null);
    }
        
    /**
     * プッシュ受信設定
     * @param context コンテキスト
     * @return プッシュ受信設定
     */
    public static String getPushNotification(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no push setting is stored.
        return preference.getString(KEY_PUSH_NOTIFICATION, null);
    }
    
    /**
     * プッシュ受信設定
     * @param context コンテキスト
     * @param value プッシュ受信設定
     */
    public static void setPushNotification(Context context, String value){
        // Uses the same file and Editor pattern as the other setters, but ends with apply()
        // instead of commit().
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_PUSH_NOTIFICATION, value);
        // apply() updates the in-memory values at once, so getPushNotification sees the new value
        // immediately, but writes to disk in the background and reports no failure.
        ed.apply();
    }
    
    /**
     * OPTION_NOTICE プッシュ受信設定
     * @param context コンテキスト
     * @return OPTION_NOTICE プッシュ受信設定
     */
    public static String getOptionNotice(Context context){
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no option-notice setting is stored.
        return preference.getString(KEY_OPTION_NOTICE, null);
    }
    
    /**
     * OPTION_NOTICE プッシュ受信設定
     * @param context コンテキスト
     * @param value OPTION_NOTICE プッシュ受信設定
     */
    public static void setOptionNotice(Context context, String value){
        // Like setPushNotification, this setter ends with apply() instead of commit().
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_OPTION_NOTICE, value);
        // The write is asynchronous: in-memory reads see it immediately, the disk write happens
        // later, and errors are not returned.
        ed.apply();
    }
    
	/**
     * 端末登録ID
     * @param context コンテキスト
     * @return 端末登録ID
     */
	public static String getRegistrationId(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no registration ID is stored.
        return preference.getString(KEY_REGISTRATION_ID, null);
    }

	/**
     * 端末登録IDを設定
     * @param context コンテキスト
     * @param id 端末登録ID
     */
    public static void setRegistrationId(Context context, String id) {
        // Stores the ID; null removes the key.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_REGISTRATION_ID, id);
        ed.commit();
    }
    
	/**
     * 端末登録IDを登録したUUID
     * @param context コンテキスト
     * @return UUID
     */
	public static String getRegistrationIdRegisterUuid(Context context) {
		SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Null when no UUID has been linked to the registration ID.
        return preference.getString(KEY_REGISTRATION_ID_REGISTER_UUID, null);
    }

	/**
     * 端末登録IDを登録したUUIDを設定
     * @param context コンテキスト
     * @param uuid UUID
     */
    public static void setRegistrationIdRegisterUuid(Context context, String uuid) {
        // Stores the UUID as given, without DataEncryptor, unlike setUuid.
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor ed = preference.edit();
        ed.putString(KEY_REGISTRATION_ID_REGISTER_UUID, uuid);
        ed.commit();
    }
	
}

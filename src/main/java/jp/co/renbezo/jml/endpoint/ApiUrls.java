/*
 * Builds every server URL from string resources at call time. getServerUrl joins the base URL and
 * the port with a colon, and each public getter appends its own path resource to that. Nothing is
 * cached, so each call reads the resources again through JmlApplication.getAppContext(), which
 * must be set before any getter runs. The key getters return their resource unchanged.
 */
package jp.co.renbezo.jml.endpoint;

import android.view.View;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * 接続先サーバのURLとAPIキー。<br>
 * 値はすべて文字列リソース(res/values/strings_api.xml)の設定から読む。
 */
public final class ApiUrls {

    /**
     * The private constructor means only the static members are used.
     */
    private ApiUrls() {
    }

    /** 設定の文字列を返す */
    private static String setting(int resId) {
        // Resources are read through the application context, so this works outside any activity.
        return JmlApplication.getAppContext().getString(resId);
    }

    /** サーバのURL(末尾の / なし) */
    private static String getServerUrl() {
        // A base B and port P give B:P. Path resources are appended directly, so each one must
        // begin with its own separator.
        return setting(R.string.api_server_base_url) + ":" + setting(R.string.api_server_port);
    }

    /** プロキシAPIのベースURL */
    public static String getProxyUrl() {
        return getServerUrl() + setting(R.string.api_base_path_proxy);
    }

    /** マッチAPIのベースURL */
    public static String getMatchUrl() {
        return getServerUrl() + setting(R.string.api_base_path_match);
    }

    /** 旧APIのベースURL */
    public static String getApiUrl() {
        return getServerUrl() + setting(R.string.api_base_path_api);
    }

    /** サジェストAPIのベースURL */
    public static String getSgstUrl() {
        return getServerUrl() + setting(R.string.api_base_path_sgst);
    }

    /** 設定ファイルのベースURL */
    public static String getCdnUrl() {
        return getServerUrl() + setting(R.string.api_base_path_cdn);
    }

    /** プッシュ登録のベースURL */
    public static String getPushUrl() {
        return getServerUrl() + setting(R.string.api_base_path_push);
    }

    /** ログ送信先のURL */
    public static String getLogUrl() {
        return getServerUrl() + setting(R.string.api_path_log_upload);
    }

    /** 動画検索API(YouTube Data API)のベースURL */
    public static String getVideoApiUrl() {
        return getServerUrl() + setting(R.string.api_base_path_video_api);
    }

    /** CD検索APIのURL */
    public static String getCdSearchUrl() {
        return getServerUrl() + setting(R.string.api_path_cd_search);
    }

    /** 解析SDKのキー。空なら送らない */
    public static String getAppId() {
        return setting(R.string.api_key_analytics);
    }

    /** Google APIキー。空なら動画検索をしない */
    public static String getMapApiKey() {
        return setting(R.string.api_key_google);
    }

    /** 動画プレイヤーのキー。空なら動画を再生しない */
    public static String getYouTubeApiKey() {
        return setting(R.string.api_key_youtube_player);
    }

    /** 起動時に呼ばれる。することはない */
    public static void stub() {
    }

    /** アプリ情報画面のアイコンを渡される。することはない */
    public static void stubView(View view) {
    }
}

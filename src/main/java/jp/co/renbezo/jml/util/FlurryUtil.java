/*
 * Wraps FlurryAgent analytics calls. Static methods configure the agent and start or end a session
 * keyed by the app id from ApiUrls. Nested tracker classes turn UI actions into named events.
 * Every tracker ends in logEvent, either directly with no parameters or through logEventWithParam,
 * which wraps a single key/value pair in a map. Nothing here forces configureFlurry or
 * startSession to run before the trackers, and the classes hold no state beyond fixed label
 * strings.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import jp.co.renbezo.jml.endpoint.ApiUrls;

public class FlurryUtil {

    static public void configureFlurry() {
        // Agent log output and the event-logging flag both start as false, while uncaught
        // exceptions are captured. setLogEvents can change the event flag later.
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogEvents(false);
        FlurryAgent.setCaptureUncaughtExceptions(true);
    }

    static public void setLogEvents(boolean enable) {
        FlurryAgent.setLogEvents(enable);
    }

    static public void startSession(Context context) {

        // When the id is null or empty, startSession does nothing. Otherwise it calls init and
        // then onStartSession on every call.
        String flurryEventId = ApiUrls.getAppId();

        if( flurryEventId == null ) {
            return;
        }

        if( flurryEventId.isEmpty() ) {
            return;
        }

        Log.d("FlurryUtil", "Flurryイベント ID : " + flurryEventId );

        FlurryAgent.init(context, flurryEventId);
        FlurryAgent.onStartSession(context, flurryEventId);
    }

    static public void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }


    static private void logEvent(String eventName, Map<String, String> params) {
        // A null map logs just the event name. Both branches also write the call to Logcat at
        // debug level.
        if( params != null ) {
            FlurryAgent.logEvent(eventName, params);
            Log.d("FlurryUtil", "FlurryAgent.logEvent("+eventName+ ", " + params + ");");
        } else {
            FlurryAgent.logEvent(eventName);
            Log.d("FlurryUtil", "FlurryAgent.logEvent("+eventName+ ");");
        }
    }

    static private void logEventWithParam(String eventName, String itemType, String name) {
        HashMap<String, String> articleParams = new HashMap<>();
        articleParams.put(itemType, name);

        // Concatenating with the empty string turns a null eventName into the text "null" instead
        // of passing null on.
        final String loggingEvent = "" + eventName;

        logEvent(loggingEvent, articleParams);
    }


    //----------------------------------------------------------------------------------------------
    // 〈Flurry〉 メインタブ
    // ◎ log event - [【Main Category】 メインタブ] - [タブ名]
    //----------------------------------------------------------------------------------------------
    static public class TabTracker {
        /**
         * These public, non-final labels are the values callers pass to logTabSelected. All tab
         * selections share one event name and differ only in the タブ名 parameter.
         */
        public static String infoLabel = "Info";
        public static String searchLabel = "Search";
        public static String rankingLabel = "Ranking";
        public static String myMusicLabel = "My Music";
        public static String optionLabel = "Option";

        private static String tabNameKey = "タブ名";
        private static String mainCategoryTitle = "【Main Category】 メインタブ";

        static public void logTabSelected(String label) {
            logEventWithParam(mainCategoryTitle, tabNameKey, label);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 〈Flurry〉 【Push】
    // ◎ log event - [【Push】 リスト項目 [タイトル]]
    //----------------------------------------------------------------------------------------------
    static public class PushTracker {
        static public void logPushItem(String title) {
            // The title is built into the event name itself, so each distinct title becomes a
            // separate event with no parameters.
            logEvent("【Push】 リスト項目 [" + title + "]", null);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 〈Flurry〉 【My Music】
    // ◎ log event - [【My Music】 トップ項目] - [トップ項目]
    //----------------------------------------------------------------------------------------------
    static public class MyMusicTracker {
        private static String myMusicTopTitle = "【My Music】 トップ項目";
        private static String topItemLabel = "トップ項目";

        public static String artistsLabel = "Artists";
        public static String songsLabel = "Songs";
        public static String albumsLabel = "Albums";
        public static String playlistLabel = "Playlist";
        public static String lastMusicLabel = "LastMusic";

        static public void logMyMusicTopItem(String label) {
            logEventWithParam(myMusicTopTitle, topItemLabel, label);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 〈Flurry〉 【Ranking】
    //----------------------------------------------------------------------------------------------
    static public class RankingTracker {

        static public void logRankingTopItem(final String genre) {
            // Without an id, the ID parameter is the fixed value トップ. logRankingTopItemWithId
            // sends the caller's id under the same event name for the same title.
            logEventWithParam("【Ranking】 トップ項目 [" + genre + "]", "ID", "トップ");
        }

        static public void logRankingTopItemWithId(final String title, final String id) {
            logEventWithParam("【Ranking】 トップ項目 [" + title + "]", "ID", id);
        }

        static public void logRankingItem(String category, String value) {
            // The category string is used as the parameter key, so different categories appear as
            // different keys under one event.
            logEventWithParam("【Ranking】 ジャンル項目", category, value);
        }

        static public void logRankingPeriod(String period) {
            logEventWithParam("【Ranking】 集計期間", "集計期間", period);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 〈Flurry〉 【Info】
    //----------------------------------------------------------------------------------------------
    static public class InfoTracker {
        static public void logInfoTopItem(final String title) {
            logEventWithParam("【Info】 トップ項目 [" + title + "]", "ID", "トップ");
        }

        static public void logInfoTopItemWithId(final String title, final String id) {
            logEventWithParam("【Info】 トップ項目 [" + title + "]", "ID", id);
        }

        static public void logBannerTap(final String bannerId) {
            // bannerId must be non-null. An empty id logs nothing; otherwise the id replaces the
            // BANNER_ID placeholder in the event name.
            if (!bannerId.isEmpty()) {
                logEvent("【Info】 バナー [BANNER_ID]".replace("BANNER_ID", bannerId), null);
            }
        }
    }

    static public class SearchTracker {
        static public void logSearchItem(String category, String keyword) {
            // As in logRankingItem, the category becomes the parameter key and the keyword becomes
            // its value.
            logEventWithParam("【Search】 検索", category, keyword);
        }

        static public void logSearchTopItem(String keyword) {
            logEventWithParam("【Search】 トップ項目", "トップ項目", keyword);
        }

        static public void logSearchGenreItem(String genreID) {
            logEventWithParam("【Search】 ジャンル検索項目", "ジャンルID", genreID);
        }

        static public void logSearchResultButton(String buttonName) {
            logEventWithParam("【Search】 検索結果ボタン", "ボタン名", buttonName);
        }

        // 検索結果表示項目
        static public void logSearchResultDisplayItem(String displayItem) {
            logEventWithParam("【Search】 検索結果表示項目", "表示項目", displayItem);
        }

        // 検索結果表示順
        static public void logSearchResultOrder(String order) {
            logEventWithParam("【Search】 検索結果表示順", "表示順", order);
        }
    }


}

/*
 * Wraps the Google Analytics SDK in static methods that share one Tracker field. startTracking
 * clears opt-out and dry-run, sets a 120-second local dispatch period and creates the tracker once
 * from the bundled XML config. stopTracking turns dry-run and opt-out back on and drops the
 * tracker. sendEvent logs the category, action and label, and sends an event hit only while the
 * tracker exists, so events before startTracking or after stopTracking are logged and dropped.
 * sendPushEvent maps a push-notification constant to a category and action, then delegates to
 * sendEvent.
 */
package jp.co.renbezo.jml.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * Google Analytics トラッキングクラス.<br>
 * 
 */
public class GoogleAnalyticsTracker {
    /**
     * Null means tracking is off. It is written only under the class lock in startTracking and
     * stopTracking, while sendEvent reads it without taking the lock.
     */
    private static Tracker tracker = null;

    /**
     * カスタムトラッキングイベント.<br>
     */
    public static  enum TrackerEvent {
        /**
         * Each constant selects one action string in sendPushEvent, and all of them share the
         * category "PushNotification".
         */
        TrackerEventPushNotificationOpen,
        TrackerEventPushNotificationLyric,
        TrackerEventPushNotificationUrl,
        TrackerEventPushNotificationKaraokePlus,
        TrackerEventPushNotificationKyokuNavi
    }

    /**
     * ログ出力.<br>
     * 
     * @param msg
     *            ログメッセージ
     */
    private static void logDebug(final String msg) {
        // Every message from this class goes out under the tag "GAv4", which is also used by the
        // error logs in startTracking and stopTracking.
        DebugLog.logDebug("GAv4", msg);
    }

    /**
     * Google Analytics トラッキング開始.<br>
     * 
     */
    public static synchronized void startTracking() {

        // Without an application context the GoogleAnalytics singleton cannot be fetched, so the
        // method returns and leaves the tracker as it was.
        Context context = JmlApplication.getAppContext();
        if (null == context) {
            return;
        }

        // Any exception from the SDK is logged under GAv4 and swallowed, so callers never see a
        // failure; if creation threw, the tracker stays null and later events are only logged.
        try {
            logDebug("================================================");
            logDebug("Googleアナリティクス 開始");

            // アプリの停止を解除
            GoogleAnalytics.getInstance(context).setAppOptOut(false);

            // ドライランモード解除
            GoogleAnalytics.getInstance(context).setDryRun(false);

            // ヒット情報のディスパッチ間隔を設定
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(120);

            // 設定ファイルに同梱したトラッキングIDを使用してトラッカーをインスタンス化する
            if (null == tracker) {
                // The null check makes repeated startTracking calls reuse the existing tracker;
                // after stopTracking has nulled it, the next call builds a fresh one.
                tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.google_analytics_tracker);
            }

            logDebug("================================================");

        } catch (Exception e) {
            DebugLog.logError("GAv4", e.toString());

        }

    }

    /**
     * Google Analytics トラッキング停止.<br>
     */
    public static synchronized void stopTracking() {

        Context context = JmlApplication.getAppContext();
        if (null == context) {
            // Even with no context the tracker is dropped so sendEvent stops sending, although the
            // SDK's dry-run and opt-out flags are left unchanged.
            tracker = null;
            return;
        }

        try {
            logDebug("================================================");
            logDebug("Googleアナリティクス 停止");

            // ドライランモード
            GoogleAnalytics.getInstance(context).setDryRun(true);

            // アプリの停止
            GoogleAnalytics.getInstance(context).setAppOptOut(true);

            // トラッカーの破棄
            tracker = null;

            logDebug("================================================");
        } catch (Exception e) {
            DebugLog.logError("GAv4", e.toString());

        }

    }

    /**
     * イベントの送信.<br>
     * 
     * @param category
     *            カテゴリ
     * @param action
     *            アクション
     * @param label
     *            ラベル
     */
    public static void sendEvent(final String category, final String action, final String label) {

        logDebug("+++++++++++++++++++++++++++++++++++++++++++++");
        logDebug("イベントトラッキング");
        logDebug("　カテゴリ　　: [" + category + "]");
        logDebug("　アクション　: [" + action + "]");
        logDebug("　ラベル　　　: [" + label + "]");
        logDebug("+++++++++++++++++++++++++++++++++++++++++++++");

        logDebug("================================================");
        logDebug("Googleアナリティクス トラッキング");

        // A null tracker means startTracking has not run, threw, or was undone by stopTracking; in
        // that case the event is only written to the debug log.
        if (null != tracker) {
            logDebug("イベントトラッキング情報送信");
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        } else {
            logDebug("Googleアナリティクス停止中");
        }

        logDebug("================================================");

    }

    /**
     * プッシュ通知クリック情報送信.<br>
     * 
     * @param event
     *            クリックイベント
     * @param label
     *            ラベル
     */
    public static void sendPushEvent(TrackerEvent event, String label) {

        // These defaults survive only through the default branch. A null or empty label also
        // becomes "不明", so sendPushEvent(TrackerEventPushNotificationOpen, null) sends category
        // PushNotification, action Open, label 不明.
        String category = "不明";
        String action = "不明";
        String messageId = label;
        if (null == messageId || messageId.isEmpty()) {
            messageId = "不明";
        }

        // Switching on a null event throws NullPointerException, so event must be non-null; the
        // default branch is not reached by any of the five current constants.
        switch (event) {
        case TrackerEventPushNotificationOpen:
            category = "PushNotification";
            action = "Open";
            break;

        case TrackerEventPushNotificationLyric:
            category = "PushNotification";
            action = "Lyric";
            break;

        case TrackerEventPushNotificationUrl:
            category = "PushNotification";
            action = "url";
            break;

        case TrackerEventPushNotificationKaraokePlus:
            category = "PushNotification";
            action = "karaoke+";
            break;

        case TrackerEventPushNotificationKyokuNavi:
            category = "PushNotification";
            action = "kyokunavi";
            break;

        default:
            break;
        }

        sendEvent(category, action, messageId);
    }

} // end of class GoogleAnalyticsTracker

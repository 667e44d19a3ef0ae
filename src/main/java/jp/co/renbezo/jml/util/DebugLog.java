package jp.co.renbezo.jml.util;

import android.util.Log;

/** デバッグログユーティリティクラス. */
public final class DebugLog {

    /** Vでログを記録.
     *
     * @param tag タグ
     * @param msg メッセージ
     */
    public static void logVerbose(String tag, String msg) {
        // デバックビルドの時のみ実施
        if (JmlApplication.isDebuggable()) {
            // Nothing is logged unless the app is debuggable. The caller still builds the message
            // string before the call, even in release builds.
            Log.v(tag, msg);
        }
    }

    /** Dでログを記録.
     *
     * @param tag タグ
     * @param msg メッセージ
     */
    public static void logDebug(String tag, String msg) {
        // デバックビルドの時のみ実施
        if (JmlApplication.isDebuggable()) {
            Log.d(tag, msg);
        }
    }

    /** Iでログを記録.
     *
     * @param tag タグ
     * @param msg メッセージ
     */
    public static void logInfo(String tag, String msg) {
        // デバックビルドの時のみ実施
        if (JmlApplication.isDebuggable()) {
            Log.i(tag, msg);
        }
    }

    /** Wでログを記録.
     *
     * @param tag タグ
     * @param msg メッセージ
     */
    public static void logWarning(String tag, String msg) {
        // デバックビルドの時のみ実施
        if (JmlApplication.isDebuggable()) {
            Log.w(tag, msg);
        }
    }

    /** Eでログを記録.
     *
     * @param tag タグ
     * @param msg メッセージ
     */
    public static void logError(String tag, String msg) {
        // デバックビルドの時のみ実施
        if (JmlApplication.isDebuggable()) {
            // Every level follows the same rule, so release builds print nothing through this
            // class.
            Log.e(tag, msg);
        }
    }
}

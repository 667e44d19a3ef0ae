/*
 * Passes a tag and message straight to DebugLog at verbose level.
 */
package jp.co.renbezo.jml.net;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * ログユーティリティ
 *
 */
public final class LogUtil {

	/**
	 * ログを記録する
	 * @param tag タグ
	 * @param message メッセージ
	 */
	public static void log(String tag, String message) {
		DebugLog.logVerbose(tag, message);
	}
}

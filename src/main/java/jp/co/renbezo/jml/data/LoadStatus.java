/*
 * Records status messages by item code and tracks two stages, code 0 and code 1, so isReady()
 * turns true only once both have been put since the last reset().
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;

/**
 * 作業中のステータスを管理するクラス。
 * 
 * 
 */
public class LoadStatus {
	/** 登録項目とその状態を保持するマップ */
	private final HashMap<Integer, String> entries = new HashMap<Integer, String>();
	/** 第1段階が終了しているか */
	private boolean firstReady = false;
	/** 第2段階が終了しているか */
	private boolean secondReady = false;

	/**
	 * ステータスを追加する。
	 * 
	 * @param code
	 *            項目コード
	 * @param message
	 *            表示メッセージ
	 */
	public void put(int code, String message) {

		if (message == null) {
			message = "";
		}

		// A repeated code replaces the earlier message; codes other than 0 and 1 are stored but
		// never affect readiness.
		entries.put(code, message);

		switch (code) {
		case 0: // 第1段階
			firstReady = true;
			break;
		case 1: // 第2段階
			secondReady = true;
			break;
		}
	}

	/**
	 * Returns the live map, so reset() also empties what a caller holds.
	 */
	public HashMap<Integer, String> getEntries() {
		return entries;
	}

	public boolean isReady() {
		return firstReady && secondReady;
	}

	public void reset() {
		entries.clear();
		firstReady = false;
		secondReady = false;
	}
}

/*
 * Holds one request header as an immutable key and string value. The constructor rejects an empty
 * key or a null value and stores value.toString(), so HttpClient can apply the header and replay
 * it on redirect.
 */
package jp.co.renbezo.jml.net;

/**
 * HTTPヘッダーを格納する
 *
 */
public class HttpHeader {

	/**
	 * キー
	 */
	private final String key;

	/**
	 * パラメータ
	 */
	private final String value;

	/**
	 * コンストラクタ
	 *
	 * @param key キー
	 * @param value パラメータ
	 */
	public HttpHeader(String key, Object value) {

		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("キーが指定されておりません。");
		}

		if (value == null) {
			throw new IllegalArgumentException("パラメーターがNULLです。");
		}

		this.key = key;
		this.value = value.toString();
	}

	/**
	 * キー取得
	 *
	 * @return キー
	 */
	public String getKey() {
		return key;
	}

	/**
	 * getter
	 *
	 * @return value パラメータ
	 */
	public String getValue() {
		return value;
	}
}

/*
 * Holds a form key and a value converted once by toString, rejecting null. HttpClient sends it
 * URL-encoded or as a multipart text part.
 */
package jp.co.renbezo.jml.net;

/**
 * テキストパラメータ
 *
 */
public class TextParam extends HttpParam {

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
	public TextParam(String key, Object value) {

		super(key);

		if (value == null) {
			throw new IllegalArgumentException("パラメーターがNULLです。");
		}

		this.value = value.toString();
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

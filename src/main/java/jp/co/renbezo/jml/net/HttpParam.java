/*
 * Base for form parameters, holding only a key that must be non-empty; TextParam and FileParam add
 * the value.
 */
package jp.co.renbezo.jml.net;

/**
 * HTTPエンティティを格納する
 *
 */
public class HttpParam {

	/**
	 * キー
	 */
	private final String key;

	/**
	 * コンストラクタ
	 *
	 * @param key キー
	 */
	public HttpParam(String key) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("キーが指定されておりません。");
		}
		this.key = key;
	}

	/**
	 * キー取得
	 *
	 * @return キー
	 */
	public String getKey() {
		return key;
	}
}

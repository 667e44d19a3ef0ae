/*
 * Builds a string of n SQL '?' placeholders joined by ', ' for use in a query.
 */
package jp.co.renbezo.jml.db;

/**
 * プレースホルダー
 *
 */
public final class Placeholders {
	/**
	 * クエリのプレースホルダー文字列「"?, "」を指定された数構築する。
	 * 例：「buildPlaceholders(1)」⇒「"?"」、「buildPlaceholders(3)」⇒「"?, ?, ?"」、「buildPlaceholders(5)」⇒「"?, ?, ?, ?, ?"」
	 * @param length プレースホルダー数
	 * @return プレースホルダー文字列
	 */
	public static String buildPlaceholders(final int length) {
		// A zero or negative count gives an empty string.
		if (length < 1) {
			return "";
		}
		final StringBuilder buf = new StringBuilder(2 * length - 1);
		buf.append("?");
		for (int i = 1; i < length; i++) {
			buf.append(", ?");
		}
		return buf.toString();
	}
}

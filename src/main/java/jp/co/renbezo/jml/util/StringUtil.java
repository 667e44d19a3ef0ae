/*
 * Holds static helpers only. parseLong gives 0 for null, empty, non-numeric or out-of-range text,
 * the same as a real 0.
 */
package jp.co.renbezo.jml.util;

/**
 * 文字列のユーティリティ
 */
public final class StringUtil {

    /**
     * 文字列を数値に変換する。変換できない場合は0を返す。
     */
    public static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private StringUtil() {
    }
}

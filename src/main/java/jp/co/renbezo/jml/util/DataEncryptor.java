/*
 * Encrypts strings into a colon-separated list of signed byte values, and reverses that encoding.
 * Both encode and decode create a fresh DesCipher and initialise it with two key strings that
 * buildKeyA and buildKeyB build from the fixed index arrays. Text encoded here can therefore only
 * be decoded with the same arrays and the same lookup tables. Strings enter the cipher as UTF-8
 * bytes, and the cipher output is written as decimal text; decode parses that text back into bytes
 * before decrypting.
 */
package jp.co.renbezo.jml.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import jp.co.renbezo.jml.data.DesCipher;

/**
 * データの暗号化・復号化ユーティリティクラスです。
 */
public final class DataEncryptor {

    /**
     * 暗号鍵生成に使用する添字配列A
     */
    private static final int[] keyIndexesA = {5, 10, 7, 1};

    /**
     * 暗号鍵生成に使用する添字配列B
     */
    private static final int[] keyIndexesB = {4, 3, 12, 9, 1, 0, 14, 13, 8, 7, 2, 11};

    private static final String TAG = "DataEncDec";

    /**
     * 指定したデータを暗号化します。
     * @param data 暗号化するデータ
     * @return 暗号化されたデータ (dataがnullの場合は '' 、エラーが発生した場合はnullが返ります。)
     */
    public static String encode(String data) {
        // encodedStr stays null when the key or the cipher fails. Only a null input
        // short-circuits, to the empty string.
        String encodedStr = null;

        if (data == null) {
            encodedStr = "";
        } else {
            // 暗号鍵のセット
            DesCipher des = new DesCipher();
            // init reports success as a boolean instead of throwing; a false result makes encode
            // return null.
            boolean isSetKey = des.init(
                    buildKeyA(keyIndexesA),
                    buildKeyB(keyIndexesB));

            if (isSetKey == false) {
                DebugLog.logError(TAG, "Key Error.");
            } else {
                // 文字列データをバイトデータに変換
                byte[] byteData = getUtf8Bytes(data);
                // 暗号化
                try {
                    byteData = des.encrypt(byteData);
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, e.toString());
                    byteData = null;
                }

                // 暗号化処理に成功すれば文字列に整形
                if (byteData != null) {
                    StringBuilder strBuilder = new StringBuilder();

                    // Each byte is written as its signed decimal value followed by a colon, so the
                    // bytes {-12, 5} become "-12:5:", with a trailing colon.
                    for (byte byteValue : byteData) {
                        strBuilder.append(new Integer(byteValue).toString());
                        strBuilder.append(":");
                    }

                    encodedStr = strBuilder.toString();
                }
            }
        }

        return encodedStr;
    }

    /**
     * 指定したデータを複合化します。
     * @param data 復号化するデータ
     * @return 復号化されたデータ (エラーが発生した場合はnullが返ります。)
     */
    public static String decode(String data) {
        String decodedStr = null;

        // A null input decodes to the empty string, the same as in encode, while every failure
        // below yields null.
        if (data == null) {
            decodedStr = "";
        } else {
            DesCipher des = new DesCipher();
            boolean isSetKey = des.init(
                                buildKeyA(keyIndexesA),
                                buildKeyB(keyIndexesB));

            if (isSetKey == false) {
                DebugLog.logError(TAG, "Key Error.");
            } else {
                // 文字列を整形してByte配列の復元
                String[] bytesStr = data.split(":");
                byte[] byteData = new byte[bytesStr.length];
                try {
                    for (int i = 0; i < bytesStr.length; ++i) {
                        byteData[i] = Byte.parseByte(bytesStr[i]);
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.toString());
                    return null;
                }
                try {
                    byteData = des.decrypt(byteData);
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, e.toString());
                    byteData = null;
                }

                if (byteData == null) {
                    return null;
                }

                // Byte配列から文字列を復元
                try {
                    // The decrypted bytes are read as UTF-8, the same charset getUtf8Bytes uses in
                    // encode.
                    decodedStr = new String(byteData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.toString());
                    decodedStr = null;
                }
            }
        }

        return decodedStr;
    }

    /**
     * 文字列のバイト表現を取得します (UTF-8)
     * @param str 変換する文字列
     * @return バイト表現
     */
    private static byte[] getUtf8Bytes(String str) {
        byte[] utf8Bytes = null;
        try {
            // This returns null only if the UTF-8 charset is reported as unsupported.
            utf8Bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
            utf8Bytes = null;
        }

        return utf8Bytes;
    }

    /**
     * 引数に渡した添字配列を利用して暗号鍵を生成します。
     * @param indexes 添字配列
     * @return 生成した暗号鍵
     */
    private static String buildKeyA(final int[] indexes) {
        // Appends one fixed four-character chunk per index, in the array's order, so the four
        // entries of keyIndexesA produce 16 characters. An index outside 0 to 15 adds nothing.
        // Changing the array order or any table entry changes the key, and values encoded earlier
        // can then no longer be decoded.
        String keyStr = "";
        for (int number : indexes) {
            switch (number) {
            case 0:
                keyStr += "7A3F";
                break;
            case 1:
                keyStr += "18ED";
                break;
            case 2:
                keyStr += "BEEB";
                break;
            case 3:
                keyStr += "5097";
                break;
            case 4:
                keyStr += "690D";
                break;
            case 5:
                keyStr += "627A";
                break;
            case 6:
                keyStr += "F24E";
                break;
            case 7:
                keyStr += "094B";
                break;
            case 8:
                keyStr += "E297";
                break;
            case 9:
                keyStr += "9CF1";
                break;
            case 10:
                keyStr += "E269";
                break;
            case 11:
                keyStr += "C3DE";
                break;
            case 12:
                keyStr += "8212";
                break;
            case 13:
                keyStr += "2A24";
                break;
            case 14:
                keyStr += "1D3F";
                break;
            case 15:
                keyStr += "7CAA";
                break;
            default:
                break;
            }
        }

        return keyStr;
    }

    /**
     * 引数に渡した添字配列を利用して暗号鍵を生成します。
     * @param indexes 添字配列
     * @return 生成した暗号鍵
     */
    private static String buildKeyB(final int[] indexes) {
        // Uses the same scheme as buildKeyA but with its own table, so the twelve entries of
        // keyIndexesB produce 48 characters. The indexes 1 and 7 appear in both arrays but select
        // different chunks, because each method has its own table.
        String keyStr = "";
        for (int number : indexes) {
            switch (number) {
            case 0:
                keyStr += "1478";
                break;
            case 1:
                keyStr += "E75B";
                break;
            case 2:
                keyStr += "EAC3";
                break;
            case 3:
                keyStr += "FFBF";
                break;
            case 4:
                keyStr += "99E4";
                break;
            case 5:
                keyStr += "AFD9";
                break;
            case 6:
                keyStr += "AE32";
                break;
            case 7:
                keyStr += "7FC4";
                break;
            case 8:
                keyStr += "732D";
                break;
            case 9:
                keyStr += "29E2";
                break;
            case 10:
                keyStr += "81B1";
                break;
            case 11:
                keyStr += "F430";
                break;
            case 12:
                keyStr += "73FA";
                break;
            case 13:
                keyStr += "0F63";
                break;
            case 14:
                keyStr += "C912";
                break;
            case 15:
                keyStr += "B437";
                break;
            default:
                break;
            }
        }

        return keyStr;
    }
}

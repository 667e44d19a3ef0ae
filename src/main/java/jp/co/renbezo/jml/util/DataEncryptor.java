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
        String encodedStr = null;

        if (data == null) {
            encodedStr = "";
        } else {
            // 暗号鍵のセット
            DesCipher des = new DesCipher();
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
                for (int i = 0; i < bytesStr.length; ++i) {
                    byteData[i] = Byte.parseByte(bytesStr[i]);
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
        String keyStr = "";
        for (int number : indexes) {
            switch (number) {
            case 0:
                keyStr += "AK00";
                break;
            case 1:
                keyStr += "AK01";
                break;
            case 2:
                keyStr += "AK02";
                break;
            case 3:
                keyStr += "AK03";
                break;
            case 4:
                keyStr += "AK04";
                break;
            case 5:
                keyStr += "AK05";
                break;
            case 6:
                keyStr += "AK06";
                break;
            case 7:
                keyStr += "AK07";
                break;
            case 8:
                keyStr += "AK08";
                break;
            case 9:
                keyStr += "AK09";
                break;
            case 10:
                keyStr += "AK10";
                break;
            case 11:
                keyStr += "AK11";
                break;
            case 12:
                keyStr += "AK12";
                break;
            case 13:
                keyStr += "AK13";
                break;
            case 14:
                keyStr += "AK14";
                break;
            case 15:
                keyStr += "AK15";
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
        String keyStr = "";
        for (int number : indexes) {
            switch (number) {
            case 0:
                keyStr += "BK00";
                break;
            case 1:
                keyStr += "BK01";
                break;
            case 2:
                keyStr += "BK02";
                break;
            case 3:
                keyStr += "BK03";
                break;
            case 4:
                keyStr += "BK04";
                break;
            case 5:
                keyStr += "BK05";
                break;
            case 6:
                keyStr += "BK06";
                break;
            case 7:
                keyStr += "BK07";
                break;
            case 8:
                keyStr += "BK08";
                break;
            case 9:
                keyStr += "BK09";
                break;
            case 10:
                keyStr += "BK10";
                break;
            case 11:
                keyStr += "BK11";
                break;
            case 12:
                keyStr += "BK12";
                break;
            case 13:
                keyStr += "BK13";
                break;
            case 14:
                keyStr += "BK14";
                break;
            case 15:
                keyStr += "BK15";
                break;
            default:
                break;
            }
        }

        return keyStr;
    }
}

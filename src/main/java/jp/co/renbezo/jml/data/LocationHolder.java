/*
 * A process-wide singleton that keeps the last Location and a fetch status, and formats latitude
 * and longitude as strings for log requests. Coordinates come out only while a location is set and
 * the status is exactly 0; otherwise both formatters return an empty string. With isRandomize, the
 * offset from randomOffset is added and the result is formatted to at most eight decimals.
 */
package jp.co.renbezo.jml.data;

import android.location.Location;

import java.text.DecimalFormat;

/**
 * 取得した位置情報や位置情報取得ステータスを保持します。
 *
 */
public final class LocationHolder {

    /** 位置情報 */
    private Location location;
    /** 位置情報取得ステータス */
    private int status = -1;

    private static final LocationHolder INSTANCE = new LocationHolder();

    /** Singleton */
    private LocationHolder() {}

    /** このクラスのインスタンスを返す */
    public static LocationHolder getInstance() {
        return INSTANCE;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * 位置情報取得ステータス設定
     * （-1, 0, 1以外の値は-1として扱う）
     * @param status 位置情報取得ステータス
     */
    public void setStatus(int status) {
        // Any other value, such as 2 or -5, is stored as -1, so status is always -1, 0 or 1. It
        // starts at -1, so coordinates stay hidden until status 0 is set.
        switch(status) {
        case -1:
        case 0:
        case 1:
            this.status = status;
            break;
        default:
            this.status = -1;
            break;
        }
    }

    /**
     * 緯度の文字列を返します。
     *
     * @param isRandomize 緯度に微量な乱数を加えるかどうか
     * @return 緯度の文字列。位置情報が取得できていない場合は空文字列
     */
    public String formatLatitude(boolean isRandomize) {
        String result = "";
        // ステータスが0のときのみ位置情報を返す
        if (location != null && status == 0) {
            if (isRandomize) {
                DecimalFormat format = new DecimalFormat();
                format.setMaximumFractionDigits(8);
                // DecimalFormat uses the default locale's symbols and rounds to eight places, so
                // 35.123456789 + 0.025 prints as 35.14845679.
                result = format.format(location.getLatitude() + randomOffset());
            } else {
                result = String.valueOf(location.getLatitude());
            }
        }
        return result;
    }

    /**
     * 経度の文字列を返します。
     *
     * @param isRandomize 経度に微量な乱数を加えるかどうか
     * @return 経度の文字列。位置情報が取得できていない場合は空文字列
     */
    public String formatLongitude(boolean isRandomize) {
        String result = "";
        // ステータスが0のときのみ位置情報を返す
        if (location != null
                && status == 0) {
            if (isRandomize) {
                DecimalFormat format = new DecimalFormat();
                format.setMaximumFractionDigits(8);
                result = format.format(location.getLongitude() + randomOffset());
            } else {
                result = String.valueOf(location.getLongitude());
            }
        }
        return result;
    }

    /**
     * 緯度、経度に加える微量な乱数を生成します。
     *
     * @return [-0.05, 0.05]の乱数（微量）
     */
    public static double randomOffset() {
        // [-0.05, 0.05]の乱数を生成
        return (Math.random() * 2 - 1) / 20;
    }
}

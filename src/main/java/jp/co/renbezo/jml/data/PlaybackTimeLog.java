/*
 * Holds the data for the play console dwell-time log: the moments the screen went to the
 * foreground and to the background. The builder takes both times up front, and the referrer and
 * timestamp are chained. build() passes them with the fixed code "11100" to ApiRequest. toJson
 * formats both times as date-time strings and adds the elapsed seconds between them.
 */
package jp.co.renbezo.jml.data;

import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * プレイコンソールの滞在時間口グに関する必要データを持つクラス。
 * ビルダーパターンを使用します。
 * 
 * 
 */
public class PlaybackTimeLog extends ApiRequest {
    /** フォアランド時間 */
    private final long foreTime;
    /** バックグランド時間 */
    private final long backTime;

    /**
     * プライベートコンストラクタ
     * 
     * @param builder
     */
    private PlaybackTimeLog(PlaybackTimeLogBuilder builder) {
        super("11100", builder.referrer, builder.timestamp);
        foreTime = builder.foreTime;
        backTime = builder.backTime;
    }

    /**
     * @return Long
     */
    public long getForeTime() {
        return foreTime;
    }

    /**
     * @return Long
     */
    public long getBackTime() {
        return backTime;
    }

    /**
     * ログ送信要JSONを生成します。
     * 
     * @return ログ送信要JSON
     */
    @Override
    public JSONObject toJson() {
        Map<String, Object> body = new HashMap<String, Object>();
        // Both values are treated as epoch milliseconds and formatted in the device's default time
        // zone.
        body.put("fore_time", DateFormat.format("yyyy-MM-dd kk:mm:ss", foreTime).toString());
        body.put("back_time", DateFormat.format("yyyy-MM-dd kk:mm:ss", backTime).toString());
        // Each time is truncated to whole seconds before subtracting. So a fore time of 1500 ms
        // and a back time of 4200 ms give 4 - 1 = 3, not 2.7, and a back time earlier than the
        // fore time gives a negative period.
        body.put("period", "" + ((backTime / 1000) - (foreTime / 1000)));
        return this.buildRequestJson(new JSONObject(body));
    }

    /**
     * PlaybackTimeLog用のビルダー
     * 
     * 
     */
    public static class PlaybackTimeLogBuilder {
        /** フォアランド時間 */
        private long foreTime = 0L;
        /** バックグランド時間 */
        private long backTime = 0L;
        /** 各ログに関する定型ログ */
        private String referrer = null;
        /** 各ログに関するタイムスタンプ */
        private long timestamp = 0L;

        /**
         * コンストラクタ
         * 
         * @param foreTime
         *            フォアランド時間
         * @param backTime
         *            バックグランド時間
         */
        public PlaybackTimeLogBuilder(long foreTime, long backTime) {
            // The 0L field defaults are always overwritten here, because this is the only
            // constructor.
            this.foreTime = foreTime;
            this.backTime = backTime;
        }

        /**
         * 定型ログを設定します。
         * 
         * @param referrer
         *            定型ログ
         * @return 自身のビルダー
         */
        public PlaybackTimeLogBuilder setReferrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        /**
         * 各ログに関するタイムスタンプを設定します。
         * 
         * @param timestamp
         *            タイムスタンプ
         * @return 自身のビルダー
         */
        public PlaybackTimeLogBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * PlaybackTimeLogを生成します。
         * 
         * @return PlaybackTimeLog
         */
        public PlaybackTimeLog build() {
            return new PlaybackTimeLog(this);
        }
    }
}

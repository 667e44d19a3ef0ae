/*
 * Holds the data for the lyric page arrival log. A LyricLogBuilder is created with the required
 * lyric ID, and the lyric type, source screen ID, referrer and timestamp are set by chained
 * setters. build() copies them into a LyricLog that does not change, and its constructor passes
 * the fixed code "10600" to ApiRequest. toJson turns the three values into decimal strings in a
 * body object and wraps it with the inherited buildRequestJson.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 歌詞ページ到達ログに関する必要データを持つクラス。 ビルダーパターンを使用します。
 * 
 * 
 */
public class LyricLog extends ApiRequest {

    /** 歌詞サービスID */
    private final long lyricId;
    /** 歌詞タイプ */
    private final int lyricType;
    /** 遷移元画面ID */
    private final int dispId;

    /**
     * プライベートコンストラクタ
     * 
     * @param builder
     */
    private LyricLog(LyricLogBuilder builder) {
        // Builder values that were never set arrive as their defaults: referrer null, timestamp 0,
        // and lyric type and screen ID 0.
        super("10600", builder.referrer, builder.timestamp);
        lyricId = builder.lyricId;
        lyricType = builder.lyricType;
        dispId = builder.dispId;
    }

    /**
     * @return lyricId 歌詞サービスID
     */
    public long getLyricId() {
        return lyricId;
    }

    /**
     * @return lyricType 歌詞タイプ
     */
    public int getLyricType() {
        return lyricType;
    }

    /**
     * @return dispId 遷移元画面ID
     */
    public int getDispId() {
        return dispId;
    }

    /**
     * ログ送信要JSONを生成します。
     * 
     * @return ログ送信要JSON
     */
    @Override
    public JSONObject toJson() {
        Map<String, Object> body = new HashMap<String, Object>();
        // All three numbers are sent as strings; for example, lyricType 2 becomes "2" and lyricId
        // 12345 becomes "12345".
        body.put("lyric_type", lyricType + "");
        body.put("lyric_id", lyricId + "");
        body.put("disp_id", dispId + "");
        return this.buildRequestJson(new JSONObject(body));
    }

    /**
     * LyricLog用のビルダー
     */
    public static class LyricLogBuilder {

        /** 歌詞サービスID */
        private final long lyricId;
        /** 歌詞タイプ */
        private int lyricType;
        /** 遷移元画面ID */
        private int dispId;
        /** 各ログに関する定型ログ */
        private String referrer = null;
        /** 各ログに関するタイムスタンプ */
        private long timestamp = 0L;

        /**
         * コンストラクタ
         * 
         * @param lyricId
         *            歌詞サービスID
         */
        public LyricLogBuilder(long lyricId) {
            // The lyric ID is the only value the builder requires. Every setter returns the same
            // builder, so calls can be chained before build().
            this.lyricId = lyricId;
        }

        /**
         * @param lyricType 歌詞タイプ
         * @return 自身ビルダー
         */
        public LyricLogBuilder setLyricType(int lyricType) {
            this.lyricType = lyricType;
            return this;
        }

        /**
         * 遷移元画面ID
         * 
         * @param dispId 遷移元画面ID
         * @return 自身ビルダー
         */
        public LyricLogBuilder setDispId(int dispId) {
            this.dispId = dispId;
            return this;
        }

        /**
         * 定型ログを設定します。
         * 
         * @param referrer
         *            定型ログ
         * @return 自身のビルダー
         */
        public LyricLogBuilder setReferrer(String referrer) {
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
        public LyricLogBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * LyricLogを生成します。
         * 
         * @return LyricLog
         */
        public LyricLog build() {
            // Each build() creates a new LyricLog from the builder's current values, so one
            // builder can produce several logs.
            return new LyricLog(this);
        }
    }
}

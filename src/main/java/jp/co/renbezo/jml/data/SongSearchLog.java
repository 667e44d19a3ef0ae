/*
 * Holds the data for the song search log. The builder requires a title, and the other text fields,
 * play type, screen ID, referrer and timestamp are chained. build() copies them into a
 * SongSearchLog that does not change and passes the fixed code "11500" to ApiRequest. toJson
 * writes all six values into a body, with numbers as decimal strings, and wraps it with
 * buildRequestJson.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 楽曲検索口グに関する必要データを持つクラス。 ビルダーパターンを使用します。
 * 
 * 
 */
public class SongSearchLog extends ApiRequest {
    /** タイトル */
    private final String title;
    /** アーティスト */
    private final String artist;
    /** 検索ワード */
    private final String searchWord;
    /** 歌詞ページURL */
    private final String url;
    /** 再生有無 */
    private final int playType;
    /** 遷移元画面ID */
    private final int dispId;

    /**
     * プライベートコンストラクタ
     * 
     * @param builder
     */
    private SongSearchLog(SongSearchLogBuilder builder) {
        // The referrer and timestamp default to null and 0 when they were not set on the builder.
        super("11500", builder.referrer, builder.timestamp);
        title = builder.title;
        artist = builder.artist;
        searchWord = builder.searchWord;
        url = builder.url;
        playType = builder.playType;
        dispId = builder.dispId;
    }

    /**
     * ログ送信要JSONを生成します。
     * 
     * @return ログ送信要JSON
     */
    @Override
    public JSONObject toJson() {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("title", title);
        body.put("artist", artist);
        // Artist, search word and URL turn null into an empty string only inside their setters, so
        // a field whose setter was never called is still null here.
        body.put("search_word", searchWord);
        body.put("url", url);
        // For example, playType 1 and dispId 3 give "1" and "3"; both are 0 when never set.
        body.put("play_type", "" + playType);
        body.put("disp_id", "" + dispId);
        return this.buildRequestJson(new JSONObject(body));
    }

    /**
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return アーティスト
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @return 検索ワード
     */
    public String getSearchWord() {
        return searchWord;
    }

    /**
     * @return 歌詞ページURL
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return 再生有無
     */
    public int getPlayType() {
        return playType;
    }

    /**
     * @return 遷移元画面ID
     */
    public int getDispId() {
        return dispId;
    }

    /**
     * SongSearchLog用のビルダー
     * 
     * 
     */
    public static class SongSearchLogBuilder {

        /** 検索ワード */
        private String searchWord;

        /** タイトル */
        private String title;
        /** アーティスト */
        private String artist;
        /** URL */
        private String url;
        /** 再生有無 */
        private int playType;
        /** 遷移元画面ID */
        private int dispId;
        /** 各ログに関する定型ログ */
        private String referrer = null;
        /** 各ログに関するタイムスタンプ */
        private long timestamp = 0L;

        /**
         * コンストラクタ
         * @param title タイトル
         */
        public SongSearchLogBuilder(String title) {
            // The title is the only required value and the only one given a default at
            // construction: null becomes an empty string.
            this.title = (title == null) ? "":title;
        }

        /**
         * @param artist アーティスト
         * @return 自身ビルダー
         */
        public SongSearchLogBuilder setArtist(String artist) {
            // Null becomes an empty string here, so passing null explicitly differs from never
            // calling this setter.
            this.artist = (artist == null) ? "" : artist;
            return this;
        }

        /**
         * @param searchWord 検索ワード
         * @return 自身ビルダー
         */
        public SongSearchLogBuilder setSearchWord(String searchWord) {
            // The same null rule as setArtist applies: an explicit null becomes "", while a search
            // word that was never set stays null.
            this.searchWord = (searchWord == null) ? "" : searchWord;
            return this;
        }

        /**
         * @param url 歌詞ページURL
         * @return 自身ビルダー
         */
        public SongSearchLogBuilder setUrl(String url) {
            // The same null rule applies again to the lyric page URL.
            this.url = (url == null) ? "":url;
            return this;
        }

        /** @param playType "再生有無" */
        public SongSearchLogBuilder setPlayType(int playType) {
            // The value is stored as given, with no range enforced.
            this.playType = playType;
            return this;
        }

        /**
         * @param dispId 遷移元画面ID
         * @return 自身ビルダー
         */
        public SongSearchLogBuilder setDispId(int dispId) {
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
        public SongSearchLogBuilder setReferrer(String referrer) {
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
        public SongSearchLogBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * SongSearchLogを生成します。
         * 
         * @return SongSearchLog
         */
        public SongSearchLog build() {
            // Each call builds a new log from the builder's current state.
            return new SongSearchLog(this);
        }
    }
}

package jp.co.renbezo.jml.data;

/**
 * ランク付き楽曲種別
 */
public final class RankedSong {
    /** 楽曲ID */
    private Long songId;
    /** 楽曲タイトル */
    private String title;
    /** アーティスト名 */
    private String artist;
    /** タイアップ */
    private String tieup;
    /** アルバム名 */
    private String album;
    /** ランク */
    private Integer rank;
    /** 前回ランク */
    private Integer preRank;
    /** データパス */
    private String dataPath;
    /** 翻訳フラグ */
    private Boolean hasTranslation;
    /** ルビフラグ */
    private Boolean hasRuby;
    /** 歌詞同期フラグ */
    private Boolean hasLyricSync;
    /** 画像サムネイルURL */
    private String thumbnailUrl;

    /**
     * {@link jp.co.renbezo.jml.data.RankedSong.Builder}に設定された値からインスタンスを生成します。
     * @param builder {@link jp.co.renbezo.jml.data.RankedSong.Builder}
     */
    private RankedSong(Builder builder) {
        // Every builder number and flag is a primitive with a default, so a built instance has
        // them all set. Title, artist, tie-up and thumbnail URL stay as passed, possibly null.
        this.songId = builder.songId;
        this.title = builder.title;
        this.artist = builder.artist;
        this.tieup = builder.tieup;
        this.album = builder.album;
        this.rank = builder.rank;
        this.preRank = builder.preRank;
        this.dataPath = builder.dataPath;
        this.hasTranslation = builder.hasTranslation;
        this.hasRuby = builder.hasRuby;
        this.hasLyricSync = builder.hasLyricSync;
        this.thumbnailUrl = builder.thumbnailUrl;
    }

    /**
     * 全項目未定義のインスタンスを生成します。
     * {@link jp.co.renbezo.jml.data.RankingJson#parseRankingList(java.lang.String)}
     * で利用されます。
     */
    public RankedSong() {
    }

    /**
     * 楽曲データパスを取得します。
     * <code>data</code> にあたる属性に当てはまります。
     * @return 楽曲ファイルのパス
     */
    public String getDataPath() {
        return this.dataPath;
    }

    /**
     * 楽曲タイトルを取得します。<code>title</code> にあたる属性に当てはまります。
     * @return 楽曲タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * アーティスト名を取得します。<code>artist</code> にあたる属性に当てはまります。
     * @return アーティスト名
     */
    public String getArtist() {
        return artist;
    }

    /**
     * タイアップ名を取得します。<code>tieup</code> にあたる属性に当てはまります。
     * @return タイアップ名
     */
    public String getTieup() {
        return tieup;
    }

    /**
     * 楽曲IDを取得します。<code>id</code> にあたる属性に当てはまります。
     * @return 楽曲ID
     */
    public long getSongId() {
        // Unboxes songId. On an instance from the no-arg constructor this throws
        // NullPointerException until setSongId has been called.
        return songId;
    }

    /**
     * 楽曲ランキングを取得します。<code>rank</code> にあたる属性に当てはまります。
     * @return 楽曲ランキング
     */
    public int getRank() {
        // Same unboxing rule as getSongId: rank must have been set.
        return rank;
    }

    /**
     * 前楽曲ランキングを取得します。<code>pre_rank</code> にあたる属性に当てはまります。
     * @return 前楽曲ランキング
     */
    public int getPreRank() {
        // Same unboxing rule: preRank must have been set.
        return preRank;
    }

    /**
     * アルバム名を取得します。<code>album</code> にあたる属性に当てはまります。
     * @return アルバム名
     */
    public String getAlbum() {
        return album;
    }

    /**
     * 翻訳の有無を取得します。<code>has_translation</code> にあたる属性に当てはまります。
     * @return 翻訳の有無
     */
    public boolean getHasTranslation() {
        // Same unboxing rule: the flag must have been set.
        return this.hasTranslation;
    }

    /**
     * ルビの有無を取得します。<code>has_ruby</code> にあたる属性に当てはまります。
     * @return ルビの有無
     */
    public boolean getHasRuby() {
        // Same unboxing rule: the flag must have been set.
        return this.hasRuby;
    }

    /**
     * 歌詞同期フラグを取得します。<code>has_lyricsync</code> にあたる属性に当てはまります。
     * @return 歌詞同期フラグ
     */
    public boolean getHasLyricSync() {
        // Same unboxing rule: the flag must have been set.
        return this.hasLyricSync;
    }

    /**
     * 画像サムネイルURL
     * @return 画像サムネイルURL
     */
    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    /**
     * 未定義時にのみ楽曲データパスを設定します。
     * @param path 楽曲データのパス
     */
    public void setDataPath(String path) {
        // Write-once: the first non-null value wins and later calls are ignored, so builder values
        // cannot be overwritten. A null argument leaves the field open for a later call.
        if (this.dataPath == null && path != null) {
            this.dataPath = path;
        }
    }

    /**
     * 未定義時にのみ楽曲タイトルを設定します。
     * @param title 楽曲タイトル
     */
    public void setTitle(String title) {
        if (this.title == null && title != null) {
            this.title = title;
        }
    }

    /**
     * 未定義時にのみアーティスト名を設定します。
     * @param artist アーティスト名
     */
    public void setArtist(String artist) {
        if (this.artist == null && artist != null) {
            this.artist = artist;
        }
    }

    /**
     * 未定義時にのみタイアップ名を設定します。
     * @param tieup タイアップ名
     */
    public void setTieup(String tieup) {
        if (this.tieup == null && tieup != null) {
            this.tieup = tieup;
        }
    }

    /**
     * 未定義時にのみ楽曲IDを設定します。
     * @param songId 楽曲ID
     */
    public void setSongId(long songId) {
        // For primitives any value counts, so the first call fixes the field even when it is 0.
        if (this.songId == null) {
            this.songId = songId;
        }
    }

    /**
     * 未定義時にのみ楽曲ランキングを設定します。
     * @param rank 楽曲ランキング
     */
    public void setRank(int rank) {
        if (this.rank == null) {
            this.rank = rank;
        }
    }

    /**
     * 未定義時にのみ前楽曲ランキングを設定します。
     * @param rank 前楽曲ランキング
     */
    public void setPreRank(int rank) {
        if (this.preRank == null) {
            this.preRank = rank;
        }
    }

    /**
     * 未定義時にのみアルバム名を設定します。
     * @param album アルバム名
     */
    public void setAlbum(String album) {
        if (this.album == null && album != null) {
            this.album = album;
        }
    }

    /**
     * 未定義時にのみ翻訳フラグを設定します。
     * @param hasTranslation 翻訳フラグ
     */
    public void setHasTranslation(boolean hasTranslation) {
        if (this.hasTranslation == null) {
            this.hasTranslation = hasTranslation;
        }
    }

    /**
     * 未定義時にのみルビフラグを設定します。
     * @param hasRuby ルビフラグ
     */
    public void setHasRuby(boolean hasRuby) {
        if (this.hasRuby == null) {
            this.hasRuby = hasRuby;
        }
    }

    /**
     * 未定義時にのみ歌詞同期フラグを設定します。
     * @param hasLyricSync 歌詞同期フラグ
     */
    public void setHasLyricSync(boolean hasLyricSync) {
        if (this.hasLyricSync == null) {
            this.hasLyricSync = hasLyricSync;
        }
    }

    /**
     * 未定義時にのみ画像サムネイルURLを設定します。
     * @param thumbnailUrl サムネイルURL
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        // This setter has no null check on the argument. Storing null leaves the field unset, so a
        // later call can still fill it.
        if (this.thumbnailUrl == null) {
            this.thumbnailUrl = thumbnailUrl;
        }

    }

    /**
     * {@link jp.co.renbezo.jml.data.RankedSong}
     * クラスがビルダーによるインスタンス化を扱う内部ビルダークラスの定義
     */
    public static class Builder {
        /** JSONからのIDタグを保持します。 */
        private final long songId;
        /** JSONからのtitleタグを保持します。 */
        private final String title;
        /** JSONからのartistタグを保持します。 */
        private final String artist;
        /** JSONからのalbumタグを保持します。 */
        private String album = "";
        /** JSONからのtieupたぐを保持します。 */
        private final String tieup;
        /** JSONからのrankたぐを保持します。 */
        private int rank = 1;
        /** JSONからのpre_rankたぐを保持します。 */
        private int preRank = 1;
        /** JSONからのdataタグを保持します。 */
        private String dataPath = "";
        /** 翻訳フラグ をを保持します。 */
        private boolean hasTranslation = false;
        /** ルビフラグを保持します。 */
        private boolean hasRuby = false;
        /** 歌詞同期フラグを保持します。 */
        private boolean hasLyricSync = false;
        /** サムネイルURL */
        private final String thumbnailUrl;

        /**
         * 個々の楽曲エントリ情報を設定します。
         * @param songId 楽曲ID
         * @param title 楽曲タイトル
         * @param artist アーティスト名
         * @param tieup タイアップ名
         * @param thumbnailUrl サムネイルURL
         */
        public Builder(long songId, String title, String artist, String tieup, String thumbnailUrl) {
            // These values are final. Album, data path, rank, preRank and flags start at "", "",
            // 1, 1 and false unless a with... method changes them.
            this.songId = songId;
            this.title = title;
            this.artist = artist;
            this.tieup = tieup;
            this.thumbnailUrl = thumbnailUrl;
        }

        /**
         * 取得済みのアルバム名を設定します。
         * @param album アルバム名。nullの場合は空文字
         */
        public Builder withAlbum(String album) {
            // A null album becomes "", so built instances never hold a null album.
            this.album = album != null ? album : "";
            return this;
        }

        /**
         * 取得済みの楽曲ランキングを設定します。
         * @param rank 楽曲ランキング
         *        ※初期値：1
         */
        public Builder withRank(int rank) {
            this.rank = rank;
            return this;
        }

        /**
         * 取得済みの前楽曲ランキングを設定します。
         * @param preRank 前楽曲ランキング
         *        ※初期値：1
         */
        public Builder withPreRank(int preRank) {
            this.preRank = preRank;
            return this;
        }

        /**
         * 楽曲ファイルのパスを指定します。
         * @param dataPath 楽曲ファイルパス
         */
        public Builder withDataPath(String dataPath) {
            // Unlike withAlbum, a null path is kept as null.
            this.dataPath = dataPath;
            return this;
        }

        /**
         * 翻訳フラグを指定します。
         * @param hasTranslation 翻訳フラグ
         */
        public Builder withHasTranslation(boolean hasTranslation) {
            this.hasTranslation = hasTranslation;
            return this;
        }

        /**
         * ルビフラグを指定します。
         * @param hasRuby ルビフラグ
         */
        public Builder withHasRuby(boolean hasRuby) {
            this.hasRuby = hasRuby;
            return this;
        }

        /**
         * 歌詞同期フラグを指定します。
         * @param hasLyricSync 歌詞同期フラグ
         */
        public Builder withHasLyricSync(boolean hasLyricSync) {
            this.hasLyricSync = hasLyricSync;
            return this;
        }

        /**
         * {@link jp.co.renbezo.jml.data.RankedSong}を生成します。
         * @return {@link jp.co.renbezo.jml.data.RankedSong}
         */
        public RankedSong build() {
            // Each call makes a new instance from the builder's current values, so one builder can
            // produce several.
            return new RankedSong(this);
        }
    }

}

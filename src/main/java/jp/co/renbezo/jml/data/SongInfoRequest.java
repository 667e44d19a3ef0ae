/*
 * Builds the JSON body of a song-info request. SongInfoBuilder takes a video id plus optional
 * lyric, display, title and artist details, and build() copies them into a SongInfoRequest.
 * toJson() sends them as a string map through buildRequestJson. The subtitle and lyric offset are
 * handed to the base constructor with a fixed request code instead of being stored here.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;

import org.json.JSONObject;

public class SongInfoRequest extends ApiRequest {

    /** Video ID */
    private final String videoId;

    /** 歌詞ID */
    private final long lyricId;
    /** 表示ID */
    private final int dispId;
    /** タイトル */
    private String title;
    /** アーティスト */
    private String artist;

    private SongInfoRequest(SongInfoBuilder builder) {
        super("11200", builder.subtitle, builder.lyricOffset);

        this.videoId = builder.videoId;
        this.lyricId = builder.lyricId;
        this.dispId = builder.dispId;
        this.artist = builder.artist;
        this.title = builder.title;
    }

    public String getVideoId() {
        return videoId;
    }

    public long getLyricId() {
        return lyricId;
    }

    public int getDispId() {
        return dispId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public JSONObject toJson() {

        HashMap<String, String> data = new HashMap<String, String>();
        // A negative lyric id becomes an empty string. The builder's lyricId starts at 0, so an
        // unset id is sent as "0", not "".
        data.put("lyric_id", lyricId < 0 ? "" : "" + lyricId);
        data.put("disp_id", "" + dispId);
        data.put("video_id", videoId);
        data.put("title", title);
        data.put("artist", artist);

        return buildRequestJson(new JSONObject(data));
    }

    public static class SongInfoBuilder {

        /** Video ID */
        private final String videoId;

        private long lyricId;
        /**
         * title and artist stay null unless their setters are called, and those setters turn null
         * into "".
         */
        private String title = null;
        private String artist = null;
        private String subtitle = null;
        private int dispId;
        private long lyricOffset = 0;

        public SongInfoBuilder(String videoId) {
            this.videoId = videoId;
        }

        public SongInfoBuilder setTitle(String title) {
            this.title = title == null ? "" : title;
            return this;
        }

        public SongInfoBuilder setArtist(String artist) {
            this.artist = artist == null ? "" : artist;
            return this;
        }

        public SongInfoBuilder setSubtitle(String subtitle) {

            // Unlike title and artist, a null subtitle is kept as null.
            this.subtitle = subtitle;

            return this;
        }

        public SongInfoBuilder setLyricId(long lyricId) {
            this.lyricId = lyricId;
            return this;
        }

        public SongInfoBuilder setDispId(int dispId) {
            this.dispId = dispId;
            return this;
        }

        public SongInfoBuilder setLyricOffset(long lyricOffset) {
            this.lyricOffset = lyricOffset;
            return this;
        }

        public SongInfoRequest build() {
            return new SongInfoRequest(this);
        }
    }
}

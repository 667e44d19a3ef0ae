/*
 * Immutable pairing of a lyric ID with a video ID and the offset between them; all three are fixed
 * at construction and only read back.
 */
package jp.co.renbezo.jml.data;

/**
 * 歌詞と動画のオフセット1件(youtubeoffsetテーブルの1行)。
 */
public class LyricVideoOffset {

	private final long lyricId;
	private final String videoId;
	private final int offset;

	public LyricVideoOffset(long lyricId, String videoId, int offset) {
		this.lyricId = lyricId;
		this.videoId = videoId;
		this.offset = offset;
	}

	public long getLyricId() {
		return lyricId;
	}

	public String getVideoId() {
		return videoId;
	}

	public int getOffset() {
		return offset;
	}
}

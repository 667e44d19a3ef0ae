/*
 * One row of the lyrics table: a lyric ID, a type bitmask and text fields, built through
 * LyricSongBuilder. The builder's setHas methods flip single bits of the type through setFlag,
 * while setType replaces the whole mask, so call setType first and the flag setters after it.
 */
package jp.co.renbezo.jml.db;

/**
 * lyricsテーブルの1行（歌詞の情報）。<br />
 * 種別はビットの組み合わせ: 0x04 翻訳、0x08 ルビ、0x10 シンク。
 */
public class LyricSegment {

	private static final int TYPE_TRANS = 0x04;
	private static final int TYPE_RUBY = 0x08;
	private static final int TYPE_SYNC = 0x10;

	/** 歌詞ID。負の値はリンクなし(-1)、手動で歌詞なし(-2) */
	private final long cid;
	private final int type;
	private final String title;
	private final String titleKana;
	private final String artist;
	private final String artistKana;
	private final String album;
	private final String tieup;

	private LyricSegment(LyricSongBuilder builder) {
		this.cid = builder.cid;
		this.type = builder.type;
		this.title = builder.title;
		this.titleKana = builder.titleKana;
		this.artist = builder.artist;
		this.artistKana = builder.artistKana;
		this.album = builder.album;
		this.tieup = builder.tieup;
	}

	public long getCid() {
		return cid;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getTitleKana() {
		return titleKana;
	}

	public String getArtist() {
		return artist;
	}

	public String getArtistKana() {
		return artistKana;
	}

	public String getAlbum() {
		return album;
	}

	public String getTieup() {
		return tieup;
	}

	/**
	 * 歌詞情報のビルダー。設定しない文字列はnull(DB更新では変更しない)。
	 */
	public static class LyricSongBuilder {
		private final long cid;
		/**
		 * Starts at 0, meaning no lyric kinds.
		 */
		private int type;
		private String title;
		private String titleKana;
		private String artist;
		private String artistKana;
		private String album;
		private String tieup;

		public LyricSongBuilder(long cid) {
			this.cid = cid;
		}

		public LyricSongBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public LyricSongBuilder setTitleKana(String titleKana) {
			this.titleKana = titleKana;
			return this;
		}

		public LyricSongBuilder setArtist(String artist) {
			this.artist = artist;
			return this;
		}

		public LyricSongBuilder setArtistKana(String artistKana) {
			this.artistKana = artistKana;
			return this;
		}

		public LyricSongBuilder setAlbum(String album) {
			this.album = album;
			return this;
		}

		public LyricSongBuilder setTieUp(String tieup) {
			this.tieup = tieup;
			return this;
		}

		/**
		 * Overwrites every bit, including any set earlier by setHasTrans, setHasRuby or
		 * setHasSync.
		 */
		public LyricSongBuilder setType(int type) {
			this.type = type;
			return this;
		}

		public LyricSongBuilder setHasTrans(boolean has) {
			return setFlag(TYPE_TRANS, has);
		}

		public LyricSongBuilder setHasRuby(boolean has) {
			return setFlag(TYPE_RUBY, has);
		}

		public LyricSongBuilder setHasSync(boolean has) {
			return setFlag(TYPE_SYNC, has);
		}

		private LyricSongBuilder setFlag(int bit, boolean on) {
			// OR sets the bit and AND with its complement clears it, leaving the other bits alone:
			// type 0x04 with setHasRuby(true) becomes 0x0C, and then setHasTrans(false) leaves
			// 0x08.
			this.type = on ? (this.type | bit) : (this.type & ~bit);
			return this;
		}

		public LyricSegment build() {
			return new LyricSegment(this);
		}
	}
}

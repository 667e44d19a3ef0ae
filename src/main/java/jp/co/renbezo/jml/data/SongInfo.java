/*
 * Immutable song details for one lyric, created only through SongInfoBuilder, whose fields the
 * private constructor copies once. The three album-related strings hold tab-separated lists that
 * are split on each call, so getAlbums, getAlbumKanas and getJanCode share index positions.
 * Boolean flags report which lyric kinds exist and whether a video has to be searched for.
 */
package jp.co.renbezo.jml.data;

/**
 * 歌詞の楽曲情報（楽曲詳細と歌詞種別の有無）。<br />
 * アルバム名・アルバム名(カナ)・JANコードはタブ区切りで、同じ位置が同じアルバムを表す。
 */
public class SongInfo {

	/** 楽曲番号(歌詞ID) */
	private final long lyricId;
	private final String title;
	private final String titleKana;
	private final String artist;
	private final String artistKana;
	/** アルバム名(タブ区切り) */
	private final String albums;
	/** アルバム名カナ(タブ区切り) */
	private final String albumKanas;
	/** JANコード(タブ区切り) */
	private final String janCodes;
	private final String tieup;
	private final String genre;
	private final String lyricist;
	private final String composer;
	/** 連携アプリの楽曲コード */
	private final String kyokunaviCode;
	private final String karaokePlusCode;
	private final String utasukiCode;
	/** 歌詞種別の有無 */
	private final boolean hasTrans;
	private final boolean hasRuby;
	private final boolean hasSync;
	/** 歌詞テロップ動画がない(動画を検索する) */
	private final boolean videoSearchRequired;
	private final String youTubeVideoId;
	/** 動画とのずらし時間 */
	private final int youTubeOffset;

	/**
	 * Private, so instances come only from build(); later changes to the builder do not reach an
	 * object already built.
	 */
	private SongInfo(SongInfoBuilder builder) {
		this.lyricId = builder.songNo;
		this.title = builder.songName;
		this.titleKana = builder.songNameRuby;
		this.artist = builder.artistName;
		this.artistKana = builder.artistNameRuby;
		this.albums = builder.packageName;
		this.albumKanas = builder.packageNameRuby;
		this.janCodes = builder.janCode;
		this.tieup = builder.tieupName;
		this.genre = builder.genreName;
		this.lyricist = builder.lyricist;
		this.composer = builder.composer;
		this.kyokunaviCode = builder.naviGroupId;
		this.karaokePlusCode = builder.interactionSongNoB;
		this.utasukiCode = builder.interactionSongNoC;
		this.hasRuby = builder.hasPlainLyrics;
		this.hasTrans = builder.hasSyncLyrics;
		this.hasSync = builder.hasRubiLyrics;
		// videoSearchRequired takes the builder's lyricTelopHide, which stays true unless it is
		// set to false.
		this.videoSearchRequired = builder.lyricTelopHide;
		this.youTubeVideoId = builder.youtubeMovieId;
		this.youTubeOffset = builder.lyricSyncShiftTime;
	}

	public long getLyricId() {
		return lyricId;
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

	/**
	 * アルバム名の一覧。アルバムがない場合も1件(空文字)を返す。
	 */
	public String[] getAlbums() {
		// A limit of -1 keeps trailing empty entries, so positions line up across the three lists:
		// "A\t\tC" gives [A, , C] and "A\t" gives [A, ]. It relies on albums being non-null; the
		// builder default is the empty string.
		return albums.split("\t", -1);
	}

	public String[] getAlbumKanas() {
		// Uses the same split as getAlbums, so index i here is the reading of album i.
		return albumKanas.split("\t", -1);
	}

	/**
	 * 指定位置のアルバムのJANコード。ない場合や数値でない場合は-1。
	 */
	public long getJanCode(int index) {
		// Splits afresh on every call. With codes "123\t\tx", index 0 gives 123, index 1 (empty)
		// and index 2 (not a number) give -1, and index 3 or any negative index is out of bounds
		// and also gives -1.
		String[] codes = janCodes.split("\t", -1);
		try {
			return Long.parseLong(codes[index]);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return -1L;
		}
	}

	public String getTieup() {
		return tieup;
	}

	public String getGenre() {
		return genre;
	}

	public String getLyricist() {
		return lyricist;
	}

	public String getComposer() {
		return composer;
	}

	public String getKyokunaviCode() {
		return kyokunaviCode;
	}

	public String getKaraokePlusCode() {
		return karaokePlusCode;
	}

	public String getUtasukiCode() {
		return utasukiCode;
	}

	public boolean hasRuby() {
		return hasRuby;
	}

	public boolean hasTrans() {
		return hasTrans;
	}

	public boolean hasSync() {
		return hasSync;
	}

	public boolean isVideoSearchRequired() {
		return videoSearchRequired;
	}

	public String getYouTubeVideoId() {
		return youTubeVideoId;
	}

	public int getYouTubeOffset() {
		return youTubeOffset;
	}

	/**
	 * 楽曲情報のビルダー。<br />
	 * 歌詞種別: 003000902/905 はルビ(本文)、003000903 は翻訳(最下部)、003000904 はシンク(画像)。
	 */
	public static class SongInfoBuilder {
		/**
		 * The only required value; every other field has a default.
		 */
		private final long songNo;
		/**
		 * Strings default to empty rather than null, so the getters and the tab splits never see
		 * null unless a setter is handed one.
		 */
		private String songName = "";
		private String songNameRuby = "";
		private String artistName = "";
		private String artistNameRuby = "";
		private String packageName = "";
		private String packageNameRuby = "";
		private String janCode = "";
		private String tieupName = "";
		private String genreName = "";
		private String lyricist = "";
		private String composer = "";
		private String naviGroupId = "";
		private String interactionSongNoB = "";
		private String interactionSongNoC = "";
		private boolean hasPlainLyrics;
		private boolean hasSyncLyrics;
		private boolean hasRubiLyrics;
		/**
		 * Defaults to true, so a song counts as needing a video search unless told otherwise.
		 */
		private boolean lyricTelopHide = true;
		/**
		 * Unlike the other strings, this defaults to null when no video ID is set.
		 */
		private String youtubeMovieId;
		/**
		 * Defaults to 0, meaning no shift.
		 */
		private int lyricSyncShiftTime;

		public SongInfoBuilder(long songNo) {
			this.songNo = songNo;
		}

		/**
		 * Each setter overwrites the previous value and returns this for chaining.
		 */
		public SongInfoBuilder setSongName(String songName) {
			this.songName = songName;
			return this;
		}

		public SongInfoBuilder setSongNameRuby(String songNameRuby) {
			this.songNameRuby = songNameRuby;
			return this;
		}

		public SongInfoBuilder setArtistName(String artistName) {
			this.artistName = artistName;
			return this;
		}

		public SongInfoBuilder setArtistNameRuby(String artistNameRuby) {
			this.artistNameRuby = artistNameRuby;
			return this;
		}

		public SongInfoBuilder setPackageName(String packageName) {
			this.packageName = packageName;
			return this;
		}

		public SongInfoBuilder setPackageNameRuby(String packageNameRuby) {
			this.packageNameRuby = packageNameRuby;
			return this;
		}

		public SongInfoBuilder setJanCode(String janCode) {
			this.janCode = janCode;
			return this;
		}

		public SongInfoBuilder setTieupName(String tieupName) {
			this.tieupName = tieupName;
			return this;
		}

		public SongInfoBuilder setGenreName(String genreName) {
			this.genreName = genreName;
			return this;
		}

		public SongInfoBuilder setLyricist(String lyricist) {
			this.lyricist = lyricist;
			return this;
		}

		public SongInfoBuilder setComposer(String composer) {
			this.composer = composer;
			return this;
		}

		public SongInfoBuilder setNaviGroupId(String naviGroupId) {
			this.naviGroupId = naviGroupId;
			return this;
		}

		public SongInfoBuilder setInteractionSongNoB(String interactionSongNoB) {
			this.interactionSongNoB = interactionSongNoB;
			return this;
		}

		public SongInfoBuilder setInteractionSongNoC(String interactionSongNoC) {
			this.interactionSongNoC = interactionSongNoC;
			return this;
		}

		public SongInfoBuilder setHasPlainLyrics(boolean hasPlainLyrics) {
			this.hasPlainLyrics = hasPlainLyrics;
			return this;
		}

		public SongInfoBuilder setHasSyncLyrics(boolean hasSyncLyrics) {
			this.hasSyncLyrics = hasSyncLyrics;
			return this;
		}

		public SongInfoBuilder setHasRubiLyrics(boolean hasRubiLyrics) {
			this.hasRubiLyrics = hasRubiLyrics;
			return this;
		}

		public SongInfoBuilder setLyricTelopHide(boolean lyricTelopHide) {
			this.lyricTelopHide = lyricTelopHide;
			return this;
		}

		public SongInfoBuilder setYoutubeMovieId(String youtubeMovieId) {
			this.youtubeMovieId = youtubeMovieId;
			return this;
		}

		public SongInfoBuilder setLyricSyncShiftTime(int lyricSyncShiftTime) {
			this.lyricSyncShiftTime = lyricSyncShiftTime;
			return this;
		}

		/**
		 * Each call makes a new SongInfo from the builder's current values, so one builder can
		 * produce several instances.
		 */
		public SongInfo build() {
			return new SongInfo(this);
		}
	}
}

/*
 * Builds loaders and single-record lookups over the musiccontent table through CursorLoader,
 * IndexCountLoader and MusicDao, and reads embedded tags from audio files with
 * MediaMetadataRetriever. The three cursor loaders run the same builder steps and differ only in
 * their group-by column (file path, original artist, album key), and each is paired with an index
 * loader on the same column. findMusicItem reads every row stored for one existing file into a
 * MusicItem, whose lyric list is built from those rows. loadMediaInfo wraps MediaInfo and turns an
 * unsupported API level or an unreadable source into null.
 */
package jp.co.renbezo.jml.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.v4.content.Loader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.db.CursorLoader;
import jp.co.renbezo.jml.db.IndexCountLoader;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.db.MusicDao;

/**
 * 音楽ファイル情報を扱う。
 * 
 */
public class MusicQueries {

	/**
	 * ミュージックコンテント一覧を取得する。<br />
	 * ローダーとして取得する
	 * @param context コンテキスト.
	 * @param projection カラム指定.
	 * @param selection 選択カラム.
	 * @param selectionArgs 基準値.
	 * @param having グループ条件.
	 * @return ローダー。
	 */
	public static Loader<Cursor> musicCursorLoader(final Context context, final String[] projection, final String selection, final String[] selectionArgs, final String having) {
		// Arguments left null are not set on the builder, so it keeps whatever it uses when they
		// are absent.
		CursorLoader.Builder builder = new CursorLoader.Builder(context);
		builder.setTable("musiccontent");
		if (projection != null) {
			builder.setProjection(projection);
		}
		if (selection != null) {
			builder.setSelection(selection);
		}
		if (selectionArgs != null) {
			builder.setSelectionArgs(selectionArgs);
		}
		// The having argument is applied as the sort order, not as a group condition.
		if (having != null) {
			builder.setSortOrder(having);
		}
		// Grouping by file path folds the several rows one file can have in musiccontent, such as
		// one per linked lyric as MusicItem reads them, into a single row per file.
		builder.setGroupBy("musicfile_path");
		return builder.build();
	}

	/**
	 * ミュージックインデックス一覧を取得する。<br />
	 * ローダーとして取得する
	 * @param context コンテキスト.
	 * @param selection 選択カラム.
	 * @param selectionArgs 基準値.
	 * @return ローダー。
	 */
	public static Loader<Map<String, Integer>> musicIndexLoader(final Context context, final String selection, final String selectionArgs) {
		// Uses the same table and grouping column as musicCursorLoader, so both describe the same
		// groups; here the selection arguments are a single string rather than an array.
		return new IndexCountLoader(context, "musiccontent", selection, selectionArgs, "musicfile_path");
	}

	/**
	 * アーティスト一覧を取得する。<br />
	 * ローダーとして取得する
	 * @param context コンテキスト.
	 * @param projection カラム指定.
	 * @param selection 選択カラム.
	 * @param selectionArgs 基準値.
	 * @param having グループ条件.
	 * @return ローダー。
	 */
	public static Loader<Cursor> artistCursorLoader(final Context context, final String[] projection, final String selection, final String[] selectionArgs, final String having) {
		CursorLoader.Builder builder = new CursorLoader.Builder(context);
		builder.setTable("musiccontent");
		if (projection != null) {
			builder.setProjection(projection);
		}
		if (selection != null) {
			builder.setSelection(selection);
		}
		if (selectionArgs != null) {
			builder.setSelectionArgs(selectionArgs);
		}
		if (having != null) {
			builder.setSortOrder(having);
		}
		// Groups by the original artist value, giving one row per artist_org.
		builder.setGroupBy("artist_org");
		return builder.build();
	}

	/**
	 * アーティストインデックス一覧を取得する。<br />
	 * ローダーとして取得する
	 * @param context コンテキスト.
	 * @param selection 選択カラム.
	 * @param selectionArgs 基準値.
	 * @return ローダー。
	 */
	public static Loader<Map<String, Integer>> artistIndexLoader(final Context context, final String selection, final String selectionArgs) {
		// Paired with artistCursorLoader through the shared artist_org grouping.
		return new IndexCountLoader(context, "musiccontent", selection, selectionArgs, "artist_org");
	}

	/**
	 * アルバム一覧を取得する。<br />
	 * ローダーとして取得する
	 * @param context コンテキスト.
	 * @param projection カラム指定.
	 * @param selection 選択カラム.
	 * @param selectionArgs 基準値.
	 * @param having グループ条件.
	 * @return ローダー。
	 */
	public static Loader<Cursor> albumCursorLoader(final Context context, final String[] projection, final String selection, final String[] selectionArgs, final String having) {
		CursorLoader.Builder builder = new CursorLoader.Builder(context);
		builder.setTable("musiccontent");
		if (projection != null) {
			builder.setProjection(projection);
		}
		if (selection != null) {
			builder.setSelection(selection);
		}
		if (selectionArgs != null) {
			builder.setSelectionArgs(selectionArgs);
		}
		if (having != null) {
			builder.setSortOrder(having);
		}
		// Groups by album_key, giving one row per album key.
		builder.setGroupBy("album_key");
		return builder.build();
	}

	/**
	 * アルバムインデックス一覧を取得する。<br />
	 * ローダーとして取得する
	 * @param context コンテキスト.
	 * @param selection 選択カラム.
	 * @param selectionArgs 基準値.
	 * @return ローダー。
	 */
	public static Loader<Map<String, Integer>> albumIndexLoader(final Context context, final String selection, final String selectionArgs) {
		// Paired with albumCursorLoader through the shared album_key grouping.
		return new IndexCountLoader(context, "musiccontent", selection, selectionArgs, "album_key");
	}

	/**
	 * ファイルパスのハッシュ名からファイルパスを取得する。<br />
	 * @param context コンテキスト.
	 * @param hash ハッシュ名。
	 * @return ファイルパス。
	 */
	public static String findPathByHash(final Context context, final int hash) {
		// Scans every stored path in cursor order and returns the first whose String.hashCode
		// equals hash, or null when none matches. Distinct paths can share a hash code, in which
		// case the earlier row wins.
		String result = null;
		MusicDao dao = new MusicDao(context);
		Cursor cursor = null;
		try {
			// No selection or ordering is given, so the scan reads the whole table.
			cursor = dao.queryMusicContent(
					new String[] { "musicfile_path" }
						, null, null, null, null, null, null
					);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String path = cursor.getString(0);
					if (path.hashCode() == hash) {
						// Returning from inside the try still runs the finally block, which closes
						// the cursor.
						return path;
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
     * 音楽項目を取得する。<br />
     * @param context コンテキスト.
     * @param path ファイルパス.
     * @return 音楽項目。
     */
    public static MusicItem findMusicItem(final Context context, final String path) {
    	// A null path returns null without opening the database.
    	if (path == null) {
    		return null;
    	}
    	MusicItem item = null;
		MusicDao dao = new MusicDao(context);
		Cursor cursor = null;
		try {
			// Only rows for this path with musicfile_exist = 1 are read, newest link_date first,
			// so the first row, which MusicItem uses for its scalar fields, is the most recently
			// linked one.
			cursor = dao.queryMusicContent(
					new String[] { "musicfile_path", "offset"
							, "title", "title_kana"
							, "title_org", "artist", "artist_kana"
							, "artist_org", "album", "album_key"
							, "track_no", "album_art"
							, "link_id", "link_manual", "lyric_id"
							, "lyric_type", "lyric_title", "lyric_title_kana"
							, "lyric_artist", "lyric_artist_kana", "lyric_album"
							, "lyric_tieup"
					}
					, "musicfile_path = ? and musicfile_exist = ?", new String[] { path, String.valueOf(1) }
					, null, null, "link_date desc", null
					);
			// An empty result gives null; MusicItem would otherwise reject a cursor it cannot move
			// to the first row.
			if (cursor != null && cursor.getCount() != 0) {
				item = new MusicItem(cursor);
			}
		} finally {
			// Closing here is possible because MusicItem copies every value out of the cursor in
			// its constructor and keeps no reference to it.
			if (cursor != null) {
				cursor.close();
			}
		}
    	return item;
    }

	/**
     * メディア情報を取得する。<br />
     * 非同期処理をする事を推奨する。
     * @param path ファイルパス.
     * @return メディア情報。
     */
    public static MediaInfo loadMediaInfo(final String path) {
    	MediaInfo info = null;
		// MediaInfo is built only from API level GINGERBREAD_MR1 onward; older devices and a null
		// path get null.
		if (path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				// The constructor turns a failure to open the source into
				// IllegalArgumentException, which is swallowed here so the caller just receives
				// null.
				info = new MediaInfo(path);
			} catch (IllegalArgumentException e) {
				// 想定外のことが発生しているが継続する
			}
		}
		return info;
	}

    /**
     * 音楽項目 ミュージックンテンツと歌詞情報のレコード。
     */
    public static class MusicItem {

		/**
		 * 識別子。
		 */
        private final String path;

		/**
		 * 歌詞位置。
		 */
        private final int offset;

		/**
		 * タイトル。
		 */
        private final String title;

		/**
		 * タイトル(よみ)。
		 */
        private final String titleKana;

		/**
		 * タイトル(原文)。
		 */
        private final String titleOrg;

		/**
		 * アーティスト。
		 */
        private final String artist;

		/**
		 * アーティスト(よみ)。
		 */
        private final String artistKana;

		/**
		 * アーティスト(原文)。
		 */
        private final String artistOrg;

		/**
		 * アルバム。
		 */
        private final String album;

		/**
		 * アルバム(キー)。
		 */
        private final String albumKey;

		/**
		 * CD番号。
		 */
        private final int discNumber;

		/**
		 * トラック番号。
		 */
        private final int trackNumber;

		/**
		 * アルバム画像。
		 */
        private final String albumArt;

		/**
		 * 歌詞一覧。
		 */
        private final List<LyricSegment> lyrics;

        /**
         * @param cursor カーソル.
         */
        private MusicItem(Cursor cursor) {
        	// Reads one MusicItem from a cursor that may hold several rows for the same file:
        	// scalar fields come from the first row and, when a real lyric is linked, every row
        	// adds one LyricSegment.
        	int index;
        	// The cursor must be on the first row before any column read; the lyric loop below
        	// also starts from this position.
        	if (!cursor.moveToFirst()) {
        		throw new IllegalArgumentException("No Music Item.");
        	}
        	// 識別子
        	index = cursor.getColumnIndex("musicfile_path");
        	// Each missing column gives null for text and 0 for numbers, so a narrower projection
        	// still constructs an item.
        	this.path = index < 0 ? null : cursor.getString(index);
        	// 歌詞位置
        	index = cursor.getColumnIndex("offset");
        	this.offset = index < 0 ? 0 : cursor.getInt(index);
        	// タイトル
        	index = cursor.getColumnIndex("title");
        	this.title = index < 0 ? null : cursor.getString(index);
        	// タイトル(よみ)
        	index = cursor.getColumnIndex("title_kana");
        	this.titleKana = index < 0 ? null : cursor.getString(index);
        	// タイトル(原文)
        	index = cursor.getColumnIndex("title_org");
        	this.titleOrg = index < 0 ? null : cursor.getString(index);
        	// アーティスト
        	index = cursor.getColumnIndex("artist");
        	this.artist = index < 0 ? null : cursor.getString(index);
        	// アーティスト(よみ)
        	index = cursor.getColumnIndex("artist_kana");
        	this.artistKana = index < 0 ? null : cursor.getString(index);
        	// アーティスト(原文)
        	index = cursor.getColumnIndex("artist_org");
        	this.artistOrg = index < 0 ? null : cursor.getString(index);
        	// アルバム
        	index = cursor.getColumnIndex("album");
        	this.album = index < 0 ? null : cursor.getString(index);
        	// アルバム(キー)
        	index = cursor.getColumnIndex("album_key");
        	this.albumKey = index < 0 ? null : cursor.getString(index);
        	// CD番号・トラック番号
        	index = cursor.getColumnIndex("track_no");
        	if (index < 0) {
        		this.discNumber = 0;
        		this.trackNumber = 0;
        	} else {
        		// track_no packs disc and track as disc * 1000 + track; 2005 gives disc 2 and
        		// track 5, and 12 gives disc 0 and track 12.
        		int value = cursor.getInt(index);
        		this.discNumber = value / 1000;
        		this.trackNumber = value % 1000;
        	}
        	// アルバム画像
        	index = cursor.getColumnIndex("album_art");
        	this.albumArt = index < 0 ? null : cursor.getString(index);
        	// 歌詞一覧
        	int indexManual = cursor.getColumnIndex("link_manual");
        	int indexLinkId = cursor.getColumnIndex("link_id");
        	int indexLyricId = cursor.getColumnIndex("lyric_id");
        	// Without all three link columns no lyric state can be decided, so lyrics stays null.
        	if (indexManual < 0 || indexLyricId < 0 || indexLinkId < 0) {
        		this.lyrics = null;
        	} else {
            	long id = cursor.getLong(indexLyricId);
            	int linkId = cursor.getInt(indexLinkId);
            	// Only a stored value of exactly 1 counts as manual.
            	boolean isManual = (cursor.getInt(indexManual) == 1 ? true : false);
            	// A link_id of 0 skips all lyric handling and leaves lyrics null in the else
            	// branch below.
            	if (linkId != 0) {
                   	// A negative lyric_id on the first row gives a single placeholder segment, id
                   	// -2 when link_manual is 1 and -1 otherwise; the remaining rows are not read.
                   	if (id < 0L && isManual) {
                   		this.lyrics = new ArrayList<LyricSegment>(1);
                   		this.lyrics.add(new LyricSegment.LyricSongBuilder(-2L).build());
                   	} else if (id < 0L) {
                   		this.lyrics = new ArrayList<LyricSegment>(1);
                   		this.lyrics.add(new LyricSegment.LyricSongBuilder(-1L).build());
                   	} else {
                		// Capacity is the row count because each row contributes exactly one
                		// segment.
                		this.lyrics = new ArrayList<LyricSegment>(cursor.getCount());
                    	// 歌詞タイプ
                    	int indexLyricType = cursor.getColumnIndex("lyric_type");
                    	// 歌詞のタイトル
                    	int indexLyricTitle = cursor.getColumnIndex("lyric_title");
                    	// 歌詞のタイトル(よみ)
                    	int indexLyricTitleKana = cursor.getColumnIndex("lyric_title_kana");
                    	// 歌詞のアーティスト
                    	int indexLyricArtist = cursor.getColumnIndex("lyric_artist");
                    	// 歌詞のアーティスト(よみ)
                    	int indexLyricArtistKana = cursor.getColumnIndex("lyric_artist_kana");
                    	// 歌詞のアルバム
                    	int indexLyricAlbum = cursor.getColumnIndex("lyric_album");
                    	// 歌詞のタイアップ
                    	int indexLyricTieup = cursor.getColumnIndex("lyric_tieup");
                        // The do-while starts on the row moveToFirst left the cursor on and
                        // re-reads lyric_id for each row; missing optional lyric columns give type
                        // 0 and null text.
                        do {
                            id = cursor.getLong(indexLyricId);
                        	// 歌詞タイプ
                            int type = indexLyricType < 0 ? 0 : cursor.getInt(indexLyricType);
                        	// 歌詞のタイトル
                            String lyricTitle = indexLyricTitle < 0 ? null : cursor.getString(indexLyricTitle);
                        	// 歌詞のタイトル(よみ)
                            String lyricTitleKana = indexLyricTitleKana < 0 ? null : cursor.getString(indexLyricTitleKana);
                        	// 歌詞のアーティスト
                            String lyricArtist = indexLyricArtist < 0 ? null : cursor.getString(indexLyricArtist);
                        	// 歌詞のアーティスト(よみ)
                            String lyricArtistKana = indexLyricArtistKana < 0 ? null : cursor.getString(indexLyricArtistKana);
                        	// 歌詞のアルバム
                            String lyricAlbum = indexLyricAlbum < 0 ? null : cursor.getString(indexLyricAlbum);
                        	// 歌詞のタイアップ
                            String lyricTieup = indexLyricTieup < 0 ? null : cursor.getString(indexLyricTieup);
                            this.lyrics.add(
                                    new LyricSegment.LyricSongBuilder(id)
                            			.setTitle(lyricTitle)
                            			.setTitleKana(lyricTitleKana)
                            			.setArtist(lyricArtist)
                            			.setArtistKana(lyricArtistKana)
                            			.setAlbum(lyricAlbum)
                            			.setTieUp(lyricTieup)
                            			.setType(type).build()
                                    );
                        } while (cursor.moveToNext());
                	}
                } else {
                	this.lyrics = null;
                }
        	}
        }

        /**
         * 識別子を取得する。
         */
        public String getPath() {
            return this.path;
        }

        /**
         * 歌詞位置を取得する。
         */
        public int getOffset() {
            return this.offset;
        }

        /**
         * タイトルを取得する。
         */
        public String getTitle() {
            return this.title;
        }

        /**
         * タイトル(原文)を取得する。
         */
        public String getTitleOrg() {
            return this.titleOrg;
        }

        /**
         * アーティストを取得する。
         */
        public String getArtist() {
            return this.artist;
        }

        /**
         * アーティスト(原文)を取得する。
         */
        public String getArtistOrg() {
            return this.artistOrg;
        }

        /**
         * アルバムを取得する。
         */
        public String getAlbum() {
            return this.album;
        }

        /**
         * アーティストを取得する。<br />
         * 文字列がnullや""の場合は引数の値になる。
         */
        public String getArtistOrDefault(final String unkown) {
            // Returns the argument when artist is null or empty; with artist "" and argument
            // "Unknown", the result is "Unknown".
            return (this.artist == null || this.artist.length() == 0) ? unkown : this.artist;
        }

        /**
         * 歌詞セグメント一覧を取得する。
         */
        public List<LyricSegment> getLyrics() {
            // Null when a link column is missing or link_id is 0; otherwise one placeholder
            // segment or one segment per cursor row.
            return this.lyrics;
        }
    }

    /**
     * メディア情報。<br />
     */
    public static class MediaInfo {

		/**
		 * 識別子。
		 */
        private final String path;

		/**
		 * タイトル。
		 */
        private final String title;

		/**
		 * アーティスト。
		 */
        private final String artist;

		/**
		 * アルバム名。
		 */
        private final String album;

		/**
		 * ディスク番号。
		 */
        private final int trackNumber;

		/**
		 * CD内トラック番号。
		 */
        private final int cdTrackNumber;

		/**
		 * 再生時間。
		 */
        private final int durationMs;

		/**
		 * MIMEタイプ。
		 */
        private final String mimeType;

		/**
		 * 西暦年。
		 */
        private final int year;

		/**
		 * コンポーザ。
		 */
        private final String composer;

        /**
         * @param path 識別子.
         */
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
		private MediaInfo(final String path) {
        	// Opens the file, reads each tag once into final fields with fallbacks for missing
        	// values, then releases the retriever.
        	this.path = path;
        	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        	try {
        		// Any RuntimeException from opening the source is rethrown as
        		// IllegalArgumentException, which loadMediaInfo catches.
        		retriever.setDataSource(path);
        	} catch (RuntimeException e) {
        		throw new IllegalArgumentException();
        	}
            // タイトル
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // A missing or empty title falls back to the file name, so /sdcard/Music/song.mp3
            // gives song.mp3.
            this.title = (title == null || title.length() == 0) ? new File(path).getName() : title;
            // アーティスト
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // A missing or empty artist falls back to a fixed Japanese label for an unknown
            // artist.
            this.artist = (artist == null || artist.length() == 0) ? "不明なアーティスト" : artist;
            // アルバム名
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // The album is kept as returned and may be null.
            this.album = album;
            // ディスク番号
            String trackNumberStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            int number = 0;
            if (trackNumberStr == null) {
            	number = 0;
            } else {
	        	try {
	        		// Text that is not a plain integer leaves 0; a tag such as 1/2 fails
	        		// Integer.parseInt and also gives 0.
	        		number = Integer.parseInt(trackNumberStr);
	        	} catch (NumberFormatException e) {
	        		// 無視する
	        	}
            }
            this.trackNumber = number;
            // CD内トラック番号
            String cdTrackNumberStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            int cdNumber = 0;
            if (cdTrackNumberStr == null) {
            	cdNumber = 0;
            } else {
	        	try {
	        		// The CD track tag follows the same rule: a value of 3/12 does not parse and
	        		// leaves 0.
	        		cdNumber = Integer.parseInt(cdTrackNumberStr);
	        	} catch (NumberFormatException e) {
	        		// 無視する
	        	}
            }
            this.cdTrackNumber = cdNumber;
            // 再生時間
            String durationMsStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        	int duration = 0;
        	// Duration is read as milliseconds; a missing or unparseable value gives 0.
        	if (durationMsStr == null) {
        		this.durationMs = 0;
        	} else {
	        	try {
	        		duration = Integer.parseInt(durationMsStr);
	        	} catch (NumberFormatException e) {
	        		// 無視する
	        	}
	            this.durationMs = duration;
        	}
            // MIMEタイプ
            this.mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // 西暦年
            String yearStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        	int year = 0;
        	// A missing or unparseable year gives 0.
        	if (yearStr == null) {
        		this.year = 0;
        	} else {
	        	try {
	        		year = Integer.parseInt(yearStr);
	        	} catch (NumberFormatException e) {
	        		// 無視する
	        	}
	            this.year = year;
        	}
            // コンポーザ
            this.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        	try {
        		// Release happens after every tag is read, and a failure is ignored so the values
        		// already read are still kept.
        		retriever.release();
        	} catch (IOException e) {
        		// 無視する
        	}
        }

        /**
         * タイトルを取得する。
         */
        public String getTitle() {
            return this.title;
        }

        /**
         * アーティストを取得する。
         */
        public String getArtist() {
            return this.artist;
        }

        /**
         * アルバムを取得する。
         */
        public String getAlbum() {
            return this.album;
        }

        /**
         * ディスク番号を取得する。
         */
        public int getTrackNumber() {
            // Holds the disc number tag, 0 when absent or not a plain integer.
            return this.trackNumber;
        }

        /**
         * CD内トラック番号を取得する。
         */
        public int getCdTrackNumber() {
            // 0 when the CD track tag is absent or not a plain integer.
            return this.cdTrackNumber;
        }

        /**
         * 再生時間を取得する。
         */
        public int getDuration() {
            // Milliseconds, 0 when the duration tag is absent or unparseable.
            return this.durationMs;
        }

        /**
         * コンポーザを取得する。
         */
        public String getComposer() {
            return this.composer;
        }

        /**
         * 西暦年を取得する。
         */
        public int getYear() {
            // 0 when the year tag is absent or unparseable.
            return this.year;
        }
    }
}

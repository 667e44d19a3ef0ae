/*
 * Reads and writes the lyrics table, keyed by cid with text fields, a type and a play count, and
 * the favorite table of cids. Writers lock the object from getHelper and open the writable
 * database themselves, returning false if that fails. Readers use queryLyrics or query and close
 * their cursors. updateLyrics inserts or partly updates one lyric, then asks LinkInfoDBManager to
 * refresh the music paths whose lid equals that cid.
 */
package jp.co.renbezo.jml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * 歌詞テーブルに対する操作を提供するクラス
 *
 */
public final class LyricsDBManager extends DatabaseAccess {

	/**
	 * Used to build the LinkInfoDBManager that refreshes linked paths after updateLyrics.
	 */
	private final Context context;
    public LyricsDBManager(Context context) {
        super(context);
        this.context = context;
	}

    /**
     * Upserts one lyric by cid, returning false on a null segment or any SQLiteException. A new
     * row gets every field, with nulls stored as empty strings and playcount 0. An existing row
     * gets type plus only its non-null fields, so null means keep the stored value, and its
     * playcount is left alone.
     */
    public boolean updateLyrics(final LyricSegment lyricSegment) {
    	if(null == lyricSegment) {
    		DebugLog.logError("LyricsDBManager", "updateLyricsTable record == null");
    		return false;
    	}
    	
        final MusicDatabaseHelper helper = super.getHelper();
        synchronized (helper) {
            SQLiteDatabase database = null;
            try {
                database = helper.getWritableDatabase();
            }
            catch(SQLiteException e) {
				DebugLog.logError(getClass().getSimpleName(), e.toString());
    			return false;
            }
            
    		// The update text follows the same null checks used later when binding, so
    		// placeholders and bindings line up. Example: with only title and artist set, it reads
    		// update lyrics set type = ?, title = ?, artist = ? where cid = ? and binds cid at
    		// position 4.
    		final StringBuilder builder = new StringBuilder("update ").append("lyrics").append(" set ");
    		builder.append("type").append(" = ?");
    		if(null != lyricSegment.getTitle()) {
    			builder.append(", ").append("title").append(" = ?");
    		}
    		if(null != lyricSegment.getTitleKana()) {
    			builder.append(", ").append("title_kana").append(" = ?");
    		}
    		if(null != lyricSegment.getArtist()) {
    			builder.append(", ").append("artist").append(" = ?");
    		}
    		if(null != lyricSegment.getArtistKana()) {
    			builder.append(", ").append("artist_kana").append(" = ?");
    		}
    		if(null != lyricSegment.getAlbum()) {
    			builder.append(", ").append("album").append(" = ?");
    		}
    		if(null != lyricSegment.getTieup()) {
    			builder.append(", ").append("tieup").append(" = ?");
    		}
    		builder.append(" where ").append("cid").append(" = ?;");
        	final String updateQuery = builder.toString();
        	
            // The insert and the possible update share one transaction and are rolled back
            // together if either throws.
            database.beginTransaction();
            try {
                final SQLiteStatement insertStatement = database.compileStatement(
                		"insert or ignore into lyrics (cid, playcount, type, title, title_kana, artist, artist_kana, album, tieup) values (?, ?, ?, ?, ?, ?, ?, ?, ?);");
                final SQLiteStatement updateStatement = database.compileStatement(updateQuery);

        		insertStatement.bindLong(1, lyricSegment.getCid());
        		insertStatement.bindLong(2, 0L);
        		insertStatement.bindLong(3, lyricSegment.getType());
        		insertStatement.bindString(4, (null == lyricSegment.getTitle()) ? "" : lyricSegment.getTitle());
        		insertStatement.bindString(5, (null == lyricSegment.getTitleKana()) ? "" : lyricSegment.getTitleKana());
        		insertStatement.bindString(6, (null == lyricSegment.getArtist()) ? "" : lyricSegment.getArtist());
        		insertStatement.bindString(7, (null == lyricSegment.getArtistKana()) ? "" : lyricSegment.getArtistKana());
        		insertStatement.bindString(8, (null == lyricSegment.getAlbum()) ? "" : lyricSegment.getAlbum());
        		insertStatement.bindString(9, (null == lyricSegment.getTieup()) ? "" : lyricSegment.getTieup());
        		// The returned row id decides whether the cid already exists. No separate select
        		// is needed, and the check happens inside the same transaction.
        		final long id = insertStatement.executeInsert();
                if(0 > id) {
                	// 挿入されなかった(既に存在する)場合は更新する
                	int c = 1;
            		// c advances only for fields that are present, in the order they were appended
            		// to the query, and cid is always bound last.
            		updateStatement.bindLong(c++, lyricSegment.getType());
            		if(null != lyricSegment.getTitle()) {
            			updateStatement.bindString(c++, lyricSegment.getTitle());
            		}
            		if(null != lyricSegment.getTitleKana()) {
            			updateStatement.bindString(c++, lyricSegment.getTitleKana());
            		}
            		if(null != lyricSegment.getArtist()) {
            			updateStatement.bindString(c++, lyricSegment.getArtist());
            		}
            		if(null != lyricSegment.getArtistKana()) {
            			updateStatement.bindString(c++, lyricSegment.getArtistKana());
            		}
            		if(null != lyricSegment.getAlbum()) {
            			updateStatement.bindString(c++, lyricSegment.getAlbum());
            		}
            		if(null != lyricSegment.getTieup()) {
            			updateStatement.bindString(c++, lyricSegment.getTieup());
            		}
                	updateStatement.bindLong(c++, lyricSegment.getCid());
                	executeStatement(updateStatement);
                }
                // endTransaction in finally commits once this mark is set, or rolls back if an
                // exception skipped it.
                database.setTransactionSuccessful();
            }
            catch(SQLiteException e) {
				DebugLog.logError(getClass().getSimpleName(), e.toString());
    			return false;
            }
            finally {
                database.endTransaction();
            }            
        }
        
        // 更新されたのでリンクしている楽曲の更新
        new LinkInfoDBManager(context).refreshPathsForLid(lyricSegment.getCid());

        return true;
    }
    
    /**
     * lyricsテーブルの再生回数を合計する
     * @return 取得できなかったときは0
     */
    public long getTotalPlayCount() {
    	// Sums playcount over all rows and reads it with getInt. A null cursor or a missing first
    	// row gives 0.
    	final Cursor cursor = queryLyrics(new String[]{"sum(playcount)"}, null, null, null, null, null, null);
    	if(null == cursor) {
    		return 0;
    	}
    	try {
    		return (cursor.moveToFirst()) ? cursor.getInt(0) : 0;
    	}
    	finally {
    		cursor.close();
    	}
    }
    
    /**
     * 再生回数を加算する
     * @param cid 再生対象のコンテンツID
     * @return true:成功 false:失敗
     */
    public boolean incrementPlayCount(final long cid) {
    	// Reads the current count first, then writes count + 1 under the helper lock. A missing
    	// cid fails instead of creating a row. Example: a playcount of 4 becomes 5.
    	final Cursor cursor = queryLyrics(new String[]{"playcount"}, "cid = ?", new String[]{String.valueOf(cid)}, null, null, null, null);
    	if(null == cursor) {
            DebugLog.logError(getClass().getSimpleName(), "PlayCount Update Failed. failed select.[" + cid + "]");
            return false;
    	}
    	try {
    		if(cursor.moveToFirst()) {
    	        final MusicDatabaseHelper helper = super.getHelper();
    	        synchronized (helper) {
            		SQLiteDatabase database = null;
					try {
						database = helper.getWritableDatabase();
					}
					catch(SQLiteException e) {
	                    DebugLog.logError(getClass().getSimpleName(), "PlayCount Update Failed. failed get writableDB.[" + cid + "]");
						DebugLog.logError(getClass().getSimpleName(), e.toString());
    	    			return false;
					}
            		final ContentValues values = new ContentValues();
            		final int count = cursor.getInt(0);            			
            		values.put("playcount", count + 1);
            		// An update that changes no rows is reported as failure.
            		if(0 == database.update("lyrics", values, "cid = ?", new String[]{String.valueOf(cid)})) {
                        DebugLog.logError(getClass().getSimpleName(), "PlayCount Update Failed. failed update.[" + cid + "]");
            			return false;
            		}
    	        }
    		}
    		else {
                DebugLog.logError(getClass().getSimpleName(), "PlayCount Update Failed. no data.[" + cid + "]");
                return false;
    		}
    	}
    	finally {
    		// The cursor stays open through the write because the count is read from it inside the
    		// lock. It is closed on every way out of the method.
    		cursor.close();
    	}
    	return true;
	}
    
    /**
     * 指定したIDを「お気に入り」に追加する
     */
    public boolean addFavorite(final long cid) {
    	boolean ret = false;
        final MusicDatabaseHelper helper = super.getHelper();
        synchronized (helper) {
        	SQLiteDatabase database = null;
			try {
				database = helper.getWritableDatabase();
			}
			catch(SQLiteException e) {
				DebugLog.logError(getClass().getSimpleName(), e.toString());
    			return false;
			}
			ContentValues values = new ContentValues();
			values.put("cid", cid);
			// With CONFLICT_IGNORE, -1 means no row was added, so a cid that conflicts with a
			// table constraint and an error both return false.
			ret = (-1 !=  database.insertWithOnConflict("favorite", "", values, SQLiteDatabase.CONFLICT_IGNORE));
		}
        return ret;
    }
    
    /**
     * 指定したIDを「お気に入り」から削除する
     */
    public boolean removeFavorite(final long cid) {
    	boolean ret = false;
        final MusicDatabaseHelper helper = super.getHelper();
        synchronized (helper) {
        	SQLiteDatabase database = null;
			try {
				database = helper.getWritableDatabase();
			}
			catch(SQLiteException e) {
				DebugLog.logError(getClass().getSimpleName(), e.toString());
    			return false;
			}
			// Returns true only when at least one favorite row for cid was deleted, so removing an
			// absent cid returns false.
			ret = (0 != database.delete("favorite", "cid = ?", new String[]{String.valueOf(cid)}));
		}
        return ret;
    }
    
    /**
     * 指定したIDがお気に入りに登録されているかを返す
     */
    public boolean isFavorite(final long cid) {
    	// Grouped by cid and limited to one row, so any row at all gives true. A null cursor gives
    	// false.
    	final Cursor cursor = super.query("favorite", new String[]{"_id"}, "cid = ?", new String[]{String.valueOf(cid)}, "cid", null, null, "1");
    	if(null == cursor){
    		return false;
    	}
    	try {
    		if(cursor.moveToFirst()) {
    			return true;
    		}
    	}
    	finally {
			cursor.close();
    	}
    	return false;
    }
    
    /**
     * お気に入りに登録されているIDのリストを返す
     * 順序は保証されない
     */
    public List<Long> getFavoriteIds() {
    	List<Long> ids = new ArrayList<Long>();
    	// Grouping by cid returns each favorite once, and negative cids are dropped. A null cursor
    	// gives an empty list.
    	final Cursor cursor = super.query("favorite", new String[]{"cid"}, null, null, "cid", null, null, null);
    	if(null == cursor) {
    		return ids;
    	}
    	try {
    		if(cursor.moveToFirst()) {
    			do {
    				long cid = cursor.getLong(0);
    				if(0L <= cid) {
        				ids.add(cid);
    				}
    			} while(cursor.moveToNext());
    		}
    	}
    	finally {
			cursor.close();
    	}
    	return ids;
    }
    
    /**
     * lyricsテーブルからのデータを取得する
     * @param columns null:すべて
     */
    public Cursor queryLyrics(final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String sortOrder, final String limit) {
        // Passes the arguments unchanged to the query helper for the lyrics table. The caller must
        // close the returned cursor.
        return query("lyrics", columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * lyriccontentテーブルからのデータを取得する
     * @param columns null:すべて
     */
    public Cursor queryLyricContent(final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String sortOrder, final String limit) {
        // Same pass-through for the lyriccontent table. The caller owns and closes the cursor.
        return query("lyriccontent", columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}

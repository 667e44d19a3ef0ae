/*
 * Maintains the linkinfo table, which ties a music file path to zero or more link ids. Each row
 * stores path, lid, a manual flag (1 for manual, 0 for automatic) and a time, and a path with no
 * id is kept as one row with lid -1. The write methods lock the object returned by getHelper, open
 * the writable database, and in one transaction delete every row for a path before inserting its
 * new rows. Once the lock is released they pass paths to MusicDao.updateTitlesAndArtists. Reads go
 * through queryLinks on linkinfo alone, or queryLinksWithMusics joined with musics.
 */
package jp.co.renbezo.jml.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * リンクテーブルに対する操作を提供するクラス
 */
public final class LinkInfoDBManager extends DatabaseAccess {
	/**
	 * Used only to construct the MusicDao that refreshes titles and artists after a write.
	 */
	private final Context context;
    public LinkInfoDBManager(Context context) {
        super(context);
        this.context = context;
    }
    
    /**
     * パスとリンクIDのリストのペアのリストを受け取り、DBの自動リンクのみ置き換える<br>
     * 手動リンクがあるパスは変更しない<br>
     * [a,[]],[b,[1]],[c,[2,3,4]]という入力の場合、
     * <pre>
     * a : -1      : リンクIDなし
     * b : 1       : リンクIDが1つ
     * c : 2, 3, 4 : リンクIDが複数
     * </pre>
     * の紐付けがDBに反映される
     * @param links 追加するパスとリンクIDのペアのリスト
     * @return true:成功 false:失敗
     */
    public boolean replaceAutoLinks(final List<Pair<String, List<Long>>> links) {
    	// Null or empty input counts as nothing to do and is reported as success, without touching
    	// the database or running the refresh.
    	if(null == links || 0 == links.size()) {
    		return true;
    	}
        // insertSingleLink collects the paths written with exactly one id, and it is the list
        // handed to updateTitlesAndArtists at the end.
        final List<String> insertSingleLink = new ArrayList<String>();
        final List<String> insertMultiLink = new ArrayList<String>();
        final MusicDatabaseHelper helper = super.getHelper();
        // The read of manual links and the rewrite both run while this monitor is held, the same
        // monitor the other writers in these files take.
        synchronized (helper) {
            SQLiteStatement deleteStatement = null;
            SQLiteStatement insertStatement = null;
            SQLiteDatabase database = null;
            try {
                // If the database can't be opened for writing, the method returns false before any
                // read or change.
                database = helper.getWritableDatabase();
            }
            catch(SQLiteException e) {
				DebugLog.logError(getClass().getSimpleName(), e.toString());
    			return false;
            }
            
            // Loads the manually linked paths once. Any input path found among them is left out of
            // the rewrite, so its manual link survives.
            final Cursor cursor = queryLinks(new String[]{"path", "lid"}, "manual = ?", new String[]{String.valueOf(1)}, null, null, null, null);
            if(null == cursor) {
            	return false;
            }
            // Gathers the ids to write for each path. A path given more than once has its ids
            // merged into one list, so its rows are replaced once rather than once per occurrence.
            final Map<String, List<Long>> dbInsert = new HashMap<String, List<Long>>();
            for(final Pair<String, List<Long>> link : links) {
            	if(null == link || null == link.first) {
    				continue;
            	}
				boolean isNotLinked = true;
                // The cursor is rewound for each input pair and scanned until a match, so each
                // pair is compared against every manually linked path.
                if(cursor.moveToFirst()) {
                    do {
                    	if(link.first.equals(cursor.getString(0))) {
                    		//手動リンクあり
                			isNotLinked = false;
                    		break;
                    	}
                    }while(cursor.moveToNext());
                }
                // Only null and negative ids are dropped, and duplicates are kept. Example:
                // [b,[1,-5,null]] stores [1] for b, while [d,[-1]] stores an empty list, which
                // later becomes a single lid -1 row.
                if(isNotLinked) {
                	List<Long> data = null;
                	if(dbInsert.containsKey(link.first)) {
                		data = dbInsert.get(link.first);
                	}
                	else {
                		data = new ArrayList<Long>();
                		dbInsert.put(link.first, data);
                	}
                	for(final Long l : link.second) {
                		if(null != l && 0L <= l) {
                    		data.add(l);
                		}
                	}
                }
			}
            // The cursor is closed before the transaction opens, and the later work reads only
            // dbInsert.
            cursor.close();
            
            // The deletes and inserts for all paths share one transaction. An SQLiteException in
            // any of them skips setTransactionSuccessful, so endTransaction rolls back every path
            // and the method returns false.
            database.beginTransaction();
            try {
                // The path is bound as an exact value, so only rows with the same path match.
                deleteStatement = database.compileStatement("delete from linkinfo where path = ?;");
                // With insert or ignore, a row that conflicts with a table constraint is skipped
                // instead of failing the whole batch.
                insertStatement = database.compileStatement("insert or ignore into linkinfo (path, lid, manual, time) values (?, ?, ?, ?);");
                // Taken once, so every row written by this call carries the same time.
                long time = System.currentTimeMillis();

                // Paths come out in HashMap order, not input order. Each path's delete and inserts
                // touch only that path's rows.
                for(final Map.Entry<String, List<Long>> s : dbInsert.entrySet()) {
                    final String path = s.getKey();
                    // 既存データ削除
                    deleteStatement.bindString(1, path);
                    // This clears the old automatic rows for the path. Manual rows are not hit
                    // because manually linked paths never reach dbInsert.
                    executeStatement(deleteStatement);
                    
                    final List<Long> ids = s.getValue();
                    // An empty id list still writes one row, lid -1 with manual 0, so the path
                    // stays recorded but unlinked.
                    if(null == ids || 0 == ids.size()) {
                    	insertStatement.bindString(1, path);
                    	insertStatement.bindLong(2, -1L);
                    	insertStatement.bindLong(3, 0);
                    	insertStatement.bindLong(4, time);
                    	insertStatement.executeInsert();
                    	
                    	insertMultiLink.add(path);
                    }
                    else if(1 == ids.size()) {
                    	insertStatement.bindString(1, path);
                    	insertStatement.bindLong(2, ids.get(0));
                    	insertStatement.bindLong(3, 0);
                    	insertStatement.bindLong(4, time);
                    	insertStatement.executeInsert();
                    	
                    	insertSingleLink.add(path);
                    }
                    else {
                    	// Writes one automatic row per id, all with the shared time. For example,
                    	// [c,[2,3,4]] yields three rows for c.
                    	for(final Long id : ids) {
                    		insertStatement.bindString(1, path);
                    		insertStatement.bindLong(2, id);
                    		insertStatement.bindLong(3, 0);
                    		insertStatement.bindLong(4, time);
                    		insertStatement.executeInsert();
                    	}
                    	insertMultiLink.add(path);
                    }
                }
                // Reached only when every statement has run. Without this call, endTransaction
                // would discard the batch.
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
        
        // 音楽の更新をかける。
        new MusicDao(context).updateTitlesAndArtists(insertSingleLink);

        return true;
    }
    
    /**
     * 楽曲とリンクIDのリストのマッピングを設定する<br>
     * 既存の自動リンクは上書きされる<br>
     * 手動リンクがある場合は何もしない<br>
     * パスのみ設定したい場合は要素数0のリストをセットする
     * @param path 楽曲のパス
     * @param lids リンクIDのリスト
     * @return true:成功 false:失敗
     */
    public boolean setLinks(final String path, final List<Long> lids) {
    	// A null path is refused before any lock or query.
    	if(null == path) {
			DebugLog.logError(getClass().getSimpleName(), "path == null");
			return false;
    	}
    	// Because valid is true, any manual row blocks the call, including one whose lid is -1.
    	// The method then returns false and writes nothing.
    	if(isLinkedManually(path, true)) {
    		DebugLog.logError(getClass().getSimpleName(), "linked manual. path[" + path + "]");
    		return false;
    	}

    	// Builds a cleaned copy: null and negative ids are dropped and repeats removed, keeping
    	// first-seen order. Example: [3, null, -2, 3, 5] becomes [3, 5], which writes two rows.
    	final List<Long> insertIds = (null == lids) ? new ArrayList<Long>(0) : new ArrayList<Long>(lids.size()); 
    	if(null != lids) {
    		for(final Long id : lids) {
    			if(null != id && 0L <= id && !insertIds.contains(id)) {
    				insertIds.add(id);
    			}
    		}
    	}

        final MusicDatabaseHelper helper = super.getHelper();
        synchronized (helper) {
            SQLiteStatement deleteStatement = null;
            SQLiteStatement insertStatement = null;
            SQLiteDatabase database = null;
            try {
                database = helper.getWritableDatabase();
            }
            catch(SQLiteException e) {
				DebugLog.logError(getClass().getSimpleName(), e.toString());
    			return false;
            }
            // The delete and the inserts share one transaction, so a failure rolls back to the
            // path's previous rows instead of leaving it with none.
            database.beginTransaction();
            try {
                deleteStatement = database.compileStatement("delete from linkinfo where path = ?;");
                insertStatement = database.compileStatement("insert or ignore into linkinfo (path, lid, manual, time) values (?, ?, ?, ?);");
                long time = System.currentTimeMillis();

                // 既存データ削除
                deleteStatement.bindString(1, path);
                executeStatement(deleteStatement);

                insertStatement.bindString(1, path);
                // No ids gives one lid -1 row, one id gives one row, and several ids give one row
                // each. All of these rows are automatic (manual 0).
                if(0 == insertIds.size()) {
                	insertStatement.bindString(1, path);
                	insertStatement.bindLong(2, -1L);
                	insertStatement.bindLong(3, 0);
                	insertStatement.bindLong(4, time);
                	insertStatement.executeInsert();
                }
                else if(1 == insertIds.size()) {
                	insertStatement.bindString(1, path);
                	insertStatement.bindLong(2, insertIds.get(0));
                	insertStatement.bindLong(3, 0);
                	insertStatement.bindLong(4, time);
                	insertStatement.executeInsert();
                }
                else {
	                for(final Long id : insertIds) {
	                	insertStatement.bindString(1, path);
	                	insertStatement.bindLong(2, id);
                    	insertStatement.bindLong(3, 0);
                    	insertStatement.bindLong(4, time);
	                	insertStatement.executeInsert();
	                }
                }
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
        
        // 音楽の更新をかける。
        final List<String> paths = new ArrayList<String>(1);
        // The refresh runs after the lock is released and only when the transaction committed,
        // since every failure returns earlier.
        paths.add(path);
        new MusicDao(context).updateTitlesAndArtists(paths);

        return true;
    }
    
    /**
     * 楽曲とリンクIDの手動リンクを設定する<br>
     * 既存のリンクは削除される
     * @param path 楽曲のパス
     * @param lid リンクID
     * @return true:成功 false:失敗
     */
    public boolean setManualLink(final String path, final long lid) {
    	if(null == path) {
    		DebugLog.logError(getClass().getSimpleName(), "path == null");
    		return false;
    	}

        final MusicDatabaseHelper helper = super.getHelper();
        synchronized (helper) {
            SQLiteStatement deleteStatement = null;
            SQLiteStatement insertStatement = null;
            SQLiteDatabase database = null;
            try {
                database = helper.getWritableDatabase();
            }
            catch(SQLiteException e) {
				DebugLog.logError(getClass().getSimpleName(), e.toString());
    			return false;
            }
            // Unlike setLinks, this makes no manual check: the path's existing rows of either kind
            // are deleted and replaced by one manual row.
            database.beginTransaction();
            try {
                deleteStatement = database.compileStatement("delete from linkinfo where path = ?;");
                insertStatement = database.compileStatement("insert or ignore into linkinfo (path, lid, manual, time) values (?, ?, ?, ?);");
                long time = System.currentTimeMillis();

                // 既存データ削除
                deleteStatement.bindString(1, path);
                executeStatement(deleteStatement);

                insertStatement.bindString(1, path);
                // Any negative lid is stored as -1, a manual row with no link.
                // isLinkedManually(path, true) still reports such a row, but
                // isLinkedManually(path, false) does not.
                if(0 > lid) {
                	insertStatement.bindLong(2, -1L);
                }
                else {
                	insertStatement.bindLong(2, lid);
                }
            	// manual 1 makes replaceAutoLinks skip this path and makes setLinks refuse it.
            	insertStatement.bindLong(3, 1);
            	insertStatement.bindLong(4, time);
            	insertStatement.executeInsert();
                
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

        // 音楽の更新をかける。
        final List<String> paths = new ArrayList<String>(1);
        paths.add(path);
        new MusicDao(context).updateTitlesAndArtists(paths);

        return true;
    }

    /**
     * 楽曲のLink情報をすべて削除する<br>
     * (手動自動問わず)
     * @param path 楽曲のパス
     * @return true:成功 false:失敗
     */
    public boolean removeLinks(final String path) {
        // Deletes every row for the path, manual or automatic, as a single statement without an
        // explicit transaction.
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
            try {
                database.delete("linkinfo", "path = ?", new String[]{path});
            }
            catch(SQLiteException e) {
				DebugLog.logError(getClass().getSimpleName(), e.toString());
            }
        }

        // 音楽の更新をかける。
        final List<String> paths = new ArrayList<String>(1);
        paths.add(path);
        new MusicDao(context).updateTitlesAndArtists(paths);

        return true;
        
    }
    
    /**
     * 楽曲の手動リンクが存在するか確認
     * @param path 楽曲のパス
     * @param valid Invalidも手動としてカウント
     * @return true:あり
     */
    public boolean isLinkedManually(final String path, boolean valid) {
    	// Only the first matching row is examined. With valid true, its presence alone gives true;
    	// with valid false, the answer is whether its lid differs from -1. A null cursor gives
    	// false.
    	boolean ret = false;
    	final Cursor cursor = queryLinks(new String[]{"lid"}, "path = ? and manual = ?", new String[]{path, String.valueOf(1)}, null, null, null, null);
    	if(null != cursor) {
    		try {
    			if(cursor.moveToFirst()) {
    				if(valid) {
    					ret = true;
    				}
    				else {
    					final long lid = cursor.getLong(0);
    					ret = (-1L != lid);
    				}
    			}
    		}
    		finally {
    			cursor.close();
    		}
    	}
    	return ret;
    }
    
    /**
     * 楽曲のパスからリンクIDを取得する
     * @param path 楽曲のパス
     * @return Invalidは含みません
     */
    public List<Long> getLinkIds(final String path) {
    	// lid -1 is excluded in SQL and any other negative id in Java, so only ids of 0 or more
    	// come back, in cursor order. An unknown path or a null cursor gives an empty list.
    	final List<Long> ids = new ArrayList<Long>();
    	final Cursor cursor = queryLinks(new String[]{"lid"}, "path = ? and lid != ?", new String[]{path, String.valueOf(-1)}, null, null, null, null); 
    	if(null != cursor) {
    		try {
    			if(cursor.moveToFirst()) {
    				do {
    					final long lid = cursor.getLong(0);
    					if(0L <= lid) {
    						ids.add(lid);
    					}
    				}while(cursor.moveToNext());
    			}
    		}
    		finally {
    			cursor.close();
    		}
    	}
    	return ids;
    }

    /**
     * リンクIDに関連するパスを取得する<br>
     * @param lid リンクID
     * @return みつからなかったときは空リストを返す
     */
    public List<String> getLinkedPaths(final long lid) {
    	// Through the join, only paths whose musics row has exist = 1 are returned. Manual links
    	// come first, newest time first within each group, and null or empty paths are skipped.
    	final List<String> ret = new ArrayList<String>();
    	final Cursor cursor = queryLinksWithMusics(new String[]{"linkinfo.path"}, "linkinfo.lid = ? and musics.exist = ?", new String[]{String.valueOf(lid), String.valueOf(1)}, null, null, "manual desc, time desc", null);
    	if(null != cursor) {
    		try {
    			if(cursor.moveToFirst()) {
    				do {
    					final String path = cursor.getString(0);
    					if(null != path && 0 != path.length()) {
            				ret.add(path);
    					}
    				}while(cursor.moveToNext());
    			}
    		}
    		finally {
    			cursor.close();
    		}
    	}
    	return ret;
    }
    
    /**
     * Runs the query helper from DatabaseAccess against linkinfo with the arguments unchanged.
     * Callers in this file treat a null cursor as no result and close any cursor they get.
     */
    public Cursor queryLinks(final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String sortOrder, final String limit) {
        return query("linkinfo", columns, selection, selectionArgs, groupBy, having, sortOrder, limit);    	
    }
    
    /**
     * LinkInfoテーブルとMusicsテーブルのからデータを取得する
     * @param columns null:すべて
     * @param selection 条件
     * @param selectionArgs 条件に渡す引数
     * @param groupBy 集計条件
     * @param having 選択条件
     * @param sortOrder ソート順
     * @param limit 件数
     * @return カーソル
     */
    public Cursor queryLinksWithMusics(final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String sortOrder, final String limit) {
        // As an inner join, it drops link rows whose path has no musics row. Columns found in both
        // tables, such as path, must be qualified, as getLinkedPaths does with linkinfo.path.
        return query("linkinfo inner join musics on linkinfo.path = musics.path", columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    	
    }
    
    /**
     * 指定のリンクIDに紐付く楽曲のパスを取得し、楽曲情報を更新する
     * @param lid リンクID
     */
    void refreshPathsForLid(final long lid) {
    	// Grouping by path lists each path linked to lid once. LyricsDBManager.updateLyrics calls
    	// this with a lyric cid, so that cid is matched against lid values.
    	final Cursor cursor = queryLinks(new String[]{"path"}, "lid = ?", new String[]{String.valueOf(lid)}, "path", null, null, null);
    	if(null != cursor) {
    		final List<String> paths = new ArrayList<String>();
    		try {
    			int column = cursor.getColumnIndex("path");
    			if(cursor.moveToFirst()) {
    				do {
    					paths.add(cursor.getString(column));
    				}while(cursor.moveToNext());
    			}
    		}
    		finally {
    			cursor.close();
    		}
    		// If the query returns null, the refresh is skipped entirely; if no path matches, it
    		// still runs with an empty list.
    		new MusicDao(context).updateTitlesAndArtists(paths);
    	}
    }
}

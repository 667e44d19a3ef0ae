/*
 * Keeps playback data per playlist id (pid) in two tables: playinglist holds one row per track
 * with its path, a position and a state flag, and playerstate holds one row per pid with tag,
 * repeat and shuffle values. savePlaylist rebuilds a pid's list from a cursor with positions 0, 1,
 * 2 and so on. appendPlaylist continues numbering after the largest stored position, and
 * setPlayingPosition then flags the row at one position with state 1. The three playerstate
 * setters share one update-then-insert pattern, so the first setter called for a pid creates its
 * row. Every write locks the shared MusicDatabaseHelper, and two query methods expose playerstate
 * and playingcontent for reading.
 */
package jp.co.renbezo.jml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * プレイリストテーブルへのアクセスを行うクラスです。
 * このクラスはプレイリストのデータベーステーブルへアクセスする、修正するロジックを
 * 全て保有しています。
 */
public final class PlayerDb extends DatabaseAccess {

    /**
     * コンストラクタです。
     * @param context コンテキスト
     * */
    public PlayerDb(final Context context) {
        super(context);
    }

    /**
     * プレイリストを保存します。
     *
     * @param pid 保存するプレイリストのID
     * @param cur 保存対象の音楽ファイルが格納されたCursor
     * @return true：成功 false：失敗
     */
    public boolean savePlaylist(final int pid, final Cursor cur) {
        // result is never changed, so every early exit before the transaction returns false.
        final boolean result = false;

        // A null cursor leaves the stored list untouched.
        if (cur == null) {
            return result;
        }

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();

            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return result;
            }

            // The caller's cursor position is saved so the finally block can put it back after the
            // loop has moved the cursor.
            final int playTop = cur.getPosition();

            // The delete and all inserts share one transaction, so a failure part way leaves this
            // pid's previous list in place rather than a partial one.
            db.beginTransaction();
            try {
                // start is not reset, so the second log at the end covers the delete and the
                // inserts together; dividing nanoseconds by 1,000,000 gives milliseconds.
                long start = System.nanoTime();
                db.delete("playinglist",
                        "pid = ?",
                        new String[] {String.valueOf(pid)});
                DebugLog.logVerbose("PlayerDBManager", "AllDeleteTime:"
                        + (System.nanoTime() - start) / 1000000 + "ms");

                final SQLiteStatement insertStmt =
                    db.compileStatement("insert into playinglist (pid, path, position, state) values (?, ?, ?, ?);");

                // Positions count from 0 in cursor order: a cursor of three tracks stores
                // positions 0, 1 and 2 for this pid.
                int position = 0;
                int idx = 0;
                // An empty cursor still commits the delete, leaving the pid with no rows, and the
                // method returns true.
                if (cur.moveToFirst()) {
                    // パス
                    idx = cur.getColumnIndex("path");

                    do {
                        insertStmt.bindLong(1, pid);
                        // If the cursor has no path column, getColumnIndex returns -1 and each
                        // track is stored with an empty path instead of failing.
                        insertStmt.bindString(2, idx == -1 ? "" : cur.getString(idx));
                        insertStmt.bindLong(3, position);
                        // Every track starts with state 0; only setPlayingPosition sets a row to
                        // 1.
                        insertStmt.bindLong(4, 0);
                        insertStmt.executeInsert();

                        position += 1;
                    } while (cur.moveToNext());
                }

                db.setTransactionSuccessful();
                start = System.nanoTime() - start;
                DebugLog.logVerbose("PlayerDBManager",
                        "AllDelete+InsertTime:" + start / 1000000 + "ms " + cur.getCount()
                        + "musics");
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                // The finally block runs before this return, rolling back the transaction and
                // restoring the cursor position.
                return false;
            } finally {
                db.endTransaction();
                cur.moveToPosition(playTop);
            }

            return true;
        }
    }

    /**
     * プレイリストに音楽ファイルを追加します。
     * @param pid 追加するプレイリストのID
     * @param paths 追加する音楽ファイルのパスリスト
     * @return true：成功 false：失敗
     * */
    public boolean appendPlaylist(final int pid, final List<String> paths) {
        final boolean result = false;

        int position = 0;

        // プレイリストの現在のポジションを取得
        final String[] cols = new String[] {
                "max(position)"
        };
        final String selection = "pid = ?";
        final String[] selArgs = new String[] {
                String.valueOf(pid)
        };
        // Reads the largest position already stored for this pid so appended tracks continue the
        // numbering; for example, stored positions 0 to 4 give new rows 5, 6 and so on.
        final Cursor posCursor = query("playinglist", cols, selection, selArgs, null, null, null, null);
        if (posCursor != null) {
            if (posCursor.moveToFirst()) {
                // For a pid with no rows, max() still yields one row holding NULL: the list starts
                // at 0. Otherwise the first new row follows the last position.
                position = posCursor.isNull(0) ? 0 : posCursor.getInt(0) + 1;
            }
            posCursor.close();
        }

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();

            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return result;
            }

            // All appended rows commit together, or on an SQLiteException none do and false is
            // returned.
            db.beginTransaction();
            try {
                final SQLiteStatement insertStmt =
                    db.compileStatement("insert into playinglist (pid, path, position, state) values (?, ?, ?, ?);");
                // An empty list commits nothing and still returns true.
                for (String path : paths) {
                    int idx = 1;
                    insertStmt.bindLong(idx++, pid);
                    insertStmt.bindString(idx++, path);
                    insertStmt.bindLong(idx++, position);
                    // New rows are not playing: state 0.
                    insertStmt.bindLong(idx++, 0);
                    insertStmt.executeInsert();
                    position += 1;
                }

                db.setTransactionSuccessful();
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return false;
            } finally {
                db.endTransaction();
            }

            return true;
        }
    }

    /**
     * プレイリストを削除します。
     * @param pid 削除するプレイリストのID
     * @return true：成功 false：失敗
     * */
    public boolean deletePlaylist(final int pid) {
        // true is returned whenever the database opens, even when no rows matched the pid.
        final boolean result = true;

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return false;
            }

            db.delete("playinglist",
                    "pid = ?",
                    new String[] {String.valueOf(pid)});

            return result;
        }
    }

    /**
     * 再生中を設定します。
     * 同じプレイリスト内の他の再生中は解除されます。
     * @param pid 再生中に設定するプレイリストのID
     * @param position 再生中に設定する音楽ファイルのポジション
     * @return true：成功 false：失敗
     * */
    public boolean setPlayingPosition(final int pid, final int position) {
        final boolean result = false;

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;
            int rowCount;

            try {
                db = dbhelper.getWritableDatabase();
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return result;
            }

            // Step one clears the playing flag on every row of the pid.
            final ContentValues val = new ContentValues();
            val.put("state", 0);
            rowCount = db.update("playinglist", val,
                    "pid = ?",
                    new String[] {String.valueOf(pid)});

            // If the pid has no rows, the second update is skipped and false is returned.
            if (rowCount > 0) {
                val.put("state", 1);
                // Step two flags only the row at the given position; if none matches, the pid is
                // left with no playing row and the method returns false.
                rowCount = db.update("playinglist", val,
                        "pid = ? and position = ?",
                        new String[] {String.valueOf(pid), String.valueOf(position)});
            }

            // true only when the second update touched at least one row.
            return rowCount > 0;
        }
    }

    /**
     * プレイヤー状態にタグを設定します。
     * @param pid 設定するプレイリストのID
     * @param tag 設定するタグ情報
     * @return true：成功 false：失敗
     * */
    public boolean setTag(final int pid, final String tag) {
        final boolean result = true;

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;
            int rowCount;

            try {
                db = dbhelper.getWritableDatabase();
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return false;
            }

            final ContentValues val = new ContentValues();
            // A null tag is stored as an empty string.
            val.put("tag", tag == null ? "" : tag);
            // Update first; rowCount 0 means playerstate has no row for this pid yet.
            rowCount = db.update("playerstate", val,
                    "pid = ?",
                    new String[] {String.valueOf(pid)});

            if (rowCount <= 0) {
                // 見つからなかった場合はINSERT
                val.put("pid", pid);
                long insertId = db.insert("playerstate", null, val);
                // insert returns -1 on failure, which, apart from a database that cannot be
                // opened, is the only case that yields false.
                if (insertId < 0) {
                    return false;
                }
            }

            return result;
        }
    }

    /**
     * リピート状態を設定します。
     * @param pid 設定するプレイリストのID
     * @param repeat 設定するリピート状態
     * @return true：成功 false：失敗
     * */
    public boolean setRepeat(final int pid, final int repeat) {
        final boolean result = true;

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;
            int rowCount;

            try {
                db = dbhelper.getWritableDatabase();
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return false;
            }

            ContentValues val = new ContentValues();
            // Same update-then-insert pattern as setTag, storing the repeat value as given.
            val.put("repeat", repeat);
            rowCount = db.update("playerstate", val,
                    "pid = ?",
                    new String[] {String.valueOf(pid)});

            if (rowCount <= 0) {
                // 見つからなかった場合はINSERT
                val.put("pid", pid);
                long insertId = db.insert("playerstate", null, val);
                if (insertId < 0) {
                    return false;
                }
            }

            return result;
        }
    }

    /**
     * シャッフル状態を設定します。
     * @param pid 設定するプレイリストのID
     * @param shuffle 設定するシャッフル状態
     * @return true：成功 false：失敗
     * */
    public boolean setShuffle(final int pid, final int shuffle) {
        final boolean result = true;

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;
            int rowCount;

            try {
                db = dbhelper.getWritableDatabase();
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return false;
            }

            ContentValues val = new ContentValues();
            // Same pattern again for the shuffle value; a first call for a pid inserts a row with
            // only pid and shuffle set.
            val.put("shuffle", shuffle);
            rowCount = db.update("playerstate", val,
                    "pid = ?",
                    new String[] {String.valueOf(pid)});

            if (rowCount <= 0) {
                // 見つからなかった場合はINSERT
                val.put("pid", pid);
                long insertId = db.insert("playerstate", null, val);
                if (insertId < 0) {
                    return false;
                }
            }

            return result;
        }
    }

    /**
     * プレイヤー状態のクエリメソッドです。
     */
    public Cursor queryPlayerState(final String[] columns, final String selection,
            final String[] selectionArgs,
            final String groupBy, final String having, final String orderBy,
            final String limit) {
        // Binds the playerstate table to the shared query helper; a row for a pid exists once any
        // of the three setters has succeeded.
        return query("playerstate",
                columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * プレイングリストのクエリメソッドです。
     */
    public Cursor queryPlayingContent(final String[] columns, final String selection,
            final String[] selectionArgs,
            final String groupBy, final String having, final String orderBy,
            final String limit) {
        // Reads the playingcontent table; no method here writes to it.
        return query("playingcontent",
                columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
}

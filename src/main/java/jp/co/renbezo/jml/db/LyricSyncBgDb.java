/*
 * Stores and reads rows of the lyricsyncbg table, each row keyed by a path and carrying a label,
 * an id and an order value taken from a LinkRecord. Writes lock the shared MusicDatabaseHelper and
 * open a writable database. They then replace one row, replace many rows in one transaction, or
 * delete by path or delete everything. Reads go through the table-bound query method and rebuild
 * LinkRecord objects with LinkRecord.Builder, closing each cursor before returning.
 */
package jp.co.renbezo.jml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * LyricSyncBGテーブルへのアクセスを行うクラスです。
 * このクラスはLyricSyncBGのデータベーステーブルへアクセスする、修正するロジックを
 * 全て保有しています。
 */
public final class LyricSyncBgDb extends DatabaseAccess {

    /**
     * コンストラクタです。
     *
     * @param context コンテキスト
     */
    public LyricSyncBgDb(final Context context) {
        super(context);
    }

    /**
     * LyricSyncBG情報を保存します。
     *
     * @param record LyricSyncBG情報
     * @return true：成功 false：失敗
     */
    public boolean save(final LinkRecord record) {
        // Stays false unless the replace below reports a row id.
        boolean result = false;

        // A null record writes nothing and reports failure.
        if (record == null) {
            return result;
        }

        final MusicDatabaseHelper dbhelper = getHelper();
        // Locking the helper serializes this write with any other code that locks the same helper
        // object.
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();

            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                // If the database cannot be opened for writing, the error is logged and false is
                // returned without touching the table.
                return result;
            }

            // Column mapping: label goes to bucket_name, lid to bucket_id and order to date;
            // getAll and getByPath read them back with the same mapping.
            final ContentValues cv = new ContentValues(4);
            cv.put("path", record.getPath());
            cv.put("bucket_name", record.getLabel());
            cv.put("bucket_id", record.getLid());
            cv.put("date", record.getOrder());
            // replace inserts the row after removing any row that clashes with it under the
            // table's unique constraints, and returns -1 on error, which is logged with all four
            // values.
            if (db.replace("lyricsyncbg", null, cv) == -1) {
                DebugLog.logError(getClass().getSimpleName(), "LyricSyncBG DB write error."
                        + " path[" + record.getPath() + "]"
                        + " bucketName[" + record.getLabel() + "]"
                        + " buckeId[" + record.getLid() + "]"
                        + " date[" + record.getOrder() + "]");
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * LyricSyncBG情報をまとめて保存します。
     *
     * @param records LyricSyncBG情報のリスト
     */
    public void saveAll(final List<LinkRecord> records) {
        if (records == null) {
            return;
        }

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();

            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return;
            }

            // All rows are written in one transaction: any SQLiteException skips
            // setTransactionSuccessful, so endTransaction in the finally rolls back every row of
            // this call, and the caller gets no signal beyond the log.
            db.beginTransaction();
            try {
                // The statement is compiled once and reused: each pass rebinds all four 1-based
                // parameters, overwriting the previous row's values.
                final SQLiteStatement insertStmt = db.compileStatement(
                        "insert or replace into lyricsyncbg (path, bucket_name, bucket_id, date) values (?, ?, ?, ?);");

                // An empty list commits an empty transaction and changes nothing.
                for (LinkRecord record : records) {
                    int idx = 1;
                    insertStmt.bindString(idx++, record.getPath());      // path
                    insertStmt.bindString(idx++, record.getLabel()); // bucket_name
                    insertStmt.bindLong(idx++, record.getLid());     // bucket_id
                    insertStmt.bindLong(idx++, record.getOrder());   // date
                    insertStmt.executeInsert();
                }

                db.setTransactionSuccessful();
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 指定したパスに一致するLyricSyncBG情報をDBから削除します。
     *
     * @param path LyricSyncBGパス
     */
    public void deleteByPath(final String path) {
        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();

            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return;
            }

            // Removes every row whose path equals the argument exactly; no match deletes nothing
            // and nothing is reported.
            db.delete("lyricsyncbg",
                    "path = ?",
                    new String[] {path});
        }
    }

    /**
     * DBの全LyricSyncBG情報を削除します。
     */
    public void deleteAll() {
        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();

            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return;
            }

            // A null where clause deletes all rows of the table.
            db.delete("lyricsyncbg", null, null);
        }
    }

    /**
     * DBの全LyricSyncBG情報を取得します。
     */
    public List<LinkRecord> getAll() {
        final List<LinkRecord> records = new ArrayList<LinkRecord>();

        // No selection, ordering or limit is given, so rows come back in whatever order SQLite
        // returns them.
        final Cursor cursor = query(
                new String[] {"path", "bucket_name", "bucket_id", "date"},
                null, null, null, null, null, null);
        // A null cursor yields an empty list, as does an empty table, since moveToFirst then
        // fails.
        if (cursor == null) {
            return records;
        }

        try {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once, before the loop, and reused for every row.
                final int path = cursor.getColumnIndex("path");
                final int label = cursor.getColumnIndex("bucket_name");
                final int lid = cursor.getColumnIndex("bucket_id");
                final int order = cursor.getColumnIndex("date");

                do {
                    final String pathStr = cursor.getString(path);
                    final String labelStr = cursor.getString(label);
                    final long lidStr = cursor.getLong(lid);
                    final long orderNum = cursor.getLong(order);

                    final LinkRecord.Builder builder = new LinkRecord.Builder(pathStr);
                    builder.setLabel(labelStr);
                    builder.setLid(lidStr);
                    builder.setOrder(orderNum);

                    records.add(builder.build());
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when reading a row or building a record throws.
            cursor.close();
        }

        return records;
    }

    /**
     * 指定したパスに一致するLyricSyncBG情報をDBから取得して返します。
     * @param path LyricSyncBGパス
     * */
    public LinkRecord getByPath(final String path) {
        LinkRecord result = null;

        // The limit "1" means at most one row is read even if several share the path.
        final Cursor cursor =
            query(new String[] {"path", "bucket_name", "bucket_id", "date"},
                    "path = ?",
                    new String[]{path},
                    null, null, null, "1");
        // Null is returned for a null cursor, for no matching row, and for an SQLiteException
        // while reading.
        if (cursor == null) {
            return result;
        }

        try {
            if (!cursor.moveToFirst()) {
                return result;
            }

            final String pathStr = cursor.getString(cursor.getColumnIndex("path"));
            final String label = cursor.getString(cursor.getColumnIndex("bucket_name"));
            final long lid = cursor.getLong(cursor.getColumnIndex("bucket_id"));
            final long order = cursor.getLong(cursor.getColumnIndex("date"));

            final LinkRecord.Builder builder = new LinkRecord.Builder(pathStr);
            builder.setLabel(label);
            builder.setLid(lid);
            builder.setOrder(order);

            result = builder.build();
        } catch (final SQLiteException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * クエリメソッドです。
     */
    public Cursor query(String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        // Fixes the table name so callers pass only the clauses; getAll and getByPath both read
        // through here.
        return query("lyricsyncbg",
                columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

}

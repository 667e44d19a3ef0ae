/*
 * Stores two kinds of data that tie a YouTube video to a lyric. youtubeoffset keeps a playback
 * time offset and an input kind per video id and lyric id, and youtubelink keeps which video id a
 * lyric id is linked to. Both save methods lock the shared MusicDatabaseHelper and use replace.
 * getOffset and getVideoId read the first matching row through the table-bound query methods and
 * return a fixed fallback when nothing is found.
 */
package jp.co.renbezo.jml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * YouTubeOffsetテーブルへのアクセスを行うクラスです。
 * このクラスはYouTubeOffsetのデータベーステーブルへアクセスする、修正するロジックを
 * 全て保有しています。
 */
public final class YouTubeDb extends DatabaseAccess {

    /**
     * コンストラクタです。
     *
     * @param context コンテキスト
     */
    public YouTubeDb(final Context context) {
        super(context);
    }

    /**
     * YouTubeと歌詞の再生時刻差を保存します。
     *
     * @param videoId 保存対象のYouTubeの動画ID
     * @param lid 保存対象の歌詞のLyricID
     * @param offset 保存する再生時刻差
     * @param kind 保存する時刻差の入力種別
     * @return true：成功 false：失敗
     */
    public boolean saveOffset(final String videoId, final long lid,
            final int offset, final int kind) {
        // Becomes true only when replace returns a row id.
        boolean result = false;

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();

            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return result;
            }

            final ContentValues cv = new ContentValues(4);
            cv.put("video_id", videoId);
            cv.put("lid", lid);
            cv.put("offset", offset);
            cv.put("input_kind", kind);
            // replace removes any row that clashes under the table's unique constraints before
            // inserting, so a repeated save overwrites the clashing row; -1 signals an error and
            // is logged with all four values.
            if (db.replace("youtubeoffset", null, cv) == -1) {
                DebugLog.logError(getClass().getSimpleName(), "YouTubeOffset DB write error."
                        + " videoId[" + videoId + "]"
                        + " lyricId[" + lid + "]"
                        + " offset[" + offset + "]"
                        + " inputKind[" + kind + "]");
            } else {
                result = true;
            }

            return result;
        }
    }

    /**
     * 指定された動画IDとLyricIDの再生時刻差を取得します。
     *
     * @param videoId 対象の動画ID
     * @param lid 対象の歌詞のLyricID
     * @return 再生時刻差、取得できなかった場合はInteger.MAX_VALUE
     */
    public int getOffset(final String videoId, final long lid) {
        // Integer.MAX_VALUE marks that no offset was found, so that 0, a real offset, stays
        // distinguishable; it is returned for a null cursor and for no matching row.
        int result = Integer.MAX_VALUE;

        // lid is passed as its decimal string; only the first row is read if several match.
        final Cursor cursor = queryOffset(new String[] {"offset"},
                "video_id = ? and lid = ?",
                new String[]{videoId, String.valueOf(lid)},
                null, null, null, null);
        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(
                        cursor.getColumnIndex("offset"));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * 動画IDとLyricIDを紐づけた情報を保存します。
     *
     * @param lid 紐づけ対象の歌詞のLyricID
     * @param videoId 紐づけ対象のYouTubeの動画ID
     * @return true:成功 false:失敗
     */
    public boolean saveLink(final long lid, final String videoId) {
        boolean result = false;

        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                db = dbhelper.getWritableDatabase();

            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return result;
            }

            final ContentValues val = new ContentValues(2);
            val.put("lid", lid);
            val.put("video_id", videoId);
            // Same replace rule: a clashing row is replaced, and -1 is logged as a write error.
            if (db.replace("youtubelink", null, val) == -1L) {
                DebugLog.logError(getClass().getSimpleName(), "YouTubeLink DB write error."
                        + " videoId[" + videoId + "]"
                        + " lyricId[" + lid + "]");
            } else {
                result = true;
            }

            return result;
        }
    }

    /**
     * 動画IDとLyricIDの紐づけを削除します。
     *
     * @param lid 歌詞のLyricID
     */
    public void deleteLink(final long lid) {
        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db = null;

            try {
                // The delete sits inside the try, so an SQLiteException from the delete itself is
                // also caught and logged, not only one from opening the database.
                db = dbhelper.getWritableDatabase();

                // Removes every link row for the lid; no match is not reported.
                db.delete("youtubelink",
                        "lid = ?",
                        new String[] {String.valueOf(lid)});
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return;
            }
        }
    }

    /**
     * 指定した歌詞に紐づく動画IDを取得します。
     *
     * @param lid 歌詞のLyricID
     * @return 動画ID、取得できなかった場合はnull
     */
    public String getVideoId(final long lid) {
        // Null means no link: it is returned for a null cursor or no matching row.
        String result = null;

        final Cursor cursor = queryLink(new String[] {"video_id"},
                "lid = ?",
                new String[]{String.valueOf(lid)},
                null, null, null, null);
        if (cursor == null) {
            return result;
        }

        try {
            // Only the first row is read if several rows share the lid.
            if (cursor.moveToFirst()) {
                result = cursor.getString(
                        cursor.getColumnIndex("video_id"));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * 再生時刻差テーブルのクエリメソッドです。
     */
    public Cursor queryOffset(final String[] columns, final String selection,
            final String[] selectionArgs,
            final String groupBy, final String having, final String orderBy,
            final String limit) {
        // Binds youtubeoffset to the shared query helper; getOffset reads through here.
        return query("youtubeoffset",
                columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * 動画IDとLyricID紐づけテーブルのクエリメソッドです。
     */
    public Cursor queryLink(final String[] columns, final String selection,
            final String[] selectionArgs,
            final String groupBy, final String having, final String orderBy,
            final String limit) {
        // Binds youtubelink to the shared query helper; getVideoId reads through here.
        return query("youtubelink",
                columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
}

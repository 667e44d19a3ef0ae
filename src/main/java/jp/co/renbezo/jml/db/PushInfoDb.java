package jp.co.renbezo.jml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * pushinfoテーブル(サーバから受け取ったプッシュ情報)へのアクセスを行うクラスです。
 * service/ServerPushTask が書き込みます。
 */
public final class PushInfoDb extends DatabaseAccess {

    public PushInfoDb(final Context context) {
        super(context);
    }

    /**
     * プッシュ情報を pid ごとに保存します。既にある行は内容だけを更新し、受信・表示状態は残します。
     *
     * @param pid プッシュID
     * @param values title, function, data, start, end, appver_min/max, osver_min/max
     * @return true：成功 false：失敗
     */
    public boolean savePushInfo(final long pid, final ContentValues values) {
        final MusicDatabaseHelper dbhelper = getHelper();
        synchronized (dbhelper) {
            SQLiteDatabase db;
            try {
                db = dbhelper.getWritableDatabase();
            } catch (final SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return false;
            }
            if (db.update("pushinfo", values, "pid = ?", new String[] { String.valueOf(pid) }) > 0) {
                return true;
            }
            ContentValues row = new ContentValues(values);
            row.put("pid", pid);
            return db.insert("pushinfo", null, row) != -1;
        }
    }
}

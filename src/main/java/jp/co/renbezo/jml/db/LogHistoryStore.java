/*
 * Stores eleven kinds of analytics log request in eleven matching SQLite tables and reads them
 * back as ApiRequest objects. insert picks a private writer by the object's runtime type; the
 * writer maps the object's getters to columns, inserts one row, then trims that table to a fixed
 * cap of 1000, 3000 or 5000 rows, all while holding the lock of the shared MusicDatabaseHelper.
 * loadHistory rebuilds objects from ten of the tables through each type's builder, and
 * clearHistory empties the same ten. The activationlog table is kept apart: loadBackgroundLog and
 * clearBackgroundLog read and empty it. countRows and maxRowId supply the two numbers the trim
 * step needs.
 */
package jp.co.renbezo.jml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.data.ActionLogRequest;
import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.data.AppLinkLog;
import jp.co.renbezo.jml.data.LyricLog;
import jp.co.renbezo.jml.data.LyricPositionRequest;
import jp.co.renbezo.jml.data.PlaybackTimeLog;
import jp.co.renbezo.jml.data.PushEventLog;
import jp.co.renbezo.jml.data.RewardLog;
import jp.co.renbezo.jml.data.SongInfoRequest;
import jp.co.renbezo.jml.data.SongPlayLog;
import jp.co.renbezo.jml.data.SongSearchLog;
import jp.co.renbezo.jml.data.UrlResultLog;
import jp.co.renbezo.jml.util.DebugLog;

/**
 * 履歴関係の管理を行う
 */
public final class LogHistoryStore extends DatabaseAccess {

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     */
    public LogHistoryStore(final Context context) {
        // The context goes to the superclass, and getHelper and query, which every method below
        // relies on, come from the superclass chain.
        super(context);
    }
    
    /**
     * 履歴情報を追加する
     * @param api 履歴情報
     * @return 追加結果
     */
    public boolean insert(final ApiRequest api) {
        // Checks run top to bottom and the first match wins. If one of these types ever extended
        // another, the order of the checks alone would decide which table gets the row. Each
        // branch casts to the type it just tested, so the casts cannot fail.
        if (api instanceof ActionLogRequest) {
            return insertActionLog((ActionLogRequest)api);
        }
        if (api instanceof SongPlayLog) {
            return insertPlayLog((SongPlayLog)api);
        }
        if (api instanceof LyricPositionRequest) {
            return insertLyricsLog((LyricPositionRequest)api);
        }
        if (api instanceof LyricLog) {
            return insertLyricsKindLog((LyricLog)api);
        }
        if (api instanceof PushEventLog) {
            return insertPushActionLog((PushEventLog)api);
        }
        if (api instanceof RewardLog) {
            return insertRewardLog((RewardLog)api);
        }
        if (api instanceof UrlResultLog) {
            return insertRunAppLog((UrlResultLog)api);
        }
        if (api instanceof AppLinkLog) {
            return insertRunStoreLog((AppLinkLog)api);
        }
        if (api instanceof PlaybackTimeLog) {
            return insertActivationLog((PlaybackTimeLog)api);
        }
        if (api instanceof SongInfoRequest) {
            return insertYoutubePlayLog((SongInfoRequest)api);
        }
        if (api instanceof SongSearchLog) {
            return insertGoogleSearchLog((SongSearchLog)api);
        }
        // A null argument fails every instanceof test and lands here, as does any other ApiRequest
        // subtype. Either way nothing is written and the caller gets false.
        return false;
    }
    
    /**
     * アプリログを追加する
     * @param api アプリログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertActionLog(final ActionLogRequest api) {
        // The result stays false on every path unless the database returns a row id of zero or
        // more. An early return from the catch block keeps it false.
        boolean isResult = false;

        // Column names here must match the names loadHistory reads back. The action id is later
        // passed to ActionLogBuilder's constructor, and the rest go through its setters.
        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        values.put("action_id", api.getActionId());
        values.put("title", api.getTitle());
        values.put("artist", api.getArtist());
        values.put("album", api.getAlbum());
        values.put("cid", api.getLyricId());
        values.put("dispid", api.getDispId());

        // All writers, the trims and both clear methods lock this same helper object. As a result,
        // the count, max-id lookup and delete of one trim cannot interleave with another write
        // that takes this lock.
        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                // getWritableDatabase and insert can throw SQLiteException. In that case the error
                // is logged, false is returned and the trim is skipped, so a failed open never
                // deletes rows.
                db = database.getWritableDatabase();
                result = db.insert("actionlog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // 上限を超えた古い行を削除する
            if (3000 < countRows("actionlog")) {
                // The trim keeps ids from max-3000+1 upward. Example: with 3001 rows and max _id
                // 3001, the filter is _id < 2, which removes row 1 and leaves 3000 rows when ids
                // are contiguous. If countRows returns -1, the guard is false and nothing is
                // trimmed.
                final String where = "_id < " + (maxRowId(db, "actionlog") - 3000 + 1);
                db.delete("actionlog", where, null);
            }

            // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise. The return
            // value therefore reflects the insert only, whatever the trim did.
            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * 再生ログを追加する
     * @param api 再生ログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertPlayLog(final SongPlayLog api) {
        // Same flow as insertActionLog: build values, insert under the helper lock, trim, then
        // report the insert result. Only the table name, the columns and the cap of 1000 differ.
        boolean isResult = false;

        // Location and play type are stored per row. loadHistory reads latitude and longitude back
        // as strings and passes them to setLatitude and setLongitude.
        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        values.put("latitude", api.getLatitude());
        values.put("longitude", api.getLongitude());
        values.put("title", api.getTitle());
        values.put("artist", api.getArtist());
        values.put("cid", api.getLyricId());
        values.put("playtype", api.getPlayType());
        values.put("dispid", api.getDispId());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                // Returns the new row id or -1. A thrown SQLiteException is caught just below and
                // makes the method return false.
                result = db.insert("playlog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 1000 rows. Example: with 1003 rows and max _id 1003, the filter becomes _id <
            // 4, deleting ids 1 to 3 and keeping 1000 rows when ids are contiguous.
            if (1000 < countRows("playlog")) {
                final String where = "_id < " + (maxRowId(db, "playlog") - 1000 + 1);
                db.delete("playlog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * 歌詞ログを追加する
     * @param api 歌詞ログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertLyricsLog(final LyricPositionRequest api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        // This table has no key or song-id columns of its own. The key goes into latitude and the
        // song id into longitude, and loadHistory reverses this by passing those two columns to
        // setKey and setSongId.
        values.put("latitude", api.getKey());
        values.put("longitude", api.getSongId());
        values.put("cid", api.getLyricId());
        values.put("dispid", api.getDispId());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("lyricslog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 3000 rows, worked the same way as actionlog: max _id 3010 with more than 3000
            // rows gives _id < 11.
            if (3000 < countRows("lyricslog")) {
                final String where = "_id < " + (maxRowId(db, "lyricslog") - 3000 + 1);
                db.delete("lyricslog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * 歌詞利用種別ログを追加する
     * @param api 歌詞利用種別ログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertLyricsKindLog(final LyricLog api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        // lyrictype is read back with getInt and passed to setLyricType. The lyric id is read with
        // getLong and becomes the constructor argument of LyricLogBuilder.
        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        values.put("cid", api.getLyricId());
        values.put("lyrictype", api.getLyricType());
        values.put("dispid", api.getDispId());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("lyricskindlog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 3000 rows. Rows with ids below max-2999 are removed once the count exceeds
            // 3000.
            if (3000 < countRows("lyricskindlog")) {
                final String where = "_id < " + (maxRowId(db, "lyricskindlog") - 3000 + 1);
                db.delete("lyricskindlog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * プッシュ通知イベントログを追加する
     * @param api プッシュ通知イベントログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertPushActionLog(final PushEventLog api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        // The push type is stored in the push_id column. loadHistory reads it with getInt and
        // passes it to PushEventLogBuilder's constructor, so the two must stay in step.
        values.put("push_id", api.getPushType());
        values.put("event_id", api.getEventId());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("pushactionlog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 1000 rows. Example: 1001 rows with max _id 1500 gives _id < 501, which
            // removes every row with a smaller id.
            if (1000 < countRows("pushactionlog")) {
                final String where = "_id < " + (maxRowId(db, "pushactionlog") - 1000 + 1);
                db.delete("pushactionlog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * 報酬ログを追加する
     * @param api 報酬ログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertRewardLog(final RewardLog api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        // Note the column names rewardid and actionid without underscores, unlike action_id in
        // actionlog. loadHistory must use these exact spellings.
        values.put("rewardid", api.getRewardId());
        values.put("actionid", api.getActionId());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("rewardlog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 1000 rows, trimmed by id as in the other writers.
            if (1000 < countRows("rewardlog")) {
                final String where = "_id < " + (maxRowId(db, "rewardlog") - 1000 + 1);
                db.delete("rewardlog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * 他アプリログを追加する
     * @param api 他アプリログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertRunAppLog(final UrlResultLog api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        // The result column holds the object's result value. It is separate from the local row-id
        // variable named result below.
        values.put("type", api.getType());
        values.put("url", api.getUrl());
        values.put("result", api.getResult());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("runapplog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 1000 rows. Rows below max _id minus 999 are deleted once the table holds more
            // than 1000.
            if (1000 < countRows("runapplog")) {
                final String where = "_id < " + (maxRowId(db, "runapplog") - 1000 + 1);
                db.delete("runapplog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * ストア起動ログを追加する
     * @param api ストア起動ログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertRunStoreLog(final AppLinkLog api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        // appid is read back as a string and becomes the constructor argument of
        // AppLinkLogBuilder.
        values.put("appid", api.getAppId());
        values.put("url", api.getUrl());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("runstorelog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 1000 rows, trimmed by id as in the other writers.
            if (1000 < countRows("runstorelog")) {
                final String where = "_id < " + (maxRowId(db, "runstorelog") - 1000 + 1);
                db.delete("runstorelog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * アクティベーションログを追加する
     * @param api アクティベーションログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertActivationLog(final PlaybackTimeLog api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        // Foreground and background times are stored as given. loadBackgroundLog, not loadHistory,
        // reads them back with getLong into PlaybackTimeLogBuilder's constructor.
        values.put("foretime", api.getForeTime());
        values.put("backtime", api.getBackTime());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("activationlog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // This table has the largest cap, 5000. Example: 5002 rows with max _id 5002 gives _id
            // < 3, removing ids 1 and 2.
            if (5000 < countRows("activationlog")) {
                final String where = "_id < " + (maxRowId(db, "activationlog") - 5000 + 1);
                db.delete("activationlog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * YouTube再生ログを追加する
     * @param api YouTube再生ログ情報
     * @return true:成功、false:失敗
     */
    private boolean insertYoutubePlayLog(final SongInfoRequest api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        // This table uses underscored names lyric_id and disp_id, unlike the cid and dispid
        // columns of the other tables. The reader in loadHistory uses the same underscored names.
        values.put("lyric_id", api.getLyricId());
        values.put("disp_id", api.getDispId());
        values.put("video_id", api.getVideoId());
        values.put("title", api.getTitle());
        values.put("artist", api.getArtist());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("youtubeplaylog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 1000 rows, trimmed by id as in the other writers.
            if (1000 < countRows("youtubeplaylog")) {
                final String where = "_id < " + (maxRowId(db, "youtubeplaylog") - 1000 + 1);
                db.delete("youtubeplaylog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }

    /**
     * 楽曲Google検索取得のログを追加する
     * @param api Google検索ログ
     * @return true:成功、false:失敗
     */
    private boolean insertGoogleSearchLog(final SongSearchLog api) {
        // Result is false unless the insert below returns a non-negative row id.
        boolean isResult = false;

        // The search word and url are stored next to the song fields. The title becomes the
        // constructor argument of SongSearchLogBuilder when the row is read back.
        final ContentValues values = new ContentValues();
        values.put("aplver", api.getAppVersion());
        values.put("timestamp", api.getTimestamp());
        values.put("title", api.getTitle());
        values.put("artist", api.getArtist());
        values.put("word", api.getSearchWord());
        values.put("url", api.getUrl());
        values.put("playtype", api.getPlayType());
        values.put("dispid", api.getDispId());

        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            final SQLiteDatabase db;
            final long result;
            try {
                db = database.getWritableDatabase();
                result = db.insert("googlesearchlog", null, values);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return isResult;
            }

            // Cap of 1000 rows. This is the last table written by insert and the last one read by
            // loadHistory.
            if (1000 < countRows("googlesearchlog")) {
                final String where = "_id < " + (maxRowId(db, "googlesearchlog") - 1000 + 1);
                db.delete("googlesearchlog", where, null);
            }

            if (0 <= result) {
                isResult = true;
            }
        }

        return isResult;
    }
    
    /**
     * 登録済み履歴情報を取得する
     * @return 履歴リスト
     */
    public List<ApiRequest> loadHistory() {
        // The start time is taken only for the timing log at the end of the method.
        final long startTimeMillis = System.currentTimeMillis();

        // One list collects every table's rows, table after table, in the fixed order of the
        // blocks below. Callers get a mixed list of ApiRequest subtypes.
        final List<ApiRequest> list = new ArrayList<ApiRequest>();

        // All columns and all rows are requested, with no filter or ordering.
        Cursor cursor = query("playlog", null, null, null, null, null, null, null);
        // A null cursor skips this table, and the method moves on to the next one.
        if (null != cursor) {
            try {
                // An empty table makes moveToFirst return false, so nothing is added for it.
                if (cursor.moveToFirst()) {
                    // Column indexes are looked up once per table, before the row loop, and reused
                    // for every row.
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexLat = cursor.getColumnIndex("latitude");
                    final int indexLon = cursor.getColumnIndex("longitude");
                    final int indexTitle = cursor.getColumnIndex("title");
                    final int indexArtist = cursor.getColumnIndex("artist");
                    final int indexLyric = cursor.getColumnIndex("cid");
                    final int indexPlayType = cursor.getColumnIndex("playtype");
                    final int indexDispId = cursor.getColumnIndex("dispid");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final String lat = cursor.getString(indexLat);
                        final String lon = cursor.getString(indexLon);
                        final String title = cursor.getString(indexTitle);
                        final String artist = cursor.getString(indexArtist);
                        final long lyric = cursor.getLong(indexLyric);
                        final int playType = cursor.getInt(indexPlayType);
                        final int dispId = cursor.getInt(indexDispId);

                        // Title and artist go into the builder's constructor. The stored app
                        // version is passed to setReferrer and the timestamp to setTimestamp.
                        final SongPlayLog api = new SongPlayLog.SongPlayLogBuilder(title, artist)
                        .setReferrer(appVer)
                        .setTimestamp(timeStamp)
                        .setLatitude(lat)
                        .setLongitude(lon)
                        .setLyricId(lyric)
                        .setPlayType(playType)
                        .setDispId(dispId)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                // The finally block closes the cursor even if building an object throws.
                cursor.close();
            }
        }

        // Reading lyricslog reverses insertLyricsLog's column mapping.
        cursor = query("lyricslog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexLat = cursor.getColumnIndex("latitude");
                    final int indexLon = cursor.getColumnIndex("longitude");
                    final int indexLyric = cursor.getColumnIndex("cid");
                    final int indexDispId = cursor.getColumnIndex("dispid");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final String lat = cursor.getString(indexLat);
                        final String lon = cursor.getString(indexLon);
                        final long lyric = cursor.getLong(indexLyric);
                        final int dispId = cursor.getInt(indexDispId);

                        // The stored lyric id is the builder's constructor argument. aplver goes
                        // to setHost, timestamp to setOffset, latitude to setKey and longitude to
                        // setSongId.
                        final LyricPositionRequest api = new LyricPositionRequest.Builder(lyric)
                        .setHost(appVer)
                        .setOffset(timeStamp)
                        .setKey(lat)
                        .setSongId(lon)
                        .setDispId(dispId)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        
        // Reading actionlog reverses insertActionLog's column mapping.
        cursor = query("actionlog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexId = cursor.getColumnIndex("action_id");
                    final int indexTitle = cursor.getColumnIndex("title");
                    final int indexArtist = cursor.getColumnIndex("artist");
                    final int indexAlbum = cursor.getColumnIndex("album");
                    final int indexLyric = cursor.getColumnIndex("cid");
                    final int indexDispId = cursor.getColumnIndex("dispid");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final int id = cursor.getInt(indexId);
                        final String title = cursor.getString(indexTitle);
                        final String artist = cursor.getString(indexArtist);
                        final String album = cursor.getString(indexAlbum);
                        final long lyric = cursor.getLong(indexLyric);
                        final int dispId = cursor.getInt(indexDispId);

                        // The action id is the constructor argument. aplver goes to setNote and
                        // timestamp to setPlayTime, while the other columns keep matching setter
                        // names.
                        final ActionLogRequest api = new ActionLogRequest.ActionLogBuilder(id)
                        .setNote(appVer)
                        .setPlayTime(timeStamp)
                        .setTitle(title)
                        .setArtist(artist)
                        .setAlbum(album)
                        .setLyricId(lyric)
                        .setDispId(dispId)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        
        // Reading lyricskindlog reverses insertLyricsKindLog's column mapping.
        cursor = query("lyricskindlog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexLyricId = cursor.getColumnIndex("cid");
                    final int indexLyricType = cursor.getColumnIndex("lyrictype");
                    final int indexDispId = cursor.getColumnIndex("dispid");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final long lyricId = cursor.getLong(indexLyricId);
                        final int lyricType = cursor.getInt(indexLyricType);
                        final int dispId = cursor.getInt(indexDispId);

                        // The lyric id read with getLong becomes the constructor argument. The
                        // other values go through setters named after their columns.
                        final LyricLog api = new LyricLog.LyricLogBuilder(lyricId)
                        .setReferrer(appVer)
                        .setTimestamp(timeStamp)
                        .setLyricType(lyricType)
                        .setDispId(dispId)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        
        // Reading pushactionlog reverses insertPushActionLog's column mapping.
        cursor = query("pushactionlog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexPushId = cursor.getColumnIndex("push_id");
                    final int indexEventId = cursor.getColumnIndex("event_id");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final int pushId = cursor.getInt(indexPushId);
                        final int eventId = cursor.getInt(indexEventId);

                        // push_id becomes the constructor argument, matching how
                        // insertPushActionLog stored the push type in that column.
                        final PushEventLog api = new PushEventLog.PushEventLogBuilder(pushId)
                        .setReferrer(appVer)
                        .setTimestamp(timeStamp)
                        .setEventId(eventId)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        
        // Reading runapplog reverses insertRunAppLog's column mapping.
        cursor = query("runapplog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexType = cursor.getColumnIndex("type");
                    final int indexUrl = cursor.getColumnIndex("url");
                    final int indexResult = cursor.getColumnIndex("result");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final int type = cursor.getInt(indexType);
                        final String url = cursor.getString(indexUrl);
                        final int result = cursor.getInt(indexResult);

                        // The type column becomes the constructor argument. url and result are
                        // restored through setters.
                        final UrlResultLog api = new UrlResultLog.UrlResultLogBuilder(type)
                        .setReferrer(appVer)
                        .setTimestamp(timeStamp)
                        .setUrl(url)
                        .setResult(result)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        
        // Reading runstorelog reverses insertRunStoreLog's column mapping.
        cursor = query("runstorelog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexAppId = cursor.getColumnIndex("appid");
                    final int indexUrl = cursor.getColumnIndex("url");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final String appId = cursor.getString(indexAppId);
                        final String url = cursor.getString(indexUrl);

                        // appid becomes the constructor argument, and url is restored through
                        // setUrl.
                        final AppLinkLog api = new AppLinkLog.AppLinkLogBuilder(appId)
                        .setReferrer(appVer)
                        .setTimestamp(timeStamp)
                        .setUrl(url)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        
        // rewardlog is read here after runstorelog, though insert dispatches RewardLog before the
        // url and app-link types. List order follows these blocks, not the order of insert.
        cursor = query("rewardlog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexRewardId = cursor.getColumnIndex("rewardid");
                    final int indexActionId = cursor.getColumnIndex("actionid");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final int rewardId = cursor.getInt(indexRewardId);
                        final int actionId = cursor.getInt(indexActionId);

                        // rewardid becomes the constructor argument and actionid goes through
                        // setActionId.
                        final RewardLog api = new RewardLog.RewardLogBuilder(rewardId)
                        .setReferrer(appVer)
                        .setTimestamp(timeStamp)
                        .setActionId(actionId)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // Reading youtubeplaylog reverses insertYoutubePlayLog's column mapping.
        cursor = query("youtubeplaylog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexLyricId = cursor.getColumnIndex("lyric_id");
                    final int indexDispId = cursor.getColumnIndex("disp_id");
                    final int indexVideoId = cursor.getColumnIndex("video_id");
                    final int indexTitle = cursor.getColumnIndex("title");
                    final int indexArtist = cursor.getColumnIndex("artist");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final long lyricId = cursor.getLong(indexLyricId);
                        final int dispId = cursor.getInt(indexDispId);
                        final String videoId = cursor.getString(indexVideoId);
                        final String title = cursor.getString(indexTitle);
                        final String artist = cursor.getString(indexArtist);

                        // video_id becomes the constructor argument. aplver goes to setSubtitle
                        // and timestamp to setLyricOffset, while the other columns keep matching
                        // setter names.
                        final SongInfoRequest api = new SongInfoRequest.SongInfoBuilder(videoId)
                        .setLyricId(lyricId)
                        .setDispId(dispId)
                        .setSubtitle(appVer)
                        .setLyricOffset(timeStamp)
                        .setTitle(title)
                        .setArtist(artist)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        
        // googlesearchlog is the last of the ten tables read here. activationlog is left to
        // loadBackgroundLog.
        cursor = query("googlesearchlog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexTitle = cursor.getColumnIndex("title");
                    final int indexArtist = cursor.getColumnIndex("artist");
                    final int indexWord = cursor.getColumnIndex("word");
                    final int indexUrl = cursor.getColumnIndex("url");
                    final int indexPlayType = cursor.getColumnIndex("playtype");
                    final int indexDispId = cursor.getColumnIndex("dispid");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final String title = cursor.getString(indexTitle);
                        final String artist = cursor.getString(indexArtist);
                        final String word = cursor.getString(indexWord);
                        final String url = cursor.getString(indexUrl);
                        final int playType = cursor.getInt(indexPlayType);
                        final int dispId = cursor.getInt(indexDispId);

                        // The title is the constructor argument. The remaining columns, including
                        // aplver through setReferrer and timestamp through setTimestamp, go
                        // through setters.
                        final SongSearchLog api = new SongSearchLog.SongSearchLogBuilder(title)
                        .setArtist(artist)
                        .setSearchWord(word)
                        .setUrl(url)
                        .setPlayType(playType)
                        .setDispId(dispId)
                        .setReferrer(appVer)
                        .setTimestamp(timeStamp)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // The elapsed time and the total row count across all ten tables are logged together.
        final long endTimeMillis = System.currentTimeMillis();
        final long time = endTimeMillis - startTimeMillis;
        DebugLog.logInfo("loadHistoryData", "count:" + list.size() + " time:" + time + "ms");

        // The result is never null. It is an empty list when every table is empty or every query
        // returns null.
        return list;
    }
    
    /**
     * 履歴情報を削除する
     */
    public void clearHistory() {
        // The helper lock keeps this clear from running in the middle of a writer's
        // insert-and-trim sequence that holds the same lock.
        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            try {
                // The same ten tables that loadHistory reads are emptied. activationlog is left
                // for clearBackgroundLog.
                final SQLiteDatabase db = database.getWritableDatabase();
                db.delete("playlog", null, null);
                db.delete("lyricslog", null, null);
                db.delete("actionlog", null, null);
                db.delete("lyricskindlog", null, null);
                db.delete("pushactionlog", null, null);
                db.delete("runapplog", null, null);
                db.delete("runstorelog", null, null);
                db.delete("rewardlog", null, null);
                db.delete("youtubeplaylog", null, null);
                db.delete("googlesearchlog", null, null);
            } catch (SQLiteException e) {
                // An SQLiteException stops the remaining deletes, so tables after the failing one
                // keep their rows. The error is only logged, and the method returns normally.
                DebugLog.logError(getClass().getSimpleName(), e.toString());
            }
        }
    }
    
    /**
     * バックグラウンドログ情報を取得する
     * @return バックグラウンドログリスト
     */
    public List<ApiRequest> loadBackgroundLog() {
        // The start time is used only for the timing log below.
        final long startTimeMillis = System.currentTimeMillis();

        final List<ApiRequest> list = new ArrayList<ApiRequest>();

        // Reads only activationlog. It is the single table kept out of loadHistory and
        // clearHistory.
        final Cursor cursor = query("activationlog", null, null, null, null, null, null, null);
        if (null != cursor) {
            try {
                // A null cursor or an empty table leaves the list empty, and an empty list is
                // returned.
                if (cursor.moveToFirst()) {
                    final int indexAppVer = cursor.getColumnIndex("aplver");
                    final int indexTimeStamp = cursor.getColumnIndex("timestamp");
                    final int indexForTime = cursor.getColumnIndex("foretime");
                    final int indexBackTime = cursor.getColumnIndex("backtime");
                    do {
                        final String appVer = cursor.getString(indexAppVer);
                        final long timeStamp = cursor.getLong(indexTimeStamp);
                        final long foreTime = cursor.getLong(indexForTime);
                        final long backTime = cursor.getLong(indexBackTime);

                        // Foreground and background times are the two constructor arguments. App
                        // version and timestamp go through setReferrer and setTimestamp.
                        final PlaybackTimeLog api = new PlaybackTimeLog.PlaybackTimeLogBuilder(foreTime, backTime)
                        .setReferrer(appVer)
                        .setTimestamp(timeStamp)
                        .build();
                        
                        list.add(api);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        final long endTimeMillis = System.currentTimeMillis();
        final long time = endTimeMillis - startTimeMillis;
        // Logs the row count and elapsed milliseconds under a tag distinct from loadHistory's.
        DebugLog.logInfo("loadBackgroundLogData", "count:" + list.size() + " time:" + time + "ms");

        return list;
    }
    
    /**
     * バックグラウンドログ情報を削除する
     */
    public void clearBackgroundLog() {
        // Takes the same helper lock as the writers, so this delete cannot interleave with
        // insertActivationLog's insert and trim.
        final MusicDatabaseHelper database = super.getHelper();
        synchronized (database) {
            try {
                // Every row of activationlog is deleted. An SQLiteException is logged and the
                // method returns normally.
                database.getWritableDatabase().delete("activationlog", null, null);
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
            }
        }
    }
    
    /**
     * テーブル内のデータ行数を検索する
     * @param table テーブル名
     * @return データ行数
     */
    private int countRows(final String table) {
        // Counts non-null _id values with count(_id) in a single-row query. For the tables written
        // here, that equals the row count.
        final String[] columns = new String[] { "count(_id)" };
        final Cursor cursor = query(table, columns, null, null, null, null, null, null);
        // A null cursor yields -1. The writers compare the count against their cap, so -1 never
        // triggers a trim.
        if (null == cursor) {
            return -1;
        }
        
        try {
            // An aggregate query returns exactly one row, so moveToFirst normally succeeds and
            // column 0 holds the count.
            if (cursor.moveToFirst()) {
                final int count = cursor.getInt(0);
                return count;
            }
        } finally {
            cursor.close();
        }

        // Reached only when the cursor has no first row. The value is the same -1 sentinel as for
        // a null cursor.
        return -1;
    }

    /**
     * テーブル内の最大IDを検索する
     * @param db データベース
     * @param table テーブル名
     * @return 最大ID
     */
    private int maxRowId(final SQLiteDatabase db, final String table) {
        // max(_id) returns the highest id as one row. The writers subtract their cap from it to
        // build the delete filter.
        final String[] columns = new String[] { "max(_id)" };
        final Cursor cursor = query(table, columns, null, null, null, null, null, null);
        if (null == cursor) {
            // -1 here makes the writer's filter, for a cap of 1000, equal to _id < -1000, so the
            // delete only matches rows whose ids are below that.
            return -1;
        }
        
        try {
            if (cursor.moveToFirst()) {
                // max over an empty table is SQL NULL, which getInt reads as 0. The writers call
                // this only after countRows has reported more rows than the cap.
                final int maxId = cursor.getInt(0);
                return maxId;
            }
        } finally {
            cursor.close();
        }

        // Reached only when the cursor has no first row. -1 marks the same failure as a null
        // cursor.
        return -1;
    }
}

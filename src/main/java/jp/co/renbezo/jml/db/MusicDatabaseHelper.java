/*
 * Opens and evolves the app's local SQLite database of music files, lyrics, the links between
 * them, favorites, player state, push notices and several log tables, at schema version 14,
 * through one lazily created shared helper. SQLiteOpenHelper calls onCreate for an empty database,
 * which builds every table and the three joined views from the SQL text returned by
 * getCreateTableSql and getCreateViewSql. onUpgrade picks a chain of step methods by the stored
 * version. Each older version runs a longer tail of one fixed sequence, so a new step must be
 * appended to every branch that should reach it. Versions 4 and below are wiped and rebuilt
 * instead. migrateTables moves rows out of renamed temp_ tables into freshly created ones,
 * reshaping musics and lyrics and moving tie-up text from favorite onto lyrics.
 */
package jp.co.renbezo.jml.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.renbezo.jml.data.AppPreferences;

/**
 * ローカル楽曲DBのオープンヘルパー（シングルトン）
 */
class MusicDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The single shared helper. It stays null until the first getInstance call and is never reset
     * afterwards.
     */
    private static MusicDatabaseHelper instance = null;
    /**
     * Kept so that createLogTables can write AppPreferences while an upgrade runs.
     */
    private Context context = null;

    /**
     * Private, so every instance comes from getInstance.
     */
    private MusicDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares this version number with the one stored in the file to choose
        // between onCreate and onUpgrade. Every onUpgrade branch tests newVersion == 14, so
        // raising this number without adding matching branches makes onUpgrade do nothing.
        super(context, "local_music_files.db", null, 14);
        this.context = context;
    }

    /**
     * Synchronized on the class, so two threads making the first call still get one helper. Later
     * calls ignore their context argument and return the helper built with the first one.
     */
    public synchronized static MusicDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Runs only when the file has no schema yet. It builds the full version-14 layout directly, so
     * a fresh install needs no migration step, and unlike the upgrade path it does not touch
     * AppPreferences.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 全てのテーブルを作り直す
        createAllTables(db);
    }

    // DBアップデート処理
    // 旧バージョンに応じて、それ以降の更新処理を順に適用する
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases at version 4 or below are not migrated. Every known table and view that exists
        // is dropped and rebuilt empty, so their rows are lost.
        if (oldVersion <= 4 && newVersion == 14) {
            dropAllTablesAndViews(db);
            createAllTables(db);
        } else if (oldVersion == 5 && newVersion == 14) {
            // Version 5 runs the whole chain, and each branch below starts one step later. For
            // example, version 8 starts at createYoutubeTables. The order matters here:
            // lyricsyncbg must exist before migrateTables renames it, and youtubeplaylog must
            // exist before addYoutubePlaylogColumns inspects it.
            createLyricSyncBgTable(db);
            // Writes preferences as well as tables. SQLiteOpenHelper wraps onUpgrade in a
            // transaction, so an exception later rolls back the table changes, but preference
            // writes outside the database are not undone.
            createLogTables(db);
            createActivationLogTable(db);
            // A youtubeplaylog created here already has title and artist, so the last step of this
            // branch finds title present and adds nothing.
            createYoutubeTables(db);
            recreatePushInfoTable(db);
            // Rebuilds musics and five other tables. The new musics already contains gsb_last_url,
            // so addMissingColumns adds only googlesearchlog for versions 10 and below.
            migrateTables(db);
            // migrateTables has just created musiccontent, so this step drops it and creates it
            // again. For version 11 it instead replaces the view that is already stored.
            recreateMusicContentView(db);
            // For versions 11 and 12 the musics table predates the rebuild, so this is where
            // gsb_last_url can actually be added.
            addMissingColumns(db);
            addYoutubePlaylogColumns(db);
        } else if (oldVersion == 6 && newVersion == 14) {
            createLogTables(db);
            createActivationLogTable(db);
            createYoutubeTables(db);
            recreatePushInfoTable(db);
            migrateTables(db);
            recreateMusicContentView(db);
            addMissingColumns(db);
            addYoutubePlaylogColumns(db);
        } else if (oldVersion == 7 && newVersion == 14) {
            // Version 7 already has the log tables, so its chain starts with the activation log.
            createActivationLogTable(db);
            createYoutubeTables(db);
            recreatePushInfoTable(db);
            migrateTables(db);
            recreateMusicContentView(db);
            addMissingColumns(db);
            addYoutubePlaylogColumns(db);
        } else if (oldVersion == 8 && newVersion == 14) {
            createYoutubeTables(db);
            recreatePushInfoTable(db);
            migrateTables(db);
            recreateMusicContentView(db);
            addMissingColumns(db);
            addYoutubePlaylogColumns(db);
        } else if (oldVersion == 9 && newVersion == 14) {
            // From version 9 onward the YouTube tables already exist, so the chain starts with the
            // pushinfo rebuild.
            recreatePushInfoTable(db);
            migrateTables(db);
            recreateMusicContentView(db);
            addMissingColumns(db);
            addYoutubePlaylogColumns(db);
        } else if (oldVersion == 10 && newVersion == 14) {
            // Versions 10 and later keep their pushinfo rows, because only earlier versions reach
            // recreatePushInfoTable.
            migrateTables(db);
            recreateMusicContentView(db);
            addMissingColumns(db);
            addYoutubePlaylogColumns(db);
        } else if (oldVersion == 11 && newVersion == 14) {
            recreateMusicContentView(db);
            addMissingColumns(db);
            addYoutubePlaylogColumns(db);
        } else if (oldVersion == 12 && newVersion == 14) {
            addMissingColumns(db);
            addYoutubePlaylogColumns(db);
        } else if (oldVersion == 13 && newVersion == 14) {
            // For version 13 only the two youtubeplaylog columns are checked and possibly added.
            addYoutubePlaylogColumns(db);
        } else if (newVersion < oldVersion) {
            if (newVersion == 14) {
                dropAllTablesAndViews(db);
                createAllTables(db);
            }
        }
    }

    /**
     * Uses a plain create table statement, which throws if lyricsyncbg already exists. That is why
     * only the version-5 branch calls it.
     */
    private void createLyricSyncBgTable(SQLiteDatabase db) {
        db.execSQL(getCreateTableSql("lyricsyncbg"));
    }

    /**
     * Before the log tables appear, resets the saved search mode, conditions, playlist id, folder
     * and now-playing values to -1 or an empty string. It then copies the last auto-search time
     * into the all-apps field.
     */
    private void createLogTables(SQLiteDatabase db) {
        // 再生ログ記録用フラグの初期化
        AppPreferences.setMusicSearchMode(context, -1);
        AppPreferences.setMusicSearchCondition(context, "");
        AppPreferences.setMusicSearchSubCondition(context, "");
        AppPreferences.setMusicSearchPlaylistId(context, -1);
        AppPreferences.setMusicSearchFolder(context, "");
        AppPreferences.setPlayTitle(context, "");
        AppPreferences.setPlayArtist(context, "");
        AppPreferences.setPlayMusicPosId(context, -1);
        AppPreferences.setPlaySite(context, "");
        // アプリ起動ログ用フラグ初期化
        AppPreferences.setAppAllLastAutosearchTime(context, AppPreferences.getAppLastAutosearchTime(context));

        // ログテーブル追加
        String[] streams = {"playlog", "lyricslog", "actionlog", "lyricskindlog", "pushactionlog", "runapplog", "runstorelog", "rewardlog"};
        // Creates the eight tables in array order. A failure on any of them throws, and the
        // surrounding upgrade transaction is rolled back.
        for (String stream : streams) {
            db.execSQL(getCreateTableSql(stream));
        }
    }

    /**
     * A plain create, so it must only run on databases that do not yet have activationlog.
     */
    private void createActivationLogTable(SQLiteDatabase db) {
        // 起動中ログ用テーブル追加
        db.execSQL(getCreateTableSql("activationlog"));
    }

    /**
     * Creates the offset table, keyed by video_id and lid together, the lid-to-video mapping with
     * one row per lid, and the play log. The play log already carries title and artist.
     */
    private void createYoutubeTables(SQLiteDatabase db) {
        // YouTube歌詞オフセット用テーブル
        db.execSQL(getCreateTableSql("youtubeoffset"));
        // 歌詞ID→動画ID対応付けテーブル
        db.execSQL(getCreateTableSql("youtubelink"));
        // Youtube歌詞再生ログ用テーブル追加
        db.execSQL(getCreateTableSql("youtubeplaylog"));
    }

    /**
     * Drops without IF EXISTS, so pushinfo must already exist. No rows are copied, so stored push
     * entries are discarded. The version-range, recv_state and display columns of the new table
     * get defaults.
     */
    private void recreatePushInfoTable(SQLiteDatabase db) {
        // Pushinfoテーブルは作りなおす
        db.execSQL("DROP TABLE pushinfo");
        // Only tables[0] to tables[4] are renamed and copied. playerstate and playinglist are
        // created fresh, so they must not already exist when this runs.
        db.execSQL(getCreateTableSql("pushinfo"));
    }

    /**
     * Moves data out of the five old tables into rebuilt ones, one table per transaction. The
     * views are created before any copy because a view is only a stored query.
     */
    private void migrateTables(SQLiteDatabase db) {
        String[] tables = {"musics", "lyrics", "linkinfo", "favorite", "lyricsyncbg", "playerstate", "playinglist"};
        String[] views = {"musiccontent", "lyriccontent", "playingcontent"};

        // Holds this helper's monitor for the whole migration. recreateMusicContentView,
        // addMissingColumns, addYoutubePlaylogColumns and createAllTables lock the same monitor.
        synchronized (this) {
            // 既存テーブルを一時テーブル名に変更
            db.execSQL("ALTER TABLE musics RENAME TO temp_musics");
            db.execSQL("ALTER TABLE lyrics RENAME TO temp_lyrics");
            db.execSQL("ALTER TABLE linkinfo RENAME TO temp_linkinfo");
            db.execSQL("ALTER TABLE favorite RENAME TO temp_favorite");
            db.execSQL("ALTER TABLE lyricsyncbg RENAME TO temp_lyricsyncbg");

            // テーブルを作り直し
            for (String table : tables) {
                db.execSQL(getCreateTableSql(table));
            }

            // ビューを作りなおし
            for (String view : views) {
                db.execSQL(getCreateViewSql(view));
            }

            Cursor cursor = null;

            // temp_musics → musics
            // ミュージックテーブルは作り変える
            cursor = db.rawQuery("select * from " + "temp_" + tables[0], null);
            if (cursor != null) {
                // Nested inside the transaction SQLiteOpenHelper opens for onUpgrade. The inserts
                // for one table are committed or rolled back together with that outer transaction.
                db.beginTransaction();
                try {
                    // An empty temp table skips the loop, but the transaction is still marked
                    // successful with nothing inserted.
                    if (cursor.moveToFirst()) {
                        int pathIndex = cursor.getColumnIndex("path");
                        int playcountIndex = cursor.getColumnIndex("playcount");
                        int offsetIndex = cursor.getColumnIndex("offset");
                        do {
                            ContentValues v = new ContentValues();
                            v.put("path", cursor.getString(pathIndex));
                            v.put("playcount", cursor.getInt(playcountIndex));
                            v.put("offset", cursor.getInt(offsetIndex));
                            v.put("exist", 0);
                            v.put("title_input_kind", 0);
                            v.put("title", "");
                            v.put("title_sort", "");
                            v.put("title_kana", "");
                            v.put("title_kana_sort", "");
                            v.put("artist_input_kind", 0);
                            v.put("artist", "");
                            v.put("artist_sort", "");
                            v.put("artist_kana", "");
                            v.put("artist_kana_sort", "");
                            v.put("mediastore_title", "");
                            v.put("mediastore_title_sort", "");
                            v.put("mediastore_artist", "");
                            v.put("mediastore_artist_sort", "");
                            v.put("mediastore_album_key", "");
                            v.put("mediastore_album", "");
                            v.put("mediastore_album_sort", "");
                            v.put("mediastore_track", "");
                            v.put("mediastore_album_art", "");
                            // SQLiteDatabase.insert returns -1 instead of throwing on a constraint
                            // error. A duplicate path, which the new unique constraint rejects, is
                            // therefore dropped silently.
                            db.insert("musics", null, v);
                        } while (cursor.moveToNext());
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                cursor.close();
            }

            // temp_lyrics → lyrics
            // タイトルが空の場合はアーティスト・アルバムも空にする
            cursor = db.rawQuery("select * from " + "temp_" + tables[1], null);
            if (cursor != null) {
                db.beginTransaction();
                try {
                    if (cursor.moveToFirst()) {
                        int cidIndex = cursor.getColumnIndex("cid");
                        int playcountIndex = cursor.getColumnIndex("playcount");
                        int typeIndex = cursor.getColumnIndex("type");
                        int titleIndex = cursor.getColumnIndex("title");
                        int artistIndex = cursor.getColumnIndex("artist");
                        int albumIndex = cursor.getColumnIndex("album");
                        do {
                            // The title is read first because artist and album are kept only when
                            // the title is non-empty.
                            String title = cursor.getString(titleIndex);
                            String artist = cursor.getString(artistIndex);
                            String album = cursor.getString(albumIndex);

                            ContentValues v = new ContentValues();
                            v.put("cid", cursor.getLong(cidIndex));
                            v.put("playcount", cursor.getInt(playcountIndex));
                            v.put("type", cursor.getInt(typeIndex));
                            v.put("title", title == null || title.length() == 0 ? "" : title);
                            v.put("title_kana", title == null || title.length() == 0 ? "" : title);
                            // For example, title null and artist "A" gives artist ""; title "T"
                            // and artist null also gives "". Only title "T" with artist "A" keeps
                            // "A".
                            v.put("artist", artist == null || title == null || title.length() == 0 ? "" : artist);
                            v.put("artist_kana", artist == null || title == null || title.length() == 0 ? "" : artist);
                            v.put("album", album == null || title == null || title.length() == 0 ? "" : album);
                            v.put("tieup", "");
                            db.insert("lyrics", null, v);
                        } while (cursor.moveToNext());
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                cursor.close();
            }

            // temp_linkinfo → linkinfo
            // 単純な複写
            cursor = db.rawQuery("select * from " + "temp_" + tables[2], null);
            if (cursor != null) {
                db.beginTransaction();
                try {
                    if (cursor.moveToFirst()) {
                        int pathIndex = cursor.getColumnIndex("path");
                        int lidIndex = cursor.getColumnIndex("lid");
                        int manualIndex = cursor.getColumnIndex("manual");
                        int timeIndex = cursor.getColumnIndex("time");
                        do {
                            ContentValues v = new ContentValues();
                            v.put("path", cursor.getString(pathIndex));
                            v.put("lid", cursor.getLong(lidIndex));
                            v.put("manual", cursor.getInt(manualIndex));
                            v.put("time", cursor.getInt(timeIndex));
                            db.insert("linkinfo", null, v);
                        } while (cursor.moveToNext());
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                cursor.close();
            }

            // temp_favorite → favorite
            // タイアップ情報は歌詞テーブルへ移す
            cursor = db.rawQuery("select * from " + "temp_" + tables[3], null);
            if (cursor != null) {
                db.beginTransaction();
                try {
                    if (cursor.moveToFirst()) {
                        int tieupIndex = cursor.getColumnIndex("tieup");
                        int cidIndex = cursor.getColumnIndex("cid");
                        do {
                            long cid = cursor.getLong(cidIndex);
                            ContentValues v = new ContentValues();
                            v.put("cid", cid);
                            // New favorite _id values follow the cursor order, and lyriccontent
                            // exposes them as lyric_favorite_order.
                            db.insert("favorite", null, v);

                            // Clears the values so that the update below sets only tieup and
                            // leaves the cid value out of the lyrics row.
                            v.clear();
                            v.put("tieup", cursor.getString(tieupIndex));
                            db.update("lyrics", v, "cid = ?", new String[]{String.valueOf(cid)});
                        } while (cursor.moveToNext());
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                cursor.close();
            }

            // temp_lyricsyncbg → lyricsyncbg
            // 単純な複写
            cursor = db.rawQuery("select * from " + "temp_" + tables[4], null);
            if (cursor != null) {
                db.beginTransaction();
                try {
                    if (cursor.moveToFirst()) {
                        int pathIndex = cursor.getColumnIndex("path");
                        int bucketNameIndex = cursor.getColumnIndex("bucket_name");
                        int bucketIdIndex = cursor.getColumnIndex("bucket_id");
                        int dateIndex = cursor.getColumnIndex("date");
                        do {
                            ContentValues v = new ContentValues();
                            v.put("path", cursor.getString(pathIndex));
                            v.put("bucket_name", cursor.getString(bucketNameIndex));
                            v.put("bucket_id", cursor.getInt(bucketIdIndex));
                            v.put("date", cursor.getLong(dateIndex));
                            db.insert("lyricsyncbg", null, v);
                            v.clear();
                        } while (cursor.moveToNext());
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                cursor.close();
            }

            // 一時テーブル削除
            db.execSQL("DROP TABLE temp_" + tables[0]);
            db.execSQL("DROP TABLE temp_" + tables[1]);
            db.execSQL("DROP TABLE temp_" + tables[2]);
            db.execSQL("DROP TABLE temp_" + tables[3]);
            db.execSQL("DROP TABLE temp_" + tables[4]);
        }
    }

    // 音楽コンテンツビュー再作成
    private void recreateMusicContentView(SQLiteDatabase db) {
        // Looks the view up in sqlite_master and drops it only if it exists, then recreates it
        // from the current definition. It therefore works whether the view is old, freshly
        // created, or missing.
        synchronized (this) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='view' AND name='musiccontent';", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                db.execSQL("DROP VIEW musiccontent;");
            }

            db.execSQL(getCreateViewSql("musiccontent"));
        }
    }

    /**
     * Each addition is guarded by a schema check, so running it on a database that already has the
     * column or table changes nothing.
     */
    private void addMissingColumns(SQLiteDatabase db) {
        synchronized (this) {

            // gsb_last_url カラム追加
            if (!hasColumn(db, "musics", "gsb_last_url")) {
                // カラム追加
                String sql = "ALTER TABLE musics ADD COLUMN gsb_last_url text default '' not null;";
                // SQLite requires a non-null default when adding a NOT NULL column, so existing
                // rows receive ''. This matches the column in the musics create statement, so both
                // routes produce the same schema.
                db.execSQL(sql);
            }

            // google検索ログテーブル確認
            if (!hasColumn(db, "googlesearchlog", "title")) {
                // google検索ログテーブル作成
                db.execSQL(getCreateTableSql("googlesearchlog"));
            }
        }
    }

    /**
     * カラム存在チェック
     * @param db
     * @param table
     * @param columnName
     * @return true:存在する false:存在しない
     */
    private boolean hasColumn(SQLiteDatabase db, String table, String columnName) {
        boolean ret = false;

        String execsql = "PRAGMA table_info(" + table + ");";
        Cursor cursor = db.rawQuery(execsql, null);

        // A null or empty cursor leaves ret false.
        if ((cursor != null) && cursor.moveToFirst()) {
            int nameColumnIndex = cursor.getColumnIndex("name");
            do {
                String columnname = cursor.getString(nameColumnIndex);

                if (columnName.equals(columnname)) {
                    ret = true;
                    break;
                }
            } while (cursor.moveToNext());

            cursor.close();
        }

        return ret;
    }

    // Youtube歌詞再生ログ用拡張カラム追加(title, artist)
    private void addYoutubePlaylogColumns(SQLiteDatabase db) {
        // Checks only title but adds both columns. It relies on title and artist being either both
        // present or both absent.
        synchronized (this) {

            if (!hasColumn(db, "youtubeplaylog", "title")) {
                String sql = null;
                sql = "ALTER TABLE youtubeplaylog ADD COLUMN title text default '' not null";
                db.execSQL(sql);
                sql = "ALTER TABLE youtubeplaylog ADD COLUMN artist text default '' not null;";
                db.execSQL(sql);
            }
        }
    }

    /**
     * Checks sqlite_master for each name, so tables or views that never existed are skipped
     * instead of making DROP fail. This list must match the one in createAllTables: a table
     * created there but not dropped here would make the rebuild's create statement throw.
     */
    private void dropAllTablesAndViews(SQLiteDatabase db) {
        String[] tables = {"musics", "lyrics", "linkinfo", "favorite", "pushinfo", "lyricsyncbg", "youtubeoffset", "youtubelink", "playerstate", "playinglist", "playlog", "lyricslog", "actionlog", "lyricskindlog", "pushactionlog", "runapplog", "runstorelog", "rewardlog", "activationlog", "youtubeplaylog", "googlesearchlog"};
        String views[] = {"musiccontent", "lyriccontent", "playingcontent"};

        for (String table : tables) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + table + "';", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                db.execSQL("DROP TABLE " + table + ";");
            }
        }

        // Views are dropped after the tables they join. SQLite keeps a view's definition even when
        // its tables are gone, so this order still removes it.
        for (String view : views) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='view' AND name='" + view + "';", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                db.execSQL("DROP VIEW " + view + ";");
            }
        }
    }

    /**
     * Creates 21 tables and then the 3 views that join musics, linkinfo, lyrics, favorite and
     * playinglist. Every statement is a plain create, so the database must be empty or already
     * wiped by dropAllTablesAndViews.
     */
    private void createAllTables(SQLiteDatabase db) {
        String[] tables = {"musics", "lyrics", "linkinfo", "favorite", "pushinfo", "lyricsyncbg", "youtubeoffset", "youtubelink", "playerstate", "playinglist", "playlog", "lyricslog", "actionlog", "lyricskindlog", "pushactionlog", "runapplog", "runstorelog", "rewardlog", "activationlog", "youtubeplaylog", "googlesearchlog"};
        String views[] = {"musiccontent", "lyriccontent", "playingcontent"};

        synchronized (this) {
            for (String table : tables) {
                db.execSQL(getCreateTableSql(table));
            }

            for (String view : views) {
                db.execSQL(getCreateViewSql(view));
            }
        }
    }

    // テーブル作成SQL取得（未知のテーブル名ならnull）
    private String getCreateTableSql(String table) {
        // Returns null for a null or unrecognised name. Callers pass the result straight to
        // execSQL, so every name they use must match a case exactly.
        String sql = null;

        if (table == null) {
            return sql;
        }

        switch (table) {
            case "musics":
                // path is unique, so each file has at most one row, and _id is the key that
                // musiccontent exposes.
                sql = "create table musics (_id integer primary key autoincrement,path text unique not null,exist integer not null,playcount integer not null,offset integer not null,title_input_kind integer not null,title text not null,title_sort text not null,title_kana text not null,title_kana_sort text not null,artist_input_kind integer not null,artist text not null,artist_sort text not null,artist_kana text not null,artist_kana_sort text not null,mediastore_title text not null,mediastore_title_sort text not null,mediastore_artist text not null,mediastore_artist_sort text not null,mediastore_album_key text not null,mediastore_album text not null,mediastore_album_sort text not null,mediastore_track integer not null,mediastore_album_art text not null,gsb_last_url text default '' not null)";
                break;
            case "lyrics":
                sql = "create table lyrics (_id integer primary key autoincrement,cid integer unique not null,playcount integer not null,type integer not null,title text not null,title_kana text not null,artist text not null,artist_kana text not null,album text not null,tieup text not null)";
                break;
            case "linkinfo":
                // The same path may link to several lids and the same lid to several paths, but
                // each pair only once.
                sql = "create table linkinfo (_id integer primary key autoincrement,path text not null,lid integer not null,manual integer not null,time integer not null, unique(path, lid))";
                break;
            case "favorite":
                sql = "create table favorite (_id integer primary key autoincrement,cid integer unique not null)";
                break;
            case "pushinfo":
                // The range, recv_state and display columns have defaults, so a row can be
                // inserted with only pid, title, function, data, start and end.
                sql = "create table pushinfo (_id integer primary key autoincrement,pid integer unique not null,title text not null,function integer not null,data text not null,start integer not null,end integer not null,appver_min integer not null default 0,appver_max integer not null default 100000000,osver_min integer not null default 0,osver_max integer not null default 100000000,recv_state integer not null default 0,display integer not null default 0)";
                break;
            case "lyricsyncbg":
                sql = "create table lyricsyncbg (_id integer primary key autoincrement,path text unique not null,bucket_name text not null,bucket_id integer not null,date integer not null)";
                break;
            case "youtubeoffset":
                sql = "create table youtubeoffset (_id integer primary key autoincrement,video_id text not null,lid integer not null,offset integer not null,input_kind integer not null,unique(video_id, lid))";
                break;
            case "youtubelink":
                sql = "create table youtubelink (_id integer primary key autoincrement,lid integer unique not null,video_id text not null)";
                break;
            case "playerstate":
                // One state row per pid. tag, repeat and shuffle default to '' and 0.
                sql = "create table playerstate (_id integer primary key autoincrement,pid integer unique not null,tag text not null default '',repeat integer not null default 0,shuffle integer not null default 0)";
                break;
            case "playinglist":
                // unique(pid, position) allows only one entry at each position of a given list.
                sql = "create table playinglist (_id integer primary key autoincrement,path text not null,pid text not null,position integer not null,state integer not null,unique(pid, position))";
                break;
            case "playlog":
                // Every log table shares the aplver and timestamp columns and adds its own event
                // fields after them.
                sql = "create table playlog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,latitude text not null,longitude text not null,title text not null,artist text not null,cid integer not null,playtype integer not null,dispid integer not null)";
                break;
            case "lyricslog":
                sql = "create table lyricslog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,latitude text not null,longitude text not null,cid integer not null,dispid integer not null)";
                break;
            case "actionlog":
                sql = "create table actionlog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,action_id integer not null,title text not null,artist text not null,album text not null,cid integer not null,dispid integer not null)";
                break;
            case "lyricskindlog":
                sql = "create table lyricskindlog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,cid integer not null,lyrictype integer not null,dispid integer not null)";
                break;
            case "pushactionlog":
                sql = "create table pushactionlog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,push_id integer not null,event_id integer not null)";
                break;
            case "runapplog":
                sql = "create table runapplog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,type integer not null,url text not null,result integer not null)";
                break;
            case "runstorelog":
                sql = "create table runstorelog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,appid text not null,url text not null)";
                break;
            case "rewardlog":
                sql = "create table rewardlog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,rewardid integer not null,actionid integer not null)";
                break;
            case "activationlog":
                sql = "create table activationlog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,foretime integer not null,backtime integer not null)";
                break;
            case "youtubeplaylog":
                // Already includes title and artist, so addYoutubePlaylogColumns finds title and
                // adds nothing to tables made from this statement.
                sql = "create table youtubeplaylog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,lyric_id integer not null,disp_id integer not null,video_id text not null,title text not null,artist text not null)";
                break;
            case "googlesearchlog":
                sql = "create table googlesearchlog (_id integer primary key autoincrement,aplver text not null,timestamp integer not null,title text not null,artist text not null,word text not null,url text not null,playtype integer not null,dispid integer not null)";
                break;
            default:
                break;
        }

        return sql;
    }

    // ビュー作成SQL取得（未知のビュー名ならnull）
    private String getCreateViewSql(String view) {
        // Returns null for a null or unrecognised name, in the same way as getCreateTableSql.
        String sql = null;

        if (view == null) {
            return sql;
        }

        switch (view) {
            case "musiccontent":
                // Left outer joins keep every musics row even when it has no link or lyric. A file
                // linked to two lyric ids appears twice, and media-store fields are renamed, for
                // example mediastore_title becomes title_org.
                sql = "create view musiccontent as select musics._id as _id, musics.path as musicfile_path, musics.exist as musicfile_exist, musics.offset as offset, musics.title as title, musics.title_sort as title_sort, musics.title_kana as title_kana, musics.title_kana_sort as title_kana_sort, musics.mediastore_title as title_org, musics.mediastore_title_sort as title_org_sort, musics.artist as artist, musics.artist_sort as artist_sort, musics.artist_kana as artist_kana, musics.artist_kana_sort as artist_kana_sort, musics.mediastore_artist as artist_org, musics.mediastore_artist_sort as artist_org_sort, musics.mediastore_album as album, musics.mediastore_album_sort as album_sort, musics.mediastore_album_key as album_key, musics.mediastore_track as track_no, musics.mediastore_album_art as album_art, linkinfo._id as link_id, linkinfo.time as link_date, linkinfo.manual as link_manual, linkinfo.lid as lyric_id, lyrics.type as lyric_type, lyrics.title as lyric_title, lyrics.title_kana as lyric_title_kana, lyrics.artist as lyric_artist, lyrics.artist_kana as lyric_artist_kana, lyrics.album as lyric_album, lyrics.tieup as lyric_tieup from musics left outer join linkinfo on musics.path = linkinfo.path left outer join lyrics on linkinfo.lid = lyrics.cid";
                break;
            case "lyriccontent":
                // Starts from lyrics, so every lyric appears. lyric_favorite is the text '1' when
                // a favorite row exists and '0' otherwise, and lyric_favorite_order is that
                // favorite's _id.
                sql = "create view lyriccontent as select lyrics.cid as lyric_id, lyrics.type as lyric_type, lyrics.title as lyric_title, lyrics.title_kana as lyric_title_kana, lyrics.artist as lyric_artist, lyrics.artist_kana as lyric_artist_kana, lyrics.album as lyric_album, lyrics.tieup as lyric_tieup, favorite._id as lyric_favorite_order, case when favorite.cid is null then '0' else '1' end as lyric_favorite, linkinfo.time as link_date, linkinfo.manual as link_manual, musics._id as _id, musics.path as musicfile_path, musics.exist as musicfile_exist, musics.offset as offset, musics.title as title, musics.title_sort as title_sort, musics.title_kana as title_kana, musics.title_kana_sort as title_kana_sort, musics.mediastore_title as title_org, musics.artist as artist, musics.artist_sort as artist_sort, musics.artist_kana as artist_kana, musics.artist_kana_sort as artist_kana_sort, musics.mediastore_artist as artist_org, musics.mediastore_album as album, musics.mediastore_album_sort as album_sort, musics.mediastore_album_key as album_key, musics.mediastore_track as track_no, musics.mediastore_album_art as album_art from lyrics left outer join favorite on lyrics.cid = favorite.cid left outer join linkinfo on lyrics.cid = linkinfo.lid left outer join musics on linkinfo.path = musics.path";
                break;
            case "playingcontent":
                // The where clause on musics.exist = 1 also drops playlist entries whose path has
                // no musics row, because exist is then null. For example, an entry for "/gone.mp3"
                // that is absent from musics is filtered out.
                sql = "create view playingcontent as select playinglist._id as _id, playinglist.pid as player_id, playinglist.path as musicfile_path, playinglist.position as position, playinglist.state as state, musics.exist as musicfile_exist, musics.offset as offset, musics.title as title, musics.title_sort as title_sort, musics.title_kana as title_kana, musics.title_kana_sort as title_kana_sort, musics.mediastore_title as title_org, musics.artist as artist, musics.artist_sort as artist_sort, musics.artist_kana as artist_kana, musics.artist_kana_sort as artist_kana_sort, musics.mediastore_artist as artist_org, musics.mediastore_album as album, musics.mediastore_album_sort as album_sort, musics.mediastore_album_key as album_key, musics.mediastore_track as track_no, musics.mediastore_album_art as album_art, linkinfo.lid as lyric_id, lyrics.type as lyric_type, lyrics.tieup as tieup from playinglist left outer join musics on playinglist.path = musics.path left outer join linkinfo on musics.path = linkinfo.path left outer join lyrics on linkinfo.lid = lyrics.cid where musics.exist = 1";
                break;
            default:
                break;
        }

        return sql;
    }
}

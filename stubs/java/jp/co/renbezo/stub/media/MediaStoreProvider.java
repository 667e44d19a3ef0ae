/*
 * Stand-in for the platform's MediaStore provider (authority "media"), for hosts that have none
 * (Robolectric). It keeps what it is handed in its own SQLite database and answers from that:
 * audio files (content://media/external/audio/media), albums with their art (.../audio/albums),
 * playlists and their members (.../audio/playlists, .../audio/playlists/#/members), images
 * (.../images/media) and the media scanner state (content://media/none/media_scanner).
 * Not declared in the manifest: the host registers it (see src/start/java/jp/co/renbezo/jml/start/MediaStoreFixture).
 */
package jp.co.renbezo.stub.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * MediaStore の代わりの ContentProvider (テストホスト用の代用品).
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUMS_ID = 4;
    private static final int PLAYLISTS = 5;
    private static final int PLAYLISTS_ID = 6;
    private static final int MEMBERS = 7;
    private static final int MEMBERS_ID = 8;
    private static final int IMAGES = 9;
    private static final int IMAGES_ID = 10;
    private static final int SCANNER = 11;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // 固定の名前を "*" より先に登録する(UriMatcher は先に登録した候補から選ぶ)
        MATCHER.addURI(AUTHORITY, "none/media_scanner", SCANNER);
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUMS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLISTS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", MEMBERS_ID);
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGES_ID);
    }

    /** プレイリストの曲: 登録行と曲の列を合わせたもの */
    private static final String MEMBERS_TABLE = "(SELECT m._id AS _id, m.audio_id AS audio_id,"
            + " m.playlist_id AS playlist_id, m.play_order AS play_order, a._data AS _data,"
            + " a._display_name AS _display_name, a.title AS title, a.artist AS artist,"
            + " a.album AS album, a.album_key AS album_key, a.album_id AS album_id,"
            + " a.track AS track, a.duration AS duration, a.is_music AS is_music"
            + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "stub_media_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, artist TEXT, album TEXT, album_key TEXT,"
                        + " album_id INTEGER, track INTEGER DEFAULT 0, duration INTEGER DEFAULT 0,"
                        + " composer TEXT, year INTEGER, is_music INTEGER DEFAULT 1, mime_type TEXT,"
                        + " _size INTEGER, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT,"
                        + " album_key TEXT UNIQUE, artist TEXT, album_art TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " orientation INTEGER DEFAULT 0, mime_type TEXT, _size INTEGER)");
                db.execSQL("CREATE TABLE media_scanner (volume TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
        case AUDIO_ID:
        case IMAGES_ID:
            return queryString(uri, "mime_type");
        default:
            // Directory URIs and rows of other tables get null in this stub, while the platform's
            // MediaStore answers them with content types such as vnd.android.cursor.dir/audio.
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        String table = table(match, uri);
        Selection where = new Selection(match, uri, selection, selectionArgs);
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where.text, where.args,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        switch (match) {
        case AUDIO:
            fillFileColumns(row, now);
            if (!row.containsKey("title")) {
                row.put("title", stripExtension(row.getAsString("_display_name")));
            }
            if (row.getAsString("album") != null && !row.containsKey("album_key")) {
                String key = MediaStore.Audio.keyFor(row.getAsString("album"));
                // この環境の照合順序はかな等に鍵を作らない: そのときはアルバム名そのものを鍵にする
                row.put("album_key", key == null || key.isEmpty() ? row.getAsString("album") : key);
            }
            if (row.getAsString("album_key") != null && !row.containsKey("album_id")) {
                row.put("album_id", albumId(db, row));
            }
            break;
        case IMAGES:
            fillFileColumns(row, now);
            String data = row.getAsString("_data");
            if (data != null && !row.containsKey("bucket_id")) {
                File parent = new File(data).getParentFile();
                row.put("bucket_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
                row.put("bucket_display_name", parent.getName());
            }
            break;
        case PLAYLISTS:
            if (!row.containsKey("date_added")) {
                row.put("date_added", now);
            }
            row.put("date_modified", now);
            break;
        case MEMBERS:
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
            break;
        case ALBUMS:
        case SCANNER:
            break;
        default:
            throw new UnsupportedOperationException("insert " + uri);
        }
        long id = db.insert(writeTable(match, uri), null, row);
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        Selection where = new Selection(match, uri, selection, selectionArgs);
        // プレイリストの曲は登録行を更新する(値の名前に書かれた式もそのまま SQL に入る)
        int count = helper.getWritableDatabase().update(writeTable(match, uri), values, where.text, where.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        Selection where = new Selection(match, uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            if (match == PLAYLISTS || match == PLAYLISTS_ID) {
                db.execSQL("DELETE FROM audio_playlists_map WHERE playlist_id IN (SELECT _id FROM playlists"
                        + (where.text == null ? "" : " WHERE " + where.text) + ")",
                        where.args == null ? new Object[0] : where.args);
            } else if (match == AUDIO || match == AUDIO_ID) {
                db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id IN (SELECT _id FROM audio"
                        + (where.text == null ? "" : " WHERE " + where.text) + ")",
                        where.args == null ? new Object[0] : where.args);
            }
            // Only rows are removed; the platform's MediaStore also deletes the media file on disk
            // when an audio or image row is deleted, while this stub leaves the file in place.
            count = db.delete(writeTable(match, uri), where.text, where.args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * 曲・画像のファイルを開く(サムネイル読み込み用)
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != AUDIO_ID && match != IMAGES_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        String path = queryString(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode argument is ignored and the file is always opened read-only, while the
        // platform's MediaStore honours write modes.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private String table(int match, Uri uri) {
        if (match == MEMBERS || match == MEMBERS_ID) {
            return MEMBERS_TABLE;
        }
        return writeTable(match, uri);
    }

    private static String writeTable(int match, Uri uri) {
        switch (match) {
        case AUDIO:
        case AUDIO_ID:
            return "audio";
        case ALBUMS:
        case ALBUMS_ID:
            return "albums";
        case PLAYLISTS:
        case PLAYLISTS_ID:
            return "playlists";
        case MEMBERS:
        case MEMBERS_ID:
            return "audio_playlists_map";
        case IMAGES:
        case IMAGES_ID:
            return "images";
        case SCANNER:
            return "media_scanner";
        default:
            throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    private String queryString(Uri uri, String column) {
        Cursor cursor = query(uri, new String[] { column }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** アルバムの行を探し、なければ作る */
    private static long albumId(SQLiteDatabase db, ContentValues audio) {
        String key = audio.getAsString("album_key");
        Cursor cursor = db.query("albums", new String[] { "_id" }, "album_key = ?", new String[] { key },
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues album = new ContentValues();
        album.put("album", audio.getAsString("album"));
        album.put("album_key", key);
        album.put("artist", audio.getAsString("artist"));
        return db.insert("albums", null, album);
    }

    private static void fillFileColumns(ContentValues row, long now) {
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            if (!row.containsKey("_display_name")) {
                row.put("_display_name", file.getName());
            }
            if (!row.containsKey("_size")) {
                row.put("_size", file.length());
            }
        }
        if (!row.containsKey("date_added")) {
            row.put("date_added", now);
        }
        if (!row.containsKey("date_modified")) {
            row.put("date_modified", now);
        }
    }

    private static String stripExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * 呼び出し側の条件に、URI の id やプレイリストを足したもの
     */
    private static final class Selection {
        final String text;
        final String[] args;

        Selection(int match, Uri uri, String selection, String[] selectionArgs) {
            List<String> extraArgs = new ArrayList<String>();
            String extra = null;
            if (match == MEMBERS || match == MEMBERS_ID) {
                extra = "playlist_id = ?";
                extraArgs.add(uri.getPathSegments().get(3));
            }
            switch (match) {
            case AUDIO_ID:
            case ALBUMS_ID:
            case PLAYLISTS_ID:
            case IMAGES_ID:
            case MEMBERS_ID:
                extra = extra == null ? "_id = ?" : extra + " AND _id = ?";
                extraArgs.add(uri.getLastPathSegment());
                break;
            default:
                break;
            }
            if (extra == null) {
                text = selection;
                args = selectionArgs;
            } else {
                text = selection == null || selection.isEmpty() ? extra : extra + " AND (" + selection + ")";
                if (selectionArgs != null) {
                    extraArgs.addAll(Arrays.asList(selectionArgs));
                }
                args = extraArgs.toArray(new String[0]);
            }
        }
    }
}

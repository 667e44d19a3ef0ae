/*
 * Keeps the app's musics table in step with the device MediaStore and serves reads and single-row
 * updates on it. updateFromMediaStore compares the MediaStore music count and newest added and
 * modified times with values saved in AppPreferences, and syncMusicsWithMediaStore calls it, then
 * inserts or refreshes one row per existing file path and copies album art across. Title and
 * artist columns carry an input kind: 1 for MediaStore values, 2 for values from a linked lyrics
 * entry, 3 for values written by updateMusicInfo. The bulk updates skip rows whose stored kind is
 * above a bound limit, so a stored kind 3 is never lowered by sync or lyric linking. Every
 * database write holds the shared helper's monitor while it gets the writable database and writes,
 * and the missingFile flag keeps its value across sync calls.
 */
package jp.co.renbezo.jml.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.TextNormalizer;

/**
 * Data access for the musics table; getHelper, query and executeStatement come from
 * DatabaseAccess, and the Context feeds the ContentResolver and AppPreferences calls.
 */
public final class MusicDao extends DatabaseAccess {

    private final Context context;
    /**
     * Set to true whenever a sync meets a MediaStore row with no path or with a path that is not a
     * regular file; nothing here sets it back to false, so once raised it stays true for the life
     * of this object.
     */
    private boolean missingFile = false;

    /**
     * Artist naming read from the musics table, used to give MediaStore rows with exactly the same
     * artist string the spelling and readings already stored at kind 2 or 3.
     */
    private class ArtistEntry {
        final int inputKind;
        final String artist;
        final String artistSort;
        final String artistKana;
        final String artistKanaSort;

        private ArtistEntry(int inputKind, String artist, String artistSort, String artistKana, String artistKanaSort) {
            this.inputKind = inputKind;
            this.artist = artist;
            this.artistSort = artistSort;
            this.artistKana = artistKana;
            this.artistKanaSort = artistKanaSort;
        }
    }

    public MusicDao(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Checks whether the MediaStore music list changed since the last check and stores the new state.
     */
    public boolean updateFromMediaStore() {
        // Any of the three checks below can set this; a check that throws leaves earlier results
        // in place, and the other checks still run.
        boolean updateFlg = false;

        final ContentResolver cr = this.context.getContentResolver();
        if (cr != null) {
            Cursor cursor = null;
            try {
                // The values saved by the previous call are the baseline; the new values are saved
                // as soon as a change is seen, so a second call with no MediaStore change returns
                // false.
                int musicNumber = AppPreferences.getMediaStoreMusicNumber(context);
                long dateAddEpochTime = AppPreferences.getMediaStoreDateAddEpochTime(context);
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.DATE_ADDED}, "is_music = ?",
                        new String[]{String.valueOf(1)}, "date_added DESC");
                if (cursor != null) {
                    // Any difference counts, so removals are caught as well as additions: stored
                    // 120 and current 118 saves 118 and sets the flag.
                    if (musicNumber != cursor.getCount()) {
                        AppPreferences.setMediaStoreMusicNumber(context,
                                cursor.getCount());
                        updateFlg = true;
                    }
                    // 1番上は必ず最新日
                    if (cursor.moveToFirst()) {
                        long dateAddSec = Long.parseLong(cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
                        // Only a newer time is saved: stored 500 and a top row of 800 saves 800,
                        // while a top row of 400 after deletions leaves 500 in place and the flag
                        // unchanged by this check.
                        if (dateAddEpochTime < dateAddSec) {
                            AppPreferences.setMediaStoreDateAddEpochTime(context,
                                    dateAddSec);
                            updateFlg = true;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures such as a NumberFormatException from parseLong on a null column are
                // only logged, so the call still returns a result and the modification check still
                // runs.
                DebugLog.logError(getClass().getSimpleName(), "1 : " + e.toString());
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        DebugLog.logError(getClass().getSimpleName(), "2 : " + e.toString());
                    }
                }
            }
        }

        // A second query for the newest modification time catches a file changed in place, where
        // neither the count nor the newest added time moves.
        if (cr != null) {
            Cursor cursor = null;
            try {
                long dateModEpochTime = AppPreferences.getMediaStoreDateModEpochTime(context);
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.DATE_MODIFIED}, "is_music = ?",
                        new String[]{String.valueOf(1)}, "date_modified DESC");
                // An empty result leaves the stored modification time and the flag as they are.
                if (cursor != null && cursor.moveToFirst()) {
                    long dateModSec = Long.parseLong(cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)));
                    if (dateModEpochTime < dateModSec) {
                        AppPreferences.setMediaStoreDateModEpochTime(context, dateModSec);
                        updateFlg = true;
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(getClass().getSimpleName(), "3 : " + e.toString());
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        DebugLog.logError(getClass().getSimpleName(), "4 : " + e.toString());
                    }
                }
            }
        }
        return updateFlg;
    }

    /**
     * Copies the MediaStore music entries and album arts into the musics table.
     */
    public boolean syncMusicsWithMediaStore() {
        // Refreshes the stored MediaStore baseline; its return value is ignored, so a sync always
        // runs in full.
        updateFromMediaStore();
        final ContentResolver cr = this.context.getContentResolver();
        // Reads path, tags, album key and track for every row MediaStore flags as music; a null
        // cursor makes the sync return false before anything is written.
        final Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "title", "artist", "album_key", "album", "track"}, "is_music = ?",
                new String[]{String.valueOf(1)}, null);
        if (cursor == null) {
            return false;
        }
        // Album art comes from a separate album query and is matched to musics rows later by the
        // encoded album key; a null album cursor only skips that pass.
        final Cursor albumCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"album_key", "album_art"}, null, null, null);
        try {
            // Loaded before the lock is taken: one entry per artist string among rows at artist
            // kind 2 or 3, so lyric-derived and user-edited artist readings carry over to new and
            // refreshed rows.
            List<ArtistEntry> artistEntries = loadArtistsByInputKind(new int[]{2, 3});

            MusicDatabaseHelper db = super.getHelper();
            synchronized (db) {
                SQLiteDatabase writableDB;
                try {
                    writableDB = db.getWritableDatabase();
                } catch (SQLiteException e) {
                    DebugLog.logError(getClass().getSimpleName(), e.toString());
                    return false;
                }
                // Every row is first marked absent; each path still found in MediaStore gets exist
                // = 1 back from the insert or the refresh below, so after a full pass exist = 0
                // marks rows whose file no longer appears.
                final ContentValues values = new ContentValues();
                values.put("exist", 0);
                writableDB.update("musics", values, null, null);
                writableDB.beginTransaction();
                try {
                    // A new row starts with play count and offset 0, title kind 1, and the same
                    // MediaStore values in both the editable and the mediastore_ columns; with
                    // insert or ignore a row blocked by a constraint is left as it is.
                    SQLiteStatement insertStatement = writableDB.compileStatement("insert or ignore into musics (path, exist, playcount, offset, title_input_kind, title, title_sort, title_kana, title_kana_sort, artist_input_kind, artist, artist_sort, artist_kana, artist_kana_sort, mediastore_title, mediastore_title_sort, mediastore_artist, mediastore_artist_sort, mediastore_album_key, mediastore_album, mediastore_album_sort, mediastore_track, mediastore_album_art, gsb_last_url) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                    SQLiteStatement mediaStoreStatement = writableDB.compileStatement("update musics set exist = ?, mediastore_title = ?, mediastore_title_sort = ?, mediastore_artist = ?, mediastore_artist_sort = ?, mediastore_album_key = ?, mediastore_album = ?, mediastore_album_sort = ?, mediastore_track = ? where path = ?;");
                    // The kind guards: the title refresh is bound with limit 1, so it touches only
                    // rows still at title kind 1; the artist refresh is bound with the kind k
                    // looked up for this artist and touches rows at kind k or below.
                    SQLiteStatement titleStatement = writableDB.compileStatement("update musics set title_input_kind = ?, title = ?, title_sort = ?, title_kana = ?, title_kana_sort = ? where path = ? and title_input_kind <= ?;");
                    SQLiteStatement artistStatement = writableDB.compileStatement("update musics set artist_input_kind = ?, artist = ?, artist_sort = ?, artist_kana = ?, artist_kana_sort = ? where path = ? and artist_input_kind <= ?;");
                    if (cursor.moveToFirst()) {
                        int pathIndex = cursor.getColumnIndex("_data");
                        int titleIndex = cursor.getColumnIndex("title");
                        int artistIndex = cursor.getColumnIndex("artist");
                        int albumKeyIndex = cursor.getColumnIndex("album_key");
                        int albumIndex = cursor.getColumnIndex("album");
                        int trackIndex = cursor.getColumnIndex("track");
                        do {
                            final String path = cursor.getString(pathIndex);
                            // Rows without a usable file are not written, so an existing musics
                            // row for them stays at exist = 0.
                            if (path == null) {
                                this.missingFile = true;
                                continue;
                            }
                            final File file = new File(path);
                            if (!file.isFile()) {
                                this.missingFile = true;
                                continue;
                            }
                            String title = cursor.getString(titleIndex);
                            // An empty or missing tag title falls back to the file name, e.g.
                            // "/music/a.mp3" gives "a.mp3".
                            if (title == null || title.length() == 0) {
                                title = file.getName();
                            }
                            // The sort key is derived from the title text and also serves as the
                            // kana sort key, since MediaStore supplies no separate reading.
                            String titleSort = KanaNormalizer.toIndexKey(title);
                            String artist = cursor.getString(artistIndex);
                            if (artist == null || artist.length() == 0) {
                                artist = "<unknown>";
                            }

                            int artistInputKind = 1;
                            String artistSort = null;
                            String artistKana = null;
                            String artistKanaSort = null;
                            // The first cached entry whose artist string is exactly equal wins;
                            // the comparison is case-sensitive.
                            for (ArtistEntry entry : artistEntries) {
                                if (entry.artist.equals(artist)) {
                                    artistInputKind = entry.inputKind;
                                    artistSort = entry.artistSort;
                                    artistKana = entry.artistKana;
                                    artistKanaSort = entry.artistKanaSort;
                                    break;
                                }
                            }
                            // An entry with any null reading column is not used: the artist then
                            // falls back to kind 1, with the tag text as its own reading and a
                            // derived sort key, the same as for an artist with no entry at all.
                            if (artistSort == null || artistKana == null || artistKanaSort == null) {
                                artistKanaSort = KanaNormalizer.toIndexKey(artist);
                                artistSort = artistKanaSort;
                                artistInputKind = 1;
                                artistKana = artist;
                            }

                            // The MediaStore album key is stored Base64-encoded without line
                            // breaks, from its bytes in the platform default charset; the
                            // album-art pass encodes the same way so the keys compare equal, and a
                            // null key encodes as the empty string.
                            String albumKey = Base64.encodeToString(
                                    TextNormalizer.nullToEmpty(cursor.getString(albumKeyIndex)).getBytes(), Base64.NO_WRAP);
                            String album = cursor.getString(albumIndex);
                            String albumSort = KanaNormalizer.toIndexKey(album);
                            long track = cursor.getLong(trackIndex);

                            // bindString rejects null with an IllegalArgumentException, so every
                            // string passes through nullToEmpty; the bind positions follow the
                            // column list of the insert statement.
                            insertStatement.bindString(1, TextNormalizer.nullToEmpty(path));
                            insertStatement.bindLong(2, 1L);
                            insertStatement.bindLong(3, 0L);
                            insertStatement.bindLong(4, 0L);
                            insertStatement.bindLong(5, 1L);
                            insertStatement.bindString(6, TextNormalizer.nullToEmpty(title));
                            insertStatement.bindString(7, TextNormalizer.nullToEmpty(titleSort));
                            insertStatement.bindString(8, TextNormalizer.nullToEmpty(title));
                            insertStatement.bindString(9, TextNormalizer.nullToEmpty(titleSort));
                            // The kind may be 2 or 3 when a cached entry matched, so a new row can
                            // start out with lyric-derived or user-edited artist readings.
                            insertStatement.bindLong(10, artistInputKind);
                            insertStatement.bindString(11, TextNormalizer.nullToEmpty(artist));
                            insertStatement.bindString(12, TextNormalizer.nullToEmpty(artistSort));
                            insertStatement.bindString(13, TextNormalizer.nullToEmpty(artistKana));
                            insertStatement.bindString(14, TextNormalizer.nullToEmpty(artistKanaSort));
                            insertStatement.bindString(15, TextNormalizer.nullToEmpty(title));
                            insertStatement.bindString(16, TextNormalizer.nullToEmpty(titleSort));
                            insertStatement.bindString(17, TextNormalizer.nullToEmpty(artist));
                            insertStatement.bindString(18, TextNormalizer.nullToEmpty(artistSort));
                            insertStatement.bindString(19, TextNormalizer.nullToEmpty(albumKey));
                            insertStatement.bindString(20, TextNormalizer.nullToEmpty(album));
                            insertStatement.bindString(21, TextNormalizer.nullToEmpty(albumSort));
                            insertStatement.bindLong(22, track);
                            // mediastore_album_art is filled in by the album pass below;
                            // gsb_last_url starts out empty.
                            insertStatement.bindString(23, "");
                            insertStatement.bindString(24, "");
                            // Already registered: refresh the MediaStore columns instead
                            if (insertStatement.executeInsert() < 0L) {
                                // executeInsert gives -1 when no row was inserted; the three
                                // updates then find the existing row by path, and this first one
                                // restores exist = 1 and the mediastore_ columns with no kind
                                // guard.
                                mediaStoreStatement.bindLong(1, 1L);
                                mediaStoreStatement.bindString(2, TextNormalizer.nullToEmpty(title));
                                mediaStoreStatement.bindString(3, TextNormalizer.nullToEmpty(titleSort));
                                mediaStoreStatement.bindString(4, TextNormalizer.nullToEmpty(artist));
                                mediaStoreStatement.bindString(5, TextNormalizer.nullToEmpty(artistSort));
                                mediaStoreStatement.bindString(6, TextNormalizer.nullToEmpty(albumKey));
                                mediaStoreStatement.bindString(7, TextNormalizer.nullToEmpty(album));
                                mediaStoreStatement.bindString(8, TextNormalizer.nullToEmpty(albumSort));
                                mediaStoreStatement.bindLong(9, track);
                                mediaStoreStatement.bindString(10, TextNormalizer.nullToEmpty(path));
                                executeStatement(mediaStoreStatement);

                                // Writes the MediaStore title at kind 1 only where the stored
                                // title kind is at most 1, so lyric-linked (2) and user-edited (3)
                                // titles stay.
                                titleStatement.bindLong(1, 1L);
                                titleStatement.bindString(2, TextNormalizer.nullToEmpty(title));
                                titleStatement.bindString(3, TextNormalizer.nullToEmpty(titleSort));
                                titleStatement.bindString(4, TextNormalizer.nullToEmpty(title));
                                titleStatement.bindString(5, TextNormalizer.nullToEmpty(titleSort));
                                titleStatement.bindString(6, TextNormalizer.nullToEmpty(path));
                                titleStatement.bindLong(7, 1L);
                                executeStatement(titleStatement);

                                // Example: a cached kind 3 entry for this artist writes its
                                // readings over rows at kind 3 or below; with the kind 1 fallback,
                                // only rows still at kind 1 change.
                                artistStatement.bindLong(1, artistInputKind);
                                artistStatement.bindString(2, TextNormalizer.nullToEmpty(artist));
                                artistStatement.bindString(3, TextNormalizer.nullToEmpty(artistSort));
                                artistStatement.bindString(4, TextNormalizer.nullToEmpty(artistKana));
                                artistStatement.bindString(5, TextNormalizer.nullToEmpty(artistKanaSort));
                                artistStatement.bindString(6, TextNormalizer.nullToEmpty(path));
                                artistStatement.bindLong(7, artistInputKind);
                                executeStatement(artistStatement);
                            }
                        } while (cursor.moveToNext());
                    }

                    // For each MediaStore album, sets the art path on every musics row with the
                    // same encoded key, rows marked absent included.
                    SQLiteStatement albumArtStatement = writableDB.compileStatement("update musics set mediastore_album_art = ? where mediastore_album_key = ?;");
                    if (albumCursor != null && albumCursor.moveToFirst()) {
                        int albumKeyIndex = albumCursor.getColumnIndex("album_key");
                        int albumArtIndex = albumCursor.getColumnIndex("album_art");
                        do {
                            albumArtStatement.bindString(1, TextNormalizer.nullToEmpty(albumCursor.getString(albumArtIndex)));
                            albumArtStatement.bindString(2, TextNormalizer.nullToEmpty(Base64.encodeToString(
                                    TextNormalizer.nullToEmpty(albumCursor.getString(albumKeyIndex)).getBytes(), Base64.NO_WRAP)));
                            executeStatement(albumArtStatement);
                        } while (albumCursor.moveToNext());
                    }
                    // Success is marked only after both passes, so a thrown SQLiteException or
                    // IllegalArgumentException rolls back every insert and refresh at
                    // endTransaction and the method returns false.
                    writableDB.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    DebugLog.logError(getClass().getSimpleName(), e.toString());
                    return false;
                } catch (IllegalArgumentException e) {
                    DebugLog.logError(getClass().getSimpleName(), e.toString());
                    return false;
                } finally {
                    writableDB.endTransaction();
                }
            }
        } finally {
            // Both cursors are closed on every exit once they are open, including the early
            // returns inside the lock.
            cursor.close();
            if (albumCursor != null) {
                albumCursor.close();
            }
        }
        return true;
    }

    public int getExistCount() {
        int count = 0;
        // count(_id) over rows marked present by sync; 0 when the query yields no cursor.
        final Cursor cursor = queryMusics(new String[] { "count(_id)" }, "exist = ?",
         new String[] { String.valueOf(1) }, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    public long getTotalPlayCount() {
        long count = 0;
        // Sums over every row, present or not; on an empty table the sum is NULL, which reads as
        // 0.
        final Cursor cursor = queryMusics(new String[] { "sum(playcount)" }, null, null, null, null, null, null);
        if (cursor == null) {
            return count;
        }
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    public boolean incrementPlayCount(String path) {
        boolean successFlg = false;
        // Reads the current count first, both to confirm that the row exists and to compute the
        // new value, e.g. 4 becomes 5.
        final Cursor cursor = queryMusics(new String[] { "playcount" }, "path = ?",
         new String[] { path }, null, null, null, null);
        if (cursor == null) {
            DebugLog.logError(getClass().getSimpleName(), "PlayCount Update Failed. failed select.[" + path + "]");
            return successFlg;
        }
        try {
            if (!cursor.moveToFirst()) {
                DebugLog.logError(getClass().getSimpleName(), "PlayCount Update Failed. no data.[" + path + "]");
                return successFlg;
            }
            MusicDatabaseHelper helper = super.getHelper();
            synchronized (helper) {
                SQLiteDatabase db;
                try {
                    db = helper.getWritableDatabase();
                } catch (SQLiteException e) {
                    DebugLog.logError(getClass().getSimpleName(), "PlayCount Update Failed. failed get writableDB.[" + path + "]");
                    DebugLog.logError(getClass().getSimpleName(), e.toString());
                    return successFlg;
                }
                final ContentValues values = new ContentValues();
                values.put("playcount", cursor.getInt(0) + 1);
                // Zero changed rows counts as failure and leaves successFlg false.
                if (db.update("musics", values, "path = ?",
                 new String[] { path }) == 0) {
                    DebugLog.logError(getClass().getSimpleName(), "PlayCount Update Failed. failed update.[" + path + "]");
                    return successFlg;
                }
                successFlg = true;
            }
        } finally {
            cursor.close();
        }
        return successFlg;
    }

    /**
     * Overwrites the offset of the row with this path with no range check; returns false when the
     * database cannot be opened or no row has the path.
     */
    public boolean updateSyncOffset(String path, int offset) {
        boolean successFlg = false;
        MusicDatabaseHelper helper = super.getHelper();
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), "SyncOffset Update Failed. failed get writableDB.[" + path + "]");
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return successFlg;
            }

            final ContentValues values = new ContentValues();
            values.put("offset", offset);
            if (db.update("musics", values, "path = ?", new String[] { path }) == 0) {
                DebugLog.logError(getClass().getSimpleName(), "SyncOffset Update Failed. no data.[" + path + "]");
                return successFlg;
            }
            successFlg = true;
        }
        return successFlg;
    }

    /**
     * Returns 0 both for a stored offset of 0 and for an unknown path or a failed query, so
     * callers cannot tell these apart.
     */
    public int getOffset(String musicPath) {
        int result = 0;
        final Cursor cursor = queryMusics(new String[] { "offset" },
         "path = ?", new String[] { musicPath }, null, null, null, null);
        if (cursor == null) {
            return result;
        }
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("offset"));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public int countMusicsWithLyrics() {
        int result = 0;
        // Counts distinct music paths in musiccontent with musicfile_exist = 1 and lyric_type
        // above 16; grouping by path makes getCount the number of groups, not of joined rows.
        Cursor cursor = queryMusicContent(
                new String[]{"_id"},
                "musicfile_exist = ? and lyric_type > ?",
                new String[]{
                        String.valueOf(1),
                        String.valueOf(16)
                },
                "musicfile_path", null, null, null
        );
        if (cursor == null) {
            return result;
        }
        try {
            result = cursor.getCount();
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Keeps only the kinds 1, 2 and 3 from the input and drops other values; {2, 3} gives the
     * arguments "2" and "3". With no kinds left it returns an empty list without a query.
     */
    private List<ArtistEntry> loadArtistsByInputKind(int[] inputKinds) {
        List<ArtistEntry> artistEntries;
        int artistInputKindCount = 0;
        String[] inputKindsStrings = new String[inputKinds.length];
        for (int inputKind : inputKinds) {
            switch (inputKind) {
                case 1 :
                case 2 :
                case 3 :
                    inputKindsStrings[artistInputKindCount] = String.valueOf(inputKind);
                    artistInputKindCount++;
                    break;
            }
        }
        if (artistInputKindCount == 0) {
            artistEntries = new ArrayList<ArtistEntry>();
        } else {
            String musicsSelection =
                    "artist_input_kind in (" + Placeholders.buildPlaceholders(artistInputKindCount) + ")";

            // Grouped by artist, so there is one entry per distinct artist string; the other
            // columns come from one row of that group chosen by SQLite.
            Cursor c = queryMusics(new String[]{"artist_input_kind", "artist", "artist_sort", "artist_kana", "artist_kana_sort"},
                    musicsSelection,
                    inputKindsStrings,
                    "artist",
                    null,
                    null,
                    null
            );

            // A failed query yields an empty list, so callers always get a non-null list to loop
            // over.
            if (c == null) {
                artistEntries = new ArrayList<ArtistEntry>();
                return artistEntries;
            }
            artistEntries = new ArrayList<ArtistEntry>(c.getCount());
            if (c.moveToFirst()) {
                int inputKind;
                String artist;
                String artistSort;
                String artistKana;
                String artistKanaSort;

                int artistInputKindIndex = c.getColumnIndex("artist_input_kind");
                int artistIndex = c.getColumnIndex("artist");
                int artistSortIndex = c.getColumnIndex("artist_sort");
                int artistKanaIndex = c.getColumnIndex("artist_kana");
                int artistKanaSortIndex = c.getColumnIndex("artist_kana_sort");
                do {
                    inputKind = c.getInt(artistInputKindIndex);
                    artist = c.getString(artistIndex);
                    artistSort = c.getString(artistSortIndex);
                    artistKana = c.getString(artistKanaIndex);
                    artistKanaSort = c.getString(artistKanaSortIndex);
                    artistEntries.add(new ArtistEntry(
                            inputKind,
                            artist,
                            artistSort,
                            artistKana,
                            artistKanaSort
                    ));
                } while (c.moveToNext());
            }
            c.close();
        }
        return artistEntries;
    }

    /**
     * Plain query on the musics table; the arguments go straight to the inherited query.
     */
    Cursor queryMusics(String[] columns, String selection, String[] selectionArgs,
                              String groupBy, String having, String orderBy, String limit) {
        return query("musics", columns, selection, selectionArgs, groupBy, having,
         orderBy, limit);
    }

    /**
     * A musics row appears once per joined link and lyrics row, or once with NULL link and lyrics
     * columns when it has no link; updateTitlesAndArtists counts links on this basis.
     */
    Cursor queryMusicsWithLinks(String[] columns, String selection, String[] selectionArgs,
                                String groupBy, String having, String orderBy, String limit) {
        // musicsとlinkinfoとlyricsのテーブルを結合してデータ取得するための定義
        return query("musics left outer join linkinfo on musics.path = linkinfo.path left outer join lyrics on linkinfo.lid = lyrics.cid",
                columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
    }

    /**
     * Query on musiccontent with the same argument order as queryMusics.
     */
    public Cursor queryMusicContent(String[] columns, String selection, String[] selectionArgs,
                                    String groupBy, String having, String orderBy, String limit) {
        return query("musiccontent", columns, selection, selectionArgs, groupBy, having,
                orderBy, limit);
    }

    /**
     * Recomputes title and artist for the given paths from their single linked lyrics entry, or
     * else from the stored MediaStore copies; a null or empty list does nothing.
     */
    void updateTitlesAndArtists(List<String> fileList) {
        if (fileList == null || fileList.size() == 0) {
            return;
        }
        Cursor c;

        // 音楽ファイルに紐ついたLRCが1つの場合のみ曲情報を更新する
        String musicsSelection =
                "musics.path in (" + Placeholders.buildPlaceholders(fileList.size()) + ")";

        // Grouped by path, so there is one row per file; link_count counts its joined rows, and
        // the link and lyrics columns come from one of them.
        c = queryMusicsWithLinks(
                new String[]{
                        "musics.path as music_path",
                        "musics.mediastore_title as ms_title",
                        "musics.mediastore_title_sort as ms_title_sort",
                        "musics.mediastore_artist as ms_artist",
                        "musics.mediastore_artist_sort as ms_artist_sort",
                        "count(musics._id) as link_count",
                        "linkinfo._id as linkId",
                        "linkinfo.lid as lyrics_id",
                        "lyrics.title as lyrics_title",
                        "lyrics.title_kana as lyrics_title_kana",
                        "lyrics.artist as lyrics_artist",
                        "lyrics.artist_kana as lyrics_artist_kana"
                },
                musicsSelection,
                fileList.toArray(new String[0]),
                "musics.path",
                null,
                null,
                null
        );

        if (c == null) {
            return;
        }
        try {
            // Only kind 3 artists are loaded here, so just user-edited readings are spread to
            // other files by artist string.
            List<ArtistEntry> artistEntries = loadArtistsByInputKind(
                    new int[]{
                            3
                    }
            );

            MusicDatabaseHelper db = super.getHelper();
            synchronized (db) {
                SQLiteDatabase writableDB = null;
                try {
                    writableDB = db.getWritableDatabase();
                } catch (SQLiteException e) {
                    DebugLog.logError(getClass().getSimpleName(), e.toString());
                    return;
                }
                writableDB.beginTransaction();
                try {
                    String path;
                    int titleInputKind;
                    String title;
                    String titleSort;
                    String titleKana;
                    String titleKanaSort;
                    int artistInputKind;
                    String artist;
                    String artistSort;
                    String artistKana;
                    String artistKanaSort;
                    boolean hasTitleAndArtistInfo;
                    int pathIndex;
                    int mediaStoreTitleIndex;
                    int mediaStoreTitleSortIndex;
                    int mediaStoreArtistIndex;
                    int mediaStoreArtistSortIndex;
                    int linkCountIndex;
                    int lidLyricsInfoIdIndex;
                    int lidMusicInfoIdIndex;
                    int lidArtistIndex;
                    int lidArtistKanaIndex;
                    int lidTitleIndex;
                    int lidTitleKanaIndex;
                    SQLiteStatement mStatementForMusicInfo = writableDB.compileStatement("update musics set title_input_kind = ?, title = ?, title_sort = ?, title_kana = ?, title_kana_sort = ? where path = ? and title_input_kind <= ?;");
                    SQLiteStatement mStatementForMusicInfoArtist = writableDB.compileStatement("update musics set artist_input_kind = ?, artist = ?, artist_sort = ?, artist_kana = ?, artist_kana_sort = ? where path = ? and artist_input_kind <= ?;");
                    if (c.moveToFirst()) {
                        pathIndex = c.getColumnIndex("music_path");
                        mediaStoreTitleIndex = c.getColumnIndex("ms_title");
                        mediaStoreTitleSortIndex = c.getColumnIndex("ms_title_sort");
                        mediaStoreArtistIndex = c.getColumnIndex("ms_artist");
                        mediaStoreArtistSortIndex = c.getColumnIndex("ms_artist_sort");
                        linkCountIndex = c.getColumnIndex("link_count");
                        lidLyricsInfoIdIndex = c.getColumnIndex("linkId");
                        lidMusicInfoIdIndex = c.getColumnIndex("lyrics_id");
                        lidTitleIndex = c.getColumnIndex("lyrics_title");
                        lidTitleKanaIndex = c.getColumnIndex("lyrics_title_kana");
                        lidArtistIndex = c.getColumnIndex("lyrics_artist");
                        lidArtistKanaIndex = c.getColumnIndex("lyrics_artist_kana");
                        do {
                            path = c.getString(pathIndex);
                            // Cases: one link (one joined row) gives count 1 and a nonzero
                            // linkinfo id, so true unless the lid is -1; no link also gives count
                            // 1, because the left join keeps the row, but linkinfo._id is NULL and
                            // reads as 0, so false; two links give count 2, so false.
                            hasTitleAndArtistInfo = c.getInt(linkCountIndex) == 1 && c.getLong(lidMusicInfoIdIndex) != -1
                                    && c.getInt(lidLyricsInfoIdIndex) != 0;
                            if (hasTitleAndArtistInfo) {
                                title = c.getString(lidTitleIndex);
                                titleSort = KanaNormalizer.toIndexKey(title);
                                titleKana = c.getString(lidTitleKanaIndex);
                                titleKanaSort = KanaNormalizer.toIndexKey(titleKana);
                                artist = c.getString(lidArtistIndex);
                                artistSort = KanaNormalizer.toIndexKey(artist);
                                artistKana = c.getString(lidArtistKanaIndex);
                                artistKanaSort = KanaNormalizer.toIndexKey(artistKana);
                                titleInputKind = 2;
                                artistInputKind = 2;
                            } else {
                                // Otherwise the MediaStore copies are used at kind 1, with the
                                // plain text standing in as its own reading and sort key.
                                title = c.getString(mediaStoreTitleIndex);
                                titleSort = c.getString(mediaStoreTitleSortIndex);
                                titleKana = c.getString(mediaStoreTitleIndex);
                                titleKanaSort = c.getString(mediaStoreTitleSortIndex);
                                artist = c.getString(mediaStoreArtistIndex);
                                artistSort = c.getString(mediaStoreArtistSortIndex);
                                artistKana = c.getString(mediaStoreArtistIndex);
                                artistKanaSort = c.getString(mediaStoreArtistSortIndex);
                                titleInputKind = 1;
                                artistInputKind = 1;
                            }
                            // Every cached entry here is kind 3 and the current kind is 1 or 2, so
                            // a matching artist string always takes the user-edited readings; the
                            // first match ends the search.
                            for (ArtistEntry entry : artistEntries) {
                                if (entry.artist.equals(artist)) {
                                    if (artistInputKind < entry.inputKind) {
                                        artistInputKind = entry.inputKind;
                                        artistSort = entry.artistSort;
                                        artistKana = entry.artistKana;
                                        artistKanaSort = entry.artistKanaSort;
                                    }
                                    break;
                                }
                            }

                            mStatementForMusicInfo.bindLong(1, titleInputKind);
                            mStatementForMusicInfo.bindString(2, TextNormalizer.nullToEmpty(title));
                            mStatementForMusicInfo.bindString(3, TextNormalizer.nullToEmpty(titleSort));
                            mStatementForMusicInfo.bindString(4, TextNormalizer.nullToEmpty(titleKana));
                            mStatementForMusicInfo.bindString(5, TextNormalizer.nullToEmpty(titleKanaSort));
                            mStatementForMusicInfo.bindString(6, TextNormalizer.nullToEmpty(path));
                            // Limit 2 lets this overwrite kind 1 and kind 2 titles, so a title
                            // taken from a lyric that is no longer the single link goes back to
                            // the MediaStore title at kind 1, while kind 3 titles stay.
                            mStatementForMusicInfo.bindLong(7, 2L);
                            executeStatement(mStatementForMusicInfo);

                            // Update Artists
                            mStatementForMusicInfoArtist.bindLong(1, artistInputKind);
                            mStatementForMusicInfoArtist.bindString(2, TextNormalizer.nullToEmpty(artist));
                            mStatementForMusicInfoArtist.bindString(3, TextNormalizer.nullToEmpty(artistSort));
                            mStatementForMusicInfoArtist.bindString(4, TextNormalizer.nullToEmpty(artistKana));
                            mStatementForMusicInfoArtist.bindString(5, TextNormalizer.nullToEmpty(artistKanaSort));
                            mStatementForMusicInfoArtist.bindString(6, TextNormalizer.nullToEmpty(path));
                            // Same limit for artists; a kind 3 value taken from a cached entry is
                            // written over rows at kind 2 or below, raising them to kind 3.
                            mStatementForMusicInfoArtist.bindLong(7, 2L);
                            executeStatement(mStatementForMusicInfoArtist);
                        } while (c.moveToNext());
                    }
                    // Any SQLiteException before this point rolls back all rows of the batch at
                    // endTransaction.
                    writableDB.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    DebugLog.logError(getClass().getSimpleName(), e.toString());
                    return;
                } finally {
                    writableDB.endTransaction();
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * ユーザーが編集した曲情報(タイトル・アーティストとそのよみ)を保存する。<br />
     * 入力種別3で保存するため、再同期や歌詞リンクでは上書きされない。
     * @return 更新した行があればtrue
     */
    public boolean updateMusicInfo(String path, String title, String titleKana, String artist, String artistKana) {
        // This update has no kind guard, so it replaces whatever kind the row held; sort keys are
        // derived from the given title and readings by KanaNormalizer.
        final ContentValues values = new ContentValues();
        values.put("title_input_kind", 3);
        values.put("title", TextNormalizer.nullToEmpty(title));
        values.put("title_sort", TextNormalizer.nullToEmpty(KanaNormalizer.toIndexKey(title)));
        values.put("title_kana", TextNormalizer.nullToEmpty(titleKana));
        values.put("title_kana_sort", TextNormalizer.nullToEmpty(KanaNormalizer.toIndexKey(titleKana)));
        values.put("artist_input_kind", 3);
        values.put("artist", TextNormalizer.nullToEmpty(artist));
        values.put("artist_sort", TextNormalizer.nullToEmpty(KanaNormalizer.toIndexKey(artist)));
        values.put("artist_kana", TextNormalizer.nullToEmpty(artistKana));
        values.put("artist_kana_sort", TextNormalizer.nullToEmpty(KanaNormalizer.toIndexKey(artistKana)));
        MusicDatabaseHelper helper = super.getHelper();
        synchronized (helper) {
            try {
                return 0 < helper.getWritableDatabase().update("musics", values, "path = ?", new String[] { path });
            } catch (SQLiteException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return false;
            }
        }
    }

    public boolean updateGoogleSearchLastUrl(String path, String lastUrl) {
        boolean successFlg = false;
        // A null or empty path returns false without touching the database; a null URL is stored
        // as an empty string, which clears the value.
        if (path == null || path.length() <= 0) {
            return successFlg;
        }
        if (lastUrl == null) {
            lastUrl = "";
        }
        // The select only confirms that the row exists before the lock is taken; the value it
        // reads is not used.
        final Cursor cursor = queryMusics(new String[] { "gsb_last_url" },
         "path = ?", new String[] { path }, null, null, null, null);
        if (cursor == null) {
            DebugLog.logError(getClass().getSimpleName(), "Google Search Browser LastUrl Update Failed. failed select.[" + path + "]");
            return successFlg;
        }
        try {
            if (!cursor.moveToFirst()) {
                DebugLog.logError(getClass().getSimpleName(), "Google Search Browser LastUrl Update Failed. no data.[" + path + "]");
                return successFlg;
            }
            MusicDatabaseHelper helper = super.getHelper();
            synchronized (helper) {
                SQLiteDatabase db;
                try {
                    db = helper.getWritableDatabase();
                } catch (SQLiteException e) {
                    DebugLog.logError(getClass().getSimpleName(), "Google Search Browser LastUrl Update Failed. failed get writableDB.[" + path + "]");
                    DebugLog.logError(getClass().getSimpleName(), e.toString());
                    return successFlg;
                }
                db.beginTransaction();
                try {
                    final ContentValues values = new ContentValues();
                    values.put("gsb_last_url", lastUrl);
                    // Returning here without setTransactionSuccessful lets endTransaction roll
                    // back, and the method returns false.
                    if (db.update("musics", values, "path = ?", new String[] { path }) == 0) {
                        DebugLog.logError(getClass().getSimpleName(), "Google Search Browser LastUrl Update Failed. failed update.[" + path + "]");
                        return successFlg;
                    }
                    db.setTransactionSuccessful();
                    successFlg = true;
                } catch (SQLiteException e) {
                    DebugLog.logError(getClass().getSimpleName(), "Google Search Browser LastUrl Update Failed. failed update.[" + path + "]");
                    DebugLog.logError(getClass().getSimpleName(), e.toString());
                } finally {
                    db.endTransaction();
                }
            }
        } finally {
            cursor.close();
        }
        return successFlg;
    }

    public String getGoogleSearchLastUrl(String path) {
        String result = null;
        if (path == null || path.length() <= 0) {
            return result;
        }
        // Returns null for an empty path, a missing row or a failed query; a row created by sync
        // and never updated holds "".
        final Cursor cursor = queryMusics(new String[] { "gsb_last_url" },
         "path = ?", new String[] { path }, null, null, null, null);
        if (cursor == null) {
            return result;
        }
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("gsb_last_url"));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Reports whether any sync on this object has skipped a MediaStore row for a missing path or
     * file.
     */
    public boolean getMissingFile() {
        return this.missingFile;
    }
}

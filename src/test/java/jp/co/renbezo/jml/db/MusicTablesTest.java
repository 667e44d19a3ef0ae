/*
 * Checks the music and playlist tables against songs placed in the MediaStore fixture. setUp
 * registers the fixture, adds three songs and syncs them into the app's music table, then deletes
 * playlist 77 so each test starts with it empty. One test runs a cursor loader's query directly.
 * The other appends songs to the playlist in two batches and marks one of them as playing.
 */
package jp.co.renbezo.jml.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.start.MediaStoreFixture;

/** The phone's songs in the app's tables: a cursor loader's query, and the playing list's positions. */
@RunWith(RobolectricTestRunner.class)
public class MusicTablesTest {

    /**
     * Playlist id used by this class only; setUp and tearDown both delete it, so rows left from an
     * earlier test cannot change the counts asserted here.
     */
    private static final int PID = 77;
    private final Context app = RuntimeEnvironment.getApplication();
    private String sakura;
    private String blue;
    private String yoake;

    @Before
    public void setUp() throws Exception {
        MediaStoreFixture.register();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Two of the three songs share the artist ミナト and the album はじまり, which the loader test
        // filters on.
        sakura = MediaStoreFixture.addSong(app, music, "さくら色の朝", "ミナト", "はじまり", 1000).getAbsolutePath();
        blue = MediaStoreFixture.addSong(app, music, "Blue Harbor", "Tide Lines", "Harbor", 1000).getAbsolutePath();
        yoake = MediaStoreFixture.addSong(app, music, "夜明けのうた", "ミナト", "はじまり", 1000).getAbsolutePath();
        // The tests read the app's music table, so the MediaStore rows must first be copied in; a
        // false result stops the test here.
        assertTrue(new MusicDao(app).syncMusicsWithMediaStore());
        new PlayerDb(app).deletePlaylist(PID);
    }

    @Test
    public void cursorLoaderQueriesTheSongsOfAnArtistInOrder() {
        // loadInBackground is called on the test thread, so no LoaderManager takes part. The
        // selection keeps existing files by ミナト, and the descending sort on title_org_sort gives
        // 夜明けのうた first and さくら色の朝 second, as asserted.
        Cursor c = (Cursor) ((CursorLoader) MusicQueries.musicCursorLoader(app, new String[] {"_id", "title_org"},
                "musicfile_exist = ? and artist_org = ?", new String[] {"1", "ミナト"}, "title_org_sort desc"))
                .loadInBackground();
        try {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("夜明けのうた", c.getString(1));
            c.moveToNext();
            assertEquals("さくら色の朝", c.getString(1));
        } finally {
            c.close();
        }
    }

    /** The tables outlive a test (one database per JVM): this test's list is its own and is removed after. */
    @After
    public void tearDown() {
        new PlayerDb(app).deletePlaylist(PID);
    }

    @Test
    public void appendedSongsTakeTheNextPositionsAndOneIsPlaying() {
        PlayerDb db = new PlayerDb(app);
        // The first batch takes positions 0 and 1; the second batch's single song must continue at
        // 2 rather than start again at 0.
        assertTrue(db.appendPlaylist(PID, Arrays.asList(sakura, blue)));
        assertTrue(db.appendPlaylist(PID, Arrays.asList(yoake)));
        // Position 2 is yoake, the last song; only its row should carry state 1, and the others 0.
        assertTrue(db.setPlayingPosition(PID, 2));
        Cursor c = db.queryPlayingContent(new String[] {"musicfile_path", "position", "state"}, "player_id = ?",
                new String[] {String.valueOf(PID)}, null, null, "position", null);
        try {
            assertEquals(3, c.getCount());
            c.moveToPosition(2);
            assertEquals(yoake, c.getString(0));
            assertEquals(2, c.getInt(1));
            assertEquals(1, c.getInt(2));
            c.moveToPosition(0);
            assertEquals(0, c.getInt(2));
        } finally {
            c.close();
        }
        // Position 7 is past the three rows, so setting it must report false.
        assertTrue(!db.setPlayingPosition(PID, 7));
    }
}

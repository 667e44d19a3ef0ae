/*
 * Checks the library's rules below the UI, calling MusicDao, MusicQueries and LyricsLinkService
 * directly on songs set up by Player.withSongs. A rescan takes two calls in order:
 * updateFromMediaStore reports whether the MediaStore changed, then syncMusicsWithMediaStore
 * copies the MediaStore into the library. Lyric linking runs the service for one start command and
 * reads each song's first linked lyric back by path.
 */
package jp.co.renbezo.jml.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.service.LyricsLinkService;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.start.MediaStoreFixture;

/** The rules the library rests on: what a rescan keeps and drops, album art, linking new songs only. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Test
    public void aSongRemovedFromTheMediaStoreLeavesTheLibraryOnTheNextScan() throws Exception {
        Player p = Player.withSongs("Song A", "Song B");
        MusicDao dao = new MusicDao(p.app);
        // getExistCount counts the library's songs; right after setup it equals the two songs
        // given.
        assertEquals(2, dao.getExistCount());
        // Deletes the MediaStore row matched by its _data path.
        p.app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?",
                new String[] {Player.path("Song A")});
        assertTrue("the change is seen", dao.updateFromMediaStore());
        dao.syncMusicsWithMediaStore();
        assertEquals(1, dao.getExistCount());
        // findMusicItem gives null for a path the library no longer holds.
        assertNull(MusicQueries.findMusicItem(p.app, Player.path("Song A")));
    }

    @Test
    public void theAlbumArtOfTheMediaStoreIsCopied() throws Exception {
        Player p = Player.withSongs("Song A");
        ContentValues art = new ContentValues();
        art.put("album_art", "/sdcard/art/hajimari.jpg");
        // A null selection updates every album row, so Song A's album gets the art path.
        p.app.getContentResolver().update(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, art, null, null);
        new MusicDao(p.app).syncMusicsWithMediaStore();
        Cursor c = new MusicDao(p.app).queryMusicContent(new String[] {"album_art"}, "musicfile_path = ?",
                new String[] {Player.path("Song A")}, null, null, null, null);
        c.moveToFirst();
        // The path string is kept exactly as the MediaStore gave it.
        assertEquals("/sdcard/art/hajimari.jpg", c.getString(0));
        c.close();
    }

    @Test
    public void linkNewLinksOnlySongsNotLookedUpYet() throws Exception {
        AppStart.server();
        Player p = Player.withSongs("Song A");
        // A second song, added and synced before the first link run.
        MediaStoreFixture.addSong(p.app, Player.dir(), "夜明けのカナリア", "夜明けのカナリア", "カナリア", 60000);
        new MusicDao(p.app).syncMusicsWithMediaStore();
        linkNew(p);
        // The song the lookup knows gets 100003 as the cid of its first lyric.
        assertEquals(100003, lyric(p, "夜明けのカナリア"));
        // -1, not the -9 that lyric() returns for no lyrics list, so Song A holds a lyrics entry
        // after the run.
        assertEquals(-1, lyric(p, "Song A"));

        MediaStoreFixture.addSong(p.app, Player.dir(), "ひかりの轍", "星野ソラ", "ノート", 60000);
        // The new song is synced after the first link run.
        new MusicDao(p.app).syncMusicsWithMediaStore();
        linkNew(p);
        // The newly added song is linked on the second run.
        assertEquals(100002, lyric(p, "ひかりの轍"));
        // The earlier link is unchanged, so mode 2 leaves songs already looked up alone.
        assertEquals(100003, lyric(p, "夜明けのカナリア"));
    }

    private static void linkNew(Player p) throws InterruptedException {
        // KEY_LINK_MODE 2 is the mode under test here; KEY_IS_START_USER is set true.
        Intent intent = new Intent(p.app, LyricsLinkService.class).putExtra("KEY_LINK_MODE", 2)
                .putExtra("KEY_IS_START_USER", true);
        // Builds the service, creates it and delivers one start command (flags 0, startId 1)
        // directly, without going through a Context.
        LyricsLinkService service = Robolectric.buildService(LyricsLinkService.class, intent).create()
                .startCommand(0, 1).get();
        // The run counts as finished only when the service has stopped itself.
        assertTrue(p.waitFor(() -> org.robolectric.Shadows.shadowOf(service).isStoppedBySelf()));
    }

    private static long lyric(Player p, String title) {
        MusicQueries.MusicItem item = MusicQueries.findMusicItem(p.app, Player.path(title));
        // -9 marks a song with no lyrics list; otherwise it returns the first lyric's cid.
        return item.getLyrics() == null ? -9 : item.getLyrics().get(0).getCid();
    }
}

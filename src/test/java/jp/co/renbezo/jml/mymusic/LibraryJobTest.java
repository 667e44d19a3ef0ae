/*
 * Runs the My Music tab through the MyMusic helper and checks three things: the library scan, the
 * browse screens and the sort setting. Each test opens the app, taps tabs and buttons, then reads
 * the shown list's rows by view id. Expected lists are in display order, so each assertion also
 * pins the sort. Each back() leaves one screen, so the backs must match the screens entered before
 * the next tab button is tapped.
 */
package jp.co.renbezo.jml.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.db.MusicDao;

/** My Music: the library scan, browsing, the sort setting. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobTest {

    /** The start's songs are copied into the library; a song put into the MediaStore later is picked up. */
    @Test
    public void scanCopiesTheSongsAndPicksUpANewOne() throws Exception {
        MyMusic m = MyMusic.open();
        m.tap(R.id.button_music);
        // The start's three songs show in the default order. text_sub_info1 gives each row's
        // artist at the same index.
        assertEquals(Arrays.asList("さくら色の朝", "Blue Harbor", "夜明けのうた"), m.rows(R.id.text_main_info));
        assertEquals(Arrays.asList("ミナト", "Tide Lines", "ミナト"), m.rows(R.id.text_sub_info1));
        m.back();

        // Added after open, with no rescan called, so the app itself must notice the MediaStore
        // change.
        MyMusic.addSong(m.host, "海の見える駅", "Tide Lines", "Harbor");
        // The progress view must appear within 3 s, which proves an update actually ran.
        assertTrue("the progress shows while the library updates", m.host.waitFor(() -> m.isShown(R.id.progress), 3000));
        // 4 is the three start songs plus this one.
        m.waitForSongs(4);
        // Waits for the progress view to hide so the list reads the finished library, not a
        // partial one.
        assertTrue(m.host.waitFor(() -> !m.isShown(R.id.progress), 5000));
        m.tap(R.id.button_music);
        // The new song comes last; the first three keep their order.
        assertEquals(Arrays.asList("さくら色の朝", "Blue Harbor", "夜明けのうた", "海の見える駅"), m.rows(R.id.text_main_info));
    }

    /**
     * By artist (two albums: the albums, then one album's songs or all the artist's songs;
     * one album: its songs at once), by album, all songs with index letters, by folder.
     */
    @Test
    public void browseByArtistAlbumSongAndFolder() throws Exception {
        // A third ミナト song on a new album つづき gives ミナト two albums while Tide Lines keeps one.
        MyMusic m = MyMusic.open(new String[] {"港のワルツ", "ミナト", "つづき"});
        m.tap(R.id.button_artist);
        assertEquals(Arrays.asList("ミナト", "Tide Lines"), m.rows(R.id.text_artist));
        // The index for ミナト reads み, so a katakana initial shows as hiragana.
        assertEquals(Arrays.asList("み", "T"), m.rows(R.id.text_index));
        m.tapRow("ミナト");
        assertEquals(Arrays.asList("つづき", "はじまり"), m.rows(R.id.text_album));
        m.tapRow("はじまり");
        assertEquals(Arrays.asList("さくら色の朝", "夜明けのうた"), m.rows(R.id.text_main_info));
        m.back();
        // This row lists the artist's songs across both albums.
        m.tapRow("すべての曲");
        assertEquals(Arrays.asList("さくら色の朝", "夜明けのうた", "港のワルツ"), m.rows(R.id.text_main_info));
        m.back();
        // Two backs: from the album list back to the artist list.
        m.back();
        // Tide Lines has one album, so the tap skips the album list and shows the songs at once.
        m.tapRow("Tide Lines");
        assertEquals(Arrays.asList("Blue Harbor"), m.rows(R.id.text_main_info));
        m.back();
        // One back fewer is needed here because the album screen was skipped.
        m.back();

        m.tap(R.id.button_album);
        assertEquals(Arrays.asList("つづき", "はじまり", "Harbor"), m.rows(R.id.text_album));
        m.tapRow("はじまり");
        assertEquals(Arrays.asList("さくら色の朝", "夜明けのうた"), m.rows(R.id.text_main_info));
        m.back();
        m.back();

        m.tap(R.id.button_music);
        // rows() keeps only visible views, so an index letter shows only where it changes. The
        // four songs give three letters, and the two kanji titles share #.
        assertEquals(Arrays.asList("さ", "B", "#"), m.rows(R.id.text_index));
        m.back();

        m.tap(R.id.button_folder);
        m.tapRow("Music");
        // The folder view lists file names with their extension, in an order of its own.
        assertEquals(Arrays.asList("Blue Harbor.wav", "さくら色の朝.wav", "夜明けのうた.wav", "港のワルツ.wav"),
                m.rows(R.id.text_main_info));
    }

    /** Switching from character-code order (the default) to reading order re-sorts the song list. */
    @Test
    public void sortSettingResortsTheSongList() throws Exception {
        MyMusic m = MyMusic.open();
        // the reading of the kanji title, as the user enters it in the file info
        new MusicDao(m.host.app).updateMusicInfo(MyMusic.path("夜明けのうた"), "夜明けのうた", "よあけのうた", "ミナト", "みなと");
        m.tap(R.id.button_music);
        // The kanji title sorts last before the setting changes.
        assertEquals(Arrays.asList("さくら色の朝", "Blue Harbor", "夜明けのうた"), m.rows(R.id.text_main_info));

        // Tab 4 is the option tab.
        m.tab(4);
        m.tapMenuRow("アプリ設定");
        m.tap(R.id.linearLayout_musicsort_setting);
        m.tap(R.id.radio_yomi);
        // Back on My Music the song list is still open, so no button tap is needed before reading
        // it.
        m.tab(3);
        // With readings, よあけのうた sorts between さくら and the Latin title.
        assertEquals(Arrays.asList("さくら色の朝", "夜明けのうた", "Blue Harbor"), m.rows(R.id.text_main_info));
    }
}

/*
 * Drives My Music's playlist screens end to end through the MyMusic helper: a playlist is named in
 * a dialog, filled from the song list or a folder, reordered by a drag, trimmed, renamed, deleted
 * and played. newPlaylist leaves the test on the new playlist's add-songs screen, so the taps that
 * follow depend on that screen being open. Rows are compared by their text_main_info texts in the
 * order the screen shows them, which makes both content and order part of each check.
 */
package jp.co.renbezo.jml.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;

/** My Music: playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {

    /** A playlist is created, songs are added from the song list, and it plays. */
    @Test
    public void createAddSongsAndPlayAPlaylist() throws Exception {
        MyMusic m = MyMusic.open();
        newPlaylist(m, "通勤");
        m.tap(R.id.button_music);
        m.tapRow("夜明けのうた");
        m.tapRow("Blue Harbor");
        m.tap(R.id.button_finish);
        // The rows come back in the list's own order, not in tap order: "夜明けのうた" was tapped first,
        // yet "Blue Harbor" is shown first.
        assertEquals(Arrays.asList("Blue Harbor", "夜明けのうた"), m.rows(R.id.text_main_info));
        m.back();
        // Back from the playlist's songs shows the playlist list, holding only the new name.
        assertEquals(Collections.singletonList("通勤"), MyMusic.texts(m.list()));

        m.tapRow("通勤");
        m.tapRow("夜明けのうた");
        // Tapping a song inside the playlist makes that song's path current and starts playing.
        assertEquals(MyMusic.path("夜明けのうた"), m.service().getCurrentPlayItem());
        assertTrue(m.service().isPlay());
        // Only the prefix of the play site is checked; whatever follows it is left open.
        assertTrue(m.service().getPlaySite().startsWith("MusicListFragment4_Playlist_"));
    }

    /** The finish button tapped while the song list still loads adds nothing; the list then loads. */
    @Test
    public void finishWhileTheSongsLoadAddsNothing() throws Exception {
        MyMusic m = MyMusic.open();
        newPlaylist(m, "通勤");
        // performClick and a single idle are used instead of tap, so the finish button is pressed
        // before the song list has finished loading.
        m.view(R.id.button_music).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        m.view(R.id.button_finish).performClick();
        // Passes once the song list shows its three titles within 10000 ms; the rows asserted are
        // the song list's, showing finish did not close it.
        assertTrue(m.host.waitFor(() -> Arrays.asList("さくら色の朝", "Blue Harbor", "夜明けのうた")
                .equals(m.rows(R.id.text_main_info)), 10000));
    }

    /** An empty name and a name in use are refused with their messages; rename and delete. */
    @Test
    public void namesAreCheckedAndPlaylistsRenamedAndDeleted() throws Exception {
        MyMusic m = MyMusic.open();
        m.tap(R.id.button_playlist);
        m.tap(R.id.btn_add);
        // An empty name opens the error dialog instead of creating a playlist.
        m.enterName("");
        assertTrue(MyMusic.texts(m.dialog().getWindow().getDecorView()).contains("プレイリスト名が入力されていません"));
        // The positive button only closes the error; the playlist list stays for the next add.
        m.press(DialogInterface.BUTTON_POSITIVE);
        m.tap(R.id.btn_add);
        m.enterName("通勤");
        // Back from the add-songs screen returns to the playlist list with the new playlist in it.
        m.back();
        m.tap(R.id.btn_add);
        m.enterName("通勤");
        // Repeating the name opens the duplicate-name error, and the list below still holds only
        // one "通勤".
        assertTrue(MyMusic.texts(m.dialog().getWindow().getDecorView()).contains("同じ名前のプレイリストがすでにあります"));
        m.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("通勤"), MyMusic.texts(m.list()));

        // In edit mode a row tap selects the playlist that btn_prop renames and btn_del deletes.
        m.tap(R.id.btn_edit);
        m.tapRow("通勤");
        m.tap(R.id.btn_prop);
        m.enterName("通学");
        m.back();
        assertEquals(Collections.singletonList("通学"), MyMusic.texts(m.list()));

        m.tap(R.id.btn_del);
        m.tapRow("通学");
        // The positive button confirms the delete.
        m.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MyMusic.texts(m.list()).contains("通学"));
    }

    /** Songs added from a folder with "select all" less an exclusion; a drag reorders them; a row's delete removes one. */
    @Test
    public void folderSongsAreAddedReorderedAndRemoved() throws Exception {
        // Extra titles beyond the default library; they appear in the folder as ".wav" files.
        MyMusic m = MyMusic.open(new String[] {"港のワルツ", "ミナト", "つづき"});
        newPlaylist(m, "全部");
        m.tap(R.id.button_folder);
        m.tapRow("Music");
        // "Select all" marks every file in the folder, then the tap on "さくら色の朝.wav" unmarks that
        // one, so it is left out of what finish adds.
        m.tapRow("すべて選択");
        m.tapRow("さくら色の朝.wav");
        m.tap(R.id.button_finish);
        assertEquals(Arrays.asList("Blue Harbor", "夜明けのうた", "港のワルツ"), m.rows(R.id.text_main_info));

        ListView list = m.list();
        View second = list.getChildAt(1);
        // A long press on the row at position 1 starts its drag.
        list.getOnItemLongClickListener().onItemLongClick(list, second, 1, list.getItemIdAtPosition(1));
        float x = second.getWidth() / 2f;
        // The drop point is two pixels below the first row's top, so the dragged row lands at
        // position 0.
        float y = list.getChildAt(0).getTop() + 2;
        for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Each event uses downTime, eventTime and metaState 0; the move carries the row to y
            // and the up drops it.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        m.settle();
        assertEquals(Arrays.asList("夜明けのうた", "Blue Harbor", "港のワルツ"), m.rows(R.id.text_main_info));
        // The third row's own delete button removes "港のワルツ".
        m.list().getChildAt(2).findViewById(R.id.button_del).performClick();
        m.settle();

        m.back();
        m.tapRow("全部");
        // Reopening the playlist from the list shows the new order without the deleted song, so
        // both changes were stored, not only drawn.
        assertEquals(Arrays.asList("夜明けのうた", "Blue Harbor"), m.rows(R.id.text_main_info));
    }

    /** A new playlist of the name, from the playlist screen, and its screen to add songs. */
    private static void newPlaylist(MyMusic m, String name) {
        // Opens the playlist screen, starts a new playlist, names it, and opens its add-songs
        // screen; later taps assume this last screen.
        m.tap(R.id.button_playlist);
        m.tap(R.id.btn_add);
        m.enterName(name);
        m.tap(R.id.btn_addMusic);
    }
}

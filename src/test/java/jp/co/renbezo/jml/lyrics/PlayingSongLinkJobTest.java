/*
 * Robolectric tests of how a lyric gets tied to a song played from the device library. Each test
 * registers its library songs with Screens.addSong before AppStart launches, then walks the
 * my-music screens with Screens. It checks both what the player shows and what LinkInfoDBManager
 * stores under the playing file's path from getCurrentPlayItemPath. A single link id means an
 * automatic or chosen link. An empty id list with isLinkedManually true means the user's release
 * or refusal is remembered.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.db.LinkInfoDBManager;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** The lyric of the song playing from the library: auto link, picker, "none", release, kept. */
@RunWith(RobolectricTestRunner.class)
public class PlayingSongLinkJobTest {

    /**
     * Title and artist both match a lyric, so opening the song links lyric 100003 without asking.
     * Releasing it empties the links but keeps the path marked as manually handled. The auto-link
     * button then restores the same single link.
     */
    @Test
    public void playingSongIsLinkedAutomaticallyReleasedAndLinkedAgain() throws Exception {
        Screens.addSong("夜明けのカナリア", "夜明けのカナリア");
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromMyMusic(host, "夜明けのカナリア");
        String path = player.getCurrentPlayItemPath();
        LinkInfoDBManager links = new LinkInfoDBManager(host.app);

        assertEquals(100003, player.getSongInfo().getLyricId());
        assertTrue(Screens.text(host, R.id.text_lyric).startsWith("夜明けのカナリア 歌い出す"));
        assertEquals(Collections.singletonList(100003L), links.getLinkIds(path));

        Screens.tap(host, R.id.button_lyric_release);
        // Release asks for confirmation; only after BUTTON_POSITIVE is tapped are the link rows
        // for the path checked as gone.
        Screens.answer(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.app.getString(R.string.text_no_lyric_for_music), Screens.text(host, R.id.text_no_lyric));
        assertTrue(links.getLinkIds(path).isEmpty());
        // isLinkedManually being true while no link ids remain is what tells a stored release
        // apart from a song that was never linked.
        assertTrue(links.isLinkedManually(path, true));

        Screens.tap(host, R.id.button_lyric_auto_link);
        // The relink is awaited through getSongInfo() for up to 8000 ms rather than asserted at
        // once.
        host.waitFor(() -> player.getSongInfo() != null, 8000);
        assertEquals(100003, player.getSongInfo().getLyricId());
        assertEquals(Collections.singletonList(100003L), links.getLinkIds(path));
    }

    /**
     * The second title holds '_' where the first holds '1'. Read as a LIKE-style pattern, the
     * second song's path matches the first's, and the test checks that releasing the second leaves
     * the first song's link in place.
     */
    @Test
    public void releasingASongKeepsTheLinkOfASongWhosePathItsOwnMatchesAsAPattern() throws Exception {
        Screens.addSong("夜明けのカナリア(1)", "夜明けのカナリア");
        Screens.addSong("夜明けのカナリア(_)", "夜明けのカナリア");
        AppStart host = new AppStart().launch().agree();
        String path = Screens.openFromMyMusic(host, "夜明けのカナリア(1)").getCurrentPlayItemPath();
        LinkInfoDBManager links = new LinkInfoDBManager(host.app);
        assertEquals(Collections.singletonList(100003L), links.getLinkIds(path));

        // button_back returns to the song list, so tapSong can open the second song in the same
        // run.
        Screens.tap(host, R.id.button_back);
        Screens.tapSong(host, "夜明けのカナリア(_)");
        Screens.tap(host, R.id.button_lyric_release);
        Screens.answer(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(100003L), links.getLinkIds(path));
    }

    /**
     * With '<unknown>' as artist, the search here yields two candidate lyrics, so the player shows
     * the picker dialog and a message instead of a lyric.
     */
    @Test
    public void severalHitsShowThePickerAndTheChoiceIsKept() throws Exception {
        Screens.addSong("港町しぐれ", "<unknown>");
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromMyMusic(host, "港町しぐれ");
        String path = player.getCurrentPlayItemPath();

        ListView picker = picker(host);
        assertEquals(host.app.getString(R.string.msg_multiple_lyric_linked), Screens.text(host, R.id.text_no_lyric));
        // Footer views are subtracted so only lyric rows are counted.
        assertEquals(2, picker.getAdapter().getCount() - picker.getFooterViewsCount());
        // Picking shows lyric 100016 in the player; the link assertions below follow the decide
        // button, not the pick.
        pick(picker, 100016);
        host.waitFor(() -> player.getSongInfo() != null, 8000);
        assertTrue(Screens.text(host, R.id.text_lyric).startsWith("港町しぐれ 肩を濡らし"));

        Screens.tap(host, R.id.button_link_lyric_decide);
        LinkInfoDBManager links = new LinkInfoDBManager(host.app);
        assertEquals(Collections.singletonList(100016L), links.getLinkIds(path));
        assertTrue(links.isLinkedManually(path, true));
        // After deciding, link_panel is no longer shown, so shown() returns null for it.
        assertEquals(null, Screens.shown(host, R.id.link_panel));
    }

    /**
     * Cancelling the picker leaves the link panel's buttons. Choosing 'none' and confirming stores
     * an empty manual link, opens the request page outside the app, and loads no song info.
     */
    @Test
    public void noneStoresTheRefusalAndOffersTheRequestPage() throws Exception {
        Screens.addSong("港町しぐれ", "<unknown>");
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromMyMusic(host, "港町しぐれ");
        picker(host);
        // The picker dialog is cancelled first so the tap below reaches button_link_lyric_none on
        // the screen beneath it.
        ShadowDialog.getLatestDialog().cancel();

        Screens.tap(host, R.id.button_link_lyric_none);
        Screens.answer(host, DialogInterface.BUTTON_POSITIVE);

        LinkInfoDBManager links = new LinkInfoDBManager(host.app);
        assertTrue(links.getLinkIds(player.getCurrentPlayItemPath()).isEmpty());
        assertTrue(links.isLinkedManually(player.getCurrentPlayItemPath(), true));
        // host.outside is read as the list of intents sent out of the app; its last entry must
        // carry the request page URL.
        Intent page = host.outside.get(host.outside.size() - 1);
        assertEquals(host.app.getString(R.string.url_request), page.getDataString());
        assertFalse(player.getSongInfo() != null);
    }

    /**
     * Waits up to 8000 ms for the newest dialog to be showing with the lyric list inside it, then
     * returns that list.
     */
    private static ListView picker(AppStart host) {
        host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.listView_lyricList) != null;
        }, 8000);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_lyricList);
    }

    /**
     * Walks only the lyric rows, with footers excluded, reads each row cursor's 'lyric_id', and
     * clicks the first row that matches. If nothing matches, the test fails with a message naming
     * the id.
     */
    private static void pick(ListView picker, long lyricId) {
        for (int i = 0; i < picker.getCount() - picker.getFooterViewsCount(); i++) {
            Cursor c = (Cursor) picker.getItemAtPosition(i);
            if (c.getLong(c.getColumnIndex("lyric_id")) == lyricId) {
                picker.performItemClick(picker.getChildAt(i), i, picker.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no lyric " + lyricId + " in the picker");
    }
}

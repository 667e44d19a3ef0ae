/*
 * Shared helpers the lyric tests use to read and drive the screens. Lookups walk the live view
 * tree of AppStart.top() and its support fragment managers. They match only views that are shown
 * and fragments that are added. Each action waits with host.waitFor first, clicks, and then calls
 * host.step() before the caller looks again. The open helpers end by waiting until the player
 * fragment has a lyric, a no-lyric message or the link panel.
 */
package jp.co.renbezo.jml.lyrics;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.start.MediaStoreFixture;

/** The lyric tests' way around the screens: finding what the app shows, and tapping to the player. */
final class Screens {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Screens() {
    }

    /** The first added fragment of the class anywhere in the top activity. */
    static <T extends Fragment> T find(AppStart host, Class<T> cls) {
        return host.top() instanceof FragmentActivity
                ? find(((FragmentActivity) host.top()).getSupportFragmentManager(), cls) : null;
    }

    /**
     * Searches depth-first. An added fragment of the class is returned before its own children are
     * searched, and null entries in getFragments() are skipped. For example, an outer fragment
     * holding a LyricsPlayerFragment child fails isInstance, and its child manager then yields the
     * player.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.isAdded()) {
                if (cls.isInstance(f)) {
                    return cls.cast(f);
                }
                T t = find(f.getChildFragmentManager(), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The view with the id that shows on the top activity's screen, or null. */
    static View shown(AppStart host, int id) {
        // Searches only the top activity's window. Views inside a dialog live in the dialog's own
        // window and are not found here, which is why dialogs are read through ShadowDialog.
        return shown(host.top().getWindow().getDecorView(), id);
    }

    /**
     * Pre-order search that returns the first view with the id for which isShown() is true. A
     * hidden view with the same id earlier in the tree is passed over in favour of a visible one
     * later.
     */
    static View shown(View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = shown(g.getChildAt(i), id);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with the id, once it shows. */
    static void tap(AppStart host, int id) {
        // Waits up to 10000 ms. On timeout, the failure names the view's resource entry instead of
        // its number.
        if (!host.waitFor(() -> shown(host, id) != null, 10000)) {
            throw new AssertionError("not shown: " + host.app.getResources().getResourceEntryName(id));
        }
        View v = shown(host, id);
        // performClick() does not go through touch handling, so this check keeps the test from
        // clicking a view a user could not tap.
        if (!v.isEnabled()) {
            throw new AssertionError("not enabled: " + host.app.getResources().getResourceEntryName(id));
        }
        v.performClick();
        // The step after the click gives the click's follow-up work a turn before the caller reads
        // the screen again.
        host.step();
    }

    /** Whether the view with the id shows and can be tapped. */
    static boolean enabled(AppStart host, int id) {
        View v = shown(host, id);
        return v != null && v.isEnabled();
    }

    /** Taps the button of the dialog on top (DialogInterface.BUTTON_POSITIVE / NEGATIVE), once it shows. */
    static void answer(AppStart host, int which) {
        // Only a showing AlertDialog ends the wait. The wait's result is not checked, so a timeout
        // shows up in the cast on the next line.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.step();
    }

    /**
     * Returns the shown view's text. Returns null when nothing with the id is shown or the view is
     * not a TextView.
     */
    static String text(AppStart host, int id) {
        View v = shown(host, id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** A song of the library, put in the MediaStore stand-in before the start. */
    static void addSong(String title, String artist) throws IOException {
        MediaStoreFixture.register();
        // Songs are placed under the Music folder of external storage.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The 200000 passed here is the same value SyncedLyricJobTest expects as "key" in the
        // offset the app sends.
        MediaStoreFixture.addSong(RuntimeEnvironment.getApplication(),
                music, title, artist, "", 200000);
    }

    /** The my-music tab, its song list, the row of the title: it plays, and its player, once a lyric or none shows. */
    static LyricsPlayerFragment openFromMyMusic(AppStart host, String title) {
        // The cast requires MainTabActivity on top, so this is called right after
        // launch().agree().
        MainTabActivity main = (MainTabActivity) host.top();
        // Waits up to 15000 ms for MusicDao's existing-song count to reach 3 before any tab is
        // opened.
        host.waitFor(() -> new MusicDao(host.app).getExistCount() >= 3, 15000);
        // The tab is chosen by position, so reordering the tabs changes what this opens.
        main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        tap(host, R.id.button_music);
        return tapSong(host, title);
    }

    /** Taps the row of the title in the shown song list; it plays, and its player, once a lyric or none shows. */
    static LyricsPlayerFragment tapSong(AppStart host, String title) {
        // row() is called again after the wait; a title that is still missing fails with its name.
        host.waitFor(() -> row(host, title) >= 0, 10000);
        ListView list = (ListView) shown(host, R.id.listview);
        int i = row(host, title);
        if (i < 0) {
            throw new AssertionError("no song " + title);
        }
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        // The player counts as ready when it has song info, a non-empty no-lyric text, or the
        // shown link panel. This covers the linked, unlinked and several-hits cases.
        host.waitFor(() -> {
            LyricsPlayerFragment p = find(host, LyricsPlayerFragment.class);
            String none = text(host, R.id.text_no_lyric);
            return p != null && (p.getSongInfo() != null || (none != null && !none.isEmpty())
                    || shown(host, R.id.link_panel) != null);
        }, 10000);
        return find(host, LyricsPlayerFragment.class);
    }

    /**
     * Returns the index of the first row whose cursor 'title' equals the title exactly. Returns -1
     * when the list is not shown or has no such row. Because the match is exact, '夜明けのカナリア(1)' and
     * '夜明けのカナリア(_)' stay apart.
     */
    private static int row(AppStart host, String title) {
        View v = shown(host, R.id.listview);
        if (!(v instanceof ListView)) {
            return -1;
        }
        ListView list = (ListView) v;
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            if (title.equals(c.getString(c.getColumnIndex("title")))) {
                return i;
            }
        }
        return -1;
    }

    /** From the ranking tab: "more" (unless its list shows), then the row of the song; the player, once its lyric shows. */
    static LyricsPlayerFragment openFromRanking(AppStart host, long songNo) {
        // A 500 ms wait tells whether the ranking list is already up; button_more is tapped only
        // if it is not.
        if (!host.waitFor(() -> shown(host, R.id.listView_main) != null, 500)) {
            tap(host, R.id.button_more);
        }
        // Rows beyond the footer count mean the ranking has loaded.
        host.waitFor(() -> {
            ListView l = (ListView) shown(host, R.id.listView_main);
            return l != null && l.getCount() > l.getFooterViewsCount();
        }, 10000);
        ListView list = (ListView) shown(host, R.id.listView_main);
        int row = -1;
        // Scans every non-footer row. If the id appeared twice, the later row would be used.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof RankedSong
                    && ((RankedSong) item).getSongId() == songNo) {
                row = i;
            }
        }
        if (row < 0) {
            throw new AssertionError("song " + songNo + " not in the ranking");
        }
        // The ListView itself is passed as the clicked view, with the row as both position and id.
        list.performItemClick(list, row, row);
        // Unlike tapSong, only loaded song info ends this wait.
        host.waitFor(() -> {
            LyricsPlayerFragment p = find(host, LyricsPlayerFragment.class);
            return p != null && p.getSongInfo() != null;
        }, 10000);
        return find(host, LyricsPlayerFragment.class);
    }
}

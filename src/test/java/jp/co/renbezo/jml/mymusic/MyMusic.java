/*
 * Drives the app the way a user reaches My Music, on top of AppStart. It launches the app and
 * seeds MediaStore songs, waits until MusicDao counts them, then taps tabs, buttons, list rows and
 * dialog buttons. View lookups go through shown(), which searches only visible views, topmost
 * first. Each tap calls settle(), which idles and then waits for any list progress to hide, so the
 * next read sees a loaded screen.
 */
package jp.co.renbezo.jml.mymusic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.service.MusicPlayerServiceV18;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.start.MediaStoreFixture;

/** The My Music tab as the user reaches it: the start, the scan, taps on what shows. */
final class MyMusic {

    /**
     * Holds the app, the top activity and the idling used by every step.
     */
    final AppStart host;

    private MyMusic(AppStart host) {
        this.host = host;
    }

    /**
     * The start, the terms agreed, the library scanned (the three songs of the start and the songs
     * given as {title, artist, album}, put into the MediaStore at the start), the tab tapped.
     */
    static MyMusic open(String[]... songs) throws Exception {
        // Launches before adding songs, so they are already in the MediaStore when the scan runs
        // after the terms are agreed.
        AppStart host = new AppStart().launch();
        for (String[] song : songs) {
            addSong(host, song[0], song[1], song[2]);
        }
        MyMusic m = new MyMusic(host.agree());
        // For example, open with one song waits for 4.
        m.waitForSongs(3 + songs.length);
        m.tab(3);
        return m;
    }

    /** The start and the terms agreed, on the first tab (ranking); no wait for the library. */
    static MyMusic start() throws Exception {
        return new MyMusic(new AppStart().launch().agree());
    }

    /** A song of two minutes put into the MediaStore stand-in, in the folder of the start's songs. */
    static File addSong(AppStart host, String title, String artist, String album) throws Exception {
        // 120000 ms is the two-minute length.
        return MediaStoreFixture.addSong(host.app, new File(Environment.getExternalStorageDirectory(), "Music"),
                title, artist, album, 120000);
    }

    /** The file of a song in that folder. */
    static String path(String title) {
        // Builds the path addSong's files have, title plus .wav, in the same Music folder.
        return new File(new File(Environment.getExternalStorageDirectory(), "Music"), title + ".wav").getAbsolutePath();
    }

    void waitForSongs(int count) {
        // Polls the library count for up to 20 s.
        if (!host.waitFor(() -> new MusicDao(host.app).getExistCount() == count, 20000)) {
            // The message carries the count actually reached.
            throw new AssertionError("library not scanned: " + new MusicDao(host.app).getExistCount());
        }
        // Lets the UI catch up after the count is reached.
        host.idleFor(300);
    }

    /** Taps the tab at index (0 info … 3 my music, 4 option). */
    void tab(int index) {
        ((MainTabActivity) host.top()).getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
        // settle() makes the tab's first load finish before the next read.
        settle();
    }

    View root() {
        return host.top().getWindow().getDecorView();
    }

    /** The shown view with this id (the topmost when several). */
    View view(int id) {
        // Searches the decor view with shown(), so hidden views with the same id are skipped.
        View v = shown(root(), id);
        if (v == null) {
            throw new AssertionError("not shown: " + host.app.getResources().getResourceEntryName(id));
        }
        return v;
    }

    boolean isShown(int id) {
        return shown(root(), id) != null;
    }

    void tap(int id) {
        view(id).performClick();
        settle();
    }

    /** Lets the app run until no list shows its progress (loads done). */
    void settle() {
        // Idles first so a load has time to start and show its progress.
        host.idleFor(250);
        // The result is ignored; after 5 s the test simply carries on.
        host.waitFor(() -> !isShown(R.id.layout_progress), 5000);
    }

    void back() {
        tap(R.id.button_back);
    }

    ListView list() {
        // Uses listView_main when it shows, otherwise the view with id listview.
        return (ListView) view(isShown(R.id.listView_main) ? R.id.listView_main : R.id.listview);
    }

    /** The latest dialog that shows. */
    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed still counts as latest, hence the isShowing check.
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no dialog shows");
        }
        return d;
    }

    /** Types the name into the shown name dialog and taps OK. */
    void enterName(String name) {
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.dialog_edittext)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the shown dialog. */
    void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /** Taps the list row that shows this text, the list scrolled to it. */
    void tapRow(String text) {
        ListView list = list();
        for (int pos = 0; pos < list.getCount(); pos++) {
            // A fresh row from the adapter lets rows off screen be read too.
            if (texts(list.getAdapter().getView(pos, null, list)).contains(text)) {
                // Scrolling makes the row a laid-out child, so a real view can be clicked.
                list.setSelection(pos);
                host.idleFor(100);
                // The child index is the adapter position minus the first visible position.
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                // performItemClick calls the list's item-click listener, as a tap would.
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of the views with this id in all rows of the shown list (as the adapter makes them), top to bottom. */
    List<String> rows(int id) {
        List<String> out = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes a new row each time, so earlier rows cannot leak their
            // texts.
            View v = list.getAdapter().getView(i, null, list).findViewById(id);
            // Only visible TextViews are kept, so the list can return fewer items than it has
            // rows, as with hidden index letters.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    /** Taps the option tab's menu row (lay_data) with this label, the list scrolled to it. */
    void tapMenuRow(String label) {
        ListView list = (ListView) view(R.id.cmnListView);
        // Scrolls in steps of three rows up to the item count. Each pass first checks the children
        // laid out now, so the first pass covers the top of the list.
        for (int first = 0; first <= list.getCount(); first += 3) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i).findViewById(R.id.lay_data);
                if (row != null && label.equals(((TextView) row.findViewById(R.id.txt_main)).getText().toString())) {
                    row.performClick();
                    settle();
                    return;
                }
            }
            list.setSelection(first);
            // step() lets the list lay out the new children before they are checked.
            host.step();
        }
        throw new AssertionError("no menu row " + label);
    }

    MusicPlayerService service() {
        // Looks up the service stored under MusicPlayerServiceV18 and casts it to
        // MusicPlayerService.
        return (MusicPlayerService) host.services.get(MusicPlayerServiceV18.class).get();
    }

    <T extends Fragment> T fragment(Class<T> cls) {
        return find(((FragmentActivity) host.top()).getSupportFragmentManager(), cls);
    }

    /**
     * Searches fragments recursively. A visible match found later, or a match among a fragment's
     * children, replaces an earlier one, so the last and deepest visible match wins.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        T found = null;
        for (Fragment f : fm.getFragments()) {
            // Null entries and fragments not added are skipped.
            if (f == null || !f.isAdded()) {
                continue;
            }
            if (cls.isInstance(f) && f.isVisible()) {
                found = cls.cast(f);
            }
            T child = find(f.getChildFragmentManager(), cls);
            if (child != null) {
                found = child;
            }
        }
        return found;
    }

    /**
     * Collects TextView texts depth-first in child order; other views add nothing.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }

    static View shown(View v, int id) {
        // isShown() is false when the view or any ancestor is hidden, so a whole hidden subtree is
        // cut off here.
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are checked last to first, so the one drawn on top is found first.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View f = shown(g.getChildAt(i), id);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}

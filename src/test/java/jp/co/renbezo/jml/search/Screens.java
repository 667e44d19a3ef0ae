/*
 * Shared steps for the job tests: wait for a screen of a class to be on top, wait for list rows,
 * scroll a ListView to an adapter position and read or tap that row, find a showing alert by its
 * message, collect visible texts, register a partner app with Robolectric's package manager, and
 * read the last intent that left the app. Every wait calls the host's waitFor and then checks the
 * condition again, so a timeout ends in an AssertionError naming what was found. Callers subtract
 * footer views themselves where they need entry counts.
 */
package jp.co.renbezo.jml.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;

/** The tests' taps and looks on the app's screens: tabs, the screen on top of a tab, rows and texts shown. */
final class Screens {

    private Screens() {
    }

    /** Taps the title bar's back button. */
    static void back(AppStart host) {
        host.top().findViewById(R.id.button_back).performClick();
    }

    /** Waits until a screen of the class is on top and resumed; returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitTop(AppStart host, Class<T> cls) {
        // The wait may end without success, so the check after it throws with the actual top
        // screen. Both the class and the resumed state are required before the fragment is
        // returned.
        host.waitFor(() -> cls.isInstance(MainScreen.topScreen(host)) && MainScreen.topScreen(host).isResumed(), 10000);
        Fragment f = MainScreen.topScreen(host);
        if (!cls.isInstance(f) || !f.isResumed()) {
            throw new AssertionError("top is " + f + ", not " + cls.getSimpleName());
        }
        return (T) f;
    }

    static ListView list(Fragment f, int id) {
        return (ListView) f.getView().findViewById(id);
    }

    /** Waits until the list holds at least n rows (adapter rows); returns the list. */
    static ListView waitRows(AppStart host, Fragment f, int id, int n) {
        // The list is looked up fresh on each poll, and at least n rows are required rather than
        // exactly n, so extra rows do not fail the wait.
        host.waitFor(() -> list(f, id).getAdapter() != null && list(f, id).getAdapter().getCount() >= n, 10000);
        ListView lv = list(f, id);
        if (lv.getAdapter() == null || lv.getAdapter().getCount() < n) {
            throw new AssertionError("fewer than " + n + " rows in " + f);
        }
        return lv;
    }

    /** The row at the adapter position, the list scrolled to it (null if it does not show). */
    private static View rowView(AppStart host, ListView lv, int position) {
        lv.setSelection(position);
        // Child indexes count from the first visible row, so the row at adapter position p is
        // child p minus getFirstVisiblePosition(); for example, position 15 with first visible 12
        // is child 3. Layout gets up to one second after setSelection, and null is returned if the
        // row still has not appeared.
        host.waitFor(() -> lv.getChildAt(position - lv.getFirstVisiblePosition()) != null, 1000);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** Texts of the row at the adapter position, as shown (empty if the row does not show). */
    static List<String> row(AppStart host, ListView lv, int position) {
        View v = rowView(host, lv, position);
        // An empty list rather than null lets callers use equals or contains directly, while
        // get(0) on it fails with an index error.
        return v == null ? new ArrayList<>() : texts(v);
    }

    /** Taps the row at the adapter position. */
    static void tapRow(AppStart host, ListView lv, int position) {
        View v = rowView(host, lv, position);
        // performItemClick goes through the list's item-click listener with the adapter's id for
        // the position, as a real tap would, and step lets the resulting work run; v is null if
        // the row never showed.
        lv.performItemClick(v, position, lv.getAdapter().getItemId(position));
        host.step();
    }

    /** The latest alert showing now whose message holds the text, or null. */
    static AlertDialog dialog(AppStart host, String text) {
        // The step comes first so that dialogs opened by the last action are showing. When several
        // showing alerts match, the last one in the shown list wins.
        host.step();
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView message = d.findViewById(android.R.id.message);
                if (message != null && message.getText().toString().contains(text)) {
                    found = (AlertDialog) d;
                }
            }
        }
        return found;
    }

    /** The texts of the TextViews under the view, in order, the hidden ones left out. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view hides its whole subtree, so that subtree is skipped. Empty texts are
        // dropped as well, which shifts the indexes of later texts when a field is blank.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Puts a partner app on the phone: a launcher activity of the version that opens links of the scheme. */
    static void installApp(String pkg, String version, String scheme) throws Exception {
        // Records the package with the given version name, adds a Main activity with a launcher
        // filter, and adds a VIEW/DEFAULT filter for the scheme so that intents with that scheme
        // resolve to the app.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme(scheme);
        pm.addIntentFilterForActivity(main, links);
    }

    /** The last intent that left the app. */
    static Intent lastOutside(AppStart host) {
        host.step();
        // The step comes first so that an intent sent by the last tap has been recorded; returns
        // null if nothing has left the app yet.
        return host.outside.isEmpty() ? null : host.outside.get(host.outside.size() - 1);
    }
}

/*
 * Test helpers that act as the user on the option tab of MainTabActivity, built on AppStart's top,
 * step and waitFor. screen and dialog poll up to a timeout until the wanted fragment or dialog is
 * ready and throw AssertionError otherwise, so callers can use the result at once. tapRow, back
 * and press each click and then step, so the effect is applied before the next call. Every lookup
 * goes through top, which reads the option tab's TabFragment child fragments, so tapTab or open
 * must run before menu rows can be found.
 */
package jp.co.renbezo.jml.option;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.fragment.AppSettingFragment;
import jp.co.renbezo.jml.fragment.MapFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;

/** The user's part on the option tab: taps on the tab, the menu rows, the title bar's back and dialogs. */
final class OptionTab {

    private OptionTab() {
    }

    /** Starts the app, agrees to the terms and taps the option tab; the menu shows. */
    static AppStart open() throws Exception {
        AppStart host = new AppStart().launch().agree();
        tapTab(host);
        return host;
    }

    /** Taps the option tab of the main screen on top; the menu shows. */
    static void tapTab(AppStart host) {
        // Waits until a MainTabActivity with all five tabs is on top, since other activities can
        // come first after launch. The result is ignored, so a miss surfaces in the screen call
        // that follows.
        host.waitFor(() -> host.top() instanceof MainTabActivity
                && main(host).getTabHost().getTabWidget().getTabCount() == 5, 8000);
        MainScreen.tapTab(host, "option");
        screen(host, jp.co.renbezo.jml.fragment.MenuFragment.class);
    }

    static MainTabActivity main(AppStart host) {
        // Casts whatever activity is on top, so this throws ClassCastException while another
        // activity covers the main screen.
        return (MainTabActivity) host.top();
    }

    /** The option tab's screen on top, once it is of the class and resumed. */
    static <T extends Fragment> T screen(AppStart host, Class<T> cls) {
        // The lambda cannot assign a local variable, so the match is passed out through a list
        // that is cleared on every poll.
        List<Fragment> found = new ArrayList<>();
        boolean shown = host.waitFor(() -> {
            found.clear();
            Fragment f = top(host);
            // Requiring a resumed fragment with a view ensures that callers can call getView() and
            // find its children right away.
            if (cls.isInstance(f) && f.isResumed() && f.getView() != null) {
                found.add(f);
            }
            return !found.isEmpty();
        }, 8000);
        if (!shown) {
            throw new AssertionError("no " + cls.getSimpleName() + " on the option tab: " + top(host));
        }
        return cls.cast(found.get(0));
    }

    static Fragment top(AppStart host) {
        TabFragment tab = main(host).getFragment(R.id.tab_option);
        // The TabFragment keeps its screens in its child fragment manager under the same container
        // id. A null tab means the option tab has not been created yet.
        return tab == null ? null : tab.getChildFragmentManager().findFragmentById(R.id.tab_option);
    }

    /** Turns location access on in the app settings (network location on), then opens the user map: its consent asks. */
    static MapFragment openUserMapWithLocationOn(AppStart host) {
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tapRow(host, host.app.getString(R.string.list_app_settings));
        // A single tap on the location row flips the setting, so it ends up on only if it was off
        // before.
        screen(host, AppSettingFragment.class).getView().findViewById(R.id.linearLayout_location_setting).performClick();
        back(host);
        tapRow(host, host.app.getString(R.string.list_user_map));
        return screen(host, MapFragment.class);
    }

    /** Taps the menu row with the label. */
    static void tapRow(AppStart host, String label) {
        row(host, label).performClick();
        host.step();
    }

    /** The menu row (its lay_data) with the label, the list scrolled to it. */
    static View row(AppStart host, String label) {
        ListView list = (ListView) top(host).getView().findViewById(R.id.cmnListView);
        // Each pass checks the rows now laid out, then moves the selection three items further and
        // steps so the list lays out new rows. For 10 items, i runs 0, 3, 6 and 9.
        for (int i = 0; i <= list.getCount(); i += 3) {
            View row = shownRow(list, label);
            if (row != null) {
                return row;
            }
            list.setSelection(i);
            host.step();
        }
        throw new AssertionError("no menu row " + label);
    }

    private static View shownRow(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child holds lay_data with its txt_main label. The returned view is lay_data,
            // the part that takes the click.
            View row = list.getChildAt(i).findViewById(R.id.lay_data);
            TextView text = (TextView) row.findViewById(R.id.txt_main);
            if (label.equals(text.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The title bar's back button. */
    static void back(AppStart host) {
        // The back button belongs to the activity's title bar, not to the fragment, so it is found
        // through main.
        main(host).findViewById(R.id.button_back).performClick();
        host.step();
    }

    /** The dialog fragment shown under the tag by the screen (its child fragments, or beside it). */
    static Dialog dialog(AppStart host, Fragment screen, String tag) {
        List<Dialog> found = new ArrayList<>();
        host.waitFor(() -> {
            // Looks first among the screen's own child fragments and then in the manager holding
            // the screen, since the dialog may be shown from either.
            Fragment f = screen.getChildFragmentManager().findFragmentByTag(tag);
            if (f == null) {
                f = screen.getFragmentManager().findFragmentByTag(tag);
            }
            // Only a dialog that exists and is showing counts, so a fragment that was just added
            // but is not yet shown keeps the poll waiting.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                found.add(((DialogFragment) f).getDialog());
            }
            return !found.isEmpty();
        }, 5000);
        if (found.isEmpty()) {
            throw new AssertionError("no dialog " + tag);
        }
        return found.get(0);
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog. */
    static void press(AppStart host, Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Stepping after the click lets the dialog's listener run before the caller checks
        // anything.
        host.step();
    }

    /** The first view of the class under the view. */
    static <T extends View> T find(View root, Class<T> cls) {
        // Searches depth-first with children in order and returns the root itself when it matches.
        // It returns null when nothing under the root matches.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static boolean checked(View root, int id) {
        // Throws ClassCastException if the view with that id is not Checkable.
        return ((android.widget.Checkable) root.findViewById(id)).isChecked();
    }

    static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A place the phone's network location reports. */
    static Location place(double lat, double lon) {
        // Uses the network provider name, so the simulated fix matches the provider that
        // openUserMapWithLocationOn enables.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }
}

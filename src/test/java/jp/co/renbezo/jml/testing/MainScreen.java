/*
 * Test helpers for the MainTabActivity that is host's top activity. tapTab clicks the tab widget
 * child at the tag's index in TABS and checks that the TabHost switched to it. topScreen reads the
 * fragment shown in the current tab's container.
 */
package jp.co.renbezo.jml.testing;

import android.support.v4.app.Fragment;
import android.widget.TabHost;

import java.util.List;

import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.start.AppStart;

/** The user's taps on the main screen's tab bar, and the screen on top of the current tab. */
public final class MainScreen {

    /** The main screen's tabs, left to right. */
    private static final List<String> TABS = List.of("info", "search", "ranking", "mymusic", "option");

    private MainScreen() {
    }

    /** Taps the tab of the tag (info, search, ranking, mymusic, option). */
    public static void tapTab(AppStart host, String tag) {
        TabHost tabs = ((MainTabActivity) host.top()).getTabHost();
        // TABS order must match the widget's children; an unknown tag gives index -1,
        // getChildTabViewAt then returns null, and performClick throws.
        tabs.getTabWidget().getChildTabViewAt(TABS.indexOf(tag)).performClick();
        // Lets the tab change from the click run before the check.
        host.step();
        if (!tag.equals(tabs.getCurrentTabTag())) {
            throw new AssertionError("tab " + tabs.getCurrentTabTag() + " shows, not " + tag);
        }
    }

    /** The screen on top of the current tab's stack (null while none shows). */
    public static Fragment topScreen(AppStart host) {
        // Any other top activity means no tab screen is showing.
        if (!(host.top() instanceof MainTabActivity)) {
            return null;
        }
        TabFragment tab = ((MainTabActivity) host.top()).getCurrentFragment();
        if (tab == null || tab.getView() == null) {
            return null;
        }
        // A tab's screens are child fragments placed in the tab's root view by its id, so the one
        // found there is the top screen.
        return tab.getChildFragmentManager().findFragmentById(tab.getView().getId());
    }
}

package jp.co.renbezo.jml.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.start.AppStart;

/** The user's part in the shell tests (tap a tab or a menu row, leave the app and come back) and what shows. */
final class Shell {

    private static final String[] TAGS = {"info", "search", "ranking", "mymusic", "option"};

    private Shell() {
    }

    /** The user's tap on a tab of the main screen's tab bar. */
    static void tapTab(AppStart host, String tag) {
        MainTabActivity main = (MainTabActivity) host.top();
        TabWidget tabs = main.getTabHost().getTabWidget();
        tabs.getChildTabViewAt(Arrays.asList(TAGS).indexOf(tag)).performClick();
        host.step();
    }

    /** Home, then back to the app: the top activity is paused and stopped, then shown again. */
    static void leaveAndReturn(AppStart host) {
        ActivityController<? extends Activity> top = host.stack.get(host.stack.size() - 1);
        top.pause().stop();
        host.step();
        top.restart().resume();
        host.step();
    }

    /** The row of the option tab's menu with the label, once it shows (or null). */
    static View menuRow(AppStart host, String label) {
        if (topScreen(host) == null || topScreen(host).getView() == null) {
            return null;
        }
        ListView list = topScreen(host).getView().findViewById(R.id.cmnListView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.lay_data);
            if (row != null && label.equals(((TextView) row.findViewById(R.id.txt_main)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The alert shown over the app's screen on top (not one that a task of an earlier test left behind), or null. */
    static AlertDialog alert(AppStart host) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && activityOf(d.getContext()) == host.top() ? d : null;
    }

    /** The activity a dialog's context wraps, or null. */
    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The screen on top of the current tab's stack, or null. */
    static Fragment topScreen(AppStart host) {
        if (!(host.top() instanceof MainTabActivity)) {
            return null;
        }
        TabFragment tab = ((MainTabActivity) host.top()).getCurrentFragment();
        if (tab == null || tab.getView() == null) {
            return null;
        }
        return tab.getChildFragmentManager().findFragmentById(tab.getView().getId());
    }
}

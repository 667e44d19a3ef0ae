/*
 * Shared helpers that let the shell tests act as the user and read the screen. leaveAndReturn
 * moves the top activity controller through pause, stop, restart and resume. menuRow searches the
 * laid-out rows of the top screen's list for a label. alert narrows Robolectric's latest alert
 * dialog down to one showing over the current top activity.
 */
package jp.co.renbezo.jml.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;

/** The user's part in the shell tests (tap a tab or a menu row, leave the app and come back) and what shows. */
final class Shell {

    private Shell() {
    }

    /** Home, then back to the app: the top activity is paused and stopped, then shown again. */
    static void leaveAndReturn(AppStart host) {
        ActivityController<? extends Activity> top = host.stack.get(host.stack.size() - 1);
        top.pause().stop();
        // Calling step() after each half lets whatever stopping and resuming posted run before the
        // caller checks the screen.
        host.step();
        top.restart().resume();
        host.step();
    }

    /** The row of the option tab's menu with the label, once it shows (or null). */
    static View menuRow(AppStart host, String label) {
        if (MainScreen.topScreen(host) == null || MainScreen.topScreen(host).getView() == null) {
            return null;
        }
        ListView list = MainScreen.topScreen(host).getView().findViewById(R.id.cmnListView);
        // Only rows the ListView has laid out are its children, so a label that is scrolled out of
        // view gives null.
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
        // A context can be wrapped several times; unwrapping stops at the first Activity or at a
        // context that is not a wrapper, which gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

}

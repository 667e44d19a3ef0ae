/*
 * Shows or hides the on-screen keyboard for a view, acting only when the view is a TextView and
 * getting the input method service from the application context.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class SoftInputHelper {

    public static void showSoftInput(final View view) {
        if (view != null && view instanceof TextView) {
            // A Handler created here binds to the calling thread's Looper, so this must run on a
            // thread that has one, normally the UI thread; the show request then runs after the
            // current message finishes.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) JmlApplication.getAppContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    public static void hideSoftInput(View view) {
        if (view != null && view instanceof TextView) {
            InputMethodManager inputMethodManager = (InputMethodManager) JmlApplication
                    .getAppContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

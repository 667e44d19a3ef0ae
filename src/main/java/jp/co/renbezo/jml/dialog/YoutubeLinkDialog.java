/*
 * Shows a full-window, title-less dialog with a transparent background, whose only wired control
 * is a close image. The class keeps the most recently created fragment in a static field, so other
 * code can close it or ask whether it is on screen through dismissInstance and isShowing without
 * holding a reference. Tapping close dismisses the dialog and sets the YouTube link dialog
 * preference to true through the application context.
 */
package jp.co.renbezo.jml.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.util.JmlApplication;

public class YoutubeLinkDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set only in newInstance, so it refers to the last dialog created that way; a fragment built
     * any other way is not tracked.
     */
    private static YoutubeLinkDialog instance;

    public static YoutubeLinkDialog newInstance() {
        YoutubeLinkDialog dlg = new YoutubeLinkDialog();
        // An empty arguments bundle is attached even though no arguments are read.
        dlg.setArguments(new Bundle());
        // The fragment itself is made non-cancelable, so back presses and outside taps do not
        // close it; the close button is the way out.
        dlg.setCancelable(false);

        instance = dlg;
        return dlg;
    }

    public static void dismissInstance() {
        // Acts only when the tracked fragment is in dialog mode, then calls its onDismiss with the
        // current dialog.
        if (instance != null && instance.getShowsDialog()) {
            instance.onDismiss(instance.getDialog());
        }
    }

    public static boolean isShowing() {
        // Each link in the chain is null-checked, so this returns false before the dialog is
        // created or after it is gone.
        return instance != null && instance.getDialog() != null && instance.getDialog().isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg =  new Dialog(getActivity());
        // The window feature must be requested before setContentView, otherwise Android rejects
        // the request.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_youtube_link);

        // A transparent window background plus MATCH_PARENT layout lets the layout itself define
        // everything visible across the full window.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageButton btn = (ImageButton)dlg.findViewById(R.id.image_close);
        btn.setOnClickListener(this);

        return dlg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only defers to the superclass; no extra setup happens here.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_close:
                // Dismisses first, then records that the dialog was closed through the button.
                onDismiss(getDialog());
                AppPreferences.setYoutubeLinkDialogShow(JmlApplication.getAppContext(), true);
                break;
        }
    }
}

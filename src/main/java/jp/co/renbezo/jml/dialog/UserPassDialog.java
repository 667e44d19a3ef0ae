/*
 * Shows a dialog with user and password fields and, when OK is pressed, reads both texts and
 * passes them to the target fragment if it implements OnUserPassListener, otherwise to the hosting
 * activity if that does. If neither implements it, the values are dropped. Cancel closes the
 * dialog without delivering anything.
 */
package jp.co.renbezo.jml.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.co.renbezo.jml.R;

public class UserPassDialog extends DialogFragment {
    /**
     * Callback that receives the raw field texts. Empty strings are passed through as they are,
     * without checks.
     */
    public interface OnUserPassListener {
        void onUserPassSubmitted(String user, String pass);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with no parent because AlertDialog hosts it through setView.
        final View dialogView = inflater.inflate(R.layout.dialog_user_pass, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fields are looked up at click time through the final dialogView, so the
                // texts are read as they stand when OK is pressed.
                EditText editUser = (EditText) dialogView.findViewById(R.id.edit_user);
                EditText editPass = (EditText) dialogView.findViewById(R.id.edit_pass);

                String user = editUser.getText().toString();
                String pass = editPass.getText().toString();

                // A target fragment set by the caller takes precedence over the activity. The
                // activity is only tried when the target is absent or does not implement the
                // listener.
                Fragment fragment = getTargetFragment();
                if (fragment instanceof OnUserPassListener) {
                    ((OnUserPassListener) fragment).onUserPassSubmitted(user, pass);
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof OnUserPassListener) {
                        ((OnUserPassListener) activity).onUserPassSubmitted(user, pass);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", null).
                create();
        Dialog dialog = builder.create();
        return dialog;

    }
}

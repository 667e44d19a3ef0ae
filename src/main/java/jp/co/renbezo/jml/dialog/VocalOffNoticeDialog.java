/*
 * Builds a titled notice dialog from a layout in which one text item is rendered from an HTML
 * string resource with tappable links. The layout also holds a checkbox. Pressing OK writes the
 * checkbox state to AppPreferences through setCheckVocalOffNotify, which is the only place this
 * dialog stores anything. The cancel listener is empty, so a cancel records nothing.
 */
package jp.co.renbezo.jml.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;

public class VocalOffNoticeDialog extends DialogFragment {
    public static VocalOffNoticeDialog newInstance() {
        VocalOffNoticeDialog instance = new VocalOffNoticeDialog();
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.vocaloff_notice_dialog_title);
        // The inflater is taken from the activity's system service, so the layout inflates with
        // the activity's theme.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.vocaloff_notice_dialog, null);

        TextView text = (TextView)layout.findViewById(R.id.text_item6);
        // LinkMovementMethod is what makes the links in the HTML text respond to taps; without it
        // they render but do nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // The string resource is parsed as HTML, so its markup becomes styled spans and links
        // instead of literal tags.
        text.setText(Html.fromHtml(layout.getContext().getString(R.string.vocaloff_notice_dialog_item6)));

        // Declared final so the OK listener can read its checked state when the button is pressed.
        final CheckBox check = (CheckBox)layout.findViewById(R.id.check_complete);

        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the checkbox state as it is at OK time, either true or false.
                AppPreferences.setCheckVocalOffNotify(activity, check.isChecked());
            }
        });

        builder.setCancelable(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        return builder.create();
    }

}

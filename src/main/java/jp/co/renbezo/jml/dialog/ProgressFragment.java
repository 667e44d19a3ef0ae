/*
 * A non-cancelable fragment that wraps a horizontal ProgressDialog. It keeps title, message, max
 * and progress in its arguments so that a recreated dialog rebuilds with the last values. The
 * setters update the live dialog when there is one and always record the value.
 */
package jp.co.renbezo.jml.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ProgressFragment extends DialogFragment {
	public static ProgressFragment newInstance(String title, String message) {
		// The max defaults to 0 until setMax is called.
		return newInstance(title, message, 0);
	}
	
	public static ProgressFragment newInstance(String title, String message, int max) {
		ProgressFragment dlg = new ProgressFragment();

		Bundle args = new Bundle();
		args.putString("TITLE", title);
		args.putString("MESSAGE", message);
		args.putInt("MAX", max);
		args.putInt("PROGRESS", 0);
		dlg.setArguments(args);

		dlg.setCancelable(false);
		
		return dlg;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity act = getActivity();
		ProgressDialog dialog = new ProgressDialog(act);
		
		final String title = getArguments().getString("TITLE");
		// A null or empty title or message is left unset, so the dialog shows no such line.
		if ( title != null && title.length() != 0 ) {
			dialog.setTitle(title);
		}
		
		final String message = getArguments().getString("MESSAGE");
		if ( message != null && message.length() != 0 ) {
			dialog.setMessage(message);
		}
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		
		// The dialog is rebuilt from the argument values, which the setters keep current.
		dialog.setProgress(getArguments().getInt("PROGRESS"));
		dialog.setMax(getArguments().getInt("MAX"));
		
		return dialog;
	}

	/**
	 * Only a live ProgressDialog is updated now. The arguments keep the value for the next
	 * onCreateDialog, so it is kept even before the dialog exists.
	 */
	public void setMax(int max) {
		Dialog dlg = getDialog();
		if ( dlg instanceof ProgressDialog ) {
			((ProgressDialog)dlg).setMax(max);
		}
		getArguments().putInt("MAX", max);
	}
	
	/**
	 * Same rule as setMax: a live dialog shows the value now, and the arguments keep it for
	 * recreation.
	 */
	public void setProgress(int progress) {
		Dialog dlg = getDialog();
		if ( dlg instanceof ProgressDialog ) {
			((ProgressDialog)dlg).setProgress(progress);
		}
		getArguments().putInt("PROGRESS", progress);
	}
	
}

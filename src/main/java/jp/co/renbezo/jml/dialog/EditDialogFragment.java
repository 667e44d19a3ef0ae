/*
 * Shows a single-line text entry dialog built from the name_edit_dialog layout, with the title,
 * message and default text that newInstance stores in the arguments. OK passes the typed text to
 * onConfirm, and the Cancel button or a cancel passes to onCancel2. Both go to the listener set
 * through setListener when there is one; otherwise they go to the parent fragment if it implements
 * EditDialogListener. Each callback carries getTag(), so one receiver can tell several of these
 * dialogs apart.
 */
package jp.co.renbezo.jml.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.renbezo.jml.R;

public class EditDialogFragment extends DialogFragment {

	public static interface EditDialogListener {
		public void onConfirm(EditDialogFragment f, String tag, String message);

		public void onCancel2(EditDialogFragment f, String tag);
	}

	public static EditDialogFragment newInstance(String title, String message, String defaultText) {
		EditDialogFragment result = new EditDialogFragment();
		Bundle args = new Bundle();
		args.putString("TITLE", title);
		args.putString("MESSAGE", message);
		args.putString("DEFAULT", defaultText);
		result.setArguments(args);
		return result;
	}

	/**
	 * Set through setListener, this takes priority: when it is non-null, the parent fragment is
	 * never called.
	 */
	private EditDialogListener listener;

	public void setListener(EditDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		/*
		 * AlertDialog.Builderを構築する．
		 */
		FragmentActivity activity = getActivity();
		builder = new AlertDialog.Builder(activity);

		// Create Title
		String title = getArguments().getString("TITLE");
		// A null or empty title leaves the dialog without a title.
		if (title != null && title.length() != 0) {
			builder.setTitle(title);
		}

		View view = getActivity().getLayoutInflater().inflate(R.layout.name_edit_dialog, null);
		builder.setView(view);

		// Create Message
		String message = getArguments().getString("MESSAGE");
		// An empty or null message hides the text view with GONE, so it takes no space in the
		// layout.
		if ((message != null) && (message.length() != 0)) {
			TextView dialogText = (TextView) view.findViewById(R.id.dialog_textview);
			dialogText.setText(message);
		} else {
			TextView dialogText = (TextView) view.findViewById(R.id.dialog_textview);
			dialogText.setVisibility(View.GONE);
		}

		// Assigned only here; the OK handler reads it at click time, so it has a value only after
		// onCreateDialog has run.
		editText = (EditText) view.findViewById(R.id.dialog_edittext);

		String defaultStr = getArguments().getString("DEFAULT");
		// A null default gives an empty box instead of passing null to setText.
		if (defaultStr == null) {
			editText.setText("");
		} else {
			editText.setText(defaultStr);
		}

		/*
		 * OKボタン
		 */
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Uses the same listener-first, then-parent order as notifyCancel.
				if (listener == null) {
					Fragment parent = getParentFragment();
					if (parent instanceof EditDialogListener) {
						((EditDialogListener) parent).onConfirm(EditDialogFragment.this, getTag(), editText.getText()
								.toString());
					}
				} else {
					listener.onConfirm(EditDialogFragment.this, getTag(), editText.getText().toString());
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				notifyCancel();
			}
		});

		// The builder is marked not cancelable, so a result normally comes from OK or Cancel.
		// onCancel still forwards any cancel that does happen.
		builder.setCancelable(false);

		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		notifyCancel();
	}

	/**
	 * Tells the listener, or else a parent implementing EditDialogListener, that the dialog was
	 * cancelled by its Cancel button or otherwise.
	 */
	private void notifyCancel() {
		if (listener == null) {
			Fragment parent = getParentFragment();
			if (parent instanceof EditDialogListener) {
				((EditDialogListener) parent).onCancel2(EditDialogFragment.this, getTag());
			}
		} else {
			listener.onCancel2(EditDialogFragment.this, getTag());
		}
	}

	/**
	 * Package-private and set in onCreateDialog; read by the OK click handler.
	 */
	EditText editText;
}

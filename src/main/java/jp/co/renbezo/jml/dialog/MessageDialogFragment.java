/*
 * Shows a message dialog with an optional title, an optional message and up to two buttons.
 * newInstance stores everything in the arguments: a null button label leaves that button out, and
 * an empty label becomes "OK" or "Cancel". A plain String message uses the builder's message area.
 * Any other CharSequence goes into a TextView with link handling, so styled text and links work.
 * The positive button notifies the listener if one is set, otherwise the parent; the negative
 * button notifies both; a cancel notifies only the parent.
 */
package jp.co.renbezo.jml.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class MessageDialogFragment extends DialogFragment {

	public static interface MessageDialogListener {
		public void onPositive(MessageDialogFragment f, String tag);

		public void onNegative(MessageDialogFragment f, String tag);
	}

	public static MessageDialogFragment newInstance(CharSequence title, CharSequence message) {
		// Passing "" for both labels gives a dialog with both buttons, labelled "OK" and "Cancel".
		return newInstance(title, message, "", "");
	}

	public static MessageDialogFragment newInstance(CharSequence title, CharSequence message, String positive,
			String negative) {
		MessageDialogFragment result = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putCharSequence("TITLE", title);
		args.putCharSequence("MESSAGE", message);
		// With null, the key is never stored, so getString later returns null and that button is
		// not added.
		if (positive != null) {
			if (positive.length() == 0) {
				args.putString("POSITIVE", "OK");
			} else {
				args.putString("POSITIVE", positive);
			}
		}
		if (negative != null) {
			if (negative.length() == 0) {
				args.putString("NEGATIVE", "Cancel");
			} else {
				args.putString("NEGATIVE", negative);
			}
		}
		result.setArguments(args);
		return result;
	}

	private MessageDialogListener listener;

	public void setListener(MessageDialogListener listener) {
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
		CharSequence title = getArguments().getCharSequence("TITLE");
		if (title != null && title.length() != 0) {
			builder.setTitle(title);
		}

		// Create Message
		CharSequence message = getArguments().getCharSequence("MESSAGE");
		if ((message != null) && (message.length() != 0)) {
			// Only an actual String goes through setMessage. A SpannableString or other Spanned
			// text goes into the custom TextView, which keeps its spans.
			if (message instanceof String) {
				builder.setMessage(message);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

				TextView textView = new TextView(activity);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(18);
				textView.setText(message);
				// The padding is 15 scaled pixels on the left, right and bottom and 0 on top: a
				// scaledDensity of 2.0 gives 30 px.
				textView.setPadding((int) (15 * metrics.scaledDensity), 0, (int) (15 * metrics.scaledDensity),
						(int) (15 * metrics.scaledDensity));
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				builder.setView(textView);
			}
		}

		/*
		 * OKボタン
		 */
		String positiveStr = getArguments().getString("POSITIVE");
		if (positiveStr != null) {
			builder.setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Positive goes only to the listener, or, when there is none, to a parent that
					// implements the interface.
					if (listener == null) {
						Fragment parent = getParentFragment();
						if (parent instanceof MessageDialogListener) {
							((MessageDialogListener) parent).onPositive(MessageDialogFragment.this, getTag());
						}
					} else {
						listener.onPositive(MessageDialogFragment.this, getTag());
					}
				}
			});
		}

		/*
		 * キャンセルボタン
		 */
		String negativeStr = getArguments().getString("NEGATIVE");
		if (negativeStr != null) {
			builder.setNegativeButton(negativeStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Unlike the positive button, both the listener and the parent get onNegative
					// when both are present.
					if (listener != null) {
						listener.onNegative(MessageDialogFragment.this, getTag());
					}
					Fragment parent = getParentFragment();
					if (parent instanceof MessageDialogListener) {
						((MessageDialogListener) parent).onNegative(MessageDialogFragment.this, getTag());
					}
				}
			});
		}

		// The builder is marked not cancelable. onCancel below still handles any cancel that does
		// occur, including one from cancelDialog.
		builder.setCancelable(false);

		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancels are reported only to the parent fragment, never to the listener set through
		// setListener.
		Fragment parent = getParentFragment();
		if (parent instanceof MessageDialogListener) {
			((MessageDialogListener) parent).onNegative(MessageDialogFragment.this, getTag());
		}
	}

	public void cancelDialog() {
		// getDialog is null before the dialog is created or after it is gone, and then nothing
		// happens. Otherwise cancel() goes through onCancel, so the parent gets onNegative.
		Dialog dialog = super.getDialog();
		if (dialog != null) {
			dialog.cancel();
		}
	}

}

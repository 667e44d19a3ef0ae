/*
 * Shows the system date picker, starting on the year, month and day that newInstance stored in the
 * fragment's arguments. When the user sets a date, it is passed to the parent fragment if that
 * parent implements DatePickedListener.
 */
package jp.co.renbezo.jml.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment {

	public static interface DatePickedListener {
		public void onDatePicked(DatePickerFragment f, int year, int month, int dayOfMonth);
	}

	/**
	 * The month is handed unchanged to DatePickerDialog, which counts months from 0 (January) and
	 * reports them the same way, so callers must pass 0 to 11.
	 */
	public static DatePickerFragment newInstance(int year, int month, int day) {
		DatePickerFragment result = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("YEAR", year);
		args.putInt("MONTH", month);
		args.putInt("DAY", day);
		result.setArguments(args);
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker daP, int year, int monthO, int dayO) {
				Fragment parent = getParentFragment();
				// With no parent fragment, or a parent that does not implement the interface, the
				// chosen date is delivered to no one.
				if (parent instanceof DatePickedListener) {
					((DatePickedListener) parent).onDatePicked(DatePickerFragment.this, year, monthO, dayO);
				}
			}
		}, args.getInt("YEAR"), args.getInt("MONTH"), args.getInt("DAY"));
	}

}

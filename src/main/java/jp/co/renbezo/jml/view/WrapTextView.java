/*
 * Shows text that WrapTextViewFilter breaks into lines at the view's width. The unbroken text is
 * kept in mOrgText and returned by getText and length. On any layout change the stored text is set
 * again, so the line breaks follow the new width.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

public class WrapTextView extends TextView {
	private CharSequence mOrgText;
	private BufferType mOrgBufferType;

	public WrapTextView(Context context) {
		super(context);
		InputFilter[] ifArray = { new WrapTextViewFilter(this) };
		setFilters(ifArray);
	}

	public WrapTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InputFilter[] ifArray = { new WrapTextViewFilter(this) };
		setFilters(ifArray);
	}

	public WrapTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InputFilter[] ifArray = { new WrapTextViewFilter(this) };
		setFilters(ifArray);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout pass that changes the bounds re-sets the stored text so the filter wraps it
		// again for the current width.
		if (changed) {
			setText(mOrgText, mOrgBufferType);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null is stored as "", so getText and length see a non-null value after any setText.
		mOrgText = text == null ? "" : text;
		mOrgBufferType = type;
		// TextView runs its input filters here, so the displayed text gets line breaks while
		// mOrgText keeps the original.
		super.setText(mOrgText, mOrgBufferType);
	}

	@Override
	public CharSequence getText() {
		// Returns the original text without the inserted line breaks.
		return mOrgText;
	}

	@Override
	public int length() {
		// Counts the original text, not the broken version.
		return mOrgText.length();
	}
}

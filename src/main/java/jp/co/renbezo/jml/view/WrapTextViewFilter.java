/*
 * Rebuilds incoming text with a newline wherever the next character would push the line past the
 * view's content width. It measures each growing span with the view's paint, and when a span is
 * too wide it closes the line before the last character and starts a new line at that character.
 */
package jp.co.renbezo.jml.view;

import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

public class WrapTextViewFilter implements InputFilter {

	private final TextView view;

	public WrapTextViewFilter(TextView view) {
		this.view = view;
	}

	@Override public CharSequence filter(CharSequence source, int start, int end,
								         Spanned dest, int dstart, int dend) {

		TextPaint textPaint = view.getPaint();
		// Before layout getWidth() is 0, so this width is 0 or less and every span exceeds it;
		// WrapTextView sets its text again after layout.
		int textViewWidth = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();

		int left=start;
        SpannableStringBuilder sb = new SpannableStringBuilder();

        for(int i=start;i<end;i++) {
            // With width 100 and characters 30 wide, "abcd" exceeds the width at i=3 (120), so
            // "abc\n" is emitted and the next line starts at "d".
            if(Layout.getDesiredWidth(source, left, i+1, textPaint)>textViewWidth) {
          	 	sb.append(source.subSequence(left, i));
          	 	sb.append("\n");
          	 	left = i;
            }else if (source.charAt(i)=='\n') {
            	// An existing newline ends the current line; left moves to the newline, so it is
            	// carried into the next span and kept.
            	sb.append(source.subSequence(left, i));
            	left = i;
            }
        }

        // Appends the last, unfinished line.
        if (left<end) sb.append(source.subSequence(left, end));
        return sb;
	}
}

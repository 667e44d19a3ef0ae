/*
 * Turns every regex match of a given pattern in the view's current text into a clickable span that
 * runs a supplied action. The listener supplies the span's text style and must be set before
 * setLink, otherwise nothing happens. All spans made by one setLink call share a single TextLink.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.renbezo.jml.data.TextStyle;

public class LinkTextView extends TextView {

    /**
     * setLink does nothing while this is null.
     */
    private OnLinkTextSettingListener mListener = null;

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLinkTextSettingListener(OnLinkTextSettingListener listener) {
        this.mListener = listener;
    }

    /**
     * Does nothing for empty text. Errors from empty text or link text, and regex syntax errors
     * (PatternSyntaxException is an IllegalArgumentException), are caught and logged instead of
     * being thrown.
     */
    public void setLink(String linkText, Link link) {
        try {
            final String text = this.getText().toString();
            if (!text.isEmpty()) {
                if (this.mListener != null) {
                    // The style is fetched once here, so later listener changes only apply after
                    // setLink is called again.
                    final TextLink textLink = new TextLink(text, linkText, link, mListener.onGetLinkDrawState());
                    // Built from a plain String, so spans from any earlier setLink call are
                    // dropped and only this link's matches stay clickable.
                    final SpannableString ss = new SpannableString(text);
                    final Matcher m = textLink.getLinkTextMatcher();
                    while (m.find()) {
                        ss.setSpan(new TextClickableSpan(textLink), m.start(), m.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    this.setText(ss);
                    // LinkMovementMethod is what routes touches to the ClickableSpans; without it
                    // the spans would not respond to clicks.
                    this.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Holds the compiled matcher, the action and the style for one setLink call.
     */
    private class TextLink {

        private final Matcher mLinkTextMatcher;

        private final Link mLink;

        private final TextStyle mLinkDrawState;

        private TextLink(String text, String linkText, Link link, TextStyle linkDrawState) {
            if (text.isEmpty()) {
                throw new IllegalArgumentException("テキストに空文字が指定されております。");
            }
            if (linkText.isEmpty()) {
                throw new IllegalArgumentException("リンクテキストに空文字が指定されております。");
            }

            // linkText is compiled as a regular expression, so special characters act as pattern
            // syntax; for example, "a.b" would also match "axb".
            Pattern p = Pattern.compile(linkText);
            this.mLinkTextMatcher = p.matcher(text);
            this.mLink = link;
            this.mLinkDrawState = linkDrawState;
        }

        public Matcher getLinkTextMatcher() {
            return this.mLinkTextMatcher;
        }

        public Link getLink() {
            return this.mLink;
        }

        public TextStyle getmLinkDrawState() {
            return this.mLinkDrawState;
        }
    }

    /**
     * Span placed on each match; it draws with the listener's style and runs the link action when
     * clicked.
     */
    private class TextClickableSpan extends ClickableSpan {

        private final TextLink mTextLink;

        private TextClickableSpan(TextLink textLink) {
            this.mTextLink = textLink;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The super call applies the default link colour and underline before the custom style
            // overrides them.
            super.updateDrawState(ds);

            final TextStyle linkDrawState = mTextLink.getmLinkDrawState();
            if (linkDrawState != null) {
                // TextPaint sizes are in pixels.
                ds.setTextSize(linkDrawState.getSize());
                Typeface customTypeFace = linkDrawState.getTypeface();
                if (customTypeFace != null) {
                    ds.setTypeface(customTypeFace);
                }
                ds.setColor(linkDrawState.getColor());
                // The underline is switched on or off by the style's getBold value.
                ds.setUnderlineText(linkDrawState.getBold());
            }
        }

        @Override
        public void onClick(View widget) {
            this.mTextLink.getLink().run();
        }

    }

    /**
     * Callers subclass this and implement link(); the span calls it through the private run().
     */
    public static abstract class Link {
        private void run() {
            link();
        }

        public abstract void link();
    }

    /**
     * Supplies the text style for links; it may return null to keep the default link look.
     */
    public interface OnLinkTextSettingListener {

        TextStyle onGetLinkDrawState();

    }
}

/*
 * Offers every touch event to an optional GestureDetector first, and passes the event on to the
 * normal LinearLayout dispatch only if the detector does not consume it.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * ジェスチャ検出用LinearLayout
 *
 */
public class GestureLinearLayout extends LinearLayout {
    /**
     * Stays null until setOnGestureListener runs, so touches pass straight through until then.
     */
    private GestureDetector mGestureDetector;

    private final Context mContext;

    public GestureLinearLayout(Context context) {
        super(context);
        mContext = context;
    }

    public GestureLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports the event as handled, children never receive it.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        // Each call replaces the previous detector with one built from the constructor's context.
        mGestureDetector = new GestureDetector(mContext, listener);
    }
}

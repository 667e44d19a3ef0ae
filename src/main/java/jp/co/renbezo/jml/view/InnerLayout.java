/*
 * Applies the three-child width rule from the class comment each time the window focus or the view
 * size changes. The rule reads measured widths, so it only has effect once measurement has
 * happened.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * InnerLayout
 *
 * 子Viewが3つの場合、中央のViewの幅がこのレイアウトの幅未満であれば左右のViewを取り除き、
 * それ以外の場合は左右のViewの最小幅を中央のViewの幅に合わせます。
 */
class InnerLayout extends LinearLayout {

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public InnerLayout(Context context) {
		this(context, null);
	}

	public InnerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public InnerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Runs the rule again on focus changes, when measured sizes are available.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        resizing();
    }

    /**
     * Runs the rule again whenever this layout's size changes.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        resizing();
    }

    /**
     * Does nothing unless there are exactly three children. Once the side views have been removed,
     * only one child remains, so later calls leave the layout alone.
     */
    private void resizing() {
        if (getChildCount() == 3) {
            final View left = getChildAt(0);
            final View center = getChildAt(1);
            final View right = getChildAt(2);

            // Measured widths come from the last measure pass, not the current layout call.
            final int fieldWidth = center.getMeasuredWidth();

            //幅未満の場合消す
            if (fieldWidth < this.getMeasuredWidth()) {
                this.removeView(left);
                this.removeView(right);

            //それ以外の場合、サイズ変更
            } else {
                // A minimum width only takes effect on the next measure pass.
                left.setMinimumWidth(fieldWidth);
                right.setMinimumWidth(fieldWidth);
            }
        }
    }
}

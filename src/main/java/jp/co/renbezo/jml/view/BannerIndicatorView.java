/*
 * Row of indicator dots for a banner pager: one child image per banner, with only the child for
 * the current banner marked selected, so its drawable can reflect that state. It listens as a
 * BannerListener. BannerView reports 1-based banner indexes, which are shifted to 0-based child
 * positions before selection.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.banner.BannerListener;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.ResourceUtil;

public class BannerIndicatorView extends RadioGroup implements BannerListener {

    /** コンテキスト. */
    private final Context mContext;

    /**
     * コンストラクタ.
     */
    public BannerIndicatorView(Context context, AttributeSet attribute) {
        super(context, attribute);

        // Falls back to the application context when none is given; the dots are created with this
        // context.
        mContext = (context == null ? JmlApplication.getAppContext() : context);

        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
    }

    @Override
    public void onBannerSelected(int position) {
        // Banner indexes start at 1, so banner 1 selects child 0. A value of 0 or less turns into
        // a negative position, which setPagePosition ignores.
        setPagePosition(position - 1);
    }

    @Override
    public void onBannerScrollStateChanged(int state, ScrollState scrollState) {

    }

    public void setBannerIndicator(int bannerCount) {
        // A count of 0 or 1 leaves any existing dots untouched. Otherwise the dots are rebuilt and
        // the first one is selected.
        if (bannerCount > 1) {
            removeAllViews();
            for (int i = 0; i < bannerCount; i++) {
                addView(new BannerIndicatorImageView(mContext));
            }
            setPagePosition(0);
        }
    }

    /**
     * セレクト位置を設定する。
     */
    private void setPagePosition(int position) {
        // For an index past the last child, getChildAt returns null and setSelected skips it, so
        // every dot ends up deselected.
        if (position >= 0) {
            resetSelectedState();
            setSelected(getChildAt(position), true);
        }
    }

    /**
     * セレクトの状態をリセットする。<br>
     * このメソッドが呼び出された後は、全てのitemはセレクトが解除される。
     */
    private void resetSelectedState() {
        for (int index = 0; index < getChildCount(); index++) {
            setSelected(getChildAt(index), false);
        }
    }

    /**
     * セレクト状態を設定する。
     */
    private void setSelected(View targetView, boolean isSelected) {
        if (targetView != null) {
            targetView.setSelected(isSelected);
        }
    }

    private class BannerIndicatorImageView extends ImageView {

        private BannerIndicatorImageView(Context context) {
            super(context);

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setImageDrawable(ResourceUtil.getDrawable(R.drawable.banner_indicator));
        }
    }
}

/*
 * ViewPager for a wrapping banner carousel whose adapter holds a dummy page at each end.
 * getBannerIndex turns the pager's page-change events into 1-based banner indexes, which are sent
 * to each registered BannerListener. These include a built-in listener that jumps off a dummy page
 * once scrolling stops, and an optional indicator view. Callers register through
 * addOnBannerChangeListener, and the indicator's visibility follows the pager's visibility and the
 * adapter's page count.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.renbezo.jml.adapter.BannerPagerAdapter;
import jp.co.renbezo.jml.banner.BannerListener;

public class BannerView extends ViewPager {

    /**
     * Set to this at the end of the constructor. The listeners created there read it only when
     * pager callbacks fire later.
     */
    private final BannerView mBannerView;

    /**
     * リスナーリスト.
     * コンストラクタ内でデフォルトとして設定したリスナと同時に設定されるリスナはこのリストに値が格納される。
     */
    private final List<BannerListener> mListenerList = new ArrayList<BannerListener>();

    /** バナーインデックスView. */
    private BannerIndicatorView mBannerIndicatorView = null;

    /** ViewPagerのスクロール状態保持用. */
    private final HashMap<Integer, BannerListener.ScrollState> mBannerScrollState;

    /**
     * コンストラクタ.
     */
    public BannerView(Context context, AttributeSet attribute) {
        super(context, attribute);

        addOnBannerChangeListener(new BannerListener() {
            @Override
            public void onBannerSelected(int arrayNo) {

            }

            @Override
            public void onBannerScrollStateChanged(int state, BannerListener.ScrollState scrollState) {
                // The int passed here is the mapped banner index, not a scroll state. When
                // scrolling ends on a dummy page, the pager jumps without animation to the real
                // page with that index; on a real page it re-selects the current item.
                if (scrollState == BannerListener.ScrollState.SCROLL_STATE_IDLE) {
                    // スクロール終了時に、スクロール中のダミーバナーを本来のバナーデータが設定されているバナーに差し替える。
                    mBannerView.setCurrentItem(state, false);
                }
            }
        });

        // ViewPagerから通知されるスクロール状態をバナーステータスに紐づけるマップの作成
        mBannerScrollState = new HashMap<>();
        // Translates ViewPager's int scroll constants to the BannerListener enum; any other value
        // maps to null.
        mBannerScrollState.put(SCROLL_STATE_IDLE, BannerListener.ScrollState.SCROLL_STATE_IDLE);
        mBannerScrollState.put(SCROLL_STATE_DRAGGING, BannerListener.ScrollState.SCROLL_STATE_DRAGGING);
        mBannerScrollState.put(SCROLL_STATE_SETTLING, BannerListener.ScrollState.SCROLL_STATE_SETTLING);

        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // An index of 0 or less means nothing is sent; -1 comes back when there is no
                // BannerPagerAdapter.
                int arrayNo =  mBannerView.getBannerIndex();
                if (arrayNo > 0) {
                    for (BannerListener listener : mListenerList) {
                        if (listener != null) {
                            listener.onBannerSelected(arrayNo);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int arrayNo = mBannerView.getBannerIndex();
                if (arrayNo > 0) {
                    for (BannerListener listener : mListenerList) {
                        if (listener != null) {
                            listener.onBannerScrollStateChanged(arrayNo, mBannerScrollState.get(state));
                        }
                    }
                }
            }
        });

        mBannerView = this;
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        // While the pager is visible, the indicator is hidden for adapters with at most one
        // page and shown otherwise. Without a BannerPagerAdapter it is left unchanged.
        if (mBannerIndicatorView != null) {
            if (visibility == View.VISIBLE) {
                BannerPagerAdapter pagerAdapter = getBannerViewAdapter();
                if (pagerAdapter != null) {
                    if (pagerAdapter.getCount() <= 1) {
                        mBannerIndicatorView.setVisibility(View.GONE);
                    } else {
                        mBannerIndicatorView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                mBannerIndicatorView.setVisibility(visibility);
            }
        }
    }

    /**
     * Only forwards to ViewPager. Banner listeners belong in addOnBannerChangeListener, which
     * receives mapped banner indexes instead of raw pages.
     */
    @Deprecated
    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        super.addOnPageChangeListener(listener);
    }

    public void addOnBannerChangeListener(BannerListener listener) {
        // Nulls and duplicates are accepted. Dispatch skips nulls and calls a duplicate once for
        // each entry.
        mListenerList.add(listener);
    }

    public void setBannerIndicatorView(BannerIndicatorView bannerIndicatorView) {
        mBannerIndicatorView = bannerIndicatorView;
        // The indicator is also registered as a listener so that selections move its dots. Calling
        // this again adds another listener without removing the old one.
        addOnBannerChangeListener(mBannerIndicatorView);
    }

    /**
     * バナーの位置を取得する。
     */
    private int getBannerIndex() {
        final BannerPagerAdapter adapter = getBannerViewAdapter();
        if (adapter == null) {
            return -1;
        }

        // Example with count 5 (three banners plus two dummies): item 0 maps to 3, item 4 maps to
        // 1, and items 1 to 3 stay as they are. With count 2, item 0 maps to 0, which callers
        // ignore.
        int index = mBannerView.getCurrentItem();
        if (index == 0) {
            index = adapter.getCount() - 2;
        } else if (index == adapter.getCount() - 1) {
            index = 1;
        }

        return index;
    }

    /**
     * アダプタを取得する。
     */
    private BannerPagerAdapter getBannerViewAdapter() {
        PagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null && pagerAdapter instanceof BannerPagerAdapter) {
            return (BannerPagerAdapter) pagerAdapter;
        }
        return null;
    }
}

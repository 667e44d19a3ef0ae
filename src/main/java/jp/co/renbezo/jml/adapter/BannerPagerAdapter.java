/*
 * Feeds banner bitmaps into a ViewPager, one ImageView per page. setItems copies the caller's list
 * into the adapter's own list, wrapping lists of two or more with a copy of the last item in front
 * and a copy of the first at the back, then tells the pager to refresh. instantiateItem builds
 * each page from that list and destroyItem removes it again. Pages whose item has a link URL carry
 * the item's type as their tag and send clicks to the fragment given to the constructor, which
 * also supplies the Context.
 */
package jp.co.renbezo.jml.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renbezo.jml.data.TypedBitmap;
import jp.co.renbezo.jml.fragment.TopInfoFragment;

/**
 * バナーを表示する ViewPagerList 用の Adapter クラス.
 *
 */
public class BannerPagerAdapter extends PagerAdapter {

    /**
     * Context.
     */
    private final Context context;

    /**
     * バナーアイテム.
     */
    private final List<TypedBitmap> items = new ArrayList<TypedBitmap>();

    /**
     * クリックリスナー.
     */
    private final View.OnClickListener clickListener;

    /**
     * Constructor.
     *
     * @param fragment 表示元フラグメント（クリックリスナーを兼ねる）
     */
    public BannerPagerAdapter(TopInfoFragment fragment) {
        super();
        this.context = fragment.getContext();
        // The fragment doubles as the click listener, so it receives each tapped banner view and
        // can read the type stored in its tag.
        this.clickListener = fragment;
    }

    /* （非 Javadoc）
     * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager asks only for positions below getCount, which equals items.size(), so the
        // modulo leaves the index unchanged; for example, position 3 of 5 stays 3.
        final int realPosition = position % items.size();
        final ImageView view = new ImageView(context);
        // The id is the index into the wrapped list, so the duplicated first and last entries get
        // ids that differ from the pages they copy.
        view.setId(realPosition);
        view.setLayoutParams(new ViewGroup.LayoutParams(container.getWidth(), container.getHeight()));

        final TypedBitmap item = items.get(realPosition);

        if (item != null) {
            // Banners without a link URL get neither tag nor listener, so taps on them do nothing.
            if (TextUtils.isEmpty(item.getType().getLinkUrl())) {
                view.setClickable(false);
                view.setOnClickListener(null);
            } else {
                view.setTag(item.getType());
                view.setClickable(true);
                view.setOnClickListener(clickListener);
            }

            // The view is added to the container only when an item exists.
            container.addView(view);

            setImage(view, item.getBitmap());
        }
        // The view itself is the key object handed back to the pager, which is why
        // isViewFromObject compares by equality and destroyItem casts it back to View.
        return view;
    }

    /* （非 Javadoc）
     * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /* （非 Javadoc）
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /* （非 Javadoc）
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * バナーのアイテムを設定.
     *
     * @param items アイテムリスト
     */
    public void setItems(List<TypedBitmap> items) {

        // リストのサイズが 0 はスキップ
        if (items.size() == 0) {
            // An empty list returns before clear, so the banners already shown stay and the pager
            // is not notified.
            return;
        }

        this.items.clear();

        /* データが1件の時は単体で表示 */
        if (items.size() == 1) {
            this.items.addAll(items);
        } else {
            /*
             * 循環スクロールのため先頭に最後の要素、末尾に最初の要素を追加
             */
            final TypedBitmap[] stick = new TypedBitmap[items.size() + 2];
            // For input A, B, C the array becomes C, A, B, C, A, giving getCount 5, so a swipe
            // past either end lands on a copy of the opposite end.
            stick[0] = items.get(items.size() - 1);
            for (int i = 0; i < items.size(); i++) {
                stick[i + 1] = items.get(i);
            }
            stick[stick.length - 1] = items.get(0);
            this.items.addAll(Arrays.asList(stick));
        }

        notifyDataSetChanged();
    }

    /**
     * ImageView に Bitmap をセット.
     *
     * @param imageView ImageView
     * @param bitmap Bitmap
     */
    private void setImage(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            // A null bitmap leaves the ImageView without an image.
            imageView.setImageBitmap(bitmap);
        }
    }
}

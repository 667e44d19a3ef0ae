/*
 * Keeps a paging banner strip supplied with images. setBanners stores the banner list and starts
 * one DrawableLoader request for each non-null banner. Each finished image is put in
 * pendingImages, and applyLoadedImages moves it into loadedImages and rebuilds bannerItems in
 * banner-list order before handing them to the adapter. Views are attached separately through
 * bindViews and may arrive before or after the images. A 5-second Timer scrolls one page when the
 * pager is idle; on ticks where images are pending it applies them instead, with pendingImages as
 * the lock between load callbacks and the rebuild.
 */
package jp.co.renbezo.jml.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.renbezo.jml.adapter.BannerPagerAdapter;
import jp.co.renbezo.jml.banner.BannerListener;
import jp.co.renbezo.jml.data.Banner;
import jp.co.renbezo.jml.data.BitmapItem;
import jp.co.renbezo.jml.data.TypedBitmap;
import jp.co.renbezo.jml.fragment.TopInfoFragment;
import jp.co.renbezo.jml.timer.HandlerTimerTask;
import jp.co.renbezo.jml.util.LimitConfig;
import jp.co.renbezo.jml.view.BannerIndicatorView;
import jp.co.renbezo.jml.view.BannerView;

/**
 * バナーを管理するクラス.<BR>
 */
public class BannerManager {

    /** バナー画像用のローダー */
    private final DrawableLoader imageLoader;
    /** バナー表示用 */
    private final BannerPagerAdapter adapter;
    /** バナー画像 */
    private final HashMap<String, BitmapItem> loadedImages = new HashMap<>();
    /** ロード中バナー画像 */
    private final HashMap<String, BitmapItem> pendingImages = new HashMap<>();
    /**
     * Banners in display order; applyLoadedImages walks this list, so its order decides the page
     * order.
     */
    private final List<Banner> banners = new ArrayList<>();
    // バナーアイテム
    private final List<TypedBitmap> bannerItems = new ArrayList<>();

    private BannerView bannerView = null;
    private BannerIndicatorView indicatorView = null;
    /**
     * Non-null only while auto-scroll runs; load callbacks check it to decide whether to apply an
     * image at once or leave it for the next tick.
     */
    private Timer timer = null;

    /**
     * Updated from the pager listener; the timer advances pages only while this is idle, so a user
     * drag is not interrupted.
     */
    private BannerListener.ScrollState scrollState = BannerListener.ScrollState.SCROLL_STATE_IDLE;

    public BannerManager(final TopInfoFragment fr) {
        imageLoader = new DrawableLoader(fr);
        adapter = new BannerPagerAdapter(fr);
    }

    /**
     * 表示（非表示）中の View を記憶する.<BR>
     * @param banner - バナー表示バー
     * @param indicator - バナー インデックス表示バー
     */
    public void bindViews(final BannerView banner, final BannerIndicatorView indicator) {
        // Either view may be null; with no banner view, only the image apply at the end of this
        // method runs.
        this.indicatorView = indicator;
        this.bannerView = banner;
        if (bannerView != null) {
            bannerView.setAdapter(adapter);
            bannerView.setBannerIndicatorView(indicatorView);

            // バナースクロール時リスナ
            bannerView.addOnBannerChangeListener(new BannerListener() {
                @Override
                public void onBannerSelected(final int position) {
                }

                @Override
                public void onBannerScrollStateChanged(final int position, final ScrollState state) {
                    scrollState = state;
                }
            });

            // 表示するバナーがなければ非表示にし、あればインジケーターを更新する
            if (adapter.getCount() == 0) {
                bannerView.setVisibility(View.GONE);
            } else {
                if (indicatorView != null) {
                    // The indicator is sized from bannerItems, the list last built by
                    // applyLoadedImages.
                    indicatorView.setBannerIndicator(bannerItems.size());
                }
            }
        }

        // Images that finished loading before the views were bound are applied here. When at least
        // one bitmap is ready, this also shows the view and starts auto-scroll.
        applyLoadedImages();
    }

    /**
     * バナーを設定.<BR>
     * @param list バナーリスト
     */
    public void setBanners(final List<Banner> list) {
        //　今のリスト内容をクリア
        banners.clear();
        //　バナーリストに入れる
        banners.addAll(list);

        //　初期化
        final List<TypedBitmap> bitmaps = new ArrayList<>();

        //　バナー画像を読み込む
        for (final Banner banner : banners) {
            if (banner != null) {
                // Only starts the loads; images reach the screen later through the load callback
                // or a timer tick.
                loadBannerImage(banner);
            }
        }

        if (bitmaps.size() > 0) {
            showBanners(bitmaps);
        }
    }

    /**
     * バナーの自動スクロール開始.<BR>
     */
    public void startAutoScroll() {
        if (bannerView != null) {
            if (adapter.getCount() > 0) {
                // With two or more items the pager is placed on position 1, with exactly one on
                // position 0; nothing is set when the adapter is empty.
                final int index = adapter.getCount() == 1 ? 0 : 1;
                bannerView.setCurrentItem(index);
            }
            // Cancelling first keeps a single timer per manager. showBanners calls this method
            // again after every rebuild, which also restarts the 5-second countdown.
            stopAutoScroll();
            timer = new Timer();
            final TimerTask task = new HandlerTimerTask() {
                @Override
                public void doWork() {
                    // A tick with pending images is spent applying them instead of scrolling;
                    // applying restarts the timer, so the next scroll comes 5 seconds later.
                    if (pendingImages.size() > 0) {
                        applyLoadedImages();
                    } else {
                        if (scrollState == BannerListener.ScrollState.SCROLL_STATE_IDLE) {
                            bannerView.setCurrentItem(bannerView.getCurrentItem() + 1, true);
                        }
                    }
                }
            };
            // First run after 5000 ms, then every 5000 ms.
            timer.schedule(task, 5000, 5000);
        }
    }

    /**
     * バナーの自動スクロール停止.
     * ＜p＞タイマーを停止する
     */
    public void stopAutoScroll() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void clearBanners() {
        // Only the list is emptied; loaded images and the adapter's items stay. A later rebuild
        // over the empty list yields no items, so showBanners leaves the adapter untouched.
        banners.clear();
    }

    /**
     * バナーを非表示にする.
     */
    public void hide() {
        // After this, timer is null, so an image that finishes later is applied at once, which
        // makes the view visible again and restarts auto-scroll.
        stopAutoScroll();
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void loadBannerImage(final Banner banner) {
        // The loader ID is the banner ID plus LimitConfig.limit; restarting a loader with the same
        // ID replaces the earlier request for that banner.
        imageLoader.load(banner.getId() + LimitConfig.limit, banner.getImageUrl(), new DrawableLoader.DrawableCallback() {
            @Override
            public void onLoaded(final String url, final Drawable drable) {
                // Drops a result whose URL no longer matches the banner's current image URL.
                if (!url.equals(banner.getImageUrl())) {
                    return;
                }

                // A null drawable, which DrawableLoader delivers when a load is refused or reset,
                // adds nothing.
                if (drable != null) {
                    synchronized (pendingImages) {
                        // Keyed by banner key, so a second result for the same banner replaces the
                        // first.
                        pendingImages.put(banner.getKey(), new BitmapItem(url, drable));

                        // バナー未表示または自動スクロール停止中なら読み込んだ画像を反映する.
                        if (adapter.getCount() == 0 || timer == null) {
                            applyLoadedImages();
                        }
                    }
                }
            }
        });
    }

    // 読み込まれた画像でバナーのリストを更新する.
    private void applyLoadedImages() {
        synchronized (pendingImages) {
            // Returning early on an empty map keeps a tick or bind from rebuilding the items and
            // restarting the timer.
            if (pendingImages.size() == 0) {
                return;
            }

            // Pending entries overwrite loaded entries that have the same key.
            loadedImages.putAll(pendingImages);
            pendingImages.clear();

            bannerItems.clear();
            // Skips banners with no loaded image or no bitmap; for banners A, B, C with only A and
            // C loaded, the items are A, C and the indicator shows 2.
            for (final Banner b : banners) {
                if (b != null) {
                    BitmapItem bi = loadedImages.get(b.getKey());
                    if (bi != null) {
                        final Bitmap bmp = bi.getBitmap();
                        if (bmp != null) {
                            bannerItems.add(new TypedBitmap(b, bmp));
                        }
                    }
                }
            }

            showBanners(bannerItems);
        }
    }

    // バナーを更新して表示を開始する.
    private void showBanners(final List<TypedBitmap> typedBmpList) {
        // An empty list changes nothing: the adapter keeps its old items and no timer is started.
        if (typedBmpList.size() > 0) {
            adapter.setItems(typedBmpList);
            if (bannerView != null && bannerView.getVisibility() == View.GONE) {
                bannerView.setVisibility(View.VISIBLE);
            }

            // indicatorにsizeを渡す
            if (indicatorView != null) {
                indicatorView.setBannerIndicator(typedBmpList.size());
            }

            startAutoScroll();
        }
    }
}

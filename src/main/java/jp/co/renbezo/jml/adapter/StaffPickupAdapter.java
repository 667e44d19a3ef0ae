/*
 * Adapts a list of StaffPickup entries to a ListView: position 0 shows a banner area with three
 * buttons, and every later position is a pickup row with a title and a remotely loaded image. The
 * first item's detail binds the banner and indicator views, while the banner buttons report clicks
 * to the host fragment. Pickup rows reuse views through StaffPickupViewHolder, whose loadImage
 * downloads on a worker thread and posts the result to a Handler on the calling thread, keeping it
 * only if the row's image tag still matches.
 */
package jp.co.renbezo.jml.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.StaffPickup;
import jp.co.renbezo.jml.fragment.TopInfoFragment;
import jp.co.renbezo.jml.loader.SingleTouchListener;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.view.BannerIndicatorView;
import jp.co.renbezo.jml.view.BannerView;

public class StaffPickupAdapter extends ArrayAdapter<StaffPickup> {

    /**
     * Acts both as the source of the Context and as the click listener for the banner buttons.
     */
    private TopInfoFragment host;

    /**
     * One touch listener instance is shared by every banner button in every inflated banner row.
     */
    private final SingleTouchListener touchListener = new SingleTouchListener();

    private final List<StaffPickup> items;

    private final LayoutInflater inflater;

    private static final int BANNER_TYPE = 0;

    private static final int STAFF_PICKUP_TYPE = 1;

    /**
     * Looked up in each freshly inflated banner row; an id not found in the layout is skipped.
     */
    private static final int bannerButtonIds[] = new int[] {
            R.id.btn_info_top_campaign,
            R.id.btn_info_top_interview,
            R.id.btn_info_top_feature
    };

    public StaffPickupAdapter(TopInfoFragment host, List<StaffPickup> items) {

        // Resource id 0 since getView inflates its own layouts.
        super(host.getContext(), 0, items);
        this.host = host;
        this.items = items;

        inflater = (LayoutInflater) host.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final StaffPickup item = getItem(i);

        final Handler handler = new Handler();

        switch (getItemViewType(i)) {
            case BANNER_TYPE:
                // The banner row is inflated anew on each call and any recycled view is ignored,
                // so the banner views are bound from scratch every time.
                view = inflater.inflate(R.layout.banner, viewGroup, false);
                if (view != null) {
                    if (item != null) {
                        final BannerView bannerView = (BannerView) view.findViewById(
                                R.id.banner_view);
                        final BannerIndicatorView bannerIndicatorView = (BannerIndicatorView) view.findViewById(
                                R.id.banner_indicator_view);

                        // The first item's detail connects the pager and its indicator; with a
                        // null item the banner stays unbound but the buttons are still wired.
                        item.getDetail().bindViews(bannerView, bannerIndicatorView);
                    }

                    for (int buttonId : bannerButtonIds) {
                        final Button button = (Button) view.findViewById(buttonId);

                        if (button != null) {
                            button.setOnClickListener(host);
                            button.setOnTouchListener(touchListener);
                        }
                    }

                    final View staffPickupText = view.findViewById(R.id.img_staff_pickup_text);
                    // The staff pickup heading shows only when pickup rows follow the banner.
                    if (getCount() > 1) {
                        staffPickupText.setVisibility(View.VISIBLE);
                    } else {
                        staffPickupText.setVisibility(View.GONE);
                    }
                }
                break;
            case STAFF_PICKUP_TYPE:
                // Only a new view gets a holder; a recycled pickup view already carries one in its
                // tag, which the line after this block reads in both cases.
                if (view == null) {
                    view      = inflater.inflate(R.layout.info_staff_pickup, viewGroup, false);

                    final StaffPickupViewHolder holder = new StaffPickupViewHolder();
                    holder.image       = (ImageView)   view.findViewById(R.id.staff_pickup_image);
                    holder.title       = (TextView)    view.findViewById(R.id.staff_pickup_title);
                    holder.progress    = (ProgressBar) view.findViewById(
                            R.id.staff_pickup_image_progress);
                    view.setTag(holder);
                }

                final StaffPickupViewHolder holder = (StaffPickupViewHolder) view.getTag();

                holder.title.setText(item.getTitle());
                holder.imageUrl    = item.getUrl();
                // loadImage compares the downloaded URL with this tag, so a row rebound before its
                // download ends keeps its newer picture.
                holder.image.setTag(item.getImageUrl());
                holder.image.setImageResource(R.drawable.lyric_main_no_image);
                // The progress bar shows only when a load will start; offline, the placeholder
                // stays and no spinner remains.
                if (AndroidUtil.isNetworkConnected(host.getContext(), AndroidUtil.NetworkType.NETWORK_ALL) == true) {
                    holder.progress.setVisibility(View.VISIBLE);
                } else {
                    holder.progress.setVisibility(View.GONE);
                }

                // bind copies this call's item, view and holder into the runnable's fields, so the
                // posted work uses the values from this getView call.
                handler.post(new Runnable() {

                    StaffPickup item;
                    View itemView;
                    StaffPickupViewHolder holder;

                    public Runnable bind(StaffPickup item, View itemView, StaffPickupViewHolder holder) {
                        this.item     = item;
                        this.itemView = itemView;
                        this.holder   = holder;

                        return this;
                    }

                    @Override
                    public void run() {
                        if (AndroidUtil.isNetworkConnected(host.getContext(), AndroidUtil.NetworkType.NETWORK_ALL) == true) {
                            holder.loadImage(item.getImageUrl());
                        }

                        holder.image.post(new Runnable() {

                            @Override
                            public void run() {
                                // The title gets one line fewer than fits the image's height: a
                                // 200-pixel image with a 40-pixel text size allows 200 / 40 - 1 =
                                // 4 lines.
                                int maxLine = holder.image.getHeight() / (int)holder.title.getTextSize() - 1;
                                holder.title.setMaxLines(maxLine);
                            }
                        });
                    }

                }.bind(item, view, holder));
                break;
        }

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Matches BANNER_TYPE and STAFF_PICKUP_TYPE so the list recycles the two layouts
        // separately.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return BANNER_TYPE;
        } else {
            return STAFF_PICKUP_TYPE;
        }
    }

    /**
     * ViewHolder.
     *
     */
    static class StaffPickupViewHolder {

        ImageView image = null;
        TextView title = null;
        ProgressBar progress = null;
        String imageUrl = null;

        /**
         * 画像読み込み.
         *
         * @param url 画像URL
         */
        public void loadImage(String url) {

            /* ImageView に no image を設定 */
            this.image.setImageResource(R.drawable.lyric_main_no_image);


            final String finalUrl = url;

            // Created on the calling thread so the download thread can post view updates back to
            // it; the caller needs a Looper, normally the UI thread.
            final Handler handler = new Handler();

            /* 画像読み込みスレッドを作成 */
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        /* URL から画像読み込み */
                        URL url = new URL(finalUrl);
                        InputStream is = url.openStream();
                        // A stream that does not decode yields null, and the placeholder set above
                        // stays.
                        final Drawable drawable = Drawable.createFromStream(is, "");

                        is.close();

                        /* ImageViewに読み込んだ画像を設定（Handler経由） */
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                /* 読み込んだURLと ImageView のタグが一致する場合のみ画像を設定 */
                                if (finalUrl.equals(image.getTag())) {
                                    /* 読み込んだ画像をImageViewに設定 */
                                    if (drawable != null) {
                                        image.setImageDrawable(drawable);
                                    }
                                }
                                // プログレスを非表示
                                progress.setVisibility(View.GONE);
                            }
                        });

                    // IOException の場合
                    } catch (IOException e) {
                        // On a read failure only the progress bar is hidden; the placeholder
                        // stays.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                           // プログレスを非表示
                           progress.setVisibility(View.GONE); 
                            }
                        });
                        
                        // Inside the anonymous Runnable, this.getClass() names that runnable's
                        // class, not the holder.
                        DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }

    }
}

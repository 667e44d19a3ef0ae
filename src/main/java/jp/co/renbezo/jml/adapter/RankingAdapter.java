/*
 * Adapts a list of SongInfo2 to a ListView in two row kinds: position 0 is a header showing the
 * top three ranked songs, and every later position is a pickup row with a title and a remotely
 * loaded image. The header's three RankingTopItemView entries are created once and kept in fields,
 * then sized in onGlobalLayout after the header's first layout pass, which scales them from a
 * 320-pixel-wide reference to the real header width. Pickup rows reuse views through
 * RankingViewHolder, whose loadImage fetches the picture on a worker thread and posts the result
 * back through a Handler made on the calling thread.
 */
package jp.co.renbezo.jml.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.SongInfo2;
import jp.co.renbezo.jml.fragment.RankingTopFragment;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.view.RankingTopItemView;

/**
 * <p>Ranking 用カスタムアダプター</p>
 * 
 */
public class RankingAdapter extends ArrayAdapter<SongInfo2> implements ViewTreeObserver.OnGlobalLayoutListener {

    /** コンテキスト */
    private Context context = null;
    
    /**
     * Supplies the tab view that receives clicks from the more button, and is passed to each
     * ranking entry.
     */
    private RankingTopFragment callbacks = null;
    
    /**
     * Kept so onGlobalLayout can unregister itself from the same view's tree observer and read its
     * measured width.
     */
    private View headerView;

    /**
     * The same list handed to the superclass, so getCount and getItem read one list.
     */
    private List<SongInfo2> items = new ArrayList<SongInfo2>();

    /**
     * Set only when the header row is first inflated; the posted setView calls and onGlobalLayout
     * read these fields.
     */
    private RankingTopItemView firstPlace = null;
    private RankingTopItemView secondPlace = null;
    private RankingTopItemView thirdPlace = null;

    private LayoutInflater inflater;
    
    /**
     * Constructor.
     * 
     * @param context コンテキスト
     */
    public RankingAdapter(Context context, List<SongInfo2> items, RankingTopFragment callbacks) {

        // Resource id 0 because getView inflates its own layouts instead of using ArrayAdapter's
        // default row.
        super(context, 0, items);
        this.items = items;
        this.context = context;
        
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.callbacks = callbacks;
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final SongInfo2 item = getItem(i);
        
        // Created on the thread running getView, normally the UI thread, so runnables posted to it
        // run there after getView returns.
        final Handler handler = new Handler();

        // Type 0 is only position 0; since getViewTypeCount returns 2, the list recycles header
        // and pickup views separately, so a non-null view here comes from the matching layout.
        switch (getItemViewType(i)) {
            case 0:
                // The three entries, their hosts and the layout listener are set up only on first
                // inflation; a recycled header keeps them.
                if (view == null) {
                    view = inflater.inflate(R.layout.ranking_top_ranking, viewGroup, false);

                    firstPlace = new RankingTopItemView(callbacks, R.id.ranking_first_place, 1);
                    secondPlace = new RankingTopItemView(callbacks, R.id.ranking_second_place, 2);
                    thirdPlace = new RankingTopItemView(callbacks, R.id.ranking_third_place, 3);

                    LinearLayout firstLayout = (LinearLayout) view.findViewById(R.id.ranking_first_place);
                    if (firstLayout != null) {
                        firstPlace.createView(callbacks.getTabView(), R.id.ranking_first_place);
                        firstLayout.addView(firstPlace);
                    }
                    
                    LinearLayout secondLayout = (LinearLayout) view.findViewById(R.id.ranking_second_place);
                    if (secondLayout != null) {
                        secondPlace.createView(callbacks.getTabView(), R.id.ranking_second_place);
                        secondLayout.addView(secondPlace);
                    }
                    
                    LinearLayout thirdLayout= (LinearLayout) view.findViewById(R.id.ranking_third_place);
                    if (thirdLayout != null) {
                        thirdPlace.createView(callbacks.getTabView(), R.id.ranking_third_place);
                        thirdLayout.addView(thirdPlace);
                    }
                    
                    headerView = view;
                    // Registered here and removed on its first callback, so sizing runs once per
                    // newly inflated header.
                    headerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    
                    Button more = (Button) view.findViewById(R.id.button_more);
                    if (more != null) {
                        more.setOnClickListener(callbacks.getTabView());
                    }
                }

                if (headerView != null) {
                    // Posting to the header defers filling the entries until the view's queue
                    // reaches this runnable, after the current layout work; the item at position 0
                    // carries all three rankings in its primary, second and third fields.
                    headerView.post(new Runnable() {

                        @Override
                        public void run() {
                            firstPlace.setView(item.getPrimaryRank(), item.getPrimaryTitle(), item.getPrimaryArtist(), item.getPrimaryTieup());
                            secondPlace.setView(item.getSecondRank(), item.getSecondTitle(), item.getSecondArtist(), item.getSecondTieup());
                            thirdPlace.setView(item.getThirdRank(), item.getThirdTitle(), item.getThirdArtist(), item.getThirdTieup());
                        }
                    });
                }
                
                final View divider = view.findViewById(R.id.staff_pickup_section_line);
                // The divider and the news section show only when at least one pickup row follows
                // the header; a list of one item hides both.
                if (getCount() > 1) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.GONE);
                }
                final View newsfromJoysound = view.findViewById(R.id.news_from_joysound);
                if (getCount() > 1) {
                    newsfromJoysound.setVisibility(View.VISIBLE);
                } else {
                    newsfromJoysound.setVisibility(View.GONE);
                }
                break;
            case 1:
                RankingViewHolder holder;
                if (view == null) {
                    view = inflater.inflate(R.layout.ranking_staff_pickup, viewGroup, false);

                    final ImageView image    = (ImageView) view.findViewById(R.id.staff_pickup_image);
                    final TextView title     = (TextView)  view.findViewById(R.id.staff_pickup_title);
                    final ProgressBar progress = (ProgressBar) view.findViewById(R.id.staff_pickup_image_progress);

                    holder             = new RankingViewHolder();
                    holder.image       = image;
                    holder.title       = title;
                    holder.progress    = progress;

                    // The holder rides in the view's tag so a recycled row skips the findViewById
                    // lookups.
                    view.setTag(holder);
                } else {
                    holder = (RankingViewHolder) view.getTag();
                }

                holder.title.setText(item.getTitle());
                // imageUrl keeps the item's link URL, while the picture URL goes into the image
                // tag on the next line.
                holder.imageUrl = item.getUrl();
                // loadImage compares the finished download's URL with this tag, so a recycled row
                // rebound in the meantime keeps its newer picture.
                holder.image.setTag(item.getImageUrl());
                // The placeholder is set at once so a recycled row does not keep the previous
                // row's picture while loading.
                holder.image.setImageResource(R.drawable.lyric_main_no_image);
                // The progress bar shows only when a load will start; offline, the placeholder
                // stays and no spinner is left visible.
                if (AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL) == true) {
                    holder.progress.setVisibility(View.VISIBLE);
                } else {
                    holder.progress.setVisibility(View.GONE);
                }

                // bind copies this call's item, view and holder into the runnable's own fields and
                // returns the runnable, so the posted work uses the values from this getView call.
                handler.post(new Runnable() {

                    SongInfo2 song;
                    View itemView;
                    RankingViewHolder holder;

                    public Runnable bind(SongInfo2 song, View itemView, RankingViewHolder holder) {
                        this.song     = song;
                        this.itemView = itemView;
                        this.holder   = holder;

                        return this;
                    }

                    @Override
                    public void run() {
                        // Connectivity is checked again when the runnable runs, since it may have
                        // changed since getView.
                        if (AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL) == true) {
                            holder.loadImage(song.getImageUrl());
                        }

                        holder.image.post(new Runnable() {

                            @Override
                            public void run() {
                                // Once the image is laid out, the title gets one line fewer than
                                // the number of text lines matching the image's height: a
                                // 200-pixel image with a 40-pixel text size gives 200 / 40 - 1 = 4
                                // lines.
                                int maxLine = holder.image.getHeight() / (int)holder.title.getTextSize() - 1;
                                holder.title.setMaxLines(maxLine);
                            }
                        });
                    }

                }.bind(item, view, holder));
                
                // Only the last row hides its bottom line, so the list ends without a trailing
                // separator.
                if (i == getCount() - 1) {
                    final View line = view.findViewById(R.id.item_line);
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                }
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
        // Matches the two values getItemViewType returns, 0 for the header and 1 for pickup rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (headerView != null) {
            // removeOnGlobalLayoutListener exists only from API 16; older devices use the earlier
            // removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT < 16) {
                headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            // Sizes scale from a 320-pixel-wide reference and + 0.5f rounds to the nearest pixel;
            // for a 640-pixel header, adjuster is 2.0, thumbnail 140 and padding 16.
            float adjuster = headerView.getMeasuredWidth() / 320f;
            int thumbnailSize = (int) (70 * adjuster + 0.5f);
            int padding = (int) (8 * adjuster + 0.5f);
            // The width left after three columns of thumbnail plus padding on both sides is split
            // into four; with 640 pixels that is (640 - 420 - 96) / 4 = 31, used as the outer
            // margin of the first and third entries.
            int baseMargin = (int) ((headerView.getMeasuredWidth() - (thumbnailSize * 3) - (padding * 2 * 3)) / 4f);
            
            // Column height is three times the first entry's artist view height plus the thumbnail
            // and its top and bottom padding; the first entry's artist view sets the height for
            // all three.
            int height = firstPlace.getArtistView().getHeight() * 3 + thumbnailSize + padding * 2;
            
            {
                // Each tap area gets the same height as its entry, and each entry is exactly
                // thumbnail plus two paddings wide.
                ViewGroup.LayoutParams params = firstPlace.getTapShow().getLayoutParams();
                params.height = height;
                firstPlace.getTapShow().setLayoutParams(params);
                
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height);
                param.gravity = Gravity.LEFT;
                param.width = thumbnailSize + padding * 2;
                // Only the first entry gets a left margin and only the third a right margin; the
                // middle one relies on CENTER gravity.
                param.leftMargin = baseMargin;
                firstPlace.setLayoutParams(param);
                
                firstPlace.setTapShowPadding(padding);
                firstPlace.setYouTubeThumbnailSize(thumbnailSize);
            }
            
            {
                ViewGroup.LayoutParams params = secondPlace.getTapShow().getLayoutParams();
                params.height = height;
                secondPlace.getTapShow().setLayoutParams(params);
                
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height);
                param.gravity = Gravity.CENTER;
                param.width = thumbnailSize + padding * 2;
                secondPlace.setLayoutParams(param);
                
                secondPlace.setTapShowPadding(padding);
                secondPlace.setYouTubeThumbnailSize(thumbnailSize);
            }
            
            {
                ViewGroup.LayoutParams params = thirdPlace.getTapShow().getLayoutParams();
                params.height = height;
                thirdPlace.getTapShow().setLayoutParams(params);
                
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height);
                param.gravity = Gravity.RIGHT;
                param.width = thumbnailSize + padding * 2;
                param.rightMargin = baseMargin;
                thirdPlace.setLayoutParams(param);
                
                thirdPlace.setTapShowPadding(padding);
                thirdPlace.setYouTubeThumbnailSize(thumbnailSize);
            }
        }
    }

    
    
    /**
     * Holds a pickup row's subviews and starts that row's image download.
     */
    static class RankingViewHolder {

        ImageView image = null;
        TextView title = null;
        ProgressBar progress = null;
        String imageUrl = null;

        /**
         * The caller's thread needs a Looper, normally the UI thread, because the Handler made
         * here posts results back to it.
         */
        public void loadImage(String url) {

            /* ImageView に no image を設定 */
            this.image.setImageResource(R.drawable.lyric_main_no_image);

            final String finalUrl = url;
            final Handler handler = new Handler();

            // A new thread per call keeps the network read off the UI thread; the views are
            // touched only in the runnables posted to the handler.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        URL url       = new URL(finalUrl);
                        InputStream is = url.openStream();
                        // createFromStream returns null when the bytes do not decode, and then the
                        // placeholder stays.
                        final Drawable drawable = Drawable.createFromStream(is, "");

                        is.close();

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The row may have been rebound to another URL by now, so the
                                // picture is applied only if the tag still equals the URL this
                                // thread loaded; the progress bar is hidden either way.
                                if (finalUrl.equals(image.getTag())) {
                                    if (drawable != null) {
                                        image.setImageDrawable(drawable);
                                    }
                                }
                                // プログレスを非表示
                                progress.setVisibility(View.GONE);
                            }
                        });

                    } catch (IOException e) {
                        // On a read failure the placeholder stays and only the progress bar is
                        // hidden.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                progress.setVisibility(View.GONE);
                            }
                        });
                        
                        // Inside the anonymous Runnable, this.getClass() names that runnable's
                        // class, not RankingViewHolder.
                        DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
                        e.printStackTrace();
                    }

                }
            });

            t.start();
        }
    }
}

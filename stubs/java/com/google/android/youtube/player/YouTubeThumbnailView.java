// Stand-in for the YouTube Android Player API's YouTubeThumbnailView (the library is not
// available here). An ImageView; initialize hands the listener a YouTubeThumbnailLoader for this
// view on the next main-loop turn.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    private String developerKey;

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(String developerKey, final OnInitializedListener listener) {
        this.developerKey = developerKey;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always succeeds with a fresh loader; the real view reports
                // onInitializationFailure when the service is unavailable.
                listener.onInitializationSuccess(YouTubeThumbnailView.this,
                        new YouTubeThumbnailLoader(YouTubeThumbnailView.this));
            }
        });
    }
}

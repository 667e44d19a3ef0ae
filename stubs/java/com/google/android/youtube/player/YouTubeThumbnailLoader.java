// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader (the library is not
// available here). setVideo shows a plain placeholder in its view where the thumbnail would be,
// keeps the video id and tells the listener the thumbnail loaded. After release it refuses calls.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * A class here; the real YouTubeThumbnailLoader is an interface.
 */
public final class YouTubeThumbnailLoader {

    public enum ErrorReason {
        /** 動画IDが空. */
        NOT_FOUND
    }

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private String videoId;
    private volatile boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        checkNotReleased();
        this.listener = listener;
    }

    public void setVideo(final String videoId) {
        checkNotReleased();
        this.videoId = videoId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (videoId == null || videoId.isEmpty()) {
                    if (listener != null) {
                        listener.onThumbnailError(view, ErrorReason.NOT_FOUND);
                    }
                    return;
                }
                view.setImageDrawable(new ColorDrawable(Color.DKGRAY));
                if (listener != null) {
                    listener.onThumbnailLoaded(view, videoId);
                }
            }
        });
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
        }
    }
}

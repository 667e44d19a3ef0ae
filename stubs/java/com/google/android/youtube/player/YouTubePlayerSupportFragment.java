// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (the library is not
// available here). Shows a plain black placeholder where the video would be (a tap plays or
// pauses, like the player's own control) and hands its YouTubePlayer to the listener given to
// initialize, on the next main-loop turn. Destroying the fragment releases the player.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private String developerKey;
    private YouTubePlayer player;

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        // True when initialize is called again on a live player; the real fragment reports true
        // only when restoring saved state.
        final boolean wasRestored = player != null;
        if (player == null) {
            // onInitializationFailure is never called here, though the real fragment reports it
            // when the service is missing.
            player = new YouTubePlayer();
        }
        final YouTubePlayer initialized = player;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, initialized,
                        wasRestored);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout placeholder = new FrameLayout(inflater.getContext());
        placeholder.setBackgroundColor(Color.BLACK);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    player.togglePlayback();
                }
            }
        });
        return placeholder;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            try {
                player.release();
            } catch (IllegalStateException e) {
                // already released by the app
            }
            player = null;
        }
        super.onDestroy();
    }
}

// Stand-in for the YouTube Android Player API's YouTubePlayer (the library is not available
// here). Plays nothing; it keeps the player's state: the cued video, playing or paused, and a
// position in milliseconds that advances with the clock while playing (the stand-in knows no
// video length, so a video never ends). Listeners hear each change on the main thread. After
// release every call throws IllegalStateException.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A class here; the real YouTubePlayer is an interface.
 */
public final class YouTubePlayer {

    public enum ErrorReason {
        /** 動画IDが空. */
        NOT_PLAYABLE
    }

    public enum PlayerStyle {
        /**
         * Only DEFAULT here; the real enum also has MINIMAL and CHROMELESS.
         */
        DEFAULT
    }

    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    public interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    public interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlaybackEventListener playbackEventListener;
    private PlayerStateChangeListener playerStateChangeListener;
    private OnFullscreenListener fullscreenListener;
    private PlayerStyle playerStyle = PlayerStyle.DEFAULT;
    private boolean showFullscreenButton = true;
    private int fullscreenControlFlags;
    private boolean fullscreen;
    private volatile boolean released;

    private String videoId;
    /** cueVideoのたびに増える. 古い読み込み完了を捨てるため. */
    private int cueCount;
    private boolean loaded;
    private boolean started;
    private boolean playing;
    /** 停止中の位置, 再生中は playStartClock 時点の位置. */
    private int positionMillis;
    private long playStartClock;

    YouTubePlayer() {
    }

    public synchronized void release() {
        checkNotReleased();
        released = true;
        if (playing) {
            positionMillis = currentPosition();
            playing = false;
        }
        handler.removeCallbacksAndMessages(null);
    }

    public synchronized void setShowFullscreenButton(boolean show) {
        checkNotReleased();
        showFullscreenButton = show;
    }

    public synchronized void setFullscreenControlFlags(int flags) {
        checkNotReleased();
        fullscreenControlFlags = flags;
    }

    public synchronized void setPlayerStyle(PlayerStyle style) {
        checkNotReleased();
        playerStyle = style;
    }

    public synchronized void setPlaybackEventListener(PlaybackEventListener listener) {
        checkNotReleased();
        playbackEventListener = listener;
    }

    public synchronized void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        checkNotReleased();
        playerStateChangeListener = listener;
    }

    public synchronized void setOnFullscreenListener(OnFullscreenListener listener) {
        checkNotReleased();
        fullscreenListener = listener;
    }

    public synchronized void setFullscreen(final boolean fullscreen) {
        checkNotReleased();
        if (this.fullscreen == fullscreen) {
            return;
        }
        // Only the flag and the listener change; nothing is laid out fullscreen as the real player
        // does.
        this.fullscreen = fullscreen;
        post(new Runnable() {
            @Override
            public void run() {
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        });
    }

    /** 動画を読み込み, 再生せずに待つ. */
    public synchronized void cueVideo(final String videoId) {
        checkNotReleased();
        if (playing) {
            playing = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackEventListener != null) {
                        playbackEventListener.onStopped();
                    }
                }
            });
        }
        this.videoId = videoId;
        final int cue = ++cueCount;
        loaded = false;
        started = false;
        positionMillis = 0;
        post(new Runnable() {
            @Override
            public void run() {
                if (playerStateChangeListener != null) {
                    playerStateChangeListener.onLoading();
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (YouTubePlayer.this) {
                    if (cue != cueCount) {
                        return;
                    }
                    loaded = videoId != null && !videoId.isEmpty();
                }
                if (playerStateChangeListener != null) {
                    if (loaded) {
                        playerStateChangeListener.onLoaded(videoId);
                    } else {
                        playerStateChangeListener.onError(ErrorReason.NOT_PLAYABLE);
                    }
                }
            }
        });
    }

    public synchronized void play() {
        checkNotReleased();
        if (!loaded || playing) {
            return;
        }
        playing = true;
        playStartClock = SystemClock.elapsedRealtime();
        final boolean first = !started;
        started = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (first && playerStateChangeListener != null) {
                    playerStateChangeListener.onVideoStarted();
                }
                if (playbackEventListener != null) {
                    playbackEventListener.onPlaying();
                }
            }
        });
    }

    /**
     * Package-private here, unlike the real public pause(), so apps outside this package cannot
     * call it.
     */
    synchronized void pause() {
        checkNotReleased();
        if (!playing) {
            return;
        }
        positionMillis = currentPosition();
        playing = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (playbackEventListener != null) {
                    playbackEventListener.onPaused();
                }
            }
        });
    }

    /** 位置を移す. 一時停止中はそのまま, それ以外(読み込み直後など)は再生を始める. */
    public synchronized void seekToMillis(final int millis) {
        checkNotReleased();
        if (!loaded) {
            return;
        }
        positionMillis = Math.max(0, millis);
        if (playing) {
            playStartClock = SystemClock.elapsedRealtime();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (playbackEventListener != null) {
                    playbackEventListener.onSeekTo(millis);
                }
            }
        });
        if (!started) {
            play();
        }
    }

    public synchronized boolean isPlaying() {
        checkNotReleased();
        return playing;
    }

    public synchronized int getCurrentTimeMillis() {
        checkNotReleased();
        return currentPosition();
    }

    /** 再生と一時停止の切り替え(プレースホルダーのタップ). */
    synchronized void togglePlayback() {
        if (released) {
            return;
        }
        if (playing) {
            pause();
        } else {
            play();
        }
    }

    private int currentPosition() {
        if (!playing) {
            return positionMillis;
        }
        return (int) (positionMillis + SystemClock.elapsedRealtime() - playStartClock);
    }

    private void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    runnable.run();
                }
            }
        });
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }
}

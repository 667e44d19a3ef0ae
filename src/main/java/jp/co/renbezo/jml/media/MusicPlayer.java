/*
 * Wraps an Android MediaPlayer for normal playback and a MinusOnePlayer, created only when
 * vocal-off mode is first turned on, for vocal-off playback. Position, duration, start, pause and
 * seek calls go to whichever player the mVocalOffMode flag selects, falling back to mPlayer when
 * mVOPlayer is null. setVocalOffMode pauses the active player, copies its position to the other
 * and resumes there. Fast forward and rewind run as a FastPlay Runnable on its own thread, which
 * seeks step by step through this wrapper while holding this object's monitor. Once mPlayer
 * reports an error, mError stays true and most calls do nothing.
 */
package jp.co.renbezo.jml.media;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MediaPlayerをラップしたクラス
 * JMLでの利用に特化したクラス
 *
 */
class MusicPlayer {
    /**
     * 通常モード
     */
    public static final int PLAYER_MODE_NORMAL = 0;
    /**
     * VocalOffモード
     */
    public static final int PLAYER_MODE_VOCALOFF = 1;

    /**
     * 早送り・巻き戻し再生専用クラス
     */
    private FastPlay mFastPlay;

    /**
     * 再生終了コールバックを受け取るクラス
     */
    private OnCompletionListener mOnCompletionListener;
    /**
     * 再生エラーコールバックを受け取るクラス
     */
    private OnErrorListener mOnErrorListener;

    // 再生エラー状態
    private AtomicBoolean mError = new AtomicBoolean(false);
    // 準備状態
    private boolean isPrepare = false;
    // VocalOff準備状態
    private boolean isVocalOffPrepare = false;
    // データパス
    private String mDataPath = null;
    // モード変更による一時停止中フラグ
    private AtomicBoolean mIsPauseModeChange = new AtomicBoolean(false);

    /** 通常再生用Player */
    private final MediaPlayer mPlayer = new MediaPlayer();

    /**
     * VocalOff再生用Player
     * VocalOff時に利用される
     */
    private MinusOnePlayer mVOPlayer = null;
    // 再生状態
    // 0以外の位置へシークした場合にtrueが入る
    private boolean mSeeked = false;
    // VocalOffモード状態
    // trueならばVocalOffモードで再生
    private boolean mVocalOffMode = false;
    // VocalOff強度
    private int mVocalOffLevel;

    /**
     * onCompletion is delivered only for the player that matches the current mode.
     * onBackCompletion is called from the FastPlay worker thread when rewinding would reach
     * position 0 or below, with seekOffset set to 1000.
     */
    public interface OnCompletionListener {
        /**
         * 再生完了コールバックメソッド
         * @param mp 再生を完了したプレイヤー
         */
        void onCompletion(MusicPlayer mp);

        /**
         * 巻き戻しで先頭に到達した際のコールバックメソッド
         * @param mp 対象のプレイヤー
         * @param seekOffset 再生時間マージン
         */
        void onBackCompletion(MusicPlayer mp, int seekOffset);
    }

    /**
     * 再生エラーコールバック
     */
    public interface OnErrorListener {
        /**
         * playermode tells which player failed, PLAYER_MODE_NORMAL or PLAYER_MODE_VOCALOFF. The
         * boolean is handed back to that player's own error callback, where for MediaPlayer true
         * means the error was handled.
         */
        boolean onError(MusicPlayer mp, int playermode, int what, int extra);
    }

    /**
     * コンストラクタ
     */
    public MusicPlayer() {
    }

    /**
     * 現在の再生位置のミリ秒を取得
     * @return ミリ秒
     */
    public int getCurrentPosition() {
        // Returns 0 while an error is flagged. After a vocal-off error has nulled mVOPlayer, this
        // reads mPlayer even though mVocalOffMode is still true.
        return mError.get() ? 0 : (
                mVocalOffMode && mVOPlayer != null ? mVOPlayer.getCurrentPosition() : mPlayer.getCurrentPosition()
        );
    }

    /**
     * データの長さをミリ秒で取得
     * @return ミリ秒
     */
    public int getDuration() {
        // Follows the same routing as getCurrentPosition, so it reports the duration of the player
        // that is audible in the current mode.
        return mError.get() ? 0 : (
                mVocalOffMode && mVOPlayer != null ? mVOPlayer.getDuration() : mPlayer.getDuration()
        );
    }

    /**
     * 再生開始
     */
    public void start() {
        if (!mError.get()) {
            if (mVocalOffMode && mVOPlayer != null) {
                mVOPlayer.start();
                // 一度目のstartで再生が始まらない場合に備えて再試行する
                for (int i = 0; i < 2 && mVOPlayer.isPlaying() == false; ++i) {
                    // Each pass sleeps 100 ms and checks isPlaying again, so there are at most two
                    // retries and the caller can be blocked for about 200 ms. An interrupt is only
                    // logged, and the loop goes on.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                        e.printStackTrace();
                    }
                    if (mVOPlayer.isPlaying()) {
                        break;
                    } else {
                        mVOPlayer.start();
                    }
                }
            } else {
                // The normal player is started once with no retry; start is skipped entirely while
                // mError is set.
                mPlayer.start();
            }
        }
    }

    /**
     * 再生準備
     * @return 準備に成功した場合true
     */
    public boolean prepare() {
        boolean result = false;
        if (!mError.get()) {
            try {
                mPlayer.prepare();
                // The vocal-off player is prepared here only if it already exists and this is the
                // first successful prepare. Otherwise setVocalOffMode prepares it later, once
                // isPrepare is true.
                if (mVOPlayer != null && !isPrepare && !isVocalOffPrepare) {
                    if (mVOPlayer.prepare()) {
                        isVocalOffPrepare = true;
                    }
                }
                // Success depends only on mPlayer. A failed vocal-off prepare still returns true
                // and leaves isVocalOffPrepare false, so setVocalOffMode will try again.
                isPrepare = true;
                result = true;
            } catch (IllegalStateException e) {
                Log.d(getClass().getSimpleName(), e.toString());
            } catch (IOException e) {
                Log.d(getClass().getSimpleName(), e.toString());
            }
        }
        return result;
    }

    /**
     * 再生中断
     */
    public void pause() {
        if (!mError.get()) {
            // Only the active player is checked and paused; the inactive one is left as it is.
            if (mVocalOffMode && mVOPlayer != null) {
                if (mVOPlayer.isPlaying()) {
                    mVOPlayer.pause();
                }
            } else {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
        }
    }

    /**
     * 再生終了
     */
    public void stop() {
        if (!mError.get()) {
            // Both players are stopped whatever the mode. FastPlay is only told to stop, and
            // mFastPlay keeps its reference, which is cleared only by finishFastPlay.
            if (mFastPlay != null) {
                mFastPlay.stop();
            }
            mPlayer.stop();
            if (mVOPlayer != null) {
                mVOPlayer.stop();
            }
        }
    }

    /**
     * 再生位置セットを行うメソッド
     * 再生を行っている場合は即時再生
     * @param msec
     */
    public void seekTo(int msec) {
        if(!mError.get()) {
            // Any nonzero target marks the track as not played in full, and seekTo(0) clears the
            // mark again. FastPlay seeks through this method too, so fast forward also marks the
            // track as seeked.
            mSeeked = (msec != 0 ? true : false);
            if (mVocalOffMode && mVOPlayer != null) {
                mVOPlayer.seekTo(msec);
            } else {
                mPlayer.seekTo(msec);
            }
        }
    }

    /**
     * 早送り
     */
    public void fastFoward() {
        if (!mError.get()) {
            // Locks this object, the same monitor FastPlay takes for each seek step. If a forward
            // FastPlay is still referenced, even one whose loop has ended, this returns early; a
            // rewind is stopped and replaced.
            synchronized (this) {
                if (mFastPlay != null) {
                    if (mFastPlay.direction() == true) {
                        return;
                    }
                    mFastPlay.stop();
                }
                mFastPlay = new FastPlay(this, true);
                new Thread(mFastPlay).start();
            }
        }
    }

    /**
     * 巻き戻し
     */
    public void fastRewind() {
        if (!mError.get()) {
            // Mirrors fastFoward. A rewind that has reached the start keeps its reference, so a
            // new rewind starts only after finishFastPlay.
            synchronized (this) {
                if (mFastPlay != null) {
                    if (mFastPlay.direction() == false) {
                        return;
                    }
                    mFastPlay.stop();
                }
                mFastPlay = new FastPlay(this, false);
                new Thread(mFastPlay).start();
            }
        }
    }

    /**
     * 早送り・巻き戻し終了
     */
    public void finishFastPlay() {
        // Unlike fastFoward and fastRewind, this runs even while mError is set, so callers can
        // always clear the worker.
        synchronized (this) {
            if (mFastPlay != null) {
                mFastPlay.stop();
                mFastPlay = null;
            }
        }
    }

    /**
     * OnCompletionListenerのセット
     * @param listener
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // mOnCompletionListener is read when the callback fires, so a completion from the
                // normal player is dropped while vocal-off mode is on.
                if (!mVocalOffMode) {
                    mOnCompletionListener.onCompletion(MusicPlayer.this);
                }
            }
        });
        // The listener is attached only if the vocal-off player already exists; setVocalOffMode
        // attaches an equivalent one when it creates the player later.
        if (mVOPlayer != null) {
            mVOPlayer.setOnCompletionListener(new MinusOnePlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MinusOnePlayer mp) {
                    if (mVocalOffMode) {
                        mOnCompletionListener.onCompletion(MusicPlayer.this);
                    }
                }
            });
        }
    }

    /**
     * エラーハンドラーのセット
     * @param listener
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The flag is set before anything else and nothing here resets it. In vocal-off
                // mode this returns false without calling the caller's listener.
                mError.set(true);
                return (!mVocalOffMode && mOnErrorListener.onError(MusicPlayer.this, PLAYER_MODE_NORMAL, what, extra));
            }
        });
        if (mVOPlayer != null) {
            mVOPlayer.setOnErrorListener(new MinusOnePlayer.OnErrorListener() {

                @Override
                public boolean onError(MinusOnePlayer mp, int what, int extra) {
                    // エラーが起きたらplayerを消して使わないようにする
                    mVOPlayer.release();
                    // Nulling the player makes the routing methods fall back to mPlayer. Clearing
                    // isVocalOffPrepare lets a later setVocalOffMode(true) build and prepare a
                    // fresh player; mError is not set for vocal-off errors.
                    mVOPlayer = null;
                    isVocalOffPrepare = false;
                    // When not in vocal-off mode the error is treated as handled without notifying
                    // the listener, and mVocalOffMode is left unchanged.
                    return (!mVocalOffMode || mOnErrorListener.onError(MusicPlayer.this, PLAYER_MODE_VOCALOFF, what, extra));
                }
            });
        }
    }

    /**
     * データパスのセット
     * @param path
     */
    public void setDataSource(String path) {
        if (!mError.get()) {
            try {
                // The path is stored first so that a vocal-off player created later by
                // setVocalOffMode can receive it. Exceptions are only logged, so callers see a
                // failure only when prepare returns false.
                mDataPath = path;
                if (mVOPlayer != null) {
                    mVOPlayer.setDataSource(path);
                }
                mPlayer.setDataSource(path);
            } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
                Log.e(getClass().getSimpleName(), e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * データパスのゲット
     * @return データパス
     */
    public String getDataSource() {
        return mDataPath;
    }

    /**
     * リソース開放
     */
    public void release() {
        // Frees the players without checking mError or clearing any field, so the object must not
        // be used afterwards.
        if (mFastPlay != null) {
            mFastPlay.stop();
        }
        mPlayer.release();
        if (mVOPlayer != null) {
            mVOPlayer.release();
        }
    }

    /*
     * viewが利用する再生状態取得用メソッド
     * 全編再生した場合にreturn true
     */
    public boolean isFullPlay() {
        // True unless the last seek through seekTo went to a nonzero position.
        return (!mSeeked);
    }

    /**
     * VocalOffモード変更
     * プレイヤーが未生成の場合（初回起動時）は生成して準備
     * @param usemode VocalOffモードを使うか
     * @return VocalOffモード状態
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean setVocalOffMode(boolean usemode) {
        // Calling this with the current mode does nothing and returns that mode unchanged.
        if (mVocalOffMode != usemode) {
            if (usemode) {
                if (mVOPlayer == null) {
                    mVOPlayer = new MinusOnePlayer();
                    // The stored level is applied at creation, so a level set while no vocal-off
                    // player existed still takes effect here.
                    mVOPlayer.setVocalOffLevel(mVocalOffLevel);
                    // OnCompletionListener セット
                    if (mOnCompletionListener != null) {
                        mVOPlayer.setOnCompletionListener(new MinusOnePlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MinusOnePlayer mp) {
                                if (mVocalOffMode) {
                                    mOnCompletionListener.onCompletion(MusicPlayer.this);
                                }
                            }
                        });
                    }
                    // OnErrorListener セット
                    if (mOnErrorListener != null) {
                        mVOPlayer.setOnErrorListener(new MinusOnePlayer.OnErrorListener() {

                            @Override
                            public boolean onError(MinusOnePlayer mp, int what, int extra) {
                                // エラーが起きたらplayerを消して使わないようにする
                                mVOPlayer.release();
                                mVOPlayer = null;
                                isVocalOffPrepare = false;
                                return (!mVocalOffMode || mOnErrorListener.onError(MusicPlayer.this, PLAYER_MODE_VOCALOFF, what, extra));
                            }
                        });
                    }
                    // データ側のセット
                    if (mDataPath != null) {
                        mVOPlayer.setDataSource(mDataPath);
                    }
                }
                // If the normal player is not prepared yet, preparation is left to prepare(). If
                // it fails here, the method returns the old mode, false, without switching.
                if (isPrepare && !isVocalOffPrepare) {
                    if (mVOPlayer.prepare()) {
                        isVocalOffPrepare = true;
                    } else {
                        return mVocalOffMode;
                    }
                }
                // 再生を止めて位置引き継ぎ
                boolean isPlay = mPlayer.isPlaying();
                // mIsPauseModeChange is raised only while the players are swapped, marking a pause
                // caused by the mode change rather than by the user.
                if (isPlay == true) {
                    mIsPauseModeChange.set(true);
                    mPlayer.pause();
                }
                // The position is handed over, for example mPlayer at 65000 ms makes mVOPlayer
                // seek to 65000 unless it is already there.
                int offset = mPlayer.getCurrentPosition();
                if (mVOPlayer.getCurrentPosition() != offset) {
                    mVOPlayer.seekTo(offset);
                }
                if (isPlay == true) {
                    // The vocal-off player is started directly, without the retry loop in start.
                    mVOPlayer.start();
                    mIsPauseModeChange.set(false);
                }
            } else {
                // With no vocal-off player there is no position to hand over, so only the flag is
                // cleared.
                if (mVOPlayer == null) {
                    return (mVocalOffMode = false);
                }
                // 再生を止めて位置引き継ぎ
                boolean isPlay = mVOPlayer.isPlaying();
                if (isPlay == true) {
                    mIsPauseModeChange.set(true);
                    mVOPlayer.pause();
                }
                int offset = mVOPlayer.getCurrentPosition();
                if (mPlayer.getCurrentPosition() != offset) {
                    mPlayer.seekTo(offset);
                }
                if (isPlay == true) {
                    mPlayer.start();
                    mIsPauseModeChange.set(false);
                }
            }
            // The flag changes only after the handover, so routing methods use the old player
            // until the new one is running.
            mVocalOffMode = usemode;
        }
        return mVocalOffMode;
    }

    /**
     * VocalOff強度セット
     * @param level
     */
    public void setVocalOffLevel(int level) {
        // The level is stored even when no vocal-off player exists yet.
        if (mVocalOffLevel != level) {
            mVocalOffLevel = level;
            if (mVOPlayer != null) {
                mVOPlayer.setVocalOffLevel(level);
            }
        }
    }

    /**
     * スキップ再生用クラス
     */
    private class FastPlay implements Runnable {
        // 200ミリ秒ごとにチェック
        private static final int LISTENING_TIME = 200;
        // スキップ時間
        private static final int SKIP_TIME = 700;
        // 再生時間マージン
        private static final int TIME_MARGIN = 1000;
        // 非同期停止フラグ管理
        private AtomicBoolean mRun = new AtomicBoolean(true);
        // 巻き戻しスピード
        private static final int SEEK_DIFF_MANU = 3;

        // 再生を行うMusicPlayer
        private final MusicPlayer mPlayer;
        // trueなら早送り
        private final boolean mDirection;

        /**
         * FastPlayコンストラクター
         * @param player すべての制御の親プレイヤー
         * @param direction trueなら早送り
         */
        public FastPlay(MusicPlayer player, boolean direction) {
            mPlayer = player;
            mDirection = direction;
        }

        public boolean direction() {
            return mDirection;
        }

        @Override
        public void run() {
            if (mPlayer != null) {
                // past holds where the last seek landed. The first step waits 200 ms so that the
                // position has moved on since then.
                int past = mPlayer.getCurrentPosition();
                int max, current, to;
                try {
                    Thread.sleep(LISTENING_TIME);
                } catch (InterruptedException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }
                while (mRun.get()) {
                    // Each step holds the outer player's monitor, and its reads and seeks go
                    // through the wrapper, so they reach the player of the current mode.
                    synchronized (mPlayer) {
                        max = mPlayer.getDuration();
                        current = mPlayer.getCurrentPosition();
                        if (mDirection) {
                            // Position fell behind past, so the jump is enlarged, for example past
                            // 10000 and current 9800 give 10000+200+200+3 = 10403. It is capped at
                            // max-703 so that after adding 700 the target stays below max; the
                            // else case gives, for example, current 10200 → 10900.
                            if (current < past) {
                                // 前方から進み直してきている状態
                                to = past - current + LISTENING_TIME + past + SEEK_DIFF_MANU;
                                to = to + SKIP_TIME >= max ? max - SKIP_TIME - SEEK_DIFF_MANU : to;
                            } else {
                                to = current;
                            }
                            to += SKIP_TIME;
                            // Near the end no seek happens, but the loop keeps running until it is
                            // stopped.
                            if (to < max) {
                                mPlayer.seekTo(to);
                                past = mPlayer.getCurrentPosition();
                            }
                        } else {
                            // Playback moved forward since the last seek, so the step back grows,
                            // for example past 20000 and current 20150 give 20000-(350×3)-3 =
                            // 18947. The result is floored at 0; then 700 is subtracted, giving
                            // 18247.
                            if (current >= past) {
                                // 後方から進み直してきている状態
                                to = past - ((current - past + LISTENING_TIME) * SEEK_DIFF_MANU) - SEEK_DIFF_MANU;
                                to = to < 0 ? 0 : to;
                            } else {
                                to = current;
                            }
                            to -= SKIP_TIME;
                            if (to > 0) {
                                mPlayer.seekTo(to);
                                past = mPlayer.getCurrentPosition();
                            } else {
                                if (mPlayer.mOnCompletionListener != null) {
                                    mPlayer.mOnCompletionListener.onBackCompletion(mPlayer, TIME_MARGIN);
                                }
                                mRun.set(false);
                            }
                        }
                    }
                    // The sleep happens outside the lock, so other calls can take the monitor
                    // between steps; each step skips about 700 ms every 200 ms.
                    try {
                        Thread.sleep(LISTENING_TIME);
                    } catch (InterruptedException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }
                }
            }
        }

        /**
         * Only sets the flag. The thread is neither interrupted nor joined and exits at its next
         * loop check, after finishing any step already in progress.
         */
        public void stop() {
            mRun.set(false);
        }
    }

}

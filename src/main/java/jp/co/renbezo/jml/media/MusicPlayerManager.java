/*
 * Plays an audio playlist one file at a time and reacts to headset, phone-call and audio-focus
 * events. PlayMusicList holds the order, position, shuffle and repeat state. This manager builds
 * and prepares a MusicPlayer for each file, swaps it in, and keeps the play, fast-play and
 * vocal-off state across those swaps. Track moves save the playlist position first and restore it
 * if no later file can be prepared. Listening time is counted from a nanoTime start mark and added
 * to the preferences total in whole seconds. The constructor registers receivers and a phone
 * listener, so destroy must be called to unregister them.
 */
package jp.co.renbezo.jml.media;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.SongPlayLog;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.MusicControlReceiver;

/**
 * Receives end-of-track, rewind-past-start and error callbacks from each MusicPlayer it creates,
 * and runs them through the same track-moving methods used by the public controls.
 */
public class MusicPlayerManager implements MusicPlayer.OnCompletionListener, MusicPlayer.OnErrorListener {

    /**
     * Threshold in milliseconds, compared with the player position. For example, pressing previous
     * at 4500 ms seeks the current file to 0, while pressing it at 2000 ms moves to the previous
     * file.
     */
    private static final int JUMP_TO_PREV_FILE_TIME = 3000;                // 前の曲に移る時に曲を戻す閾値
    /**
     * Same 1 to 3 range that setVocalOffLevel checks with literals.
     */
    private static final int VOCAL_OFF_LEVEL_MIN = 1;
    private static final int VOCAL_OFF_LEVEL_MAX = 3;
    private static final int VOLUME_OFFSET_MIN = 0;
    private static final int VOLUME_OFFSET_MAX = 15;
    /**
     * Marks the volume offset as not yet loaded, so getVocalOffVolumeOffset reads it from
     * preferences on first use.
     */
    private static final int VOLUME_OFFSET_INVALID = -1;

    /**
     * 音楽再生リピートモード
     */
    public static enum RepeatMode {
        /** リピート実行しない */
        REP_MODE_NONE,
        /** 1個だけリピート */
        REP_MODE_1,
        /** 全リピート */
        REP_MODE_ALL,
        /** ピン止め */
        REP_MODE_PINNED
    }

    /**
     * Callbacks run on the calling thread, and some run while the manager's lock is held (for
     * example onChangedPlayState inside play and pause).
     */
    public interface MusicPlayerListener {
        public void onChangedPlayState(boolean play);
        public void onChangedPlayItem(String path, String tag);
        public void onChangedShuffleMode(boolean shuffle);
        public void onChangedRepeatMode(RepeatMode repeatMode);
        public void onChangedMinusOneMode(boolean vocalOff);
        public void onChangedMinusOneLevel(int level);
        public void onChangedMinusOneVolumeOffset(int level);
        public void onCompletedPlayMusic();
        public void onError(int errorType, String path, boolean playing, boolean isMinusOnePlay);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Media-button receiver component, registered only while audio focus is held.
     */
    private final ComponentName mEventReceiver;
    private final AudioManager.OnAudioFocusChangeListener mFocusReceiver;

    private MusicPlayerListener mListener;
    /**
     * Owns the play order, position, shuffle and repeat state; the manager only moves it and reads
     * paths from it.
     */
    private final PlayMusicList mPlaylist;
    /**
     * Null until a file has been prepared; setMusicPlayer replaces it wholesale and releases the
     * old instance.
     */
    private MusicPlayer mPlayer;
    /**
     * Set only after a file prepares successfully, so it always names the file loaded in mPlayer,
     * or null after clearPlaylist.
     */
    private String mCurrentItem;                // 再生中のファイルパス
    private String mPlaySite;                   // 再生中のタグ
    /**
     * When true, next, previous and playShift only seek to 0, completion reloads the same file,
     * and getRepeatMode reports REP_MODE_PINNED.
     */
    private AtomicBoolean mPinMusic = new AtomicBoolean(false);

    /**
     * True while focus is held; play requests focus only when this is false.
     */
    private boolean mAudioFocusFlag;
    /**
     * Records that a headset event, not the user, paused playback, so plugging back in resumes
     * only in that case.
     */
    private AtomicBoolean mHeadSetEventPause = new AtomicBoolean(false);
    private final BroadcastReceiver mHeadsetEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All headset events are ignored unless the headset preference is on.
            if (AppPreferences.getHeadsetFlag(mContext)) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    if (isPlay()) {
                        mHeadSetEventPause.set(true);
                        pause();
                    }
                } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    // Android sends state 1 when plugged and 0 when unplugged; a missing extra
                    // defaults to 0 and is treated as an unplug.
                    boolean plugged = intent.getIntExtra("state", 0) == 1;
                    if (plugged) {
                        // Resuming only when this receiver did the pausing keeps a pause made by
                        // the user from being undone by plugging in.
                        if (mHeadSetEventPause.get()) {
                            mHeadSetEventPause.set(false);
                            play();
                        }
                    } else {
                        if (isPlay()) {
                            mHeadSetEventPause.set(true);
                            pause();
                        }
                    }
                }
            }
        }
    };
    /**
     * Set when a ringing or active call paused playback, so returning to idle resumes only that
     * pause.
     */
    private AtomicBoolean mRingEventPause = new AtomicBoolean(false);
    /**
     * Set by a transient focus loss that paused playback; a later focus gain resumes and clears
     * it.
     */
    private AtomicBoolean mTransientPause = new AtomicBoolean(false);

    /**
     * Intended play state; setMusicPlayer starts each new player only when this is true.
     */
    private AtomicBoolean mPlayState = new AtomicBoolean(false);            // 再生状態
    /**
     * Fast play and its direction survive track changes because setMusicPlayer reapplies them to
     * the new player.
     */
    private AtomicBoolean mFastPlay = new AtomicBoolean(false);
    public static final int FAST_DIRECTION_NONE = 0;
    public static final int FAST_DIRECTION_FORWARD = 1;
    public static final int FAST_DIRECTION_REWIND = 2;
    private int mFastDirection = FAST_DIRECTION_NONE;
    private AtomicBoolean mVocalOffMode = new AtomicBoolean(false);         // -1 再生
    /**
     * -1 means not loaded yet; getVocalOffLevel fills it from preferences on first read.
     */
    private int mVocalOffLevel = -1;
    /**
     * System.nanoTime of the current counting segment's start, or -1 when no time is being
     * counted.
     */
    private long mPlayStartTime = -1;   // 実質再生時間の計算用
    /**
     * Last raw player position seen by getCurrentPosition; a change in it resets the
     * interpolation.
     */
    private long mPosition = 0;         // シークポジション
    /**
     * Wall-clock milliseconds of the previous getCurrentPosition call, used to measure the gap
     * between calls.
     */
    private long mTempTime = 0;         // 時刻経過時間補間用
    /**
     * Milliseconds added on top of a player position that has not changed since the last call.
     */
    private long mInterpolationTime = 0;// 補間時間
    private boolean mInterpolationCountFlag = false;      // 補間カウント実行状態
    private int mVocalOffVolumeOffset = VOLUME_OFFSET_INVALID;// 音量補正
    /**
     * Stream volume saved when vocal-off raised the volume, restored when vocal-off ends; -1 when
     * nothing is saved.
     */
    private int mOriginalVolume = -1;   // 音量一時退避先
    private PhoneStateListener mPhoneStateListener;

    /**
     * Registers the headset receiver and call-state listener and prepares the playlist's current
     * file without starting it, because mPlayState is still false.
     */
    public MusicPlayerManager(final Context context, final int playlistId) {
        mContext = context;
        mPlaylist = new PlayMusicList(context, playlistId);
        mPlaySite = mPlaylist.getTag();

        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mEventReceiver = new ComponentName(context.getPackageName(), MusicControlReceiver.class.getName());
        // Focus changes drive pause and resume; only a transient loss remembers to resume on the
        // next gain.
        mFocusReceiver = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                DebugLog.logVerbose("OnAudioFocusChangeListener", "focusChange:" + focusChange);
                switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Media buttons are re-registered on every gain because a permanent loss
                    // unregisters them.
                    mAudioManager.registerMediaButtonEventReceiver(mEventReceiver);
                    mAudioFocusFlag = true;
                    if (mTransientPause.get()) {
                        play();
                        mTransientPause.set(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss gives up focus and clears every auto-resume flag, so no
                    // later headset, call or focus event restarts playback by itself.
                    mAudioManager.abandonAudioFocus(mFocusReceiver);
                    mAudioManager.unregisterMediaButtonEventReceiver(mEventReceiver);
                    mAudioFocusFlag = false;
                    mHeadSetEventPause.set(false);
                    mRingEventPause.set(false);
                    mTransientPause.set(false);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Only a pause made here sets mTransientPause, so a file the user had already
                    // paused stays paused when focus returns.
                    if (isPlay()) {
                        pause();
                        mTransientPause.set(true);
                    }
                    break;
                default:
                    break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Must be matched by the unregisterReceiver call in destroy.
        context.registerReceiver(mHeadsetEventReceiver, filter);

        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes only if this listener paused for the call.
                    if (mRingEventPause.get()) {
                        mRingEventPause.set(false);
                        play();
                    }
                    break;
                // Both an active call and a ringing phone pause playback and mark it for resume
                // when the line goes idle.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isPlay()) {
                        mRingEventPause.set(true);
                        pause();
                    }
                    break;
                }
            }
        };
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        // Kept so destroy can stop it with LISTEN_NONE.
        mPhoneStateListener = listener;

        // Restores the last selected file as a prepared but stopped player.
        String currentItem = mPlaylist.getCurrentItem();
        if (currentItem != null) {
            setMusicPlayer(currentItem);
        }
    }

    /**
     * 終了処理
     * <p>レシーバー登録解除、オーディオフォーカス解放、プレイヤー破棄を行う。
     */
    public void destroy() {
        // Turning vocal-off off first restores any stream volume it raised.
        if (getVocalOffMode()) {
            setVocalOffMode(false);
        }

        // Every registration made in the constructor is undone here.
        mContext.unregisterReceiver(mHeadsetEventReceiver);
        if (mPhoneStateListener != null) {
            TelephonyManager telManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
        mAudioManager.unregisterMediaButtonEventReceiver(mEventReceiver);
        mAudioManager.abandonAudioFocus(mFocusReceiver);
        mAudioFocusFlag = false;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        mPlayState.set(false);
        mFastPlay.set(false);
        // Flushes the still-running counted time into the stored total, as pause does.
        if (mPlayStartTime != -1) {
            long addTime = getRunningPlayTime();
            mPlayStartTime = -1;
            DebugLog.logVerbose("MusicPlayerManager", "AddPlayTime[" + addTime +"]s");
            AppPreferences.addTotalPlayTime(mContext, addTime);         // 累計再生時間に加算
        }

        // The listener is dropped last, so the vocal-off change above is still reported to it.
        mListener = null;
    }

    /**
     * 各状態変更通知リスナー登録
     * @param listener リスナー
     */
    public void setMusicPlayerListener(MusicPlayerListener listener) {
        mListener = listener;

        // Replays the current state to a new listener, but only once a file is loaded.
        if (mListener != null && mCurrentItem != null) {
            mListener.onChangedPlayState(isPlay());
            mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
            mListener.onChangedRepeatMode(getRepeatMode());
            mListener.onChangedShuffleMode(getShuffleMode());
            mListener.onChangedMinusOneMode(getVocalOffMode());
            mListener.onChangedMinusOneLevel(getVocalOffLevel());
        }
    }

    /**
     * 再生リスト設定
     * @param cursor 再生リストとするカーソル
     * @param tag 再生リスト識別タグ
     */
    public void setPlaylist(final Cursor cursor, final String tag) {
        // Changes the list and tag only; the loaded player and mCurrentItem stay as they were
        // until the next track move.
        mPlaySite = tag;
        mPlaylist.setPlaylist(cursor, tag);
    }

    /**
     * 再生リストクリア
     */
    public void clearPlaylist() {
        mPlaylist.clearPlaylist();
        // The player is stopped and released, so play, seek and position calls do nothing until a
        // new file is loaded.
        mCurrentItem = null;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * 再生リスト追加
     * @param items 追加ファイルパス
     */
    public void addPlayItem(List<String> items) {
        mPlaylist.addPlaylist(items);
    }

    /**
     * 再生ファイル変更
     * <p>指定したファイルを再生選択状態と状態を変更する
     * @param path ファイルパス
     * @return 選択が成功したら true
     */
    public boolean changePlayItem(String path) {
        // Returns true without reloading when the path is already current. Returns false for null,
        // for a path that is not an existing file, or when prepare fails. The playlist position
        // moves only after the new player is ready.
        boolean result = false;

        if (path == null) {
            DebugLog.logError("MusicPlayerManager", "changePlayItem path == null");
        } else {
            File file = new File(path);
            if (!file.isFile()) {
                DebugLog.logError("MusicPlayerManager", "changePlayItem path not exist");
            } else if (path.equals(mCurrentItem)) {
                DebugLog.logInfo("MusicPlayerManager", "changePlayItem path == mCurrentItem");
                result = true;
            } else {
                if (setMusicPlayer(path)) {
                    mPlaylist.changePlayItem(path);
                    if (mListener != null) {
                        mListener.onChangedPlayItem(path, mPlaySite);
                    }
                    result = true;
                } else {
                    DebugLog.logWarning("MusicPlayerManager", "changePlayItem cannot play");
                }
            }
        }

        return result;
    }

    /**
     * 再生リストカーソル取得
     * @param projection 取得カラムリスト
     * @return 再生リストカーソル
     */
    public Cursor getPlaylistCursor(String[] projection) {
        return mPlaylist.getPlaylist(projection);
    }

    /**
     * 再生リスト取得
     * @return 再生リスト
     */
    public List<String> getPlaylist() {
        // Reads only the path column; returns null if the playlist gives no cursor, and the cursor
        // is closed in the finally block even if reading throws.
        String[] proj = new String[]{ "musicfile_path" };
        Cursor c = mPlaylist.getPlaylist(proj);
        List<String> res;
        if (c == null) {
            res = null;
        } else {
            res = new ArrayList<String>(c.getCount());
            try {
                if (c.moveToFirst()) {
                    do {
                        res.add(c.getString(0));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return res;
    }

    /**
     * 再生リスト識別タグ取得
     * @return 再生リスト識別タグ
     */
    public String getPlaySite() {
        return mPlaySite;
    }

    /**
     * 再生中のファイルを取得
     * @return ファイルパス
     */
    public String getCurrentPlayItem() {
        return mCurrentItem;
    }

    /**
     * シャッフルモード設定
     * @param enable シャッフル実行設定
     * @param saveState ポジション保存が必要な場合 true
     */
    public void setShuffleMode(boolean enable, boolean saveState) {
        // The listener gets the mode the playlist reports after the call, which can differ from
        // the requested enable.
        mPlaylist.setShuffleMode(enable, saveState);
        if (mListener != null) {
            mListener.onChangedShuffleMode(mPlaylist.getShuffleMode());
        }
    }

    /**
     * シャッフルモード取得
     * @return シャッフル実行設定
     */
    public boolean getShuffleMode() {
        return mPlaylist.getShuffleMode();
    }

    /**
     * リピートモード設定
     * @param mode リピートモード
     * @param saveState 設定情報保存する場合 true
     */
    public void setRepeatMode(RepeatMode mode, boolean saveState) {
        mPlaylist.setRepeatMode(mode, saveState);
        if (mListener != null) {
            mListener.onChangedRepeatMode(mPlaylist.getRepeatMode());
        }
    }

    /**
     * リピートモード取得
     * @return リピートモード
     */
    public RepeatMode getRepeatMode() {
        // Pinning overrides the playlist's own repeat mode without changing it.
        if (mPinMusic.get()) {
            return RepeatMode.REP_MODE_PINNED;
        } else {
            return mPlaylist.getRepeatMode();
        }
    }

    /**
     * リピート、シャッフルモードを設定からの値で再設定する。
     * <p>アプリ生存中に設定を変更された場合用。
     * <p>再生リストの再生順位置も更新される。
     */
    public void resetRepeatShuffleMode() {
        // Values are captured before and after the reload so the listener hears only about modes
        // that actually changed.
        RepeatMode repeat = mPlaylist.getRepeatMode();
        boolean shuffle = mPlaylist.getShuffleMode();

        mPlaylist.resetRepeatShuffleMode();

        RepeatMode afterRepeat = mPlaylist.getRepeatMode();
        boolean afterShuffle = mPlaylist.getShuffleMode();

        if (repeat != afterRepeat && mListener != null) {
            mListener.onChangedRepeatMode(mPlaylist.getRepeatMode());
        }
        if (shuffle != afterShuffle && mListener != null) {
            mListener.onChangedShuffleMode(mPlaylist.getShuffleMode());
        }
    }

    /**
     * 再生開始
     */
    public void play() {
        // With no player, nothing starts and no callback fires, but the play-time clock still
        // starts if it is not already running.
        synchronized (this) {
            if (mPlayer != null) {
                mPlayer.start();
                synchronized (mAudioManager) {
                    if (mAudioFocusFlag == false) {
                        // Focus is requested after start; if it is denied, the flag stays false,
                        // so the next play asks again.
                        if (mAudioManager.requestAudioFocus(mFocusReceiver, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mAudioFocusFlag = true;
                            mAudioManager.registerMediaButtonEventReceiver(mEventReceiver);
                        }
                    }
                }
                mPlayState.set(true);
                if (mListener != null) {
                    mListener.onChangedPlayState(true);
                }
            }
            if (mPlayStartTime == -1) {
                mPlayStartTime = System.nanoTime();
            }
        }
    }

    /**
     * 再生一時停止
     */
    public void pause() {
        // Adds the whole seconds counted since play to the total. For example, a run of 75.4 s
        // adds 75, because getRunningPlayTime truncates.
        synchronized (this) {
            if (mPlayer != null) {
                mPlayer.pause();
                mPlayState.set(false);
                if (mListener != null) {
                    mListener.onChangedPlayState(false);
                }
            }
            if (mPlayStartTime != -1) {
                long addTime = getRunningPlayTime();
                mPlayStartTime = -1;
                DebugLog.logVerbose("MusicPlayerManager", "AddPlayTime[" + addTime +"]s");
                AppPreferences.addTotalPlayTime(mContext, addTime);         // 累計再生時間に加算
            }
        }
    }

    /**
     * 再生状態取得
     * @return 再生中なら true
     */
    public boolean isPlay() {
        synchronized (this) {
            return mPlayState.get();
        }
    }

    /**
     * 再生シーク
     * <p>再生時間を指定ミリ秒の位置に移動させる。
     * @param position 再生位置(ミリ秒)
     */
    public void seekDirect(int position) {
        synchronized (this) {
            if (mPlayer != null) {
                mPlayer.seekTo(position);
            }
        }
    }

    /**
     * 再生時間取得
     * <p>プレイヤー未設定時は 0 を返す。
     * @return 再生時間(ミリ秒)
     */
    public int getCurrentPosition() {
        // Smooths the player position between updates. If the raw value equals the last one while
        // playing, the elapsed wall time is added to an accumulator; a new raw value resets it.
        // Example: raw 1000 (new) returns 1000; 50 ms later raw still 1000 returns 1050; 40 ms
        // later returns 1090; then raw 1100 returns 1100.
        int position = 0;

        synchronized (this) {
            if (mPlayer != null) {
                position = mPlayer.getCurrentPosition();
                // Converts nanoseconds to milliseconds so the delta matches player positions.
                long nowTime = System.nanoTime() / 1000000;
                if (mPosition == position) {
                    if (isPlay()) {
                        if (mInterpolationCountFlag) {
                            mInterpolationTime += (nowTime - mTempTime);
                        }
                    } else {
                        // While paused, accumulation stops but the time already gathered is still
                        // added; it resumes only after the raw position changes again.
                        mInterpolationCountFlag = false;
                    }
                    position += mInterpolationTime;
                } else {
                    mInterpolationTime = 0;
                    mPosition = position;
                    mInterpolationCountFlag = true;
                }
                // Updated on every call, so each delta covers only the gap since the previous
                // call.
                mTempTime = nowTime;
            }
        }

        return position;
    }

    /**
     * 再生時間合計取得
     * @return ミリ秒
     */
    public int getDuration() {
        int duration = 0;
        synchronized (this) {
            if (mPlayer != null) {
                duration = mPlayer.getDuration();
            }
        }
        return duration;
    }

    /**
     * 次の曲の再生
     * <p>再生リストに設定されている次の曲の再生準備をして、再生すればトラック情報のコールバックを呼ぶ
     * @return 成功すれば true
     */
    public boolean next() {
        // When pinned, this only seeks to 0 and returns true; otherwise it returns false when no
        // later file could be loaded.
        boolean result = true;
        if (mPinMusic.get()) {
            cue();
        } else {
            if (next(true)) {
                if (mListener != null) {
                    mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * 次の曲の設定と再生
     * <p>再生リストに設定されている次の曲の再生準備をして、再生すればトラック情報のコールバックを呼ぶ
     * <p>ユーザーの操作によって呼ばれる場合 userInitiated に true を設定する。
     * @param userInitiated ユーザーの操作による呼び出しの場合 true
     * @return 成功すれば true
     */
    private boolean next(boolean userInitiated) {
        // Tries files forward, skipping ones that fail to prepare, for at most twice the playlist
        // size. Example: with 3 files that all fail, it makes 6 attempts, then restores the saved
        // position. An empty list makes no attempt and returns false.
        boolean result = false;

        synchronized (this) {
            if (mPlayStartTime != -1) {
                long addTime = getRunningPlayTime();
                // Restarts the clock at now instead of -1, so counting continues across the track
                // change.
                mPlayStartTime = System.nanoTime();
                DebugLog.logVerbose("MusicPlayerManager", "AddPlayTime[" + addTime +"]s");
                AppPreferences.addTotalPlayTime(mContext, addTime);         // 累計再生時間に加算
            }

            int count = mPlaylist.getCount() * 2;   // ループしないように2周再生したら抜ける
            mPlaylist.savePlayPosition();
            for (int i = 0; i < count; i++) {
                // A null path means the order has no next item here, so the loop stops instead of
                // wrapping to the first file.
                String path = mPlaylist.skipPlayOrder(1, userInitiated);
                if (path == null) {         // 最終曲の終点
                    break;              // 1個目の曲に移らずに終了
                } else {
                    if (setMusicPlayer(path)) {
                        result = true;         // 次の曲に移った
                        break;          // 次の曲の再生準備が出来た
                    }
                }
            }
            if (!result) {
                mPlaylist.restorePlayPosition();
            }
        }

        return result;
    }

    /**
     * 前の曲の再生
     * <p>再生3秒以下の場合は、前の曲の再生準備をして、再生すればトラック情報のコールバックを呼ぶ
     * <p>3秒を超える場合は、曲の始めに戻る。
     * @return 成功すれば true
     */
    public boolean previous() {
        // Checks run in this order: pinned, past 3 s, previous file. Returns false when no player
        // exists or no previous file could be loaded.
        boolean result = false;

        if (mPlayer != null) {
            if (mPinMusic.get()) {
                cue();
                result = true;
            } else if (JUMP_TO_PREV_FILE_TIME < mPlayer.getCurrentPosition()) {
                cue();
                result = true;
            } else if (previous(true)) {
                if (mListener != null) {
                    mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * 前の曲の設定と再生
     * <p>再生リストに設定されている前の曲の再生準備をして、再生すればトラック情報のコールバックを呼ぶ
     * <p>ユーザーの操作によって呼ばれる場合 userInitiated に true を設定する。
     * @param userInitiated ユーザーの操作による呼び出しの場合 true
     * @return 成功すれば true
     */
    private boolean previous(boolean userInitiated) {
        // Mirrors next(boolean) backwards: step -1, skip files that fail to prepare, try at most
        // twice the list size, and restore the position on failure.
        boolean result = false;
        synchronized (this) {
            if (mPlayStartTime != -1) {
                long addTime = getRunningPlayTime();
                mPlayStartTime = System.nanoTime();
                DebugLog.logVerbose("MusicPlayerManager", "AddPlayTime[" + addTime +"]s");
                AppPreferences.addTotalPlayTime(mContext, addTime);         // 累計再生時間に加算
            }

            int count = mPlaylist.getCount() * 2;   // ループしないように2周再生したら抜ける
            mPlaylist.savePlayPosition();
            for (int i = 0; i < count; i++) {
                String path = mPlaylist.skipPlayOrder(-1, userInitiated);
                if (path == null) {         // 先頭曲の手前
                    break;              // 前の曲に移らずに終了
                } else {
                    if (setMusicPlayer(path)) {
                        result = true;         // 前の曲に移った
                        break;          // 前の曲の再生準備が出来た
                    }
                }
            }
            if (!result) {
                mPlaylist.restorePlayPosition();
            }
        }
        return result;
    }

    /**
     * 現在の再生データの冒頭まで移動
     * @return 成功すれば true
     */
    public boolean cue() {
        // Returns false only when no player is loaded.
        boolean result = false;

        if (mPlayer != null) {
            mPlayer.seekTo(0);
            result = true;
        }

        return result;
    }

    /**
     * 前後移動
     * @param offset 移動量(-n 前、+ｎ 次)
     * @return 成功 true
     */
    public boolean playShift(int offset) {
        // Moves by several tracks at once. A negative offset past the 3 s threshold spends one
        // step on restarting the current file. Example: offset -1 at 5 s becomes 0, so the file
        // only restarts; offset -2 at 5 s restarts it and then moves back one file.
        boolean result = false;

        if (mPlayer != null) {
            if (mPinMusic.get()) {
                cue();
                result = true;
            } else {
                if (0 > offset) {
                    if (JUMP_TO_PREV_FILE_TIME < mPlayer.getCurrentPosition()) {
                        // 前の曲に移らない場合
                        offset++;
                        cue();
                    }
                }
                if (offset == 0) {
                    result = true;
                } else {
                    synchronized (this) {
                        if (mPlayStartTime != -1) {
                            long addTime = getRunningPlayTime();
                            mPlayStartTime = System.nanoTime();
                            DebugLog.logVerbose("MusicPlayerManager", "AddPlayTime[" + addTime +"]s");
                            AppPreferences.addTotalPlayTime(mContext, addTime);         // 累計再生時間に加算
                        }
                        mPlaylist.savePlayPosition();
                        // Jumps straight to the target; on a prepare failure, the loop below steps
                        // one file at a time in the same direction from that target.
                        String path = mPlaylist.skipPlayOrder(offset, true);
                        if (path == null) {
                            mPlaylist.restorePlayPosition();
                        } else {
                            if (setMusicPlayer(path)) {
                                if (mListener != null) {
                                    mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
                                }
                                result = true;
                            } else {
                                // Fallback limit of twice the list size, as in next and previous.
                                int count = mPlaylist.getCount() * 2;
                                for (int i = 0; i < count; i++) {
                                    path = mPlaylist.skipPlayOrder(offset < 0 ? -1 : 1, true);
                                    if (path == null) {
                                        break;
                                    } else {
                                        if (setMusicPlayer(path)) {
                                            if (mListener != null) {
                                                mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
                                            }
                                            result = true;
                                            break;
                                        }
                                    }
                                }
                                if (!result) {
                                    // Undoes both the jump and any fallback steps, leaving the
                                    // position where it was before this call.
                                    mPlaylist.restorePlayPosition();
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * 再生データを設定
     * <p>MusicPlayer を生成して、ファイル設定が成功したら再生中の MusicPlayer を破棄して置き換える。
     * <p>事前に再生中だったら再生し続ける。
     * <p>fast再生中だったら fast再生し続ける。
     * <p>通知用コールバックは呼び出さない
     * @param path ファイルパス
     * @return 成功すれば true
     */
    private boolean setMusicPlayer(String path) {
        // The new player is prepared before the current one is touched, so a file that fails
        // leaves playback unchanged. On success, the vocal-off level and mode carry over, the old
        // player is stopped and released, and play and fast-play state are reapplied.
        boolean result = false;
        if (path != null) {
            synchronized (this) {
                MusicPlayer newPlayer = new MusicPlayer();
                newPlayer.setOnCompletionListener(this);
                newPlayer.setOnErrorListener(this);
                newPlayer.setDataSource(path);
                if (newPlayer.prepare()) {
                    // Level is set before the mode so the mode takes effect at the stored level.
                    newPlayer.setVocalOffLevel(getVocalOffLevel());
                    boolean wasVocalOff = mVocalOffMode.get();
                    // The player returns the mode it actually applied; a file that cannot do
                    // vocal-off turns the mode off here.
                    mVocalOffMode.set(newPlayer.setVocalOffMode(wasVocalOff));
                    // When the mode was lost in the switch, the raised volume is restored and the
                    // listener is told, because no other path reports this change.
                    if (wasVocalOff && !mVocalOffMode.get()) {
                        enableVocalOffVolumeOffset(false);
                        if (mListener != null) {
                            mListener.onChangedMinusOneMode(false);
                        }
                    }

                    if (mPlayer != null) {
                        mPlayer.stop();
                        mPlayer.release();
                    }
                    mCurrentItem = path;
                    mPlayer = newPlayer;

                    // Keeps playing only if the manager was playing, so loading on construction or
                    // after completion leaves the new file stopped.
                    if (mPlayState.get()) {
                        newPlayer.start();
                    }

                    if (mFastPlay.get()) {
                        switch (mFastDirection) {
                        case FAST_DIRECTION_FORWARD:
                            startFastForward();
                            break;
                        case FAST_DIRECTION_REWIND:
                            startFastRewind();
                            break;
                        }
                    }

                    result = true;
                } else {
                    DebugLog.logError("MusicPlayerManager", "Player Prepare Error[" + path + "]");
                    // The failed player is released here because it never replaced mPlayer.
                    newPlayer.release();
                }
            }
        }
        return result;
    }

    /**
     * 早送り再生開始
     */
    public void startFastForward() {
        synchronized (this) {
            if (mPlayer != null) {
                // Direction is stored so setMusicPlayer can restart the same fast play on the next
                // file.
                mPlayer.fastFoward();
                mFastPlay.set(true);
                mFastDirection = FAST_DIRECTION_FORWARD;
            }
        }
    }

    /**
     * 早戻し再生開始
     */
    public void startFastRewind() {
        synchronized (this) {
            if (mPlayer != null) {
                mPlayer.fastRewind();
                mFastPlay.set(true);
                mFastDirection = FAST_DIRECTION_REWIND;
            }
        }
    }

    /**
     * 倍速再生終了
     * <p>通常再生に戻る
     */
    public void stopFastPlay() {
        synchronized (this) {
            if (mPlayer != null) {
                mPlayer.finishFastPlay();
                mFastPlay.set(false);
                mFastDirection = FAST_DIRECTION_NONE;
            }
        }
    }

    /**
     * -1 ON/OFF設定
     * <p>MusicPlayer への設定が失敗したりする場合は反映させない
     * @param on 設定
     * @return 設定結果
     */
    @TargetApi(14)
    public boolean setVocalOffMode(boolean on) {
        // Does nothing and returns the current state when already in the requested state. With no
        // player the mode is forced off. The listener and the volume adjustment follow the mode
        // actually applied, not the one requested.
        boolean result = getVocalOffMode();
        if (result != on) {
            if (mPlayer == null) {
                mVocalOffMode.set(false);
            } else {
                mVocalOffMode.set(mPlayer.setVocalOffMode(on));
            }

            if (mListener != null) {
                mListener.onChangedMinusOneMode(mVocalOffMode.get());
            }

            enableVocalOffVolumeOffset(mVocalOffMode.get());
            result = mVocalOffMode.get();
        }
        return result;
    }

    /**
     * -1 状態取得
     * @return ON なら true
     */
    @TargetApi(14)
    public boolean getVocalOffMode() {
        return mVocalOffMode.get();
    }

    /**
     * -1 レベル設定
     * <p>設定値を保存する
     * <p>範囲外数なら 1
     * @param level 設定レベル
     */
    @TargetApi(14)
    public void setVocalOffLevel(int level) {
        // Out-of-range values fall back to 1, not to the nearest bound: 0 becomes 1 and 5 becomes
        // 1.
        if (level < 1) {
            mVocalOffLevel = 1;
        } else if ( 3 < level) {
            mVocalOffLevel = 1;
        } else {
            mVocalOffLevel = level;
        }

        AppPreferences.setVocalOffLevel(mContext, level);
        if (mPlayer != null) {
            mPlayer.setVocalOffLevel(mVocalOffLevel);
        }
    }

    /**
     * -1 レベル取得
     * @return 選択レベル
     */
    @TargetApi(14)
    public int getVocalOffLevel() {
        // Lazily loaded, so the first read after construction comes from preferences.
        if (mVocalOffLevel == -1) {
            mVocalOffLevel = AppPreferences.getVocalOffLevel(mContext);
        }
        return mVocalOffLevel;
    }

    /**
     * -1 音量補正レベル設定
     * <p>-1 実行時の音量を調整する為の値
     * @param minusOneVolume 補正取り、設定できる範囲外は丸める
     */
    @TargetApi(14)
    public void setVocalOffVolumeOffset(int minusOneVolume) {
        // Clamps to 0..15, for example 20 becomes 15 and -3 becomes 0, then persists the value and
        // reapplies the volume if vocal-off is on.
        if (minusOneVolume < 0) {
            minusOneVolume = 0;
        } else if ( 15 < minusOneVolume) {
            minusOneVolume = 15;
        }
        mVocalOffVolumeOffset = minusOneVolume;
        AppPreferences.setVocalOffVolumeOffset(mContext, minusOneVolume);

        // When vocal-off is off, this restores a saved volume if there is one; otherwise it does
        // nothing.
        enableVocalOffVolumeOffset(getVocalOffMode());
        if (mListener != null) {
            mListener.onChangedMinusOneVolumeOffset(mVocalOffVolumeOffset);
        }
    }

    /**
     * -1 音量補正レベル取得
     * <p>-1 ON/OFF をまたいで、設定は有効になる
     * @return 音量調整量
     */
    @TargetApi(14)
    public int getVocalOffVolumeOffset() {
        if (mVocalOffVolumeOffset == VOLUME_OFFSET_INVALID) {
            mVocalOffVolumeOffset = AppPreferences.getVocalOffVolumeOffset(mContext);
        }
        return mVocalOffVolumeOffset;
    }

    /**
     * -1 ON/OFFに合わせて音量調整する
     */
    private void enableVocalOffVolumeOffset(boolean enable) {
        if (enable) {
            // The original is saved only once, so repeated calls add the offset to the volume the
            // user had, not to an already raised one.
            if (mOriginalVolume == -1) {
                // 音量一時退避
                mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: original 8 plus offset 10 with a stream maximum of 15 gives 18, which is
            // clamped to 15.
            int minusOneVolume = mOriginalVolume + getVocalOffVolumeOffset();
            if (minusOneVolume < 0) {
                minusOneVolume = 0;
            } else if (max < minusOneVolume) {
                minusOneVolume = max;
            }
            // Flags 0 set the volume without showing any system volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, minusOneVolume, 0);
        } else {
            if (mOriginalVolume != -1) {
                // 音量復帰
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, 0);
                mOriginalVolume = -1;
            }
        }
    }

    /**
     * 計測時間までの再生時間を取得する
     * @return 秒
     */
    public long getRunningPlayTime() {
        // Whole seconds since mPlayStartTime, truncated; for example 2.9e9 ns gives 2. Returns 0
        // when not counting.
        long result = 0;
        if (0 <= mPlayStartTime) {
            result = (System.nanoTime() - mPlayStartTime) / (1000 * 1000 * 1000);
        }
        return result;
    }

    /**
     * ピン止め再生状態設定
     * <p>ピン止めの場合は repeat/shuffle は制限される
     * @param on ピン止めON
     */
    public void pinnedMusic(boolean on) {
        // Changes only the flag and the reported mode; the playlist keeps its own repeat mode,
        // which is reported again on unpinning.
        mPinMusic.set(on);
        if (on) {
            if (mListener != null) {
                mListener.onChangedRepeatMode(RepeatMode.REP_MODE_PINNED);
            }
        } else {
            if (mListener != null) {
                mListener.onChangedRepeatMode(mPlaylist.getRepeatMode());
            }
        }
    }

    /**
     * 曲終了まで再生完了
     * <p>次の曲を再生するか、一時停止する
     * <p>再生語に Listener のコールバックが呼ばれる
     */
    @Override
    public void onCompletion(MusicPlayer player) {
        // Only a full play increments the play count and writes a life log. The lyric id is sent
        // only when exactly one lyric segment exists, otherwise -1. The move to the next file
        // happens either way.
        if (player.isFullPlay()) {
            String path = player.getDataSource();
            // 再生回数をカウントアップ
            MusicDao dao = new MusicDao(mContext);
            dao.incrementPlayCount(path);
            // ライフログに登録
            MusicQueries.MusicItem item = MusicQueries.findMusicItem(mContext, path);
            if (item != null) {
                List<LyricSegment> lyrics = item.getLyrics();
                long lyricsId = -1;
                if (lyrics != null && lyrics.size() == 1) {
                    lyricsId = lyrics.get(0).getCid();
                }
                JmlUtil.writeLifeLog(mContext,
                        new SongPlayLog.SongPlayLogBuilder(item.getTitle(), item.getArtist())
                            .setLyricId(lyricsId)
                            .setPlayType(getPlayType())
                            .setDispId(getDispId())
                            .build());
            }
        }
        completion();
    }

    /**
     * 音楽再生コンテキストから再生タイプを取得する
     * <p>SongPlayLog のタイプを使用
     * @return 再生タイプ
     */
    public int getPlayType() {
        // Returns 0 for any playlist whose id is not 1. For playlist 1, the sort key decides:
        // Title 2, Album 3 only with a non-empty search condition (else 1), Artist 1, Playlist 4,
        // Folder and UnderFolder 5, any other key -1.
        int playType = 1;
        if (mPlaylist.getId() == 1) {
            SortKey sortKey = SortKey.fromValue(AppPreferences.getMusicSearchMode(JmlApplication.getAppContext()));
            switch (sortKey) {
            case Title:
                playType = 2;
                break;
            case Album: {
                String condition = AppPreferences.getMusicSearchCondition(JmlApplication.getAppContext());
                if (condition != null && !"".equals(condition)) {
                    playType = 3;
                }
                break;
            }
            case Artist:
                break;
            case Playlist:
                playType = 4;
                break;
            case Folder:
            case UnderFolder:
                playType = 5;
                break;
            default:
                playType = -1;
                break;
            }
        } else {
            playType = 0;
        }
        return playType;
    }

    /**
     * 表示IDを取得する
     * @return 表示ID
     */
    private int getDispId() {
        // DispIdはPlaylistのIDと同一
        return mPlaylist.getId();
    }

    // 曲終了後の処理
    private void completion() {
        // When pinned, the same file is reloaded into a new player, which starts again if the
        // state is still playing.
        if (mPinMusic.get()) {
            setMusicPlayer(mCurrentItem);
            if (mListener != null) {
                mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
            }
        } else {
            // Passes false so the playlist can tell automatic advance from a user skip.
            if (next(false)) {
                if (mListener != null) {
                    mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
                }
            } else {
                // 最終曲はここまで
                pause();
                // Reloaded after pause, so mPlayState is false and the file sits stopped at its
                // start, ready to play again.
                setMusicPlayer(mCurrentItem);
                if (mListener != null) {
                    mListener.onCompletedPlayMusic();
                }
            }
        }
    }

    /**
     * 前の曲の最終へ
     * <p>前の曲を再生準備完了してからコールバックで長さがわかるので、進む
     * <p>再生中なら前の曲の再生がそのまま行われる
     * <p>前進できない場合は fast再生を終了する
     */
    @Override
    public void onBackCompletion(MusicPlayer player, int duration) {
        // Runs when fast rewind passes the start of the file; duration is how far to go back from
        // the previous file's end. Example: a 200000 ms previous file and duration 1500 seek to
        // 198500. When pinned, it seeks from the same file's end instead.
        if (mPinMusic.get()) {
            seekDirect(player.getDuration() - duration);
            if (mListener != null) {
                mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
            }
        } else {
            if (previous(false)) {
                seekDirect(getDuration() - duration);
                if (mListener != null) {
                    mListener.onChangedPlayItem(mCurrentItem, mPlaySite);
                }
            } else {
                // With no previous file to move to, fast rewind ends and normal playback continues
                // on the current file.
                stopFastPlay();
            }
        }
    }

    /**
     * -1 実行時に問題があれば、解除する
     */
    @Override
    public boolean onError(MusicPlayer player, int message, int code, int playTime) {
        // The listener sees the state from before recovery. With vocal-off on, the mode is
        // switched off and true is returned; otherwise the error is handled like an end of track
        // and false is returned.
        DebugLog.logDebug("", "onError = " + code);
        boolean errorRecover = false;
        if (mListener != null) {
            mListener.onError(code, mCurrentItem, mPlayState.get(), mVocalOffMode.get());
        }
        if (getVocalOffMode()) {
            setVocalOffMode(false);
            errorRecover = true;
        } else {
            completion();
        }
        return errorRecover;
    }

    /**
     * プレイリストを削除する
     */
    public void deletePlaylist() {
        // Pausing first flushes the counted time and sets the state to stopped before the player
        // is released.
        if (isPlay()) {
            pause();
        }

        clearPlaylist();

    }

}

/*
 * Plays a stereo audio file with its centre weakened. prepare opens the file synchronously, keeps
 * the first audio track only if it has two channels, starts a decoder and an AudioTrack, and
 * launches one decode thread. The control methods never decode: they change flags under mLock,
 * pause or flush the track, and call notifyAll. The thread then applies any pending seek, decodes,
 * runs reduceCenter and writes PCM. Completion and errors are posted to the creating thread's
 * Looper; calls go setDataSource, prepare, start, and after release every control method does
 * nothing.
 */
package jp.co.renbezo.jml.media;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * VocalOff(マイナスワン)再生用プレイヤー.
 * <p>MediaExtractor/MediaCodec で PCM にデコードし、ステレオの中央成分(ボーカル)を
 * VocalOff強度に応じて L/R の混合で弱めて AudioTrack へ出力する。
 * <p>ステレオ以外のファイルは prepare で false を返す(非対応フォーマット)。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MinusOnePlayer {

    /** VocalOff強度の最大値(この値で中央成分を全部消す) */
    private static final int LEVEL_MAX = 3;
    /** デコーダのバッファ待ち時間(マイクロ秒) */
    private static final long TIMEOUT_US = 10000;
    /** 再生位置がこの時間進まなければ鳴り終わったとみなす(ミリ秒) */
    private static final long END_STALL_MS = 500;

    /**
     * 再生完了コールバック
     */
    interface OnCompletionListener {
        void onCompletion(MinusOnePlayer mp);
    }

    /**
     * 再生エラーコールバック
     */
    interface OnErrorListener {
        boolean onError(MinusOnePlayer mp, int what, int extra);
    }

    /**
     * Guards every field that the decode thread shares with the control methods. It is also the
     * monitor that thread waits on, so each state change must be followed by notifyAll to wake it.
     */
    private final Object mLock = new Object();
    /** コールバックは生成したスレッド(なければメイン)で呼ぶ */
    private final Handler mHandler;

    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;

    private String mPath;
    private MediaExtractor mExtractor;
    private MediaCodec mCodec;
    private AudioTrack mTrack;
    private Thread mThread;

    private int mSampleRate;
    /**
     * 0 when the format gives no duration; getDuration then returns 0 and positions are not
     * capped.
     */
    private long mDurationUs;
    /** 中央成分を弱める割合(0..1) */
    private volatile float mReduction = 1.0f;

    /**
     * While mPrepared is false, start, pause, stop, seekTo and getCurrentPosition do nothing;
     * mReleased is never cleared once release sets it.
     */
    private boolean mPrepared = false;
    private boolean mPlaying = false;
    private boolean mReleased = false;
    /**
     * mInputDone means end of stream has been queued to the decoder, and mOutputDone means the
     * decoder has emitted its end flag; both reset on every seek.
     */
    private boolean mInputDone = false;
    private boolean mOutputDone = false;
    /** 最後まで鳴らし終えた */
    private boolean mCompleted = false;
    /** 前回のシーク以降に書き込んだフレーム数 */
    private long mWrittenFrames = 0;
    /**
     * The last playback head seen and the time it last moved, used only to decide when the final
     * buffer has finished sounding; the initial -1 makes the first reading count as movement.
     */
    private long mLastHead = -1;
    private long mLastHeadTime = 0;
    /** 未処理のシーク先(マイクロ秒)、なければ -1 */
    private long mSeekUs = -1;
    /** AudioTrack の再生フレーム 0 に当たる位置(マイクロ秒) */
    private long mBaseUs = 0;

    MinusOnePlayer() {
        Looper looper = Looper.myLooper();
        // A thread without a Looper, such as a plain worker thread, falls back to the main Looper.
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * データパスのセット(読み込みは prepare で行う)
     */
    void setDataSource(String path) {
        // The path is only stored here; prepare opens it, and once prepared a new path is not
        // reopened.
        mPath = path;
    }

    /**
     * VocalOff強度(1..3)のセット. 再生中でも次のバッファから反映される.
     */
    void setVocalOffLevel(int level) {
        // The level is divided by LEVEL_MAX: 1 gives 0.33, 2 gives 0.67 and 3 gives 1.0 (centre
        // removed), while 0 gives 0 and leaves the audio unchanged. Because the field is volatile,
        // the new value reaches the decode thread without the lock.
        mReduction = (float) level / LEVEL_MAX;
    }

    /**
     * 同期で再生準備する.
     * @return ステレオ音声トラックのデコード準備ができたら true
     */
    boolean prepare() {
        synchronized (mLock) {
            // Already prepared: returns true without opening the file again or starting a second
            // thread.
            if (mPrepared) {
                return true;
            }
            if (mPath == null || mReleased) {
                return false;
            }
            try {
                mExtractor = new MediaExtractor();
                mExtractor.setDataSource(mPath);
                MediaFormat format = null;
                // Picks the first track whose MIME type starts with audio/; later audio tracks are
                // ignored.
                for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                    MediaFormat f = mExtractor.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        mExtractor.selectTrack(i);
                        format = f;
                        break;
                    }
                }
                // 中央成分はステレオでしか分けられない
                if (format == null || format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 2) {
                    releaseResources();
                    return false;
                }
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mDurationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                mCodec.configure(format, null, null, 0);
                mCodec.start();
                // The track is built for the container's sample rate; the decode loop replaces it
                // if the decoder reports a different rate.
                mTrack = createTrack(mSampleRate);
                mPrepared = true;
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "prepare " + e);
                // Any failure, such as an unreadable file or no matching decoder, frees whatever
                // was opened so far and reports false, with mPrepared still false.
                releaseResources();
                return false;
            }
            // Started while mLock is held, so the thread first blocks on the lock and then waits,
            // since nothing is playing yet.
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeLoop();
                }
            }, "MinusOnePlayer");
            mThread.start();
            return true;
        }
    }

    void start() {
        synchronized (mLock) {
            if (!mPrepared || mReleased) {
                return;
            }
            // 最後まで再生済みなら先頭から
            if (mCompleted && mSeekUs < 0) {
                // The decode loop sleeps while mCompleted is set and no seek is pending, so
                // queuing a seek to 0 is what wakes it to start over; a seek that is already
                // pending is kept.
                mSeekUs = 0;
            }
            mPlaying = true;
            // Resets the stall timer so time spent paused does not count as a stalled head.
            mLastHeadTime = System.currentTimeMillis();
            mTrack.play();
            mLock.notifyAll();
        }
    }

    void pause() {
        synchronized (mLock) {
            if (!mPrepared || mReleased) {
                return;
            }
            // There is no notifyAll here: the decode thread needs no waking to stop, since it
            // either blocks in write or goes back to waiting on its next pass.
            mPlaying = false;
            mTrack.pause();
        }
    }

    void stop() {
        synchronized (mLock) {
            if (!mPrepared || mReleased) {
                return;
            }
            mPlaying = false;
            mTrack.pause();
            // flush drops queued audio so the sound stops at once. The pending seek to 0 rewinds
            // the decoder on the next start, and getCurrentPosition reports 0 in the meantime.
            mTrack.flush();
            mSeekUs = 0;
            mLock.notifyAll();
        }
    }

    void release() {
        Thread thread;
        synchronized (mLock) {
            if (mReleased) {
                return;
            }
            // The flags are set first, so the decode thread sees mReleased and returns instead of
            // touching the codec again.
            mReleased = true;
            mPlaying = false;
            if (mTrack != null) {
                // 書き込み待ちのスレッドを解放する
                mTrack.pause();
                mTrack.flush();
            }
            mLock.notifyAll();
            thread = mThread;
        }
        // Joined outside the lock so the exiting thread can take mLock, waiting at most one
        // second. The join is skipped when release runs on the decode thread itself, which would
        // otherwise wait on itself.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }
        synchronized (mLock) {
            // Codec, extractor and track are freed only after the thread has had its chance to
            // stop using them.
            releaseResources();
        }
    }

    boolean isPlaying() {
        synchronized (mLock) {
            // Turns false on its own at the end of the file, because the decode thread clears
            // mPlaying when it completes.
            return mPlaying && !mReleased;
        }
    }

    void seekTo(int msec) {
        synchronized (mLock) {
            if (!mPrepared || mReleased) {
                return;
            }
            // Negative times clamp to 0. Multiplying by 1000L converts milliseconds to
            // microseconds in long arithmetic, since 2,200,000 ms times 1000 would overflow an
            // int. The decoder itself is repositioned later, on the decode thread.
            mSeekUs = Math.max(0, msec) * 1000L;
            // 出力済みの古いデータを捨てる
            mTrack.pause();
            mTrack.flush();
            if (mPlaying) {
                // Playback resumes only if it was already running; a paused player stays paused at
                // the new position.
                mTrack.play();
            }
            mLock.notifyAll();
        }
    }

    int getCurrentPosition() {
        synchronized (mLock) {
            if (!mPrepared || mReleased) {
                return 0;
            }
            if (mSeekUs >= 0) {
                // While a seek is pending, the target is reported, so callers see the new position
                // at once rather than the old head.
                return (int) (mSeekUs / 1000);
            }
            // The head is a 32-bit frame counter; masking reads it as unsigned, so it stays
            // positive past 2^31 frames.
            long frames = mTrack.getPlaybackHeadPosition() & 0xffffffffL;
            // Position is the seek base plus frames divided by the rate: at 44100 Hz, a base of
            // 10,000,000 µs and a head of 88,200 give 12,000,000 µs, reported as 12000 ms and
            // capped at the duration.
            long us = mBaseUs + frames * 1000000L / mSampleRate;
            if (mDurationUs > 0 && us > mDurationUs) {
                us = mDurationUs;
            }
            return (int) (us / 1000);
        }
    }

    int getDuration() {
        return (int) (mDurationUs / 1000);
    }

    private AudioTrack createTrack(int sampleRate) {
        // The buffer is twice the larger of the platform minimum and 4096 bytes; a minimum of 3528
        // gives 8192 bytes, which is 2048 frames of 16-bit stereo at 4 bytes each.
        int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096) * 2, AudioTrack.MODE_STREAM);
    }

    /**
     * デコードスレッド: 再生中のみデコードして AudioTrack に書き込む.
     */
    private void decodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] pcm = new byte[0];
        try {
            while (true) {
                synchronized (mLock) {
                    // Sleeps while there is nothing to do: not released, no seek pending, and
                    // either paused or already finished.
                    while (!mReleased && mSeekUs < 0 && (!mPlaying || mCompleted)) {
                        mLock.wait();
                    }
                    if (mReleased) {
                        return;
                    }
                    if (mSeekUs >= 0) {
                        // Seeks to the sync sample at or before the target and flushes both codec
                        // and track so no old audio survives; the target becomes the new base for
                        // position reports.
                        mExtractor.seekTo(mSeekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        mCodec.flush();
                        mTrack.pause();
                        mTrack.flush();
                        if (mPlaying) {
                            mTrack.play();
                        }
                        mBaseUs = mSeekUs;
                        mSeekUs = -1;
                        mWrittenFrames = 0;
                        mInputDone = false;
                        mOutputDone = false;
                        mCompleted = false;
                        // continue re-checks the wait condition, so a seek made while paused is
                        // applied without decoding anything.
                        continue;
                    }
                    if (mOutputDone) {
                        // 書き込んだ分が鳴り終わる(再生位置が止まる)のを待つ
                        long head = mTrack.getPlaybackHeadPosition() & 0xffffffffL;
                        long now = System.currentTimeMillis();
                        if (head != mLastHead) {
                            mLastHead = head;
                            mLastHeadTime = now;
                        }
                        // Keeps waiting in 20 ms steps while frames remain unplayed and the head
                        // has moved within END_STALL_MS. For example, with 441000 frames written
                        // and the head at 440000 and still moving, it waits; if the head stays at
                        // 440000 for 500 ms, playback counts as finished.
                        if (head < mWrittenFrames && now - mLastHeadTime < END_STALL_MS) {
                            mLock.wait(20);
                            continue;
                        }
                        // mCompleted holds the thread in the wait loop until start or a seek, and
                        // the listener runs on the handler thread.
                        mCompleted = true;
                        mPlaying = false;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnCompletionListener != null) {
                                    mOnCompletionListener.onCompletion(MinusOnePlayer.this);
                                }
                            }
                        });
                        continue;
                    }
                }

                // Decoding runs outside the lock so control calls are not held up while a buffer
                // is processed.
                if (!mInputDone) {
                    int inIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer in = mCodec.getInputBuffers()[inIndex];
                        in.clear();
                        int size = mExtractor.readSampleData(in, 0);
                        // A negative size means the extractor has no more samples; an empty buffer
                        // carrying the end-of-stream flag tells the decoder to drain.
                        if (size < 0) {
                            mCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            mInputDone = true;
                        } else {
                            mCodec.queueInputBuffer(inIndex, 0, size, mExtractor.getSampleTime(), 0);
                            mExtractor.advance();
                        }
                    }
                }

                int outIndex = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    if (info.size > 0) {
                        ByteBuffer out = mCodec.getOutputBuffers()[outIndex];
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        // pcm grows to the largest buffer seen and is then reused, so most passes
                        // allocate nothing.
                        if (pcm.length < info.size) {
                            pcm = new byte[info.size];
                        }
                        out.get(pcm, 0, info.size);
                        reduceCenter(pcm, info.size);
                        // 一時停止中は再開までここで待つ(シーク・解放時は flush で抜ける)
                        int written = mTrack.write(pcm, 0, info.size);
                        if (written > 0) {
                            synchronized (mLock) {
                                // Converts bytes to frames: 16-bit stereo uses 4 bytes per frame,
                                // so 4096 bytes count as 1024 frames.
                                mWrittenFrames += written / 4;
                            }
                        }
                    }
                    mCodec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        synchronized (mLock) {
                            mOutputDone = true;
                            mLastHeadTime = System.currentTimeMillis();
                        }
                    }
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = mCodec.getOutputFormat();
                    if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 2) {
                        // The exception is caught below, which stops playback and reports an
                        // error.
                        throw new IllegalStateException("not stereo");
                    }
                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    // A new sample rate needs a new AudioTrack, which starts playing only if the
                    // player was playing.
                    if (rate != mSampleRate) {
                        synchronized (mLock) {
                            mTrack.release();
                            mSampleRate = rate;
                            mTrack = createTrack(rate);
                            if (mPlaying) {
                                mTrack.play();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            synchronized (mLock) {
                // An exception after release is not reported; the thread simply ends.
                if (mReleased) {
                    return;
                }
                mPlaying = false;
            }
            Log.e(getClass().getSimpleName(), "decode " + e);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnErrorListener != null) {
                        // Errors always reach the listener as MEDIA_ERROR_UNKNOWN with extra 0, on
                        // the handler thread.
                        mOnErrorListener.onError(MinusOnePlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    /**
     * 16bit ステレオ PCM の中央成分(L+R)/2 を mReduction の割合で弱める.
     */
    private void reduceCenter(byte[] pcm, int size) {
        // keep is the share of the centre that remains; it is read once per buffer, so a level
        // change takes effect from the next buffer.
        float keep = 1.0f - mReduction;
        // Steps one 4-byte frame at a time; a trailing partial frame is left untouched.
        for (int i = 0; i + 3 < size; i += 4) {
            // Reads little-endian: the low byte is masked to unsigned, the high byte is shifted
            // with its sign, and the result is cast to short.
            int l = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            int r = (short) ((pcm[i + 2] & 0xff) | (pcm[i + 3] << 8));
            // Mid/side split, where L = mid + side and R = mid - side. Only mid is scaled, so
            // sound panned to one side is kept. With L=1000, R=600 and full reduction, mid 0 and
            // side 200 give L=200 and R=-200; with no reduction, the input comes back unchanged.
            float mid = (l + r) * 0.5f * keep;
            float side = (l - r) * 0.5f;
            int nl = clamp(Math.round(mid + side));
            int nr = clamp(Math.round(mid - side));
            // Writes back little-endian; each byte cast keeps only the low 8 bits.
            pcm[i] = (byte) nl;
            pcm[i + 1] = (byte) (nl >> 8);
            pcm[i + 2] = (byte) nr;
            pcm[i + 3] = (byte) (nr >> 8);
        }
    }

    private static int clamp(int v) {
        // Saturates to the 16-bit range before the sample is packed into two bytes, instead of
        // wrapping around.
        return v > Short.MAX_VALUE ? Short.MAX_VALUE : (v < Short.MIN_VALUE ? Short.MIN_VALUE : v);
    }

    /** ロック内で呼ぶ */
    private void releaseResources() {
        if (mTrack != null) {
            mTrack.release();
            mTrack = null;
        }
        if (mCodec != null) {
            try {
                // stop can throw when the codec was never started, for example after a failed
                // configure; the exception is logged and release still runs.
                mCodec.stop();
            } catch (IllegalStateException e) {
                Log.d(getClass().getSimpleName(), e.toString());
            }
            mCodec.release();
            mCodec = null;
        }
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        // Resetting mPrepared makes the control methods do nothing.
        mPrepared = false;
    }
}

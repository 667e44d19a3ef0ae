/*
 * Player controls called by the playback screens, covering transport, seeking, fast play, repeat
 * and shuffle modes, vocal-off settings and pinning; times are in milliseconds.
 */
package jp.co.renbezo.jml.media;

/**
 * 再生画面から操作するプレイヤーの共通インターフェース.
 * <p>MusicPlayerService と container.MusicFragment が実装する。
 */
public interface JmlPlayerInterface {
    /** 再生中のファイルパス */
    String getCurrentPlayItem();

    /** 曲の長さ(ミリ秒) */
    int getDuration();

    /** 再生位置(ミリ秒) */
    int getCurrentTime();

    void play();

    void pause();

    boolean isPlay();

    /** 再生位置(ミリ秒)へ移動 */
    void seek(int position);

    void next();

    void previous();

    /** 曲の先頭へ */
    void cue();

    void startFastForward();

    void startFastRewind();

    void stopFastPlay();

    /**
     * LockPlayerActivity uses the RepeatMode ordinal as an image level, so the order of the
     * constants also decides which icon is shown.
     */
    void setRepeatMode(MusicPlayerManager.RepeatMode mode, boolean saveState);

    MusicPlayerManager.RepeatMode getRepeatMode();

    void setShuffleMode(boolean shuffle, boolean saveState);

    boolean getShuffleMode();

    void resetRepeatShuffleMode();

    void setVocalOffMode(boolean on);

    boolean getVocalOffMode();

    void setVocalOffLevel(int level);

    int getVocalOffLevel();

    void setVocalOffVolumeOffset(int offset);

    int getVocalOffVolumeOffset();

    int getPlayType();

    /** ピン止め再生 */
    void pinnedMusic(boolean on);
}

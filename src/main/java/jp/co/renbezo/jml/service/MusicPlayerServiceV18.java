/*
 * Extends the lock-screen control with a progress position. It adds the position-update flag and
 * reports getCurrentTime when the system asks for the position. It seeks when the user drags the
 * progress bar, and it sends the position with each play-state change.
 */
package jp.co.renbezo.jml.service;

import android.annotation.TargetApi;
import android.media.RemoteControlClient;
import android.os.Build;

/**
 * 音楽再生サービス(API 18 以降).
 * <p>ロック画面の再生コントロールに再生位置を出し、そこからのシークを受ける。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MusicPlayerServiceV18 extends MusicPlayerServiceV14 {

    @Override
    public void onCreate() {
        super.onCreate();

        // remoteControlClient is non-null here because super.onCreate has just built it.
        remoteControlClient.setOnGetPlaybackPositionListener(
                new RemoteControlClient.OnGetPlaybackPositionListener() {
                    @Override
                    public long onGetPlaybackPosition() {
                        return getCurrentTime();
                    }
                });
        remoteControlClient.setPlaybackPositionUpdateListener(
                new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onPlaybackPositionUpdate(long newPositionMs) {
                        // The millisecond position is cast to int for seek, then the state is
                        // resent so the control restarts from the new position.
                        seek((int) newPositionMs);
                        updatePlaybackState(isPlay());
                    }
                });
    }

    @Override
    protected int getTransportControlFlags() {
        return super.getTransportControlFlags() | RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
    }

    @Override
    protected void updatePlaybackState(boolean isPlay) {
        if (remoteControlClient != null) {
            remoteControlClient.setPlaybackState(isPlay
                    ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED,
                    getCurrentTime(), 1.0f);
        }
    }
}

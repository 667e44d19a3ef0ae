/*
 * Connects the player service to the Android lock-screen remote control. onCreate builds a
 * RemoteControlClient whose button presses are broadcast as media-button intents to
 * MusicControlReceiver, registers it with AudioManager, and pushes the current track and play
 * state. After that, the base service's item-change and play-state callbacks forward each change
 * to updateRemoteMetadata and updatePlaybackState. The client field is null before onCreate builds
 * it and after onDestroy, and every update checks for that, so updates arriving outside that
 * window are dropped.
 */
package jp.co.renbezo.jml.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

import jp.co.renbezo.jml.util.MusicControlReceiver;

/**
 * 音楽再生サービス(API 14 以降).
 * <p>ロック画面の再生コントロール(RemoteControlClient)に曲情報と再生状態を渡す。
 * ボタン操作は MusicControlReceiver にメディアボタンとして届く。
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MusicPlayerServiceV14 extends MusicPlayerService {
    /** ロック画面の再生コントロール. */
    protected RemoteControlClient remoteControlClient;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The explicit component sends the broadcast only to MusicControlReceiver in this package.
        mediaButtonIntent.setComponent(new ComponentName(getPackageName(), MusicControlReceiver.class.getName()));
        remoteControlClient = new RemoteControlClient(
                PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0));
        // The flags come from the overridable getTransportControlFlags, so a subclass's extra
        // flags are in place before registration.
        remoteControlClient.setTransportControlFlags(getTransportControlFlags());
        audioManager.registerRemoteControlClient(remoteControlClient);

        // super.onCreate で通知済みの現在の状態を反映
        updateRemoteMetadata(getCurrentPlayItem());
        updatePlaybackState(isPlay());
    }

    @Override
    public void onDestroy() {
        if (remoteControlClient != null) {
            // Unregistering before super.onDestroy and clearing the field makes any later callback
            // hit the null checks and do nothing.
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            remoteControlClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onChangedPlayItem(String mysongId, String site) {
        // super で曲情報(getTitle 等)が更新される
        super.onChangedPlayItem(mysongId, site);
        updateRemoteMetadata(mysongId);
    }

    @Override
    public void onChangedPlayState(boolean isPlay) {
        super.onChangedPlayState(isPlay);
        updatePlaybackState(isPlay);
    }

    /** 再生コントロールに出すボタン. */
    protected int getTransportControlFlags() {
        return RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
    }

    /** 再生状態の反映. */
    protected void updatePlaybackState(boolean isPlay) {
        if (remoteControlClient != null) {
            // Only two states are sent, so any non-playing state shows as paused.
            remoteControlClient.setPlaybackState(isPlay
                    ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /** 曲情報とジャケット画像の反映. */
    private void updateRemoteMetadata(String path) {
        if (remoteControlClient == null) {
            return;
        }
        // Passing true clears the earlier metadata, so a track without artwork does not keep the
        // previous track's image.
        RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getTitle());
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, getArtist());
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getAlbum());
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());
        Bitmap artwork = loadAlbumArt(path);
        if (artwork != null) {
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
        }
        // Nothing reaches the lock screen until apply commits the edits.
        editor.apply();
    }
}

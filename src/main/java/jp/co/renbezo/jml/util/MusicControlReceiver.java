/*
 * Turns media-button broadcasts into start requests for MusicPlayerService. Only
 * ACTION_MEDIA_BUTTON intents that carry a KeyEvent are handled. Each handled key builds an intent
 * with createServiceIntent, sets the same operation action and an integer KEY_PLAYER_EVENT, then
 * starts the service. On key release, play/pause, play and pause all send 1, next sends 4,
 * previous 5, fast forward 8 and rewind 9; on key press only fast forward and rewind act, sending
 * 6 and 7. Other key codes and actions are ignored.
 */
package jp.co.renbezo.jml.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import jp.co.renbezo.jml.service.MusicPlayerService;

/**
 * 外部再生デバイス制御時の操作情報受信
 *
 */
public class MusicControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action pass through with no effect.
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A media-button intent without a key event is ignored.
            if (keyEvent != null) {
                DebugLog.logVerbose(getClass().getSimpleName(), "MediaButton key["
                        + keyEvent.getKeyCode() + "] action["
                        + keyEvent.getAction() + "]");
                // Release branch: most buttons send one event here, while fast forward and rewind
                // send one on press and a second on release.
                if (KeyEvent.ACTION_UP == keyEvent.getAction()) {
                    Intent serviceIntent = MusicPlayerService.createServiceIntent(context);
                    switch (keyEvent.getKeyCode()) {
                        // Play/pause, play and pause all map to event 1, so the service gets the
                        // same request for each of the three keys.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 1);
                            context.startService(serviceIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            //次曲
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 4);
                            context.startService(serviceIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            //前曲
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 5);
                            context.startService(serviceIntent);
                            break;
                        // Release of rewind sends 9, after its press has already sent 7.
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 9);
                            context.startService(serviceIntent);
                            break;
                        // Release of fast forward sends 8, after its press has already sent 6.
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 8);
                            context.startService(serviceIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 1);
                            context.startService(serviceIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 1);
                            context.startService(serviceIntent);
                            break;
                        // Any other key code on release sends nothing.
                        default:
                            break;
                    }
                } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // The same service class as the release branch, so the running player gets it.
                    Intent serviceIntent = MusicPlayerService.createServiceIntent(context);
                    // Only the seek keys act on press; holding fast forward, for example, sends 6
                    // now and 8 when the button is let go.
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            //巻き戻し
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 7);
                            context.startService(serviceIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            //早送り
                            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                            serviceIntent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 6);
                            context.startService(serviceIntent);
                            break;
                        // Every other key code on press is ignored.
                        default:
                            break;
                    }
                }
            }
        }
    }
}

/*
 * Plays songs from the My Music list and checks every control surface against MusicPlayerService.
 * The surfaces are the lyrics player's buttons, the foreground notification, a home-screen widget,
 * media-button broadcasts and the lock-screen player. Each step reads the service's state right
 * after a tap or intent. The vocal-off test listens to the raw PCM the app writes to AudioTrack
 * and measures its loudest sample.
 */
package jp.co.renbezo.jml.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.LockPlayerActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.media.MusicPlayerManager.RepeatMode;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.widget.WidgetPlayer1;

/** My Music: playing a song with the player's controls, vocal off. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest {

    /**
     * A tapped song plays from its list in the lyrics player and its buttons work; the
     * notification shows it and brings its player back; its buttons, a widget's and the media key control it;
     * the lock screen shows it.
     */
    @Test
    public void tappedSongPlaysWithTheControlsAndTheNotification() throws Exception {
        MyMusic m = MyMusic.open();
        m.tap(R.id.button_music);
        // Tapping a row starts playback in the lyrics player.
        m.tapRow("Blue Harbor");
        MusicPlayerService s = m.service();
        assertTrue(s.isPlay());
        assertEquals(MyMusic.path("Blue Harbor"), s.getCurrentPlayItem());
        assertNotNull(m.fragment(LyricsPlayerFragment.class));
        assertTrue(MyMusic.texts(m.view(R.id.titlebar)).contains("Blue Harbor"));

        // The notification's RemoteViews are inflated to read the title it shows.
        Notification n = shadowOf(s).getLastForegroundNotification();
        View shown = n.contentView.apply(m.host.app, null);
        assertEquals("Blue Harbor", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
        // from another tab, a tap on the notification brings back the player of the song
        m.tab(2);
        // Sends the notification's PendingIntent as a tap on it would.
        n.contentIntent.send();
        m.settle();
        assertNotNull(m.fragment(LyricsPlayerFragment.class));
        assertTrue(MyMusic.texts(m.view(R.id.titlebar)).contains("Blue Harbor"));

        // The play button toggles: the first tap pauses, the second resumes.
        m.tap(R.id.imageButton_play);
        assertFalse(s.isPlay());
        m.tap(R.id.imageButton_play);
        assertTrue(s.isPlay());
        // Next follows list order, from Blue Harbor to 夜明けのうた.
        m.tap(R.id.imageButton_ff);
        assertEquals(MyMusic.path("夜明けのうた"), s.getCurrentPlayItem());
        m.tap(R.id.imageButton_fr);
        assertEquals(MyMusic.path("Blue Harbor"), s.getCurrentPlayItem());
        // the controls outside the app start the service with their intents: the notification's next, a
        // widget's play button, the media key
        shadowOf(s).getLastForegroundNotification().contentView.apply(m.host.app, null).findViewById(R.id.button_next).performClick();
        m.settle();
        assertEquals(MyMusic.path("夜明けのうた"), s.getCurrentPlayItem());
        AppWidgetManager widgets = AppWidgetManager.getInstance(m.host.app);
        int widget = shadowOf(widgets).createWidget(WidgetPlayer1.class, R.layout.widget_player1_layout);
        // The widget's play button pauses the playing song.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.imageButton_play).performClick();
        m.settle();
        assertFalse(s.isPlay());
        // Down then up, as a real key press sends them.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            m.host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        }
        m.settle();
        assertTrue(s.isPlay());
        m.tap(R.id.imageButton_repeat_shuffle);
        // The first tap on this button sets REP_MODE_1.
        assertEquals(RepeatMode.REP_MODE_1, s.getRepeatMode());

        // the lock-screen setting on (mode 0): the screen turned on shows the lock-screen player with the song
        AppPreferences.setLockScreenFlag(m.host.app, true);
        AppPreferences.setLockScreenMode(m.host.app, 0);
        m.host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Waits for the lock-screen activity to become the top one.
        assertTrue(m.host.waitFor(() -> m.host.top() instanceof LockPlayerActivity, 3000));
        m.host.idleFor(300);
        // It shows the song now playing, which is the one reached by next.
        assertTrue(MyMusic.texts(m.root()).contains("夜明けのうた"));
    }

    /**
     * Vocal off plays the song through the minus-one player: the centre (here the whole
     * sound, the same on both channels) is taken out at level 3 and reduced to two thirds at level
     * 1; the volume offset raises the music volume while it is on.
     */
    @Test
    public void vocalOffTakesOutTheCentreByTheLevelWithTheVolumeOffset() throws Exception {
        MyMusic m = MyMusic.open();
        m.tap(R.id.button_music);
        m.tapRow("Blue Harbor");
        MusicPlayerService s = m.service();
        AudioManager audio = (AudioManager) m.host.app.getSystemService(Context.AUDIO_SERVICE);
        // Kept so the volume offset can be checked both on and off.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A one-element array lets the lambda write the result.
        int[] loudest = new int[1];
        ShadowAudioTrack.OnAudioDataWrittenListener out = (track, pcm, format) -> {
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                // 16-bit little-endian samples: the low byte is masked and the high byte shifted,
                // then the short cast restores the sign. For example, bytes 0x40 and 0x1F give
                // 0x1F40 = 8000.
                loudest[0] = Math.max(loudest[0], Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
            }
        };
        // The listener is static, so it is removed in finally to keep it out of other tests.
        ShadowAudioTrack.addAudioDataListener(out);
        try {
            m.tap(R.id.imageButton_vocal_off);
            assertTrue(s.getVocalOffMode());
            // The play time moving means samples have been written.
            assertTrue(m.host.waitFor(() -> s.getCurrentTime() > 0, 3000));
            // With identical channels, level 3 leaves almost nothing.
            assertTrue("level 3 (the default) leaves no centre: " + loudest[0], loudest[0] < 50);

            m.tap(R.id.imageButton_vocaloff_control);
            m.tap(R.id.radio_vocaloff_level1);
            assertEquals(1, s.getVocalOffLevel());
            // Back to the start so that samples made at level 1 are measured.
            m.tap(R.id.imageButton_seekhead);
            assertTrue(m.host.waitFor(() -> loudest[0] > 5000, 3000));
            // Two thirds of 8000 is about 5333, just under 5400.
            assertTrue("level 1 keeps two thirds of 8000: " + loudest[0], loudest[0] < 5400);

            // The plus button raises the music stream by one step.
            m.tap(R.id.button_volume_plus);
            assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            m.tap(R.id.imageButton_vocal_off);
            assertFalse(s.getVocalOffMode());
            // Turning vocal off off restores the volume read before.
            assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(out);
        }
    }
}

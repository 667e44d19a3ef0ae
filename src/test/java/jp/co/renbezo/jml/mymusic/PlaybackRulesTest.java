/*
 * Checks playback rules on the service directly, through the Player helper. The rules cover
 * repeat, shuffle, what a restart keeps, seeking and previous. They also cover widget,
 * notification and media-button controls, and the lock-screen launch. Clicks on widget and
 * notification views start service intents, so runStartedCommands must run after each click before
 * the service state is read. Lock-screen checks read getNextStartedActivity, which takes the
 * started intent off the queue, so each check sees only the activity its own broadcast started.
 */
package jp.co.renbezo.jml.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.LockPlayerActivity;
import jp.co.renbezo.jml.activity.LockPlayerActivity2;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.media.MusicPlayerManager.RepeatMode;
import jp.co.renbezo.jml.widget.WidgetPlayer1;
import jp.co.renbezo.jml.widget.WidgetPlayer2;

/** The rules playback rests on: repeat, shuffle, what a restart keeps, widgets, media buttons, lock screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    @Test
    public void repeatOffStopsAtTheEndRepeatAllWrapsRepeatOneReplays() throws Exception {
        Player p = Player.withSongs("Song A", "Song B", "Song C");
        p.play("Song C");
        p.playToEnd();
        // With repeat off, the list ends on its last song.
        assertEquals("Song C", p.current());
        // Playback stops at the end of the list.
        assertFalse("the list ends", p.service.isPlay());

        p.service.setRepeatMode(RepeatMode.REP_MODE_ALL, true);
        // play() is needed because playback stopped at the end.
        p.service.play();
        p.playToEnd();
        // With repeat all, playback wraps to the first song.
        assertEquals("Song A", p.current());
        assertTrue(p.service.isPlay());

        p.service.setRepeatMode(RepeatMode.REP_MODE_1, true);
        // With repeat one, the same song plays again.
        p.playToEnd();
        assertEquals("Song A", p.current());
        // Next moves on even with repeat one set.
        p.service.next();
        assertEquals("the user's next leaves the song", "Song B", p.current());
    }

    @Test
    public void shuffleKeepsTheSongAndPlaysEachOnce() throws Exception {
        Player p = Player.withSongs("Song A", "Song B", "Song C", "Song D");
        p.play("Song B");
        // Turning shuffle on keeps the current song.
        p.service.setShuffleMode(true, true);
        assertEquals("Song B", p.current());
        Set<String> played = new HashSet<>();
        played.add(p.current());
        for (int i = 0; i < 3; i++) {
            p.service.next();
            played.add(p.current());
        }
        // Four distinct titles after three nexts means no song repeated.
        assertEquals(4, played.size());
    }

    @Test
    public void restartKeepsTheSongRepeatAndShuffle() throws Exception {
        Player p = Player.withSongs("Song A", "Song B", "Song C");
        p.play("Song B");
        p.service.setRepeatMode(RepeatMode.REP_MODE_ALL, true);
        p.service.setShuffleMode(true, true);
        p.restart();
        assertEquals("Song B", p.current());
        assertEquals(RepeatMode.REP_MODE_ALL, p.service.getRepeatMode());
        assertTrue(p.service.getShuffleMode());
        // The song and both modes survive a restart, but playback does not resume.
        assertFalse(p.service.isPlay());
    }

    @Test
    public void seekFastForwardRewindAndPreviousAfterThreeSeconds() throws Exception {
        Player p = Player.withSongs("Song A", "Song B");
        p.play("Song B");
        p.service.seek(60000);
        p.idle(10);
        // Allows up to 1 s of drift after the seek.
        assertTrue(Math.abs(p.service.getCurrentTime() - 60000) < 1000);
        p.service.startFastForward();
        // Fast-forward must pass the 62 s mark.
        assertTrue(p.waitFor(() -> p.service.getCurrentTime() > 62000));
        p.service.stopFastPlay();
        p.service.startFastRewind();
        // Rewind must drop below the 59 s mark.
        assertTrue(p.waitFor(() -> p.service.getCurrentTime() < 59000));
        p.service.stopFastPlay();
        p.idle(10);
        p.service.previous();
        p.idle(10);
        assertEquals("past three seconds: back to the start of the song", "Song B", p.current());
        assertTrue(p.service.getCurrentTime() < 1000);
        // Now under one second into the song, previous goes to the song before.
        p.service.previous();
        p.idle(10);
        assertEquals("Song A", p.current());
    }

    @Test
    public void widgetsShowThePlayingSongAndTheirButtonsControlIt() throws Exception {
        Player p = Player.withSongs("Song A", "Song B");
        AppWidgetManager manager = AppWidgetManager.getInstance(p.app);
        int w1 = shadowOf(manager).createWidget(WidgetPlayer1.class, R.layout.widget_player1_layout);
        int w2 = shadowOf(manager).createWidget(WidgetPlayer2.class, R.layout.widget_player2_layout);
        p.play("Song A");
        // Idling lets the widget update arrive.
        p.idle(100);
        assertEquals("Song A", text(shadowOf(manager).getViewFor(w1), R.id.text_title));
        assertEquals("Song A", text(shadowOf(manager).getViewFor(w2), R.id.text_title));

        shadowOf(manager).getViewFor(w1).findViewById(R.id.imageButton_ff).performClick();
        // Delivers the service intent the click started.
        p.runStartedCommands();
        assertTrue(p.waitFor(() -> "Song B".equals(p.current())));
        p.idle(100);
        // The other widget follows the song change.
        assertEquals("Song B", text(shadowOf(manager).getViewFor(w2), R.id.text_title));
        shadowOf(manager).getViewFor(w2).findViewById(R.id.imageButton_play).performClick();
        p.runStartedCommands();
        // The second widget's play button pauses playback.
        assertFalse(p.service.isPlay());
    }

    @Test
    public void notificationButtonsSkipAndPauseAndItFollowsTheSong() throws Exception {
        Player p = Player.withSongs("Song A", "Song B");
        p.play("Song A");
        notification(p).findViewById(R.id.button_next).performClick();
        p.runStartedCommands();
        assertTrue(p.waitFor(() -> "Song B".equals(p.current())));
        // The notification is re-inflated and shows the new title.
        assertEquals("Song B", text(notification(p), R.id.title_text));
        notification(p).findViewById(R.id.button_play).performClick();
        p.runStartedCommands();
        assertFalse(p.service.isPlay());
        assertTrue("paused: no longer ongoing", shadowOf(p.service).isForegroundStopped());
    }

    private static View notification(Player p) {
        // Inflates the latest foreground notification, so each call sees the current one.
        return shadowOf(p.service).getLastForegroundNotification().contentView.apply(p.app, null);
    }

    @Test
    public void mediaButtonsPlayPauseAndSkip() throws Exception {
        Player p = Player.withSongs("Song A", "Song B");
        p.play("Song A");
        mediaButton(p, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(p.service.isPlay());
        mediaButton(p, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(p.service.isPlay());
        mediaButton(p, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(p.waitFor(() -> "Song B".equals(p.current())));
    }

    @Test
    public void screenOnWhilePlayingShowsTheLockScreenPlayerOfTheMode() throws Exception {
        Player p = Player.withSongs("Song A");
        AppPreferences.setLockScreenFlag(p.app, true);
        AppPreferences.setLockScreenMode(p.app, 0);
        p.play("Song A");
        p.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        p.idle(10);
        // Mode 0 starts LockPlayerActivity.
        assertEquals(LockPlayerActivity.class.getName(), shadowOf(p.app).getNextStartedActivity().getComponent().getClassName());
        AppPreferences.setLockScreenMode(p.app, 1);
        p.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        p.idle(10);
        // Mode 1 starts LockPlayerActivity2.
        assertEquals(LockPlayerActivity2.class.getName(), shadowOf(p.app).getNextStartedActivity().getComponent().getClassName());

        p.service.pause();
        p.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        p.idle(10);
        // While paused, screen-on starts nothing.
        assertNull("not while paused", shadowOf(p.app).getNextStartedActivity());
        AppPreferences.setLockScreenFlag(p.app, false);
        p.service.play();
        p.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        p.idle(10);
        // With the setting off, nothing starts even while playing.
        assertNull("not with the setting off", shadowOf(p.app).getNextStartedActivity());
    }

    private static void mediaButton(Player p, int key) {
        // Each action is followed by an idle and a run of started commands, so the key's effect
        // lands before the caller asserts.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            p.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
            p.idle(10);
            p.runStartedCommands();
        }
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}

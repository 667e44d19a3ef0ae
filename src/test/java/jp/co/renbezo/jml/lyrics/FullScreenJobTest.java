/*
 * Checks the lyrics player's landscape mode. turn switches Robolectric qualifiers and sends a
 * configuration change to the top activity. After the change the synced lyric must fill the
 * screen, the player and functions panels must be gone, and the window must carry the full-screen
 * flag. The full-screen controls sit in a separate window, which overlay finds through the shadow
 * WindowManager. One test uses the overlay's controls and turns back to portrait; the other
 * presses back while in landscape.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** Turning to landscape shows the synced lyric full screen with its own controls. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenJobTest {

    @Test
    public void landscapeShowsTheSyncedLyricFullScreenWithItsOwnControls() throws Exception {
        Screens.addSong("夜明けのカナリア", "夜明けのカナリア");
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromMyMusic(host, "夜明けのカナリア");

        turn(host, "+land");
        assertTrue(player.isLyricSyncFullScreen());
        assertNotNull(Screens.shown(host, R.id.lyricsync));
        assertNull(Screens.shown(host, R.id.player_panel));
        assertNull(Screens.shown(host, R.id.functions_panel));
        // The flag is tested as a bit of the window attributes, since other flags may be set as
        // well.
        assertTrue((host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        View overlay = overlay(host);
        assertTrue(overlay.isShown());
        // The overlay's title bar stays hidden until the overlay itself is tapped.
        assertNull(Screens.shown(overlay, R.id.titlebar_lyrics_player_fullscreen));
        overlay.performClick();
        host.step();
        assertNotNull(Screens.shown(overlay, R.id.titlebar_lyrics_player_fullscreen));
        // Playback is running when full screen opens, so this button acts as pause here.
        assertTrue(player.isPlayerPlaying());
        Screens.shown(overlay, R.id.imageButton_play).performClick();
        host.step();
        assertFalse(player.isPlayerPlaying());

        turn(host, "+port");
        assertFalse(player.isLyricSyncFullScreen());
        assertFalse(overlay.isShown());
        assertNotNull(Screens.shown(host, R.id.player_panel));
    }

    @Test
    public void backFromFullScreenLeavesTheFullScreenWindow() throws Exception {
        Screens.addSong("夜明けのカナリア", "夜明けのカナリア");
        AppStart host = new AppStart().launch().agree();
        Screens.openFromMyMusic(host, "夜明けのカナリア");
        turn(host, "+land");
        View overlay = overlay(host);

        // Back is sent to the activity as a down and up pair, as a real key press would be; step
        // then runs the work the key posted.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.step();

        assertNull(Screens.find(host, LyricsPlayerFragment.class));
        assertFalse(overlay.isShown());
        assertEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static void turn(AppStart host, String qualifier) {
        // The qualifiers change the resources first, so the Configuration copied from them on the
        // next line carries the new orientation.
        RuntimeEnvironment.setQualifiers(qualifier);
        // The last controller in host.stack is the top activity; only it receives the change, and
        // step runs the work that follows.
        host.stack.get(host.stack.size() - 1).configurationChange(
                new Configuration(host.app.getResources().getConfiguration()));
        host.step();
    }

    /** The full-screen layer the player adds as a window of its own. */
    static View overlay(AppStart host) {
        WindowManager wm = (WindowManager) host.top().getSystemService(android.content.Context.WINDOW_SERVICE);
        // Views added through WindowManager are outside the activity's view tree, so the shadow's
        // list of added views is searched for the one holding the full-screen title bar.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.titlebar_lyrics_player_fullscreen) != null) {
                return v;
            }
        }
        // Failing here keeps a missing overlay from showing up later as a null view.
        throw new AssertionError("no full-screen layer");
    }
}

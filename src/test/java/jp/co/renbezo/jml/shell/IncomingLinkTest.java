/*
 * Sends ACTION_VIEW intents built from the show-lyric URL resource to the running app and watches
 * the top screen of the info tab. A link with lyric_id, title and artist must open a
 * LyricsPlayerFragment whose arguments carry those values, decoded back from their Uri.encode
 * form. A link without lyric_id must leave the very same fragment instance on top.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;

/** Incoming links: a lyric link opens the lyric in the info tab's player (the Twitter callback: option.OptionJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class IncomingLinkTest {

    @Test
    public void lyricLinkOpensTheLyricInTheInfoTabsPlayer() throws Exception {
        AppStart host = new AppStart().launch().agree();
        MainScreen.tapTab(host, "info");
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context rather than from an activity.
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(host.app.getString(R.string.url_show_lyric)
                + "?lyric_id=100003&title=" + Uri.encode("星降る街で") + "&artist=" + Uri.encode("青井ハルト")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.waitFor(() -> MainScreen.topScreen(host) instanceof LyricsPlayerFragment, 5000));
        Fragment player = MainScreen.topScreen(host);
        assertEquals(100003L, player.getArguments().getLong("KEY_LYRIC_ID"));
        assertEquals("星降る街で", player.getArguments().getString("KEY_TITLE"));
        assertEquals("青井ハルト", player.getArguments().getString("KEY_ARTIST"));
    }

    @Test
    public void lyricLinkWithoutALyricIdLeavesTheShownScreen() throws Exception {
        AppStart host = new AppStart().launch().agree();
        MainScreen.tapTab(host, "info");
        Fragment shown = MainScreen.topScreen(host);
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(host.app.getString(R.string.url_show_lyric)
                + "?title=" + Uri.encode("星降る街で"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // A fixed one-second idle is used instead of a wait, because nothing changing is the
        // expected outcome; assertSame then requires the same fragment object, not merely one of
        // the same class.
        host.idleFor(1000);
        assertSame(shown, MainScreen.topScreen(host));
    }
}

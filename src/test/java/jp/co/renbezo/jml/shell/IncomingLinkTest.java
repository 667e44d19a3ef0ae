package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** Incoming links: a lyric link opens the lyric in the info tab's player; the Twitter callback signs in. */
@RunWith(RobolectricTestRunner.class)
public class IncomingLinkTest {

    @Test
    public void lyricLinkOpensTheLyricInTheInfoTabsPlayer() throws Exception {
        AppStart host = new AppStart().launch().agree();
        Shell.tapTab(host, "info");
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(host.app.getString(R.string.url_show_lyric)
                + "?lyric_id=100003&title=" + Uri.encode("星降る街で") + "&artist=" + Uri.encode("青井ハルト")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.waitFor(() -> Shell.topScreen(host) instanceof LyricsPlayerFragment, 5000));
        Fragment player = Shell.topScreen(host);
        assertEquals(100003L, player.getArguments().getLong("KEY_LYRIC_ID"));
        assertEquals("星降る街で", player.getArguments().getString("KEY_TITLE"));
        assertEquals("青井ハルト", player.getArguments().getString("KEY_ARTIST"));
    }

    @Test
    public void twitterCallbackCompletesTheSignIn() throws Exception {
        AppStart.twitter();
        AppStart host = new AppStart().launch().agree();
        Shell.tapTab(host, "option");
        String account = host.app.getString(R.string.list_account_settings);
        assertTrue(host.waitFor(() -> Shell.menuRow(host, account) != null, 5000));
        Shell.menuRow(host, account).performClick();
        assertTrue(host.waitFor(() -> Shell.topScreen(host) != null && Shell.topScreen(host).getView() != null
                && Shell.topScreen(host).getView().findViewById(R.id.linearLayout_twitter) != null, 5000));
        Shell.topScreen(host).getView().findViewById(R.id.linearLayout_twitter).performClick();
        assertTrue(host.waitFor(() -> !host.outside.isEmpty(), 5000));

        // the user allows the app in the browser; the stand-in sends the browser to the app's callback
        HttpURLConnection allow = (HttpURLConnection) new URL(host.outside.get(0).getDataString()
                .replace("/authorize?", "/approve?") + "&screen_name=taro").openConnection();
        allow.setInstanceFollowRedirects(false);
        String callback = allow.getHeaderField("Location");
        assertTrue(callback.startsWith(host.app.getString(R.string.url_twitter_oauth)));
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.waitFor(() -> "taro".equals(AppPreferences.getTwitterId(host.app)), 5000));
        assertTrue(jp.co.renbezo.jml.sns.TwitterHelper.isLoggedIn(host.app));
    }
}

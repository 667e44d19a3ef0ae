/*
 * Links an account through the whole OAuth round trip and then tweets an image, after
 * AppStart.twitter() prepares the Twitter side. startOAuth starts a browser intent. approve plays
 * the user by calling the approve endpoint directly and returning the redirect's Location. That
 * URL becomes the callback intent for getOAuthCallbackUri and completeOAuth, and only after the
 * link does tweetWithMedia post.
 */
package jp.co.renbezo.jml.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainLooper;

/** twitter4j through TwitterHelper against the Twitter stand-in: a tweet with media from a linked account. */
@RunWith(RobolectricTestRunner.class)
public class TwitterHelperTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The user's part in the browser: names the account to link; answers the callback URL. */
    private String approve(Uri authorize) throws Exception {
        // Built from the OAuth base URL resource and the request token that the authorize URI
        // carries.
        URL url = new URL(app.getString(R.string.url_twitter_oauth_base) + "approve?oauth_token="
                + authorize.getQueryParameter("oauth_token") + "&screen_name=lower_tests");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's callback URL,
        // can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void tweetWithMediaFromALinkedAccount() throws Exception {
        AppStart.twitter();
        // the account linked as the account screen does it
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TwitterHelper.startOAuth(screen);
        Intent[] browser = new Intent[1];
        // The browser intent may arrive only after some work; the array slot carries it out of the
        // lambda.
        assertTrue(MainLooper.waitFor(() -> (browser[0] = shadowOf(screen).getNextStartedActivity()) != null, 10000));

        Uri callback = TwitterHelper.getOAuthCallbackUri(app, new Intent(Intent.ACTION_VIEW, Uri.parse(approve(browser[0].getData()))));
        List<Boolean> linked = new ArrayList<>();
        // The callback gets the link result, and the wait needs its first value to be true.
        TwitterHelper.completeOAuth(app, callback, linked::add);
        assertTrue(MainLooper.waitFor(() -> !linked.isEmpty() && linked.get(0), 10000));

        File picture = File.createTempFile("share", ".png");
        // Only the four leading PNG signature bytes, not a whole image.
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        List<int[]> tweeted = new ArrayList<>();
        // nanoTime makes the text differ on every run.
        String text = "夜明けのカナリア を聴いています " + System.nanoTime();
        TwitterHelper.tweetWithMedia(app, text, picture.getPath(), (http, code, message) -> tweeted.add(new int[] {http, code}));
        assertTrue(MainLooper.waitFor(() -> !tweeted.isEmpty(), 10000));
        // Only the HTTP status in the first slot is checked; the second slot holds the callback's
        // code.
        assertEquals(200, tweeted.get(0)[0]);
    }
}

/*
 * Launches the app past the terms, waits for the fallback banner on the top activity, taps it, and
 * checks that the last intent sent outside the app is ACTION_VIEW on the banner URL string
 * resource.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.start.AppStart;

/** Ad area: no ad is served, so the fallback banner shows and opens its page in the browser. */
@RunWith(RobolectricTestRunner.class)
public class AdAreaTest {

    @Test
    public void fallbackBannerShowsAndOpensItsUrl() throws Exception {
        AppStart host = new AppStart().launch().agree();
        View banner = host.top().findViewById(R.id.joysound_button);
        assertTrue(host.waitFor(() -> banner.isShown(), 5000));
        banner.performClick();
        host.step();
        // Taking the last entry of host.outside means that any intent sent out earlier during the
        // launch does not affect the check.
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(host.app.getString(R.string.joysound_banner_url), browser.getDataString());
    }
}

/*
 * Checks the end-of-support screens. startPastDeadline sets the stub server's config so that the
 * announce date is one day in the past and the required OS or app version is above the running
 * one. It then launches through the terms and waits for the stored date. Each test leaves the app
 * and returns, which must bring up UnsupportOSVersionActivity with the stored message and a
 * stopped player, or VersionUpActivity whose button sends a store intent. The old config values
 * are kept in changed and written back after each test.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.activity.UnsupportOSVersionActivity;
import jp.co.renbezo.jml.activity.VersionUpActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.service.MusicPlayerServiceV18;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.stub.server.StubServer;

/** Support deadline: once passed, an old OS gets the unsupported screen and an old app the version-up screen. */
@RunWith(RobolectricTestRunner.class)
public class SupportDeadlineTest {

    @Test
    public void pastDeadlineWithOldOsShowsUnsupportedScreenAndStopsThePlayer() throws Exception {
        AppStart host = startPastDeadline("SupportOsVersion", "99");
        // The player is taken before leaving the app, because the service may be gone from
        // host.services once it stops.
        MusicPlayerService player = (MusicPlayerService) host.services.get(MusicPlayerServiceV18.class).get();
        Shell.leaveAndReturn(host);
        assertTrue(host.waitFor(() -> host.top() != null && host.top().getClass() == UnsupportOSVersionActivity.class, 5000));
        assertEquals(AppPreferences.getOsUnsupportMessage(host.app),
                ((TextView) host.top().findViewById(R.id.textView_message)).getText().toString());
        // the player is paused and stopped (by the app, or by itself when the app holds it)
        assertFalse(player.isPlay());
        assertTrue(!host.services.containsKey(MusicPlayerServiceV18.class) || shadowOf(player).isStoppedBySelf());
    }

    @Test
    public void pastDeadlineWithOldAppShowsVersionUpWithTheStoreLink() throws Exception {
        AppStart host = startPastDeadline("SupportAppVersion", "9.0.0");
        Shell.leaveAndReturn(host);
        assertTrue(host.waitFor(() -> host.top() instanceof VersionUpActivity, 5000));
        host.top().findViewById(R.id.button_version_up).performClick();
        host.step();
        Intent store = host.outside.get(host.outside.size() - 1);
        assertEquals("market://details?id=jp.co.renbezo.jml", store.getDataString());
    }

    /**
     * setConfig returns the value it replaced, so each entry keeps that key's earlier value for
     * restoreConfig to write back.
     */
    private final Map<String, String> changed = new HashMap<>();

    @After
    public void restoreConfig() throws Exception {
        for (Map.Entry<String, String> e : changed.entrySet()) {
            AppStart.server().setConfig(e.getKey(), e.getValue());
        }
    }

    /** The config says support ended yesterday below this version; the app has read it on the main screen. */
    private AppStart startPastDeadline(String key, String version) throws Exception {
        StubServer server = AppStart.server();
        // 86400000 ms is 24 hours, so the string is the current time minus one day in the
        // yyyy-MM-dd HH:mm:ss form.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
                .format(new Date(System.currentTimeMillis() - 86400000L));
        changed.put("UnsupportAnnounceDate", server.setConfig("UnsupportAnnounceDate", yesterday));
        changed.put(key, server.setConfig(key, version));
        AppStart host = new AppStart().launch().agree();
        // A non-zero stored announce date shows the config was read on the main screen, and
        // leaving the app must happen only after that.
        assertTrue(host.waitFor(() -> AppPreferences.getUnsupportAnnounceDate(host.app) != 0, 10000));
        assertTrue(host.top() instanceof MainTabActivity);
        return host;
    }
}

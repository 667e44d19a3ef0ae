/*
 * Checks the terms-of-use screen that comes before the main screen. It expects no agree button
 * until the terms page has loaded, and the agreed license URL and app version to be stored after
 * agreeing. It also expects Back to end the app, an offline page and message with no button when
 * there is no network, and no button when the terms URL answers 404. Finally, leaving and
 * returning must ask again once the config raises the license version. Tests that change the
 * shared stub server undo the change in finally blocks so later tests see the usual answers.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.AppLicenseFragmentActivity;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.stub.server.StubServer;

/** Terms of use: the agree button after the page and the terms URL answered, agreeing, Back, offline, new version. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @Test
    public void firstStartAsksForTermsAndAgreeingShowsMain() throws Exception {
        AppStart host = new AppStart().launch();
        assertTrue(host.waitFor(() -> host.top() instanceof AppLicenseFragmentActivity, 5000));
        // Right after the terms activity appears, the page has not yet loaded, so agreeButton()
        // must still be null.
        assertNull(host.agreeButton());
        host.agree();
        assertTrue(host.top() instanceof MainTabActivity);
        assertEquals(host.app.getString(R.string.license_url), AppPreferences.getAgreedLicenseUrl(host.app));
        assertEquals("5.0.0", AppPreferences.getTacAgreeAppVer(host.app));
        // Idling for a second after agreeing checks that nothing sends the user back to the terms
        // screen.
        host.idleFor(1000);
        assertTrue(host.top() instanceof MainTabActivity);
    }

    @Test
    public void backOnTermsEndsTheApp() throws Exception {
        AppStart host = new AppStart().launch();
        assertTrue(host.waitFor(() -> host.agreeButton() != null, 15000));
        AppLicenseFragmentActivity terms = (AppLicenseFragmentActivity) host.top();
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(host.waitFor(() -> host.top() == null, 5000));
        // The agreed version must still read -1, which shows that Back agreed to nothing.
        assertEquals(-1L, AppPreferences.getAgreedLicenseVer(host.app));
    }

    @Test
    public void offlineShowsTheOfflinePageAndNoAgreeButton() throws Exception {
        shadowOf((ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppStart host = new AppStart().launch();
        assertTrue(host.waitFor(() -> host.top() instanceof AppLicenseFragmentActivity, 5000));
        host.idleFor(3000);
        assertNull(host.agreeButton());
        WebView web = host.top().findViewById(R.id.mainView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("利用規約を表示できません"));
        assertEquals(host.app.getString(R.string.license_main_message_network_error),
                ((TextView) host.top().findViewById(R.id.license_main_message)).getText().toString());
    }

    @Test
    public void termsUrlNotAnswering200ShowsNoAgreeButton() throws Exception {
        StubServer server = AppStart.server();
        // Only the path of the license URL is used, because the stub server sets failures by path.
        String path = new java.net.URL(org.robolectric.RuntimeEnvironment.getApplication()
                .getString(R.string.license_url)).getPath();
        server.setFailure(path, 404);
        try {
            AppStart host = new AppStart().launch();
            assertTrue(host.waitFor(() -> host.top() instanceof AppLicenseFragmentActivity, 5000));
            host.idleFor(3000);
            assertNull(host.agreeButton());
        } finally {
            server.setFailure(path, 0);
        }
    }

    @Test
    public void newTermsVersionFromTheConfigAsksAgain() throws Exception {
        StubServer server = AppStart.server();
        String old = server.setConfig("LicenseVer", "1");
        try {
            AppStart host = new AppStart().launch().agree();
            // The config's version 1 must be stored as the latest before leaving; after returning,
            // the terms screen shows again, and agreeing stores 1 as the agreed version.
            assertTrue(host.waitFor(() -> AppPreferences.getLatestLicenseVer(host.app) == 1L, 10000));
            Shell.leaveAndReturn(host);
            assertTrue(host.waitFor(() -> host.agreeButton() != null, 15000));
            host.agree();
            assertEquals(1L, AppPreferences.getAgreedLicenseVer(host.app));
        } finally {
            server.setConfig("LicenseVer", old);
        }
    }
}

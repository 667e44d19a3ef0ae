/*
 * Checks how the app handles the startup config served by the stub server. The first test waits
 * for the site-message alert and checks that the config's banner, push and staff-pickup values
 * were stored. It then taps the alert's positive button and expects the option tab to show the
 * notice help page, with the message marked as shown. The second test makes the config path answer
 * 500 and expects no alert, no stored banner, a latest info version of 0 and a hidden new-icon
 * badge on the fifth tab. Its finally block clears the failure so that later tests get the config
 * again.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;
import jp.co.renbezo.stub.server.StubServer;

import java.net.URL;

/** Startup config and site message: the config is stored, the message shows once and opens the option tab. */
@RunWith(RobolectricTestRunner.class)
public class ConfigMessageTest {

    @Test
    public void configIsStoredAndSiteMessageOpensOptionTabOnItsPage() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // Shell.alert only returns an alert shown over the current top activity, so a dialog left
        // by an earlier test cannot satisfy this wait.
        assertTrue(host.waitFor(() -> Shell.alert(host) != null, 10000));
        assertTrue(AppPreferences.getInfoTopBanner(host.app).contains("春の歌詞キャンペーン"));
        assertTrue(AppPreferences.getPushNotification(host.app).contains("weekly"));
        assertTrue(AppPreferences.getStaffPickup(host.app) != null);
        assertEquals("歌詞の同期表示に新しい曲が追加されました",
                org.robolectric.Shadows.shadowOf(Shell.alert(host)).getMessage().toString());

        Shell.alert(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String notice = host.app.getString(R.string.url_help_notice);
        assertTrue(host.waitFor(() -> MainScreen.topScreen(host) instanceof WebViewFragment, 5000));
        MainTabActivity main = (MainTabActivity) host.top();
        assertEquals("option", main.getCurrentTabTag());
        Fragment page = MainScreen.topScreen(host);
        assertEquals(notice, page.getArguments().getString("KEY_URL"));
        // After the alert is answered, the stored startup message info must contain the literal
        // "show":"true" pair.
        assertTrue(AppPreferences.getStartupMessageInformation(host.app).contains("\"show\":\"true\""));
    }

    @Test
    public void serverErrorOnTheConfigStoresNothingAndShowsNoMessage() throws Exception {
        StubServer server = AppStart.server();
        // Failures are set by URL path, so the CDN base plus the config resource is parsed and
        // only its path is kept.
        String path = new URL(ApiUrls.getCdnUrl() + RuntimeEnvironment.getApplication().getString(R.string.url_get_config)).getPath();
        server.setFailure(path, 500);
        try {
            AppStart host = new AppStart().launch().agree();
            host.idleFor(3000);
            assertNull(Shell.alert(host));
            assertNull(AppPreferences.getInfoTopBanner(host.app));
            assertEquals(0L, AppPreferences.getLatestInfoVer(host.app));
            View badge = ((MainTabActivity) host.top()).getTabHost().getTabWidget().getChildTabViewAt(4)
                    .findViewById(R.id.imageView_newicon);
            assertFalse(badge.isShown());
        } finally {
            server.setFailure(path, 0);
        }
    }
}

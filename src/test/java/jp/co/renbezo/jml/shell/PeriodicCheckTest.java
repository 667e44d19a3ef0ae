/*
 * Follows the new-icon badge on the option tab, which is the fifth tab at index 4. After launch,
 * the periodic check must make the badge visible and store the config's notice version as the
 * latest. Tapping the notice row of the option menu must then open a WebViewFragment, hide the
 * badge and record that same version as shown.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;

/** Periodic check: the config's notice version marks the option tab; opening the notice page clears it. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicCheckTest {

    @Test
    public void newNoticeMarksOptionTabUntilTheNoticePageOpens() throws Exception {
        AppStart host = new AppStart().launch().agree();
        MainTabActivity main = (MainTabActivity) host.top();
        View badge = main.getTabHost().getTabWidget().getChildTabViewAt(4).findViewById(R.id.imageView_newicon);
        assertTrue(host.waitFor(() -> badge.getVisibility() == View.VISIBLE, 10000));
        assertEquals(20250301L, AppPreferences.getLatestInfoVer(host.app));

        MainScreen.tapTab(host, "option");
        String notice = host.app.getString(R.string.list_notice);
        // Shell.menuRow returns null until the list has laid out its rows, so the row is found by
        // its label again after the wait rather than kept from it.
        assertTrue(host.waitFor(() -> Shell.menuRow(host, notice) != null, 5000));
        Shell.menuRow(host, notice).performClick();
        assertTrue(host.waitFor(() -> badge.getVisibility() != View.VISIBLE, 10000));
        assertTrue(MainScreen.topScreen(host) instanceof WebViewFragment);
        assertEquals(20250301L, AppPreferences.getShownInfoVer(host.app));
    }
}

/*
 * Covers the start of the app, from the splash screen to the main tab screen. The first test
 * checks the guest id stored before the terms and the five tab labels in order with ranking
 * selected. It then checks that tapping the fifth tab opens the option tab's playlist top, and
 * that Back exits only on the second press, after a toast. The second test starts MainTabActivity
 * again with an InitialTabNumber extra and expects that tab to be selected.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.activity.SplashActivity;
import jp.co.renbezo.jml.container.PlaylistTopFragment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.util.DataEncryptor;

/** Start: splash, the main screen's five tabs (ranking first unless the intent names one, tappable), Back twice to exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainWithFiveTabsAndBackTwiceExits() throws Exception {
        AppStart host = new AppStart().launch();
        assertTrue(host.top() instanceof SplashActivity);
        // The stored id is compared in encoded form, so DataEncryptor.encode must give the same
        // result for the same guest id string on every call.
        assertEquals(DataEncryptor.encode(host.app.getString(R.string.other_guest_id)),
                AppPreferences.getJoysoundId(host.app));
        host.agree();
        MainTabActivity main = (MainTabActivity) host.top();
        TabWidget tabs = main.getTabHost().getTabWidget();
        String[] names = {"お知らせ", "検索", "ランキング", "マイミュージック", "その他"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabText)).getText());
            assertTrue(tabs.getChildTabViewAt(i).isShown());
        }
        assertEquals("ranking", main.getCurrentTabTag());

        tabs.getChildTabViewAt(4).performClick();
        host.step();
        assertEquals("option", main.getCurrentTabTag());
        assertTrue(main.getCurrentFragment() instanceof PlaylistTopFragment);

        back(main);
        // The first Back must only show the toast and keep the activity; the second, sent with no
        // step in between, must finish it.
        host.step();
        assertEquals(main.getString(R.string.new_msg_finish_one_more_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void intentNamingATabOpensThatTab() throws Exception {
        AppStart host = new AppStart().launch().agree();
        host.app.startActivity(new Intent(host.app, MainTabActivity.class).putExtra("InitialTabNumber", "search")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        assertEquals("search", ((MainTabActivity) host.top()).getCurrentTabTag());
    }

    private static void back(MainTabActivity main) {
        // Both a down and an up event are sent, so the activity receives a complete key press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

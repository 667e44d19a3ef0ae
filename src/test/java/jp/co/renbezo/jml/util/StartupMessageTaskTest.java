package jp.co.renbezo.jml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.start.AppStart;

/** The general config fetched at start and what of it the app keeps. */
@RunWith(RobolectricTestRunner.class)
public class StartupMessageTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppStart.server();
    }

    @Test
    public void configIsStoredAndANewSiteMessageAsksForTheAlert() throws Exception {
        assertEquals(Integer.valueOf(1), new StartupMessageTask(app, null).fetchConfig());
        assertTrue(AppPreferences.getInfoTopBanner(app).contains("春の歌詞キャンペーン"));
        assertTrue(AppPreferences.getPushNotification(app).contains("\"weekly\""));
        JSONObject message = new JSONObject(AppPreferences.getStartupMessageInformation(app));
        assertEquals("歌詞の同期表示に新しい曲が追加されました", message.getString("msg"));
        assertEquals("false", message.getString("show"));
        // CommTiming: the next fetch is an hour away; until then the stored, unread message asks again
        assertFalse(AppPreferences.isConfigDateDue(app));
        assertEquals(Integer.valueOf(1), new StartupMessageTask(app, null).fetchConfig());
    }

    @Test
    public void offlineFetchEndsWithMinusTwoAndStoresNothing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Integer.valueOf(-2), new StartupMessageTask(app, null).fetchConfig());
        assertEquals("", AppPreferences.getStartupMessageInformation(app));
        assertTrue(AppPreferences.isConfigDateDue(app));
    }
}

/*
 * Removes the active network, runs StartupMessageTask.fetchConfig synchronously, and checks its
 * result code. It also checks that no startup message is stored and the config date stays due, so
 * a later start fetches again.
 */
package jp.co.renbezo.jml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renbezo.jml.data.AppPreferences;

/** The general config fetched at start: without a network nothing is kept and the fetch stays due. */
@RunWith(RobolectricTestRunner.class)
public class StartupMessageTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void offlineFetchEndsWithMinusTwoAndStoresNothing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // fetchConfig is called directly and returns the task's result, -2 in this no-network
        // case.
        assertEquals(Integer.valueOf(-2), new StartupMessageTask(app, null).fetchConfig());
        // An empty string, not null, when nothing was stored.
        assertEquals("", AppPreferences.getStartupMessageInformation(app));
        assertTrue(AppPreferences.isConfigDateDue(app));
    }
}

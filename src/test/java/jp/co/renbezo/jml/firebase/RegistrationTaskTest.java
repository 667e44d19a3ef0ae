package jp.co.renbezo.jml.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renbezo.jml.start.AppStart;

/** The push token registration POST and the answer's error code. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppStart.server();
    }

    @Test
    public void tokenIsRegistered() {
        assertEquals(Integer.valueOf(0), new RegistrationTask().register(app, "token-lower-tests"));
        // nothing to register, or no network: null
        assertNull(new RegistrationTask().register(app, ""));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(new RegistrationTask().register(app, "token-lower-tests"));
    }
}

/*
 * Calls RegistrationTask.register twice and expects null each time: first with an empty token,
 * then with a non-empty token after the shadow ConnectivityManager reports no active network.
 */
package jp.co.renbezo.jml.firebase;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token registration: nothing to register, or no network, answers null. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void nothingToRegisterOrNoNetworkAnswersNull() {
        assertNull(new RegistrationTask().register(app, ""));
        // Clearing the active network info makes the second call end on connectivity rather than
        // on the token.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(new RegistrationTask().register(app, "token-lower-tests"));
    }
}

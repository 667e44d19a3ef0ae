/*
 * Drives push handling through the messaging service. push() starts MyFirebaseMessagingService
 * with the extras of an incoming message and returns the notification that was posted; sending its
 * content intent then plays the user's tap. The tests check the alert, ranking list or web page
 * that opens in the info tab. Token registration is checked against the UUID the stub server
 * recorded for the token, both after launch and after the stored UUID changes. The static sending
 * flag of PushRegistration is cleared before each test.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.firebase.MyFirebaseMessagingService;
import jp.co.renbezo.jml.firebase.PushRegistration;
import jp.co.renbezo.jml.fragment.RankingListFragment;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.stub.server.StubServer;

import com.google.firebase.iid.FirebaseInstanceId;

/** Push: the token is registered after the terms; a message posts a notification whose tap shows it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void noRegistrationLeftInFlight() throws Exception {
        // a registration that an earlier test of this JVM left in flight never reports back (its main looper is gone)
        Field sending = PushRegistration.class.getDeclaredField("sending");
        sending.setAccessible(true);
        // Passing null as the target works here only because the field is static.
        sending.setBoolean(null, false);
    }

    @Test
    public void tokenIsRegisteredAndPushedMessageShowsFromTheNotification() throws Exception {
        StubServer server = AppStart.server();
        AppStart host = new AppStart().launch().agree();
        String token = FirebaseInstanceId.getInstance().d();
        // The UUID comes from JmlUtil, which reads it or creates it, and the server must have
        // recorded exactly that UUID for this token.
        assertTrue(host.waitFor(() -> JmlUtil.getOrCreateUuid(host.app).equals(server.registeredUuid(token)), 10000));

        Notification n = push(host, "PUSH_MESSAGE", "message", "新しい歌詞が届きました");
        assertEquals("お知らせ", shadowOf(n).getContentTitle());
        n.contentIntent.send();
        assertTrue(host.waitFor(() -> Shell.alert(host) != null
                && "新しい歌詞が届きました".equals(shadowOf(Shell.alert(host)).getMessage().toString()), 5000));
    }

    @Test
    public void pushedRankingListOpensInTheInfoTab() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // The test first waits until the stored push-notification setting mentions weekly, the id
        // the push below names. String.valueOf turns a value that is still null into the text null
        // instead of throwing.
        assertTrue(host.waitFor(() -> String.valueOf(AppPreferences.getPushNotification(host.app)).contains("weekly"), 10000));
        Notification n = push(host, "PUSH_URL_SCHEME", "url_scheme", "jml://showPushList", "id", "weekly");
        n.contentIntent.send();
        assertTrue(host.waitFor(() -> MainScreen.topScreen(host) instanceof RankingListFragment, 5000));
        assertEquals("info", ((MainTabActivity) host.top()).getCurrentTabTag());
    }

    @Test
    public void pushedWebPageOpensInTheInfoTab() throws Exception {
        AppStart host = new AppStart().launch().agree();
        String page = host.app.getString(R.string.url_help_option);
        Notification n = push(host, "PUSH_URL_SCHEME", "url_scheme", page);
        n.contentIntent.send();
        assertTrue(host.waitFor(() -> MainScreen.topScreen(host) instanceof WebViewFragment, 5000));
        assertEquals("info", ((MainTabActivity) host.top()).getCurrentTabTag());
        assertEquals(page, MainScreen.topScreen(host).getArguments().getString("KEY_URL"));
    }

    @Test
    public void tokenIsRegisteredAgainWhenTheUuidChanges() throws Exception {
        StubServer server = AppStart.server();
        AppStart host = new AppStart().launch().agree();
        String token = FirebaseInstanceId.getInstance().d();
        assertTrue(host.waitFor(() -> token.equals(AppPreferences.getRegistrationId(host.app)), 10000));
        AppPreferences.setUuid(host.app, "0f0e0d0c-0b0a-4909-8807-060504030201");
        // Registration is called directly with the same token, so the changed UUID is the only
        // difference from the first registration.
        PushRegistration.register(host.app, token);
        assertTrue(host.waitFor(() -> "0f0e0d0c-0b0a-4909-8807-060504030201".equals(server.registeredUuid(token)), 5000));
    }

    /** A push as the messaging service gets it (notification part and data), then the notification it posted. */
    static Notification push(AppStart host, String action, String... data) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counting the notifications first lets the wait and get(before) pick the one this push
        // posted; for example, with 2 already present, the new one is at index 2.
        int before = shadowOf(nm).getAllNotifications().size();
        Intent message = new Intent(host.app, MyFirebaseMessagingService.class)
                .putExtra("gcm.notification.title", "お知らせ").putExtra("gcm.notification.body", "本文")
                .putExtra("gcm.notification.click_action", action).putExtra("pushid", "p1");
        // data holds key and value pairs, so the loop steps by two; an odd number of arguments
        // makes data[i + 1] throw.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        host.app.startService(message);
        assertTrue(host.waitFor(() -> shadowOf(nm).getAllNotifications().size() > before, 5000));
        return shadowOf(nm).getAllNotifications().get(before);
    }
}

/*
 * Receives a RemoteMessage in the override a() and turns it into a local notification. Values from
 * message.c() and chosen keys of the map from message.a() are copied into a Bundle.
 * PushRegistration.showNotification then builds and posts the notification, using that Bundle as
 * the extras of the Intent that opens on tap. Nothing is posted when the message or its data map
 * is null, even if message.c() would supply a title. Each copied field is also written to the
 * debug log.
 */
package jp.co.renbezo.jml.firebase;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.renbezo.jml.util.DebugLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void logMessage(String msg) {
        DebugLog.logDebug("Firebase", msg);
    }

    @Override
    public void a(RemoteMessage message) {

        logMessage("==================================================");
        logMessage("フォアグラウンドプッシュ通知受信時");
        logMessage("--------------------------------------------------");

        if (message != null) {
            // The data map only has to be non-null; an empty map still yields a notification, just
            // without any data keys in the bundle.
            Map<String, String> data = message.a();
            if (data != null) {
                String title = null;
                String body = null;
                String sound = null;
                Bundle bundle = new Bundle();

                // title and body go both into the bundle and to showNotification as arguments,
                // sound goes only to showNotification, and action goes only into the bundle.
                if (message.c() != null) {
                    if (message.c().a() != null) {
                        title = message.c().a();
                        bundle.putString("title", title);
                        logMessage("title      : [" + title + "]");
                    }
                    if (message.c().b() != null) {
                        body = message.c().b();
                        bundle.putString("body", body);
                        logMessage("body       : [" + body + "]");
                    }
                    if (message.c().d() != null) {
                        String action = message.c().d();
                        bundle.putString("action", action);
                        logMessage("action     : [" + action + "]");
                    }
                    if (message.c().c() != null) {
                        sound = message.c().c();
                        logMessage("sound      : [" + sound + "]");
                    }
                }

                // Only these five data keys are copied and any other key is dropped; a key present
                // with a null value is still put, as null.
                if (data.containsKey("pushid")) {
                    bundle.putString("pushid", data.get("pushid"));
                    logMessage("pushid     : [" + data.get("pushid") + "]");
                }
                if (data.containsKey("message")) {
                    bundle.putString("message", data.get("message"));
                    logMessage("message    : [" + data.get("message") + "]");
                }
                if (data.containsKey("url_scheme")) {
                    bundle.putString("url_scheme", data.get("url_scheme"));
                    logMessage("url_scheme : [" + data.get("url_scheme") + "]");
                }
                if (data.containsKey("slc")) {
                    bundle.putString("slc", data.get("slc"));
                    logMessage("slc        : [" + data.get("slc") + "]");
                }
                if (data.containsKey("id")) {
                    bundle.putString("id", data.get("id"));
                    logMessage("id         : [" + data.get("id") + "]");
                }
                logMessage("sendTime   : [" + message.b() + "]");
                // message.b() becomes the notification's when timestamp; title, body and sound may
                // still be null here, and showNotification skips each one that is null or empty.
                PushRegistration.showNotification(title, body, sound, message.b(), bundle);
            }
        }
        logMessage("==================================================");
    }
}

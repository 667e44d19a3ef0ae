// Stand-in for Firebase Cloud Messaging's RemoteMessage (the SDK is not available here).
// Built from the extras of the push intent: keys "gcm.notification.title/body/sound/click_action"
// form the notification part, "google.sent_time" the send time, every other key the data map.
// The members carry the one-letter names the app calls: a() data, b() send time, c() notification.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /** データ部. */
    public Map<String, String> a() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Unlike Firebase's RemoteMessage, which also leaves the from, message_type and
            // collapse_key entries out of the data map, this stub keeps them.
            if (!key.startsWith("gcm.") && !key.startsWith("google.") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** 送信時刻(ミリ秒). 無ければ0. */
    public long b() {
        Object value = bundle.get("google.sent_time");
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** 通知部. 通知のキーが一つも無ければnull. */
    public Notification c() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    /** 通知部: a() タイトル, b() 本文, c() サウンド, d() クリックアクション. */
    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String a() {
            return bundle.getString(NOTIFICATION_PREFIX + "title");
        }

        public String b() {
            return bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        public String c() {
            return bundle.getString(NOTIFICATION_PREFIX + "sound");
        }

        public String d() {
            return bundle.getString(NOTIFICATION_PREFIX + "click_action");
        }
    }
}

// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the SDK is not available here).
// A push arrives as a start intent whose extras are the message; it is handed to a(RemoteMessage),
// the callback the app's service overrides under that name.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** メッセージ受信時に呼ばれる. */
    public void a(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Runs on the main thread, whereas the real service delivers messages on a worker
            // thread.
            a(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Firebase's FirebaseInstanceIdService (the SDK is not available here).
// A start intent means "the token was refreshed": it calls a(), the callback the app's service
// overrides under that name.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** トークン更新時に呼ばれる. */
    public void a() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        a();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Overrides a() of FirebaseInstanceIdService to read the string d() returns from
 * FirebaseInstanceId.a() and pass it, with the application context, to PushRegistration.register,
 * which decides whether to post it to the server.
 */
package jp.co.renbezo.jml.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.renbezo.jml.util.JmlApplication;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void a() {
        String refreshedToken = FirebaseInstanceId.a().d();
        logToken("Refreshed token: " + refreshedToken);

        // 新しいトークンを受け取ったので、サーバーに送信して登録する。
        sendTokenToServer(refreshedToken);
    }

    private void logToken(String msg) {
    }

    private void sendTokenToServer(String token) {
        PushRegistration.register(JmlApplication.getAppContext(), token);
    }
}

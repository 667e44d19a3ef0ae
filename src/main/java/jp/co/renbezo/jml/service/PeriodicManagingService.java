/*
 * Keeps an hourly loop on a Handler created with the service on the main thread. The first start
 * posts check at once, and each run starts a ServerPushTask and reposts itself 60 * 60 * 1000 =
 * 3,600,000 ms later.
 */
package jp.co.renbezo.jml.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * サーバ情報の定期取得サービス.
 * <p>開始時とその後一定間隔で ServerPushTask を実行する。停止(stopService)で終わる。
 */
public class PeriodicManagingService extends Service {
    /** 取得間隔(ミリ秒) */
    private static final long INTERVAL = 60 * 60 * 1000;

    private final Handler handler = new Handler();
    private boolean running = false;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            new ServerPushTask(getApplicationContext()).execute();
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logDebug(getClass().getSimpleName(), "onStartCommand running:" + running);
        // 起動済みなら間隔はそのまま
        if (!running) {
            // The running flag keeps repeated starts from posting a second loop.
            running = true;
            handler.post(check);
        }
        // With START_NOT_STICKY, a killed process does not bring the loop back until the service
        // is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

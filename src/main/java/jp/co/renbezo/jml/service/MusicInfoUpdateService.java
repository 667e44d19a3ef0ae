/*
 * Runs the music library sync on a worker thread and merges bursts of requests into one run.
 * onStart counts each queued request, and onHandleIntent counts it back down, so only the handler
 * for the last pending request goes on to sync. That handler waits up to five seconds unless an
 * instant-run request wakes it or was already seen. A broadcast goes out on create, and another on
 * destroy that carries the flag read from MusicDao.
 */
package jp.co.renbezo.jml.service;

import android.app.IntentService;
import android.content.Intent;

import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.util.DebugLog;

/**
 * 音楽ファイル情報更新サービス.
 * MediaStoreと音楽ファイルの情報更新処理.
 */
public class MusicInfoUpdateService extends IntentService {
    /** 処理中Queue数. */
    private int queueCount;
    /** 処理即時実行のON/OFF. */
    private boolean runInstantly = false;
    /** プレイリスト削除有無. */
    private boolean playlistDeleteFlag = false;

    /**
     * コンストラクタ.
     */
    public MusicInfoUpdateService() {
        super("MusicInfoUpdateThread");
    }

    /* (非 Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        DebugLog.logVerbose(getClass().getSimpleName(),
                "onCreate[" + this + "]");
        super.onCreate();

        // queueCount is touched by onStart on the main thread and by onHandleIntent on the worker
        // thread, so both lock on this.
        synchronized (this) {
            queueCount = 0;
        }

        // 処理開始を通知
        Intent intent = new Intent();
        intent.setAction("ACTION_MUSICINFO_UPDATE_STARTED");
        sendBroadcast(intent);
    }

    /* (非 Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        DebugLog.logVerbose(getClass().getSimpleName(),
                "onStart intent:" + intent + " startId:" + startId
                    + "[" + this + "]");
        super.onStart(intent, startId);

        synchronized (this) {
            // IntentService's onStartCommand calls onStart, so each start request adds exactly one
            // here before its intent reaches onHandleIntent.
            queueCount++;

            // notify wakes a handler that is inside the five-second wait in onHandleIntent, so it
            // stops waiting early.
            if (intent.getBooleanExtra("KEY_RUN_INSTANTLY", false)) {
                // 即時実行フラグON
                runInstantly = true;
                this.notify();
            }
        }
    }

    /* (非 Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logVerbose(getClass().getSimpleName(),
                "onStartCommand intent:" + intent + " flags: " + flags + " startId:" + startId
                    + "[" + this + "]");
        super.onStartCommand(intent, flags, startId);

        // 強制終了後もサービスを再起動しない
        return START_NOT_STICKY;
    }

    /* (非 Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        DebugLog.logVerbose(getClass().getSimpleName(),
                "onDestroy[" + this + "]");
        super.onDestroy();

        // 処理完了を通知
        Intent intent = new Intent();
        intent.setAction("ACTION_MUSICINFO_UPDATE_FINISHED");
        // Holds false unless a sync finished in this instance, because it is only set after
        // syncMusicsWithMediaStore.
        intent.putExtra("INTENT_KEY_PLAY_MUSIC_LIST_DELETE_FLG",
                this.playlistDeleteFlag);
        sendBroadcast(intent);
    }

    /* (非 Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.logInfo(getClass().getSimpleName(),
                "onHandleIntent intent:" + intent + " start[" + this + "]");

        synchronized (this) {
            // Example: three requests queued give a count of 3. The first two handlers drop it to
            // 2 and then 1 and return. Only the third reaches 0 and goes on.
            queueCount--;
            if (0 < queueCount) {
                DebugLog.logWarning(getClass().getSimpleName(),
                        "onHandleIntent end1 mQueueCount[" + queueCount + "]");
                return;
            }

            if (runInstantly) {
                // 即時実行フラグOFF
                runInstantly = false;

            } else {
                // ５秒間待機
                try {
                    // wait releases the lock, which lets onStart raise queueCount or set
                    // runInstantly during the pause.
                    this.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // A request that arrived during the wait makes this handler give way, so the later handler
        // runs the sync instead.
        if (0 < queueCount) {
            DebugLog.logWarning(getClass().getSimpleName(), "onHandleIntent end2");
            return;
        }

        // 本処理
        final MusicDao mMusicDao = new MusicDao(getApplicationContext());
        mMusicDao.syncMusicsWithMediaStore();
        playlistDeleteFlag = mMusicDao.getMissingFile();

        DebugLog.logDebug(getClass().getSimpleName(), "onHandleIntent end[" + this + "]");
    }

}

/*
 * Plays music by handing every player call to MusicPlayerManager. It listens to that manager and
 * turns each callback into a broadcast, and play item and play state changes also update a media
 * notification and the foreground state. Next and previous taps from the notification are not run
 * at once: onStartCommand adds them to pendingShift, and a background thread waiting on the
 * service's monitor reads the net count and calls playShift once per batch. onCreate builds the
 * manager, registers a screen-on receiver that opens the lock screen and starts that thread.
 * onDestroy pauses, releases the manager and receiver, and sets destroyed under the same lock so
 * the thread ends.
 */
package jp.co.renbezo.jml.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.media.JmlPlayerInterface;
import jp.co.renbezo.jml.media.MusicPlayerManager;
import jp.co.renbezo.jml.media.MusicPlayerManager.MusicPlayerListener;
import jp.co.renbezo.jml.media.MusicPlayerManager.RepeatMode;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.LockScreenLauncher;

/**
 * 音楽再生サービス.
 */
public class MusicPlayerService extends Service implements
JmlPlayerInterface, MusicPlayerListener {
    // 音楽再生処理の委譲先.
    private MusicPlayerManager playerManager;
    /** 曲タイトル. */
    private String title;
    /** アーティスト. */
    private String artist;
    /** アルバム. */
    private String album;
    /** 再生中操作用のNotification. */
    private Notification notification;

    /**
     * ScreenOn検知.<br>
     * ロック画面の起動に利用.
     */
    private BroadcastReceiver screenReceiver;

    /** ボタン操作キュー入っている場合の操作総数. */
    private int pendingShift = 0;
    /** 削除済みか・破棄されたか. */
    private boolean destroyed = false;

    /** 曲送り・曲戻しのボタン操作をまとめて処理するスレッド. */
    private Thread playShiftThread = new Thread(new Runnable() {
        // Each pass reads the net shift under the service lock and plays it outside the lock.
        // Example: three forward taps and one rewind before the thread wakes give a shift of 2 and
        // a single playShift(2) call.
        @Override
        public void run() {
            while (!destroyed) {
                int shift;
                synchronized (MusicPlayerService.this) {
                    // This is an if and not a loop, so a wakeup with nothing pending falls through
                    // with shift 0. The check below skips it and the loop waits again.
                    if (pendingShift == 0) {
                        try {
                            MusicPlayerService.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // onDestroy sets destroyed and calls notifyAll, so the thread returns here and
                    // never calls playShift after the manager has been released.
                    if (destroyed) {
                        return;
                    }

                    // Copying the count and resetting it in the same locked block means taps that
                    // arrive during playShift are kept for the next pass and not lost.
                    shift = pendingShift;
                    pendingShift = 0;
                }
                // Taps that cancel out, such as one forward and one rewind, leave 0 and cause no
                // change of track.
                if (shift != 0) {
                    DebugLog.logVerbose("PlayItemShift", "" + shift);
                    // Runs outside the synchronized block so onStartCommand is not blocked while
                    // the manager switches tracks.
                    playShift(shift);
                }
            }
        }
    });

    /** フォアグラウンドで動作中か. **/
    private boolean isForeground = false;

    /**
     * Chooses the service class by SDK level: below 14 this class, 14 to 17 MusicPlayerServiceV14,
     * and 18 or above MusicPlayerServiceV18. bindButtonIntents uses it so that notification
     * buttons reach the class in use on that device.
     */
    public static Intent createServiceIntent(Context context) {
        if (Build.VERSION.SDK_INT < 14) {
            return new Intent(context, MusicPlayerService.class);
        }
        if (Build.VERSION.SDK_INT < 18) {
            return new Intent(context, MusicPlayerServiceV14.class);
        }
        if (Build.VERSION.SDK_INT < 19) {
            return new Intent(context, MusicPlayerServiceV18.class);
        }
        return new Intent(context, MusicPlayerServiceV18.class);
    }

    /* (非 Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        DebugLog.logInfo(getClass().getSimpleName(),
                "onCreate[" + this + "]");
        super.onCreate();

        // 委譲先クラスの初期化.
        playerManager = new MusicPlayerManager(getApplicationContext(), 1);
        // Registering this service as listener is what makes the onChanged and onError callbacks
        // below run.
        playerManager.setMusicPlayerListener(this);

        // スクリーン・オンを受信するBroadcastReceiver登録
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents with no action are ignored. Only ACTION_SCREEN_ON is registered, so any
                // other intent carries that action.
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                LockScreenLauncher lockScreenLauncher = LockScreenLauncher
                        .getInstance();
                // Passes the current play state, which comes back false once the manager has been
                // released.
                lockScreenLauncher.launchLockScreen(getApplicationContext(),
                        isPlay());
            }
        };
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Stays registered until onDestroy, which unregisters it and clears the field.
        registerReceiver(screenReceiver, screenFilter);

        // The thread object is created once per service instance as a field, and a Thread can only
        // be started once, so this call belongs only in onCreate.
        playShiftThread.start();
    }

    /* (非 Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        DebugLog.logInfo(getClass().getSimpleName(), "onDestroy[" + this
                + "]");
        super.onDestroy();

        // 音楽再生の停止.
        pause();

        if (playerManager != null) {
            playerManager.destroy();
            playerManager = null;
        }

        if (notification != null) {
            notification = null;
        }

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        // The flag is set under the lock the shift thread waits on, and notifyAll wakes it so it
        // can see the flag and return.
        synchronized (this) {
            destroyed = true;
            this.notifyAll();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logInfo(getClass().getSimpleName(),
                "onStartCommand intent:" + intent + " flags: " + flags
                    + " startId:" + startId + " [" + this + "]");
        super.onStartCommand(intent, flags, startId);

        // Other intents, including the null intent a sticky restart delivers, change nothing and
        // just return START_STICKY.
        if (intent != null
                && MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION.equals(intent
                        .getAction())) {
            if (playerManager != null) {
                // A missing event extra reads as 0, which matches no case, so nothing happens.
                switch (intent.getIntExtra(MusicPlayerService.KEY_PLAYER_EVENT, 0)) {
                case MusicPlayerService.PLAYER_PLAY:
                    play();
                    break;
                case MusicPlayerService.PLAYER_PAUSE:
                    pause();
                    break;
                case MusicPlayerService.PLAYER_PLAY_PAUSE:
                    if (isPlay()) {
                        pause();
                    } else {
                        play();
                    }
                    break;
                case MusicPlayerService.PLAYER_PLAY_SHIFT_FORWARD:
                    synchronized (this) {
                        // Forward adds one and rewind subtracts one, so pendingShift holds the net
                        // number of tracks to move.
                        pendingShift++;
                        this.notifyAll();
                    }
                    break;
                case MusicPlayerService.PLAYER_PLAY_SHIFT_REWIND:
                    synchronized (this) {
                        pendingShift--;
                        this.notifyAll();
                    }
                    break;
                case MusicPlayerService.PLAYER_FF_PLAY:
                    // Fast forward and fast rewind start here. Both stop events below end with the
                    // same stopFastPlay call.
                    startFastForward();
                    break;
                case MusicPlayerService.PLAYER_FR_PLAY:
                    startFastRewind();
                    break;
                case MusicPlayerService.PLAYER_FF_STOP:
                case MusicPlayerService.PLAYER_FR_STOP:
                    stopFastPlay();
                    break;
                default:
                    break;
                }
            }
        }

        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /* (非 Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new LocalBinder, but each one returns this same service instance.
        return new LocalBinder();
    }

    /* (非 Javadoc)
     * @see android.app.Service#onRebind(android.content.Intent)
     */
    @Override
    public void onRebind(Intent intent) {
        DebugLog.logDebug(getClass().getSimpleName(), "onRebind");
    }

    /* (非 Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * プレイリストの設定.
     *
     * @param list プレイリスト
     * @param site 再生サイト
     */
    public void setPlaylist(final Cursor list, final String site) {
        if (playerManager != null) {
            playerManager.setPlaylist(list, site);
        }
    }

    /**
     * 再生曲の変更.
     *
     * @param mysongId 再生曲
     * @return 変更できたか
     */
    public boolean changePlayItem(final String mysongId) {
        // Like every delegate below, this falls back to a fixed value once onDestroy has cleared
        // playerManager: false, null, 0, -1 or REP_MODE_NONE.
        return (playerManager != null) ? playerManager.changePlayItem(mysongId) : false;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getCurrentPlayItem()
     */
    @Override
    public String getCurrentPlayItem() {
        return (playerManager != null) ? playerManager.getCurrentPlayItem() : null;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getDuration()
     */
    @Override
    public int getDuration() {
        return (playerManager != null) ? playerManager.getDuration() : 0;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getCurrentTime()
     */
    @Override
    public int getCurrentTime() {
        // The time comes from the manager's getCurrentPosition.
        return (playerManager != null) ? playerManager.getCurrentPosition() : 0;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#play()
     */
    @Override
    public void play() {
        if (playerManager != null) {
            playerManager.play();
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#pause()
     */
    @Override
    public void pause() {
        if (playerManager != null) {
            playerManager.pause();
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#isPlay()
     */
    @Override
    public boolean isPlay() {
        return (playerManager != null) ? playerManager.isPlay() : false;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#seek(int)
     */
    @Override
    public void seek(final int sec) {
        if (playerManager != null) {
            // The seconds value is passed to seekDirect as it is.
            playerManager.seekDirect(sec);
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#next()
     */
    @Override
    public void next() {
        if (playerManager != null) {
            playerManager.next();
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#previous()
     */
    @Override
    public void previous() {
        if (playerManager != null) {
            playerManager.previous();
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#cue()
     */
    @Override
    public void cue() {
        if (playerManager != null) {
            playerManager.cue();
        }
    }

    /**
     * 再生曲変更.
     *
     * @param n 変更曲数.正：次曲、0：同じ曲、負：前曲
     */
    private void playShift(int n) {
        if (playerManager != null) {
            // Only the shift thread calls this, with the net tap count: positive moves forward and
            // negative moves back.
            playerManager.playShift(n);
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#startFastForward()
     */
    @Override
    public void startFastForward() {
        if (playerManager != null) {
            playerManager.startFastForward();
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#startFastRewind()
     */
    @Override
    public void startFastRewind() {
        if (playerManager != null) {
            playerManager.startFastRewind();
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#stopFastPlay()
     */
    @Override
    public void stopFastPlay() {
        if (playerManager != null) {
            playerManager.stopFastPlay();
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#setRepeatMode(jp.co.renbezo.jml.media.MusicPlayerManager.RepeatMode, boolean)
     */
    @Override
    public void setRepeatMode(final RepeatMode mode, final boolean notify) {
        if (playerManager != null) {
            playerManager.setRepeatMode(mode, notify);
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getRepeatMode()
     */
    @Override
    public RepeatMode getRepeatMode() {
        return (playerManager != null) ? playerManager.getRepeatMode() : RepeatMode.REP_MODE_NONE;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#setShuffleMode(boolean, boolean)
     */
    @Override
    public void setShuffleMode(boolean flag, final boolean notify) {
        if (playerManager != null) {
            playerManager.setShuffleMode(flag, notify);
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getShuffleMode()
     */
    @Override
    public boolean getShuffleMode() {
        return (playerManager != null) ? playerManager.getShuffleMode() : false;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#resetRepeatShuffleMode()
     */
    @Override
    public void resetRepeatShuffleMode() {
        if (playerManager != null) {
            playerManager.resetRepeatShuffleMode();
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#setVocalOffMode(boolean)
     */
    @Override
    public void setVocalOffMode(final boolean on) {
        if (playerManager != null) {
            playerManager.setVocalOffMode(on);
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getVocalOffMode()
     */
    @Override
    public boolean getVocalOffMode() {
        return (playerManager != null) ? playerManager.getVocalOffMode() : false;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#setVocalOffLevel(int)
     */
    @Override
    public void setVocalOffLevel(final int level) {
        if (playerManager != null) {
            playerManager.setVocalOffLevel(level);
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getVocalOffLevel()
     */
    @Override
    public int getVocalOffLevel() {
        return (playerManager != null) ? playerManager.getVocalOffLevel() : 0;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#setVocalOffVolumeOffset(int)
     */
    @Override
    public void setVocalOffVolumeOffset(final int offset) {
        if (playerManager != null) {
            playerManager.setVocalOffVolumeOffset(offset);
        }
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getVocalOffVolumeOffset()
     */
    @Override
    public int getVocalOffVolumeOffset() {
        return (playerManager != null) ? playerManager.getVocalOffVolumeOffset() : 0;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#getPlayType()
     */
    @Override
    public int getPlayType() {
        return (playerManager != null) ? playerManager.getPlayType() : -1;
    }

    /**
     * 再生サイトを返す.
     *
     * @return 再生サイト
     */
    public String getPlaySite() {
        return (playerManager != null) ? playerManager.getPlaySite() : null;
    }

    /**
     * 再生時間を返す.
     *
     * @return 再生時間
     */
    public long getRunningPlayTime() {
        return (playerManager != null) ? playerManager.getRunningPlayTime() : 0;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.JmlPlayerInterface#pinnedMusic(boolean)
     */
    @Override
    public void pinnedMusic(final boolean toPlay) {
        if (playerManager != null) {
            playerManager.pinnedMusic(toPlay);
        }
    }

    /**
     * フォアグラウンド状態の更新.
     *
     * @param toPlay 再生状態にするか
     */
    private void updateForeground(boolean toPlay) {
        // Called from onChangedPlayState. Playing state goes to the foreground only once
        // updateNotification has built a notification. Without one the service stays in the
        // background.
        if (toPlay) {
            if (notification == null) {
                stopForeground(true);
                isForeground = false;
                return;
            }
            // Uses notification id 1, the same id updateNotification uses to refresh the shown
            // notification.
            startForeground(1, notification);
            isForeground = true;
        } else {
            stopForeground(true);
            isForeground = false;
        }
    }

    /** 曲タイトルを返す. */
    protected String getTitle() {
        // Holds the result of the last updateDisplayData call. It is null when nothing was found.
        return title;
    }

    /** アーティストを返す. */
    protected String getArtist() {
        return artist;
    }

    /** アルバムを返す. */
    protected String getAlbum() {
        return album;
    }

    /**
     * 曲情報の更新.
     *
     * @param pathName ファイルパス
     */
    private void updateDisplayData(final String pathName) {
        // A null path clears all three fields, so the notification then shows no title.
        if (pathName == null) {
            DebugLog.logError("MusicPlayerService",
                    "updateDisplayData() file == null");
            title = null;
            artist = null;
            album = null;
            return;
        }

        final String[] columns = {"title",
                "artist",
                "album"};
        final String where = "musicfile_path = ?";
        final String[] whereArgs = {pathName};

        // ファイルパスから曲情報を取得
        Cursor cursor = new MusicDao(getApplicationContext())
                .queryMusicContent(columns, where, whereArgs, null, null, null, "1");
        if (cursor == null) {
            title = null;
            artist = null;
            album = null;
        } else {
            try {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(0);
                    artist = cursor.getString(1);
                    album = cursor.getString(2);
                } else {
                    title = null;
                    artist = null;
                    album = null;
                }
            } finally {
                cursor.close();
            }
        }
        // On SDK 10 and above, any field still null is then filled from the tags inside the file.
        if (Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT) {
            loadMetadata(pathName);
        }
    }

    /**
     * {@link MediaMetadataRetriever}からメタデータの読み込み.<br>
     * gingerbread (2.3.3) 以降.
     *
     * @param filePath 音楽ファイルパス
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void loadMetadata(final String filePath) {
        File f = new File(filePath);
        if (!f.exists()) {
            // ファイルが存在しない場合
            return;
        }
        if (!f.canRead()) {
            // ファイルの読み込みが不可の場合
            return;
        }

        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(f.getPath());

            // Values from the database take priority. Example: database title "A" with a null
            // artist keeps "A" and takes the artist from the file tag.
            if (title == null) {
                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            }
            if (artist == null) {
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            }
            if (album == null) {
                album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            }

        } catch (RuntimeException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 再生中操作用のNotificationの更新.
     *
     * @param filepath ファイルパス
     */
    private void updateNotification(String filepath) {
        // Returns without building anything once the service has been destroyed.
        if (playerManager == null) {
            return;
        }

        // The base notification is built once with its tap action, icon and ongoing flag. Later
        // calls keep it and only swap its views.
        if (notification == null) {
            // ベースObjectの設定
            NotificationCompat.Builder nb = new NotificationCompat.Builder(
                    getApplicationContext());
            Intent tmpIntent = new Intent(getApplicationContext(), MainTabActivity.class);
            // The activity gets the tab name "mymusic" in the InitialTabNumber extra.
            tmpIntent.putExtra("InitialTabNumber", "mymusic");
            nb.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, tmpIntent,
                    0));
            nb.setSmallIcon(R.drawable.icon_notification_player);
            nb.setOngoing(true);
            notification = nb.build();

        } else {
            // 再利用なのでviewを解放.
            if (notification.contentView != null) {
                notification.contentView.removeAllViews(R.id.image_jacket);
                notification.contentView = null;
            }
            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                clearBigJacket();
            }
        }

        // 通常時Notificationの設定
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_player);
        // Button click intents are only bound on SDK 14 and above. Below that the normal view has
        // no working buttons.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            bindButtonIntents(remoteView, "NORMAL");
        }
        notification.contentView = remoteView;
        // 楽曲情報
        Bitmap bitmap = loadAlbumArt(filepath);
        // Reads the fields set by updateDisplayData, so that call must run first for the same
        // path.
        bindNotificationContent(remoteView, title, artist, bitmap);

        // 拡張対応機種 (Jelly Bean 4.1++)
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            bindExpandedNotification(notification, title, artist, bitmap);
        }

        // Reposting under id 1 refreshes the notification already shown. If the service is not in
        // the foreground, updateForeground shows it when playback starts.
        if (isForeground) {
            startForeground(1, notification);
        }
    }

    /**
     * 再利用なのでviewを解放.
     *
     * JELLY_BEAN以上のSdkで対応.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void clearBigJacket() {
        // Clears the expanded view so bindExpandedNotification can attach a new one.
        if (notification.bigContentView != null) {
            notification.bigContentView.removeAllViews(R.id.image_jacket);
            notification.bigContentView = null;
        }
    }

    /**
     * RemoteViewsにNotificationの個別情報を設定.
     *
     * @param remoteview RemoteView
     * @param title 曲のタイトル
     * @param artist アーティスト名
     * @param jacketImage 画像ファイル
     */
    private void bindNotificationContent(final RemoteViews remoteview,
            final String title, final String artist, final Bitmap jacketImage) {
        // 楽曲情報
        remoteview.setTextViewText(R.id.title_text, title);
        // A null or empty artist is shown as an empty string.
        remoteview.setTextViewText(R.id.artist_text,
                ((artist == null || artist.length() == 0) ? "" : artist));

        // ジャケット画像
        if (jacketImage == null) {
            // Shows a default image when loadAlbumArt returned null.
            remoteview.setImageViewResource(R.id.image_jacket,
                    R.drawable.lyric_main_no_image);
        } else {
            remoteview.setImageViewBitmap(R.id.image_jacket, jacketImage);
        }
    }


    /**
     * アルバムアートのロード.
     *
     * @param filepath ファイルパス
     * @return Bitmapロードされたビットマップ画像, 失敗の場合null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    protected Bitmap loadAlbumArt(final String filepath) {
        // Returns null for a null path, a missing or unreadable file, no embedded picture, or a
        // failure while reading or decoding.
        if (null == filepath) {
            return null;
        }
        File f = new File(filepath);
        if (!f.exists()) {
            return null;
        }
        if (!f.canRead()) {
            return null;
        }

        try {
            Bitmap resultBmp = null;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(f.getPath());

            byte[] artBytes = mmr.getEmbeddedPicture();
            if (artBytes != null && artBytes.length != 0) {
                BitmapFactory.Options option = new BitmapFactory.Options();
                // A decode with inJustDecodeBounds only fills outWidth and outHeight and does not
                // build pixels, so the size can be checked first.
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, option);

                Point screenSize = AndroidUtil.getScreenSize(getApplicationContext());
                // Sampling is only set when the art is larger than the screen in either direction.
                // Example: 4000x3000 art on a 1080x1920 screen: 3000 > 1920 and the width is
                // larger, so inSampleSize = round(3000/1920) = round(1.56) = 2.
                if (option.outHeight > screenSize.y || option.outWidth > screenSize.x) {
                    if (option.outWidth > option.outHeight) {
                        // 高さで画像の縮尺を決める
                        option.inSampleSize = Math.round(
                                (float) option.outHeight / (float) screenSize.y);
                    } else {
                        // 幅で画像の縮尺を決める
                        option.inSampleSize = Math.round(
                                (float) option.outWidth / (float) screenSize.x);
                    }
                }
                option.inJustDecodeBounds = false;
                // The second decode builds the real bitmap, using the sample size chosen above.
                resultBmp = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, option);
            }

            return resultBmp;

        } catch (RuntimeException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 再生、次曲、前曲のPendingIntentをRemoteViewsに登録する.
     *
     * @param remoteView RemoteView
     * @param label ラベル
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void bindButtonIntents(final RemoteViews remoteView, final String label) {
        // 再生・一時停止ボタン
        Intent playIntent = MusicPlayerService.createServiceIntent(getApplicationContext());
        // PendingIntent matching looks at action, type and class but not extras. Giving each
        // button and each layout its own type stops the shared request code 0 from merging them,
        // which would let FLAG_UPDATE_CURRENT overwrite one button's event with another's.
        playIntent.setType("PLAY_" + label);
        // This action is the one onStartCommand checks before it reads KEY_PLAYER_EVENT.
        playIntent.setAction(MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION);
        playIntent.putExtra(MusicPlayerService.KEY_PLAYER_EVENT,
                MusicPlayerService.PLAYER_PLAY_PAUSE);
        remoteView.setOnClickPendingIntent(R.id.button_play,
            PendingIntent.getService(getApplicationContext(), 0, playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        // 次樂曲ボタン
        Intent nextIntent = MusicPlayerService.createServiceIntent(getApplicationContext());
        nextIntent.setType("FF_" + label);
        nextIntent.setAction(MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION);
        // A next tap is only queued into pendingShift. The shift thread does the actual track
        // change.
        nextIntent.putExtra(MusicPlayerService.KEY_PLAYER_EVENT,
                MusicPlayerService.PLAYER_PLAY_SHIFT_FORWARD);
        remoteView.setOnClickPendingIntent(R.id.button_next,
            PendingIntent.getService(getApplicationContext(), 0, nextIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        // 前樂曲ボタン
        Intent prevIntent = MusicPlayerService.createServiceIntent(getApplicationContext());
        prevIntent.setType("FR_" + label);
        prevIntent.setAction(MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION);
        prevIntent.putExtra(MusicPlayerService.KEY_PLAYER_EVENT,
                MusicPlayerService.PLAYER_PLAY_SHIFT_REWIND);
        remoteView.setOnClickPendingIntent(R.id.button_prev,
            PendingIntent.getService(getApplicationContext(), 0, prevIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * 拡張Notificationの処理.<br>
     * Jelly Bean以降で動作する.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void bindExpandedNotification(final Notification notification,
            final String title, final String artist, final Bitmap jacketImage) {
        // 拡張コンテンツ部分の設定
        RemoteViews expandedView = new RemoteViews(getPackageName(),
                R.layout.notification_player_expand);
        // Uses the same title, artist and bitmap as the normal view, and falls back to the default
        // image the same way.
        bindNotificationContent(expandedView, title, artist, jacketImage);

        // 再生ボタン, 次曲ボタン, 前曲ボタン
        bindButtonIntents(expandedView, "BIG");
        // The expanded view is removed again by clearBigJacket on the next update.
        notification.bigContentView = expandedView;
    }

    /**
     * バインド元にサービスを渡すためのBinder.
     */
    public class LocalBinder extends Binder {
        /**
         * Clients that bind call the public methods on this same instance directly.
         */
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onChangedPlayItem(String mysongId, String site) {
        // broadcast
        broadcastPlayItem(mysongId, site);
        // notification
        updateDisplayData(mysongId);
        // Must follow updateDisplayData, which sets the title and artist read here. mysongId is
        // used as the file path for both calls.
        updateNotification(mysongId);
    }

    /** {@inheritDoc} */
    @Override
    public void onChangedPlayState(boolean isPlay) {
        // broadcast
        broadcastPlayStatus(isPlay);
        // notification
        updateForeground(isPlay);
    }

    /** {@inheritDoc} */
    @Override
    public void onCompletedPlayMusic() {
        // broadcast
        broadcastPlayComplete();
    }

    /** {@inheritDoc} */
    @Override
    public void onChangedRepeatMode(RepeatMode mode) {
        // broadcast
        broadcastRepeatMode(mode);
    }

    /** {@inheritDoc} */
    @Override
    public void onChangedShuffleMode(boolean shuffleMode) {
        // broadcast
        broadcastShuffleMode(shuffleMode);
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.MusicPlayerManager.MusicPlayerListener#onChangedMinusOneMode(boolean)
     */
    @Override
    public void onChangedMinusOneMode(final boolean enable) {
        // broadcast
        broadcastMinusOneMode(enable);
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.MusicPlayerManager.MusicPlayerListener#onChangedMinusOneLevel(int)
     */
    @Override
    public void onChangedMinusOneLevel(final int level) {
        // broadcast
        broadcastMinusOneLevel(level);
    }

    /**
     * {@inheritDoc}
     * @see jp.co.renbezo.jml.media.MusicPlayerManager.MusicPlayerListener#onChangedMinusOneVolumeOffset(int)
     */
    @Override
    public void onChangedMinusOneVolumeOffset(final int offset) {
        // broadcast
        broadcastMinusOneVolumeOffset(offset);
    }

    /** {@inheritDoc} */
    @Override
    public void onError(int errorId, String mysongId, boolean playStatus, boolean minusOneMode) {
        // broadcast
        broadcastError(errorId, mysongId, playStatus, minusOneMode);
    }

    //-------------------------------------------------
    // Broadcast

    private static final String ACTION_MUSIC_PLAYER_OPERATION =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION";
    /**
     * This key and the action above are private, so only bindButtonIntents builds intents that
     * onStartCommand acts on.
     */
    private static final String KEY_PLAYER_EVENT =
            "jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT";

    /**
     * Event codes read from KEY_PLAYER_EVENT. The value 0 is not used and means no operation.
     */
    public static final int PLAYER_PLAY_PAUSE = 1;
    public static final int PLAYER_PLAY = 2;
    public static final int PLAYER_PAUSE = 3;
    public static final int PLAYER_PLAY_SHIFT_FORWARD = 4;
    public static final int PLAYER_PLAY_SHIFT_REWIND = 5;
    public static final int PLAYER_FF_PLAY = 6;
    public static final int PLAYER_FR_PLAY = 7;
    /**
     * The two stop codes lead to the same action in onStartCommand.
     */
    public static final int PLAYER_FF_STOP = 8;
    public static final int PLAYER_FR_STOP = 9;

    /** 再生状況変更(BROADCAST).  **/
    public static final String ACTION_CHANGED_PLAYSTATUS =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYSTATUS";

    /** 再生曲変更(BROADCAST). **/
    public static final String ACTION_CHANGED_PLAYITEM =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM";

    /** エラー(BROADCAST). **/
    public static final String ACTION_ERROR =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_ERROR";

    /** 再生完了(BROADCAST). **/
    public static final String ACTION_PLAY_COMPLETE =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_PLAY_COMPLETE";

    /** 繰り返しモード変更(BROADCAST). **/
    public static final String ACTION_CHANGED_REPEAT_MODE =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_REPEAT_MODE";

    /** シャッフルモード変更(BROADCAST). **/
    public static final String ACTION_CHANGED_SHUFFLE_MODE =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_SHUFFLE_MODE";

    /** マイナスワンモード変更 (BROADCAST). */
    public static final String ACTION_CHANGED_MINUSONE_MODE =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_MODE";

    /** マイナスワンボーカルレベル変更 (BROADCAST). */
    public static final String ACTION_CHANGED_MINUSONE_LEVEL =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_LEVEL";

    /** マイナスワン音量オフセット変更 (BROADCAST). */
    public static final String ACTION_CHANGED_MINUSONE_VOLUME_OFFSET =
            "jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_VOLUME_OFFSET";

    /** 再生曲の切り替えを送信するIntentに付加するデータ. (ファイルパス) **/
    public static final String KEY_PLAY_ITEM_PATH =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_ITEM_PATH";

    /** 再生曲の切り替えを送信するIntentに付加するデータ. (サイトID) **/
    public static final String KEY_PLAY_SITE =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_SITE";

    /** 再生停止/再開のIntentに付加するデータ. (Boolean) **/
    public static final String KEY_PLAY_STATUS =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_STATUS";

    /** エラーの際に送信されるIntentに付加するデータ(errorId). **/
    public static final String KEY_ERROR_STATUS =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_ERROR_STATUS";

    /** マイナスワンモードのIntentに付加するデータ(Boolean). **/
    public static final String KEY_MINUSONE_MODE =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_MINUSONE_MODE";

    /** 繰り返しモード変更のIntentに付加するデータ. **/
    public static final String KEY_REPEAT_MODE =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_REPEAT_MODE";

    /** シャッフルモード変更のIntentに付加するデータ. **/
    public static final String KEY_SHUFFLE_MODE =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_SHUFFLE_MODE";

    /** マイナスワン ボーカルレベル変更のIntentに付加するデータ. **/
    public static final String KEY_MINUSONE_LEVEL =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_MINUSONE_LEVEL";

    /** マイナスワン 音量オフセット変更のIntentに付加するデータ. **/
    public static final String KEY_MINUSONE_VOLUME_OFFSET =
            "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_MINUSONE_VOLUME_OFFSET";

    /**
     * 再生曲の切り替えを通知(BROADCAST).
     *
     * @param mysongId ファイルパス
     * @param site サイトID
     */
    private void broadcastPlayItem(final String mysongId, final String site) {
        // 再生曲変更の通知
        Intent intent = new Intent(ACTION_CHANGED_PLAYITEM);
        intent.putExtra(KEY_PLAY_SITE, site);
        // A null path is sent as an empty string, so receivers always get a non-null value.
        intent.putExtra(KEY_PLAY_ITEM_PATH, (mysongId == null) ? "" : mysongId);
        sendBroadcast(intent);
    }

    /**
     * アプリ(Activity)に再生停止/再開を通知(BROADCAST).
     *
     * @param playing 再生中フラグ
     */
    private void broadcastPlayStatus(final boolean playing) {
        Intent intent = new Intent(ACTION_CHANGED_PLAYSTATUS);
        intent.putExtra(KEY_PLAY_STATUS, playing);
        sendBroadcast(intent);
    }

    /**
     * 再生完了をActivityに通知(BROADCAST).
     */
    private void broadcastPlayComplete() {
        sendBroadcast(new Intent(ACTION_PLAY_COMPLETE));
    }

    /**
     * 繰り返しモード変更をActivityに通知(BROADCAST).
     *
     * @param mode 繰り返しモード
     */
    private void broadcastRepeatMode(final RepeatMode mode) {
        Intent intent = new Intent(ACTION_CHANGED_REPEAT_MODE);
        // The RepeatMode enum is added as a Serializable extra.
        intent.putExtra(KEY_REPEAT_MODE, mode);
        sendBroadcast(intent);
    }

    /**
     * シャッフルモード変更をActiviyに通知(BROADCAST).
     *
     * @param shuffleMode shuffleMode
     */
    private void broadcastShuffleMode(final boolean shuffleMode) {
        Intent intent = new Intent(ACTION_CHANGED_SHUFFLE_MODE);
        intent.putExtra(KEY_SHUFFLE_MODE, shuffleMode);
        sendBroadcast(intent);
    }

    /**
     * マイナスワンモード変更をActiviyに通知(BROADCAST).
     *
     * @param enableFlag ON/OFF
     */
    private void broadcastMinusOneMode(final boolean enableFlag) {
        Intent intent = new Intent(ACTION_CHANGED_MINUSONE_MODE);
        intent.putExtra(KEY_MINUSONE_MODE, enableFlag);
        sendBroadcast(intent);
    }

    /**
     * マイナスワンボーカルレベル変更をActiviyに通知(BROADCAST).
     *
     * @param level レベル
     */
    private void broadcastMinusOneLevel(final int level) {
        Intent intent = new Intent(ACTION_CHANGED_MINUSONE_LEVEL);
        intent.putExtra(KEY_MINUSONE_LEVEL, level);
        sendBroadcast(intent);
    }

    /**
     * マイナスワン音量オフセット変更をActiviyに通知(BROADCAST).
     *
     * @param volume 音量オフセット
     */
    private void broadcastMinusOneVolumeOffset(final int volume) {
        Intent intent = new Intent(ACTION_CHANGED_MINUSONE_VOLUME_OFFSET);
        intent.putExtra(KEY_MINUSONE_VOLUME_OFFSET, volume);
        sendBroadcast(intent);
    }

    /**
     * エラーが起きたことをActiviyに通知(BROADCAST).
     *
     * @param errorId エラーコード
     * @param mysongId ファイルパス
     * @param playStatus 再生状態
     * @param minusOneMode マイナスワンモード
     */
    private void broadcastError(final int errorId, final String mysongId,
            final boolean playStatus, final boolean minusOneMode) {
        Intent intent = new Intent(ACTION_ERROR);
        // Besides the error code, the broadcast also carries the path, play status and minus-one
        // mode given by the manager.
        intent.putExtra(KEY_ERROR_STATUS, errorId);
        intent.putExtra(KEY_PLAY_ITEM_PATH, (mysongId == null) ? "" : mysongId);
        intent.putExtra(KEY_PLAY_STATUS, playStatus);
        intent.putExtra(KEY_MINUSONE_MODE, minusOneMode);
        sendBroadcast(intent);
    }

    /**
     * プレイリスト削除リクエスト.
     */
    public void deletePlaylist() {
        if (playerManager != null) {
            // Does nothing once the service has been destroyed.
            playerManager.deletePlaylist();
        }
    }
}

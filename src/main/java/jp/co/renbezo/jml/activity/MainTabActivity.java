/*
 * Hosts the app's five-tab main screen. It also owns the lifecycle glue around it: broadcast
 * receivers, the bound music player service, the banner ad, license gating, push-notification
 * routing and the shared title bar. onCreate builds the tabs and binds the player service.
 * onResumeFragments then either diverts to the license, OS-version or app-version screens
 * (checkDeviceSupport) or starts the periodic service, the ad, push handling and the startup
 * message task. onPause and onDestroy undo those steps in reverse. Fragments reach the player
 * through addListener/removeListener. They get music-scan and user-id events through id-keyed
 * listener maps. The title bar is driven through onLinkOpened, onUrlRemoved, onPageSelected and
 * onPageRemoved.
 */
package jp.co.renbezo.jml.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.analytics.GoogleAnalyticsTracker;
import jp.co.renbezo.jml.container.ContentTabFragment;
import jp.co.renbezo.jml.container.InfoFragment;
import jp.co.renbezo.jml.container.MusicSelectFragment;
import jp.co.renbezo.jml.container.PlaylistTopFragment;
import jp.co.renbezo.jml.container.SubListFragment;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.LocationHolder;
import jp.co.renbezo.jml.data.PlaybackTimeLog;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.dialog.YoutubeTutorialDialog;
import jp.co.renbezo.jml.firebase.PushRegistration;
import jp.co.renbezo.jml.fragment.RankingTopFragment;
import jp.co.renbezo.jml.fragment.TopInfoFragment;
import jp.co.renbezo.jml.service.BackgroundLogupService;
import jp.co.renbezo.jml.service.LyricsLinkService;
import jp.co.renbezo.jml.service.MusicInfoUpdateService;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.service.PeriodicManagingService;
import jp.co.renbezo.jml.sns.TwitterHelper;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DataEncryptor;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.ResourceUtil;
import jp.co.renbezo.jml.util.StartupMessageTask;

/**
 * Besides being the tab host, the activity is the click handler for the title-bar buttons and the
 * ServiceConnection for MusicPlayerService (it passes itself to bindService). It also receives the
 * callbacks of StartupMessageTask, YoutubeTutorialDialog and PendingActionHolder.
 */
public class MainTabActivity extends BaseTabFragmentActivity implements View.OnClickListener,
    PendingActionHolder.ActionListener, PageEventListener, MusicServiceConnection,
    YoutubeTutorialDialog.OnTutorialCloseListener, StartupMessageTask.MessageCallback,
    StartupMessageTask.ConfigCallback {
    /**
     * Tab table in display order. Each entry pairs a string tag, used by selectTab and the
     * onCreate loop, with the view id that getFragment looks up, a label, a stateful icon and the
     * container fragment class. Code below relies on these pairings through instanceof checks,
     * e.g. tab_option holding a PlaylistTopFragment and tab_mymusic a MusicSelectFragment.
     */
    private static final TabInfo[] TABS = new TabInfo[]{
        new TabInfo("info", R.id.tab_info, R.string.tab_info_name, R.drawable.tabbar_info_stateful,
            InfoFragment.class),
        new TabInfo("search", R.id.tab_search, R.string.tab_search_name, R.drawable.tabbar_search_stateful,
            SubListFragment.class),
        new TabInfo("ranking", R.id.tab_ranking, R.string.tab_ranking_name, R.drawable.tabbar_rank_stateful,
            ContentTabFragment.class),
        new TabInfo("mymusic", R.id.tab_mymusic, R.string.tab_mymusic_name,
            R.drawable.tabbar_mymusic_stateful, MusicSelectFragment.class),
        new TabInfo("option", R.id.tab_option, R.string.tab_option_name, R.drawable.tabbar_set_stateful,
            PlaylistTopFragment.class),};
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Null means the player is not
     * bound yet, so every use below is guarded by a null check.
     */
    private MusicPlayerService musicPlayerService;
    private MusicInfoReceiver musicInfoReceiver;
    private MinusOneModeReceiver minusOneReceiver;
    /**
     * Created once with the activity. It is registered on each successful onResumeFragments and
     * unregistered in onPause.
     */
    private final PeriodicServiceReceiver periodicReceiver = new PeriodicServiceReceiver();
    /**
     * Tracks whether periodicReceiver is currently registered. Without it, onPause would call
     * unregisterReceiver on a receiver that was never registered, which the platform rejects with
     * an exception.
     */
    private boolean receiverRegistered = false;
    private FrameLayout adLayout = null;
    private AdView adView = null;
    private ImageButton joysoundButton = null;
    private boolean unusedFlag = false;
    /**
     * Wall-clock start of the current foreground session, set in onResumeFragments. 0 means no
     * session is open, so onPause writes at most one play-time log per resume.
     */
    private long sessionStartTime = 0;
    /**
     * True when the current launch came from tapping a push notification. It forces the info tab
     * in onCreate and suppresses the startup message task. It is cleared on every pause.
     */
    private boolean pushTapFlag = false;
    /**
     * Only created on the license-required path of checkDeviceSupport. Its presence is what tells
     * onResumeFragments that the user is returning from the license screen.
     */
    private PendingActionHolder startupDialog = null;
    /**
     * At most one StartupMessageTask is kept. startLoadTask and cancelLoadTask detach its
     * callbacks before dropping it, so a stale task cannot call back into this activity.
     */
    private StartupMessageTask loadTask = null;
    /**
     * Result of the last bindService call. onDestroy and checkDeviceSupport consult it before
     * unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Fragments waiting for the player service. A plain list, so adding the same listener twice
     * makes it receive every notification twice.
     */
    private List<MusicServiceListener> listeners = new ArrayList<MusicServiceListener>();
    private View titleBar;
    private TextView titleLeftLarge;
    private TextView titleLeft1;
    private TextView titleLeft2;
    private TextView titleMiddle;
    private TextView titleSide1;
    private TextView titleSide2;
    private Button backButton;
    private Button rightButton;
    /**
     * Last page index passed to onPageSelected. It picks which action the right title-bar button
     * performs in onClick.
     */
    private int rightButtonMode = 0;
    /**
     * Set by the first unhandled back press and never cleared in this class. From then on, the
     * next back press that no tab consumes finishes the activity.
     */
    private boolean backPressedOnce = false;
    /**
     * Records a my-music refresh that was requested before the my-music fragment existed.
     * putFragment replays it once that fragment registers.
     */
    private boolean pendingMyMusicRefresh = false;
    /**
     * Both maps are keyed by a caller-chosen id, so registering again under the same id replaces
     * the earlier listener rather than adding a second one.
     */
    private Map<String, UserIdListener> userIdListeners = new HashMap<String, MainTabActivity.UserIdListener>();
    private Map<String, MusicInfoListener> musicInfoListeners = new HashMap<String, MainTabActivity.MusicInfoListener>();

    /**
     * Opens an analytics session on each start. It is paired one-to-one with the endSession call
     * in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(getClass().getSimpleName(), "FlurryUtil.onStartSession()");
        FlurryUtil.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(getClass().getSimpleName(), "FlurryUtil.onEndSession()");
        FlurryUtil.endSession(this);
    }

    /**
     * The order matters: bindViews must follow setContentView because it looks up the title-bar
     * views. The receivers are registered before the tabs, so scan and update broadcasts are
     * caught from the first frame.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabmain);
        bindViews();

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Log.v("Application", "JOYSOUND Music Player & Lyrics");
        DebugLog.logVerbose("Application", "Do not see this line.");

        FlurryUtil.configureFlurry();
        Fabric.with(this, new Crashlytics());
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

        // Records the install time only on the first run, when the stored value is still 0. Later
        // launches leave it unchanged.
        setFirstLaunchTime();

        // メディアスキャンの状態を取得するレシーバーを登録
        IntentFilter intentFilter = new IntentFilter();
        // The media-scanner broadcasts carry a file: URI, so this filter needs the file scheme to
        // match them. The app's own actions carry no data, which is why they sit in separate
        // scheme-less filters. An intent without data does not match a filter that declares a
        // scheme.
        intentFilter.addDataScheme("file");
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // アプリ独自の各種更新状態を取得するレシーバーを登録
        IntentFilter updateIntentFilter = new IntentFilter();
        updateIntentFilter.addAction("ACTION_MUSICINFO_UPDATE_STARTED");
        updateIntentFilter.addAction("ACTION_MUSICINFO_UPDATE_FINISHED");
        // 進捗更新通知を取得するレシーバーを登録
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("jp.co.renbezo.jml.ACTION_MUSICINFO_UPDATE_PROGRESS");
        statusIntentFilter.addAction("jp.co.renbezo.jml.ACTION_LYRICS_LINK_FINISHED");
        musicInfoReceiver = new MusicInfoReceiver();
        // The same receiver instance is registered with three filters. The single
        // unregisterReceiver in onDestroy removes all three registrations together.
        registerReceiver(musicInfoReceiver, intentFilter);
        registerReceiver(musicInfoReceiver, updateIntentFilter);
        registerReceiver(musicInfoReceiver, statusIntentFilter);

        // MusicPlayerService MinusOneモード通知を取得するレシーバーを登録
        IntentFilter minusOneFilter = new IntentFilter();
        minusOneFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_MODE");
        // Reacts to the player switching its minus-one mode by restyling the title bar through
        // onPageRemoved.
        minusOneReceiver = new MinusOneModeReceiver();
        registerReceiver(minusOneReceiver, minusOneFilter);

        // 起動時に開くタブの初期値
        String initialTabNumber = "ranking";

        // Picks the tab to open at launch. It defaults to "ranking", then takes the
        // "InitialTabNumber" extra if present. The loop below can still override it: a push-tap
        // launch forces "info", and a "WatchUrl" extra on a non-push launch forces "option".
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            initialTabNumber = "ranking";
        } else {
            initialTabNumber = bundle.getString("InitialTabNumber");
            if (initialTabNumber == null) {
                initialTabNumber = "ranking";
            }
        }

        // If the stored id is anything other than the encoded value of the other_guest_id
        // resource, the activity hands off to SplashActivity and finishes. In that case no tabs,
        // service binding or ad layout are set up, which is why later code null-checks fields such
        // as adLayout.
        if (!(AppPreferences.getJoysoundId(getApplicationContext()).equals(
            DataEncryptor.encode(ResourceUtil.getString(R.string.other_guest_id))))) {
            Intent intent = new Intent(getApplication(), SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            // The info tab comes before option in TABS, so pushTapFlag is already read from the
            // extras when the option branch tests it. Reordering TABS would let a "WatchUrl" extra
            // override a push-tap launch.
            for (TabInfo tab : TABS) {
                if ("info".equals(tab.getTag())) {
                    if (bundle == null) {
                        addTab(tab);
                    } else {
                        // The push-tap flag is also passed into the info tab's arguments, so
                        // InfoFragment can react to the notification tap itself.
                        pushTapFlag = bundle.getBoolean("KEY_IS_PUSH_TAP", false);
                        if (pushTapFlag) {
                            // タブを変更する
                            initialTabNumber = "info";
                        }
                        Bundle inBundle = new Bundle();
                        inBundle.putBoolean("KEY_IS_PUSH_TAP", pushTapFlag);
                        addTab(tab, inBundle);
                    }

                } else if ("option".equals(tab.getTag())) {
                    if (bundle != null) {
                        String url = bundle.getString("WatchUrl");
                        if (url != null && !pushTapFlag) {
                            initialTabNumber = "option";
                        }
                    }
                    addTab(tab);
                } else {
                    addTab(tab);
                }

            }

            // Called after every tab is added, so the tab content ends up under R.id.content.
            reparentView(R.id.content);

            // checkLicenseState returns true while the license or privacy agreement is
            // outstanding. Only once it is satisfied is the requested tab selected; otherwise
            // checkDeviceSupport opens the license screen on resume.
            if(!checkLicenseState()){
                selectTab(initialTabNumber);
            }


            // 「マイミュージック」タブから起動された場合
            if ("mymusic".equals(initialTabNumber)) {
                refreshMyMusicTab(true);
            }

            // Binding starts here, so the player may still be unbound when the first fragments
            // call addListener; they are notified later in onServiceConnected.
            connectService();

            // 広告
            adLayout = (FrameLayout) findViewById(R.id.layout_ad);
            // Fallback banner button that opens the joysound_banner_url link. The ad listener set
            // in onResumeFragments hides it once a real ad loads and shows it again when loading
            // fails.
            joysoundButton = (ImageButton) findViewById(R.id.joysound_button);
            joysoundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.joysound_banner_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                }
            });

            // Registers this instance as the current activity. handlePushIntent later hands that
            // current activity to a StartupMessageTask.
            JmlApplication.setCurrentActivity(this);
        }


    }

    /**
     * Handles re-delivery to a running instance. It restarts if asked to, switches tab unless the
     * launch came from the recents list, and completes a Twitter OAuth round-trip or opens a lyric
     * deep link. It finally refreshes the tab that was asked for.
     */
    @Override
    public void onNewIntent(Intent Intent) {
        super.onNewIntent(Intent);
        // Replacing the stored intent lets handlePushIntent, which reads getIntent() on the next
        // resume, see the extras of this new delivery.
        setIntent(Intent);
        // A "RestartApplication" extra short-circuits everything else and goes back through the
        // splash screen.
        if (Intent.getBooleanExtra("RestartApplication", false)) {
            restartApplication();
            return;
        }

        // newTab stays null when the license is outstanding or the launch came from history. In
        // that case none of the per-tab refreshes at the end of this method run.
        String currentTab = getCurrentTabTag();
        String newTab = null;

        // 履歴から起動された場合を除き、指定されたタブを開く
        if(!checkLicenseState()){
            // A launch from the recents list re-delivers the original extras, so its
            // "InitialTabNumber" is ignored rather than re-applied.
            if (!((Intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
                newTab = Intent.getStringExtra("InitialTabNumber");
                selectTab(newTab);
            }
        }

        // twitter OAuth認証に対する応答か
        Uri uri = TwitterHelper.getOAuthCallbackUri(getApplicationContext(), Intent);
        // A non-null callback URI means this intent is the Twitter OAuth redirect. After a
        // successful exchange, every registered UserIdListener receives the Twitter id now stored
        // in preferences.
        if (uri != null) {
            TwitterHelper.completeOAuth(getApplicationContext(), uri, new TwitterHelper.OAuthCallback() {

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        String userId = AppPreferences.getTwitterId(getApplicationContext());
                        Iterator<UserIdListener> it = userIdListeners.values().iterator();
                        while (it.hasNext()) {
                            UserIdListener l = it.next();
                            l.onUserIdChanged(userId);
                        }
                    }
                }
            });
        } else {
            // Only when the intent is not an OAuth callback is its data URI checked against the
            // url_show_lyric prefix. A match opens that lyric in the info tab.
            Uri contactsURI = Intent.getData();
            if (contactsURI != null && contactsURI.toString().startsWith(getString(R.string.url_show_lyric))) {
                DebugLog.logDebug(getClass().getSimpleName(),
                    "redirect: ShowLyricData: " + contactsURI.getEncodedQuery());
                openLyricFromUri(contactsURI);
            }
        }

        // 「マイミュージック」タブから起動された場合
        if ("mymusic".equals(newTab)) {
            refreshMyMusicTab(true);
            // 「お知らせ」タブから起動された場合
        } else if ("info".equals(newTab)) {
            // The info tab content is reopened only when info was already the visible tab. A
            // switch from another tab just shows it as it was.
            if (currentTab.equals("info")) {
                refreshInfoTab();
            }
            // 「オプション」タブから起動された場合
        } else if ("option".equals(newTab)) {
            // Returning to the option tab pops its stack back to the top fragment.
            TabFragment myMusic = getFragment(R.id.tab_option);
            if (myMusic instanceof PlaylistTopFragment) {
                myMusic.backToTopFragment();
            }
        }

        //for firebase
        pushTapFlag = Intent.getBooleanExtra("KEY_IS_PUSH_TAP", false);
    }

    /**
     * Returns true when the activity must stop normal operation: the license or privacy agreement
     * is outstanding, or the update deadline has passed with an outdated OS or app version. Each
     * diversion stops the periodic service. The version paths also stop the player and finish.
     * onResumeFragments cancels the load task and skips all normal start-up when this returns
     * true.
     */
    private boolean checkDeviceSupport() {
        boolean hasUnsupportOrientation = false;
        // License path: logging is turned off, the UI is rewound to the top of the ranking tab
        // with a plain "ranking" title, and the back button and ad are hidden. A
        // PendingActionHolder is prepared so that onResumeFragments can dispatch the result once
        // the license screen returns.
        if(checkLicenseState()){
        	Log.d(getClass().getSimpleName(), "FlurryUtil.setLogEventEnable(false)");
            FlurryUtil.setLogEvents(false);
            stopService(new Intent(this, PeriodicManagingService.class));

            //タブをランキングに帰して、先頭のフラグメントまでバック
            selectTab("ranking");
            TabFragment ranking = getFragment(R.id.tab_ranking);
            if (ranking instanceof ContentTabFragment) {
                ranking.backToTopFragment();
            }
            onLinkOpened(JmlApplication.getAppContext().getString(R.string.title_ranking), null, null);
            onUrlRemoved(null);

            //for AdMob ad
            if (adView != null) {
                adView.pause();
                adView.setVisibility(View.INVISIBLE);
            }

            YoutubeTutorialDialog.dismissInstance();


            // Creating this holder is what makes the next onResumeFragments dispatch the license
            // result to this activity.
            startupDialog = new PendingActionHolder();
            startupDialog.setListener(this);

            // 少し遅らせてライセンス画面を開く
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(JmlApplication.getAppContext(), AppLicenseFragmentActivity.class);
                    startActivity(intent);
                }
            }, 500);

            // This branch does not call finish; the activity stays underneath the license screen,
            // which is opened after a 500 ms delay.
            hasUnsupportOrientation = true;

        }else{
            // Versions are only enforced once JmlUtil.hasPassedDeadline is true. Before that, an
            // outdated OS or app keeps running normally.
            if (JmlUtil.hasPassedDeadline(this)) {
                if (!JmlUtil.isOsVersionCurrent(this)) {
                    // If the player is not connected yet, the service is stopped by intent and any
                    // pending binding is released. If it is connected, playback is paused and the
                    // service stops itself.
                    if (musicPlayerService == null) {
                        stopService(MusicPlayerService.createServiceIntent(getApplicationContext()));
                        if (serviceBound) {
                            unbindService(this);
                            serviceBound = false;
                        }
                    } else {
                        musicPlayerService.pause();
                        musicPlayerService.stopSelf();
                    }
                    stopService(new Intent(this, PeriodicManagingService.class));
                    Intent intent = new Intent(this, UnsupportOSVersionActivity.class);
                    startActivity(intent);
                    finish();
                    hasUnsupportOrientation = true;

                } else if (!JmlUtil.isAppVersionCurrent(this)) {
                    if (musicPlayerService == null) {
                        stopService(MusicPlayerService.createServiceIntent(getApplicationContext()));
                    } else {
                        musicPlayerService.pause();
                        musicPlayerService.stopSelf();
                    }
                    stopService(new Intent(this, PeriodicManagingService.class));

                    Intent intent = new Intent(this, VersionUpActivity.class);
                    startActivity(intent);
                    finish();
                    hasUnsupportOrientation = true;

                }
            }
        }

        return hasUnsupportOrientation;
    }

    /**
     * A task that is not RUNNING is either finished or was never started; its dialog is dismissed
     * and it is discarded. A new task is started only when none remains and this is not a push-tap
     * launch, so a running task is never duplicated across resumes.
     */
    private void startLoadTask() {
        // 完了済みのタスクが存在していたら破棄
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask.dismissDialog();
            loadTask.setConfigCallback(null);
            loadTask.setMessageCallback(null);
            loadTask = null;
        }
        if (loadTask == null && !pushTapFlag) {
            loadTask = new StartupMessageTask(getApplicationContext(), this);
            loadTask.setConfigCallback(this);
            loadTask.setMessageCallback(this);
            loadTask.execute();
        }
    }

    /**
     * Cancels a running task with interruption, then tears it down the same way startLoadTask
     * discards finished ones. Safe to call when no task exists.
     */
    public void cancelLoadTask() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask.dismissDialog();
            loadTask.setConfigCallback(null);
            loadTask.setMessageCallback(null);
            loadTask = null;
        }
    }

    /**
     * Central start-up point, run on every resume once fragments are resumed. It first delivers
     * any pending license result. If checkDeviceSupport diverts, it stops there. Otherwise it
     * starts the session clock, the ad, the periodic service and its receiver, the badge and
     * location state, and push handling. Then it registers the push token, resumes timers and the
     * ad, and starts the load task.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // ライセンスダイアログ終了時はここを通過する
        if (startupDialog != null) {
            startupDialog.dispatch();
            startupDialog.clearListener();
        } else {
            AppLicenseFragmentActivity.finishRequested = false;
        }

        // A true result means another screen is taking over, so the startup message task must not
        // keep running or show its dialog.
        if (checkDeviceSupport()) {
            cancelLoadTask();

        } else {
            FlurryUtil.setLogEvents(true);

            // 累積プレイ時間 開始時刻設定
            sessionStartTime = System.currentTimeMillis();

            // 広告ビューの生成
            if (adView == null) {
                // The ad view is created only once per activity and kept across pauses. onDestroy
                // is the only place that destroys it.
                adView = new AdView(this);
                adView.setAdUnitId("YOUR_AD_UNIT_ID");
                adView.setAdSize(AdSize.BANNER);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        joysoundButton.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        joysoundButton.setVisibility(View.VISIBLE);
                    }
                });

                // This local shadows the adLayout field but looks up the same R.id.layout_ad view.
                FrameLayout adLayout = (FrameLayout) findViewById(R.id.layout_ad);
                adLayout.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            }

            // for debug
            AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID").build();
            // The ad is requested again on every resume, not only when the view is first created.
            adView.loadAd(adRequest);

            // 各種サービスの開始処理

            // PeriodicManagingService にてWEB情報取得開始
            startService(new Intent(this, PeriodicManagingService.class));

            // WEB情報取得後の結果受け取り用レシーバー
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("PeriodicServerPushAction");
            intentFilter.addAction("OptionNoticeAction");
            // Registered here and unregistered in onPause, so badge broadcasts from
            // PeriodicManagingService reach the activity only while it is in the foreground.
            registerReceiver(periodicReceiver, intentFilter);
            receiverRegistered = true;

            // WEB情報の新着フラグ取得
            long newInfoVer = AppPreferences.getShownInfoVer(this);
            long latestInfoVer = AppPreferences.getLatestInfoVer(this);
            setTabBadge("option", newInfoVer != latestInfoVer);

            // 位置情報許諾状態取得
            int access = AppPreferences.getLocationAccess(this);
            LocationHolder.getInstance().setStatus(access);
            // When the stored access value is 0, the holder is seeded with the last known
            // network-provider location right away instead of waiting for a fix.
            if (access == 0) {
                LocationHolder.getInstance().setLocation(((LocationManager) getSystemService(LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }

            //プッシュ送られてきた場合の処理
            handlePushIntent();

            // プッシュ送信用IDを設定
            String token = FirebaseInstanceId.getInstance().d();
            // The push token is registered on every successful resume.
            PushRegistration.register(JmlApplication.getAppContext(), token);

            // WebViewのタイマーを再開
            try {
                // A throwaway WebView is created only to call resumeTimers, which acts on the
                // timers of all WebViews in the process. onPause makes the matching pauseTimers
                // call. Any exception here is ignored.
                WebView webView = new WebView(this);
                webView.resumeTimers();
            } catch (Exception e) {
            }
            if (adView != null) {
                adView.resume();
                adView.setVisibility(View.VISIBLE);
            }
            // Runs last, after push handling, because handlePushIntent may launch another screen
            // and pushTapFlag must already be known.
            startLoadTask();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes the foreground-only work of onResumeFragments. It pauses the ad and WebView timers,
     * closes the play-time session, starts the background log upload when allowed, and cancels the
     * load task.
     */
    @Override
    public void onPause() {
        super.onPause();

        // レシーバーの解除
        if (receiverRegistered) {
            // Guarded by receiverRegistered because onResumeFragments skips registration whenever
            // checkDeviceSupport diverted.
            unregisterReceiver(periodicReceiver);
            receiverRegistered = false;
        }

        //for AdMob ad
        if (adView != null) {
            // WebView timers are paused only when an ad view exists, the same condition under
            // which they were resumed.
            adView.pause();
            try {
                WebView webView = new WebView(this);
                webView.pauseTimers();
            } catch (Exception ex) {
            }
        }

        // 累積プレイ時間 集計・保存
        if (sessionStartTime != 0) {
            // The builder receives the start and end timestamps of the session opened in
            // onResumeFragments. Resetting the start to 0 afterwards keeps a second pause without
            // a resume from logging the same span twice.
            long sessionEndTime = System.currentTimeMillis();
            PlaybackTimeLog.PlaybackTimeLogBuilder logBuilder =
                new PlaybackTimeLog.PlaybackTimeLogBuilder(sessionStartTime, sessionEndTime);
            JmlUtil.writeLifeLog(getApplicationContext(), logBuilder.build());
            sessionStartTime = 0;
        }

        // The log upload service is started only once the license is accepted, and only if it is
        // not already running according to isServiceRunning.
        if(!checkLicenseState()){
        // バックグランドログアップロード処理
            if (!isServiceRunning(BackgroundLogupService.class)) {
                startService(new Intent(this, BackgroundLogupService.class));
            } else {
                DebugLog.logDebug("BackgroundLogupService", "----------------------------------");
                DebugLog.logDebug("BackgroundLogupService", "バックグラウンドログアップロード処理サービス起動中");
                DebugLog.logDebug("BackgroundLogupService", "----------------------------------");
            }
        }

        // pushTapFlag is cleared so a later resume from a normal launch starts the load task
        // again.
        cancelLoadTask();
        pushTapFlag = false;
    }

    /**
     * Final teardown of everything onCreate and onResumeFragments set up: the ad view, the service
     * binding, both long-lived receivers, the load task and the view references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // for adMob Ad
        if (adView != null) {
            adView.setAdListener(null);
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }

        // サービスの解放処理
        if (musicPlayerService != null && serviceBound) {
            // The binding is released only when a service instance was actually received;
            // serviceBound alone is not enough here.
            unbindService(this);
            serviceBound = false;
        }

        // ブロードキャストレシーバーの解放処理
        if (musicInfoReceiver != null) {
            // One call removes all three filters registered for this receiver in onCreate.
            unregisterReceiver(musicInfoReceiver);
            musicInfoReceiver = null;
        }

        // ブロードキャストレシーバー(MinusOneモード)の解放処理
        if (minusOneReceiver != null) {
            unregisterReceiver(minusOneReceiver);
            minusOneReceiver = null;
        }

        cancelLoadTask();
        unbindViews();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.logDebug(getClass().getSimpleName(), "onConfigurationChanged()");
    }

    /**
     * Receives the bound service through its LocalBinder and hands it to every waiting listener.
     * On the first run, recorded by the album-key flag, it resets the saved search conditions and
     * starts a full music info update, then sets the flag so the reset happens only once. Later
     * connections only make sure the library is populated.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        DebugLog.logDebug(getClass().getSimpleName(), "onServiceConnected");
        musicPlayerService = ((MusicPlayerService.LocalBinder) service).getService();

        // Notified in registration order; a listener added twice is notified twice.
        Iterator<MusicServiceListener> it = listeners.iterator();
        while (it.hasNext()) {
            MusicServiceListener l = it.next();
            l.onServiceReady(musicPlayerService);
        }
        // When the flag is unset, the search mode and playlist id are reset to -1 and the
        // conditions to empty strings before the update service runs, so the my-music browser does
        // not reopen with stale criteria.
        if (!AppPreferences.getAlbumKeyBase64Flag(JmlApplication.getAppContext())) {
            // 検索条件の初期化
            AppPreferences.setMusicSearchMode(JmlApplication.getAppContext(), -1);
            AppPreferences.setMusicSearchCondition(JmlApplication.getAppContext(), "");
            AppPreferences.setMusicSearchSubCondition(JmlApplication.getAppContext(), "");
            AppPreferences.setMusicSearchPlaylistId(JmlApplication.getAppContext(), -1);
            // 音楽情報更新処理を開始
            Intent intent = new Intent(getApplicationContext(), MusicInfoUpdateService.class);
            getApplicationContext().startService(intent);
            AppPreferences.setAlbumKeyBase64Flag(JmlApplication.getAppContext(), true);
        } else {
            // 念のため再生中か、DBの有無をチェック
            boolean isPlaying = musicPlayerService.getCurrentPlayItem() != null;
            // With a current play item there is no need to check the database; the my-music tab is
            // just refreshed without switching to it.
            if (isPlaying) {
                // 再生中の場合は、探しに行く必要がない
                refreshMyMusicTab(false);
            } else {
                MusicDao dao = new MusicDao(JmlApplication.getAppContext());
                // With nothing playing and an empty music table, a background update is started to
                // rebuild the library.
                if (dao.getExistCount() == 0) {
                    // バックグラウンドの情報更新処理を開始
                    Intent intent = new Intent(getApplicationContext(), MusicInfoUpdateService.class);
                    getApplicationContext().startService(intent);
                }
            }
        }
    }

    /**
     * Called when the service connection drops. The cached reference is cleared before listeners
     * are told, so anything they call back into sees no service.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        DebugLog.logDebug(getClass().getSimpleName(), "onServiceDisconnected");
        musicPlayerService = null;

        Iterator<MusicServiceListener> it = listeners.iterator();
        while (it.hasNext()) {
            MusicServiceListener l = it.next();
            l.onServiceLost();
        }
    }

    /**
     * A new listener is notified immediately if the service is already bound. Otherwise this
     * triggers another connectService, and the listener is served from onServiceConnected once the
     * binding completes.
     */
    @Override
    public void addListener(MusicServiceListener listener) {
        listeners.add(listener);
        if (musicPlayerService == null) {
            connectService();
        } else {
            listener.onServiceReady(musicPlayerService);
        }
    }

    /**
     * Removes the first occurrence only, so a listener added twice stays registered once.
     */
    @Override
    public void removeListener(MusicServiceListener listener) {
        listeners.remove(listener);
    }

    public MusicPlayerService getMusicPlayerService() {
        return musicPlayerService;
    }

    /**
     * インストール日時を保存する
     */
    private void setFirstLaunchTime() {
        // 0 is the stored value before any install time was recorded.
        if (AppPreferences.getAppInstallTime(this) == 0) {
            AppPreferences.setAppInstallTime(this, System.currentTimeMillis());
        }
    }

    /**
     * Opens the info tab's lyric view from a deep-link URI carrying lyric_id, title and artist
     * query parameters. A missing lyric_id, which Integer.valueOf rejects as null, or a
     * non-numeric one returns silently. For example, lyric_id=123 becomes 123.
     */
    private void openLyricFromUri(Uri contactsURI) {
        long lid;
        try {
            lid = Integer.valueOf(contactsURI.getQueryParameter("lyric_id")).intValue();
        } catch (NumberFormatException e) {
            return;
        }
        // title and artist may be null when the parameters are absent and are passed on unchanged.
        String title = contactsURI.getQueryParameter("title");
        String artist = contactsURI.getQueryParameter("artist");
        TabFragment tab = getFragment(R.id.tab_info);
        if (tab instanceof InfoFragment) {
            ((InfoFragment) tab).showLyricInfo(lid, title, artist, null);
        }
    }

    /**
     * Fans out media-scanner and app update broadcasts to every registered MusicInfoListener. The
     * scanner-started broadcast is received but not forwarded, and unknown actions are only
     * logged.
     */
    private class MusicInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
                // メディアスキャン開始時
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                // メディアスキャン終了時
                Iterator<MusicInfoListener>it = musicInfoListeners.values().iterator();
                while (it.hasNext()) {
                    MusicInfoListener l = it.next();
                    l.onScanFinished();
                }
            } else if ("ACTION_MUSICINFO_UPDATE_STARTED".equals(action)) {
                // 音楽情報更新開始時
                Iterator<MusicInfoListener>it = musicInfoListeners.values().iterator();
                while (it.hasNext()) {
                    MusicInfoListener l = it.next();
                    l.onUpdateStarted();
                }
            } else if ("ACTION_MUSICINFO_UPDATE_FINISHED".equals(action)) {
                // 音楽情報更新終了時
                Iterator<MusicInfoListener>it = musicInfoListeners.values().iterator();
                while (it.hasNext()) {
                    MusicInfoListener l = it.next();
                    l.onUpdateFinished();
                }

                // When the finished update reports that the play list was deleted, the player's
                // play list is cleared as well, but only if the service is bound at that moment.
                if (intent.getBooleanExtra("INTENT_KEY_PLAY_MUSIC_LIST_DELETE_FLG", false)) {
                    // ミュージックサービスの取得
                    MusicPlayerService service = getMusicPlayerService();

                    // 再生リストを削除
                    if (null != service) {
                        service.deletePlaylist();
                    }
                }
            } else if ("jp.co.renbezo.jml.ACTION_MUSICINFO_UPDATE_PROGRESS".equals(action)) {
                // Progress counts default to 0 when absent. The start-user flag and link mode are
                // the same extras startLyricsLink and stopLyricsLink put on their service intents.
                Iterator<MusicInfoListener>it = musicInfoListeners.values().iterator();
                while (it.hasNext()) {
                    MusicInfoListener l = it.next();
                    l.onUpdateProgress(
                        intent.getIntExtra("PROGRESS_TOTAL_COUNT", 0),
                        intent.getIntExtra("PROGRESS_COMPLETE_COUNT", 0),
                        intent.getBooleanExtra("KEY_IS_START_USER", false),
                        intent.getIntExtra("KEY_LINK_MODE", 0));
                }
            } else if ("jp.co.renbezo.jml.ACTION_LYRICS_LINK_FINISHED".equals(action)) {
                // 歌詞リンク動作終了時
                Iterator<MusicInfoListener>it = musicInfoListeners.values().iterator();
                while (it.hasNext()) {
                    MusicInfoListener l = it.next();
                    l.onLyricsLinkFinished();
                }
            } else {
                DebugLog.logVerbose(getClass().getSimpleName(), "onReceive action[" + action + "]");
            }
        }
    }

    /**
     * Keeps the option tab badge in step with PeriodicManagingService. The server-push action sets
     * the badge from its "new" flag. The notice action shows the badge whenever the notice is
     * unread. Broadcasts without extras are ignored.
     */
    private class PeriodicServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getSimpleName(), "PeriodicServiceReceiver onReceive");
            String action = intent.getAction();
            // This receiver only gets the two actions it is registered for in onResumeFragments,
            // so the action is never null here.
            if (action.equals("PeriodicServerPushAction")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    boolean isNew = bundle.getBoolean("PeriodicServerPushNew", false);
                    setTabBadge("option", isNew);
                }
            } else if (action.equals("OptionNoticeAction")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // 未読フラグを既読フラグに変換
                    final boolean read = bundle.getBoolean("OptionNoticeRead", false);
                    // The badge update is posted to the main looper as a separate message instead
                    // of being run inside onReceive.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setTabBadge("option", !read);
                        }
                    });
                }
            }
        }
    }

    /**
     * Callbacks for music library scanning, info updates and lyric linking. They are delivered
     * from MusicInfoReceiver and from refreshMediaLibrary, startLyricsLink and stopLyricsLink, to
     * listeners registered by id through addMusicInfoListener.
     */
    public interface MusicInfoListener {
        public void onScanFinished();

        public void onMediaRefresh(boolean refresh);

        public void onUpdateProgress(int total, int current, boolean isUser, int linkMode);

        public void onUpdateStarted();

        public void onLyricsLinkModeChanged(boolean isStart);

        public void onUpdateFinished();

        public void onLyricsLinkFinished();
    }

    /**
     * Registering under an existing id replaces the previous listener. Listeners are only called
     * after a successful Twitter OAuth completion in onNewIntent.
     */
    public void addUserIdListener(String id, UserIdListener listener) {
        userIdListeners.put(id, listener);
    }

    public void removeUserIdListener(String id) {
        userIdListeners.remove(id);
    }

    public void addMusicInfoListener(String id, MusicInfoListener listener) {
        musicInfoListeners.put(id, listener);
    }

    public void removeMusicInfoListener(String id) {
        musicInfoListeners.remove(id);
    }

    /**
     * Notified with the stored Twitter id after an OAuth callback succeeds.
     */
    public interface UserIdListener {
        public void onUserIdChanged(String userId);
    }

    /**
     * Asks for the music library to be rescanned. Below API 19 it broadcasts ACTION_MEDIA_MOUNTED
     * for the external storage root and tells listeners a refresh started. From API 19 it starts
     * MusicInfoUpdateService instead, and listeners learn of progress through its broadcasts.
     */
    public void refreshMediaLibrary() {
        if (AndroidUtil.getSdkVersion() < 19) {
            // 古いOSではメディアマウント通知で再スキャンさせる
            String path = "file://" + Environment.getExternalStorageDirectory();
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(path)));
            for (MusicInfoListener listener : musicInfoListeners.values()) {
                listener.onMediaRefresh(true);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), MusicInfoUpdateService.class);
            getApplicationContext().startService(intent);
        }
    }

    /**
     * Starts user-initiated lyric linking (link mode 1). Listeners are told right away, without
     * waiting for the service to begin.
     */
    public void startLyricsLink() {
        Intent intent = new Intent(getApplicationContext(), LyricsLinkService.class);
        intent.putExtra("KEY_IS_START_USER", true);
        intent.putExtra("KEY_LINK_MODE", 1);
        startService(intent);
        for (MusicInfoListener listener : musicInfoListeners.values()) {
            listener.onLyricsLinkModeChanged(true);
        }
    }

    /**
     * Same request as startLyricsLink with link mode 2. Listeners are told linking has stopped
     * before the service acts on it.
     */
    public void stopLyricsLink() {
        Intent intent = new Intent(getApplicationContext(), LyricsLinkService.class);
        intent.putExtra("KEY_IS_START_USER", true);
        intent.putExtra("KEY_LINK_MODE", 2);
        startService(intent);
        for (MusicInfoListener listener : musicInfoListeners.values()) {
            listener.onLyricsLinkModeChanged(false);
        }
    }

    /**
     * Moves the ad container to the end of linearLayout_main. It must first be detached from its
     * current parent, because a view that already has a parent cannot be added again. adLayout is
     * null when onCreate took the splash path, so this does nothing then.
     */
    public void reattachAdLayout() {
        if(adLayout == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) adLayout.getParent();
        if ( parent != null ) {
            parent.removeView(adLayout);
        }

        ((LinearLayout) findViewById(R.id.linearLayout_main)).addView(adLayout,
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Starts MusicPlayerService and binds to it.
     */
    private void connectService() {
    	DebugLog.logDebug(getClass().getSimpleName(), "connectService");
        // Does nothing in exactly the case where checkDeviceSupport sends the user to the OS or
        // app version screen: the deadline has passed and either version is outdated.
        if ((!JmlUtil.isOsVersionCurrent(this) || !JmlUtil.isAppVersionCurrent(this))
            && JmlUtil.hasPassedDeadline(this)) {
            return;
        }

        // 音楽再生機能
        Intent intent = MusicPlayerService.createServiceIntent(getApplicationContext());
        // The service is started as well as bound, so it keeps running after this activity
        // unbinds.
        startService(intent);
        // BIND_AUTO_CREATE creates the service if needed. A false result leaves serviceBound false
        // and only logs, so no listener is notified.
        serviceBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!serviceBound) {
            Log.e(getClass().getSimpleName(), "bind error");
        }
    }

    /**
     * Reports whether a service of the given class is running in this process's view of running
     * services. It compares fully qualified class names against every entry returned by
     * getRunningServices(Integer.MAX_VALUE).
     */
    public boolean isServiceRunning(Class<?> cls) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * メディアボタンイベントの処理を行う
     *
     * @param event
     *            イベント情報
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up events are translated, so each press sends one command. Down events and all
        // other keys go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = MusicPlayerService.createServiceIntent(getApplicationContext());
            // Each media key becomes a player-operation intent with a numeric event code: pause
            // sends 3, play/pause sends 1, play sends 2. startService delivers the command even
            // when the service is not bound.
            switch (event.getKeyCode()) {
            // 一時停止キー時の処理
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                intent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                intent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 3);
                startService(intent);
                break;
            // 再生・停止キー時の処理
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                intent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                intent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 1);
                startService(intent);
                break;
            // 再生キー時の処理
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                intent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
                intent.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 2);
                startService(intent);
                break;
            // Keys other than the three media keys are not consumed.
            default:
                return super.dispatchKeyEvent(event);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // アプリケーション再起動
    private void restartApplication() {
        // 定期通信停止
        stopService(new Intent(this, PeriodicManagingService.class));
        // スプラッシュ画面へ遷移
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        // The player service stops itself only if it is bound; otherwise it keeps running while
        // the splash screen restarts the app.
        if (musicPlayerService != null) {
            musicPlayerService.stopSelf();
        }
        finish();
    }

    /**
     * Lays out the title bar from up to three texts. Title only: large left title. Title and url2:
     * large title with url2 in the middle. Title and url1: large title with url1 in the middle.
     * All three: small title with url1 and url2 at the side. With no title, url1 and url2 fill the
     * two small left lines. Every unused view is emptied and set to GONE.
     */
    @Override
    public void onLinkOpened(String title, String url1, String url2) {
        // ビューが生成される前に使用する場合を考慮して、初めにnullチェックを行う。
        if ((titleLeftLarge == null) || (titleLeft1 == null) ||(titleLeft2 == null) ||(titleMiddle == null) || (titleSide1 == null) || (titleSide2 == null)) {
            return;
        }
        // With no title, the large, middle and side views are all hidden, and url1 and url2 go to
        // titleLeft1 and titleLeft2 independently.
        if (title == null) {
             titleLeftLarge.setText("");
             titleLeftLarge.setVisibility(android.view.View.GONE);
             titleMiddle.setText("");
             titleMiddle.setVisibility(android.view.View.GONE);
             titleSide1.setText("");
             titleSide1.setVisibility(android.view.View.GONE);
             titleSide2.setText("");
             titleSide2.setVisibility(android.view.View.GONE);

             if (url1 == null) {
                titleLeft1.setText("");
                titleLeft1.setVisibility(android.view.View.GONE);
                if (url2 == null) {
                   titleLeft2.setText("");
                   titleLeft2.setVisibility(android.view.View.GONE);

                } else {
                   titleLeft2.setText(url2);
                   titleLeft2.setVisibility(android.view.View.VISIBLE);
                }

             } else {
                 titleLeft1.setText(url1);
                 titleLeft1.setVisibility(android.view.View.VISIBLE);
                 if (url2 == null) {
                    titleLeft2.setText("");
                    titleLeft2.setVisibility(android.view.View.GONE);

                 } else {
                    titleLeft2.setText(url2);
                    titleLeft2.setVisibility(android.view.View.VISIBLE);
                 }
             }

         } else {
             titleLeft2.setText("");
             titleLeft2.setVisibility(android.view.View.GONE);

             // With a title, titleLeft2 is always hidden. Without url1 the title goes large and
             // url2, if any, fills the middle, e.g. ("Ranking", null, null) shows only "Ranking".
             if (url1 == null) {
                // タイトルだけの場合
                titleLeft1.setText("");
                titleLeft1.setVisibility(android.view.View.GONE);
                titleLeftLarge.setText(title);
                titleLeftLarge.setVisibility(android.view.View.VISIBLE);
                titleSide1.setText("");
                titleSide1.setVisibility(android.view.View.GONE);
                titleSide2.setText("");
                titleSide2.setVisibility(android.view.View.GONE);

                if (url2 == null) {
                    titleMiddle.setText("");
                    titleMiddle.setVisibility(android.view.View.GONE);
                } else {
                    titleMiddle.setText(url2);
                    titleMiddle.setVisibility(View.VISIBLE);
                }
            } else {

                // Title and url1 without url2: large title with url1 in the middle.
                if (url2 == null) {
                    titleLeftLarge.setText(title);
                    titleLeftLarge.setVisibility(android.view.View.VISIBLE);
                    titleLeft1.setText("");
                    titleLeft1.setVisibility(android.view.View.GONE);
                    titleMiddle.setText(url1);
                    titleMiddle.setVisibility(View.VISIBLE);
                    titleSide1.setText("");
                    titleSide1.setVisibility(android.view.View.GONE);
                    titleSide2.setText("");
                    titleSide2.setVisibility(android.view.View.GONE);

                } else {
                    // All three present: the title drops to the small left line so the two side
                    // lines can hold url1 and url2.
                    titleLeftLarge.setText("");
                    titleLeftLarge.setVisibility(android.view.View.GONE);
                    titleLeft1.setText(title);
                    titleLeft1.setVisibility(android.view.View.VISIBLE);
                    titleMiddle.setText("");
                    titleMiddle.setVisibility(android.view.View.GONE);
                    titleSide1.setText(url1);
                    titleSide1.setVisibility(View.VISIBLE);
                    titleSide2.setText(url2);
                    titleSide2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The back button is shown only when a URL remains. INVISIBLE rather than GONE keeps its
     * space, so the title layout does not shift.
     */
    @Override
    public void onUrlRemoved(String url) {
        if (backButton != null) {
            if (url == null) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Page 0 labels the right button as the now-playing button; any other page labels it as the
     * my-music button. onClick uses the stored mode to choose the action.
     */
    @Override
    public void onPageSelected(int which) {
        rightButtonMode = which;
        if (rightButton != null) {
            rightButton.setText(which == 0 ? R.string.btn_navibar_playing : R.string.btn_navibar_mymusic);
        }
    }

    /**
     * 101 switches the title bar drawable to level 1 and the buttons to the "vo" colour and arrow
     * resources. Any other value, such as the 100 sent by MinusOneModeReceiver, restores level 0
     * and the normal resources.
     */
    @Override
    public void onPageRemoved(int which) {
        if (which == 101) {
            titleBar.getBackground().setLevel(1);
            ColorStateList cs = ContextCompat.getColorStateList(this,
                R.drawable.btn_navibar_tc_vo_stateful);
            backButton.setTextColor(cs);
            rightButton.setTextColor(cs);
            backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_navibar_arrow_back_vo_stateful, 0, 0, 0);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_navibar_arrow_next_vo_stateful, 0);
        } else {
            titleBar.getBackground().setLevel(0);
            ColorStateList cs = ContextCompat.getColorStateList(this,
                R.drawable.btn_navibar_tc_stateful);
            backButton.setTextColor(cs);
            rightButton.setTextColor(cs);
            backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_navibar_arrow_back_stateful, 0, 0, 0);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_navibar_arrow_next_stateful, 0);
        }
    }

    /**
     * Caches the title-bar views and wires both buttons to onClick. onLinkOpened and onUrlRemoved
     * check these references for null, because onDestroy clears them in unbindViews.
     */
    private void bindViews() {
        titleBar = findViewById(R.id.titlebar);
        titleLeftLarge = (TextView) findViewById(R.id.textView_title_ll);
        titleLeft1 = (TextView) findViewById(R.id.textView_title_l1);
        titleLeft2 = (TextView) findViewById(R.id.textView_title_l2);
        titleMiddle = (TextView) findViewById(R.id.textView_title_m);
        titleSide1 = (TextView) findViewById(R.id.textView_title_s1);
        titleSide2 = (TextView) findViewById(R.id.textView_title_s2);

        backButton = (Button) findViewById(R.id.button_back);
        rightButton = (Button) findViewById(R.id.button_right);
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * Detaches the click listeners and drops every view reference at the end of onDestroy.
     */
    private void unbindViews() {
        backButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);

        titleBar = null;
        titleLeftLarge = null;
        titleLeft1 = null;
        titleLeft2 = null;
        titleMiddle = null;
        titleSide1 = null;
        titleSide2 = null;
        backButton = null;
        rightButton = null;
    }

    /**
     * The back button goes back within the current tab. The right button always switches to
     * my-music: in mode 0 it reopens the saved music search, in mode 1 it returns that tab to its
     * top fragment, and other modes do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_back:
            dispatchToCurrentTab(false);
            break;
        case R.id.button_right:
            switch (rightButtonMode) {
            case 0:
                selectTab("mymusic");
                refreshMyMusicTab(true);
                break;
            case 1:
                selectTab("mymusic");
                TabFragment myMusic = getFragment(R.id.tab_mymusic);
                if (myMusic instanceof MusicSelectFragment) {
                    myMusic.backToTopFragment();
                }
                break;
            }
            break;
        }
    }

    /**
     * A back press is only acted on if the key was tracked and not cancelled. The current tab gets
     * first chance to go back. If it does not, the first unhandled press shows a toast and the
     * next one finishes. The event is always consumed.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
            if (!dispatchToCurrentTab(true)) {
                DebugLog.logVerbose("onKeyUp", "BACK");
                if (backPressedOnce) {
                    finish();
                } else {
                    Toast.makeText(this, R.string.new_msg_finish_one_more_back, Toast.LENGTH_LONG).show();
                    backPressedOnce = true;
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only the first-boot tutorial records anything: the dialog's CURRENT_VERSION argument is
     * saved as the last started app version.
     */
    @Override
    public void onTutorialClosed(YoutubeTutorialDialog dialog, String id) {
        if ("DIALOG_ID_VERSION_FIRST_BOOT".equals(id)) {
            // アプリバージョンの更新を保存
            Bundle args = dialog.getArguments();
            AppPreferences.setLastStartAppVersion(this, args.getString("CURRENT_VERSION"));
        }
    }

    /**
     * Reopens the my-music browser from the saved search mode, conditions, playlist id and folder.
     * When the fragment does not exist yet, the request is deferred through pendingMyMusicRefresh
     * and replayed in putFragment.
     */
    private void refreshMyMusicTab(boolean select) {
        TabFragment myMusic = getFragment(R.id.tab_mymusic);
        if (myMusic instanceof MusicSelectFragment) {
            SortKey useSortKey = SortKey.fromValue(AppPreferences.getMusicSearchMode(getApplicationContext()));
            String useCondition = AppPreferences.getMusicSearchCondition(getApplicationContext());
            String useSubCondition = AppPreferences.getMusicSearchSubCondition(getApplicationContext());
            int usePlaylistId = AppPreferences.getMusicSearchPlaylistId(getApplicationContext());
            String useFolderCondition = AppPreferences.getMusicSearchFolder(getApplicationContext());
            // The tab is selected only when the caller asks for it and openMusicBrowser returned a
            // non-null result.
            Object replaced = ((MusicSelectFragment)myMusic).openMusicBrowser(
                    useSortKey, useCondition, useSubCondition, usePlaylistId, useFolderCondition);
            if (replaced != null && select) {
                selectTab("mymusic");
            }
        } else if (myMusic == null) {
            // A fragment of another type does not set the flag, so the refresh is dropped in that
            // case.
            pendingMyMusicRefresh = true;
        }
    }

    /**
     * Reloads the info tab's content when that tab holds an InfoFragment; otherwise does nothing.
     */
    private void refreshInfoTab() {
        TabFragment info = getFragment(R.id.tab_info);
        if (info instanceof InfoFragment) {
            ((InfoFragment)info).openInfoContent();
        }
    }

    /**
     * Replays a deferred my-music refresh once the MusicSelectFragment registers. The flag is
     * cleared first, so the refresh runs at most once. Unlike refreshMyMusicTab, it always selects
     * the tab when the browser opens, whatever select value was originally requested.
     */
    @Override
    public void putFragment(int id, TabFragment tab) {
        super.putFragment(id, tab);
        // Only the my-music slot holding a MusicSelectFragment consumes the pending request. Other
        // registrations leave it waiting.
        if (pendingMyMusicRefresh && id == R.id.tab_mymusic && tab instanceof MusicSelectFragment) {
            pendingMyMusicRefresh = false;
            SortKey useSortKey = SortKey.fromValue(AppPreferences.getMusicSearchMode(getApplicationContext()));
            String useCondition = AppPreferences.getMusicSearchCondition(getApplicationContext());
            String useSubCondition = AppPreferences.getMusicSearchSubCondition(getApplicationContext());
            int usePlaylistId = AppPreferences.getMusicSearchPlaylistId(getApplicationContext());
            String useFolderCondition = AppPreferences.getMusicSearchFolder(getApplicationContext());
            Object replaced = ((MusicSelectFragment)tab).openMusicBrowser(
                    useSortKey, useCondition, useSubCondition, usePlaylistId, useFolderCondition);
            if (replaced != null) {
                selectTab("mymusic");
            }
        }
    }

    /**
     * Records the current license version, privacy policy version and URL, the license URL and the
     * app version as agreed. Those are the values checkLicenseState compares against. It then
     * re-enables logging and reloads the ranking tab. A non-null id is used as a URI to open
     * LyricsPlayerActivity, after which this activity finishes.
     */
    @Override
    public void getContainerId(String id) {
        AppPreferences.setAgreedLicenseVer(this, AppPreferences.getLatestLicenseVer(this));
        AppPreferences.setAgreedPrivacyPolicyVer(this, AppPreferences.getPrivacyPolicyVer(this));
        AppPreferences.setAgreedPrivacyPolicyUrl(this, JmlUtil.getPrivacyPolicyUrl(this));
        // The license URL is written only when it differs from the stored one.
        if(!getString(R.string.license_url).equals(AppPreferences.getAgreedLicenseUrl(this))){
            AppPreferences.setAgreedLicenseUrl(this, getString(R.string.license_url));
        }
        AppPreferences.setTacAgreeAppVer(this, AndroidUtil.getAppVersionName(this));

        Log.d(getClass().getSimpleName(), "FlurryUtil.setLogEventEnable(true)");
        FlurryUtil.setLogEvents(true);

        // ランキング取得
        RankingTopFragment rankingInfo =  getRankingHelper();
        // The ranking fragment may not exist yet, in which case there is nothing to reload.
        if(rankingInfo != null){
            rankingInfo.reloadTab();
        }

        //歌詞表示
        if(id!= null){
            // The stored lyrics-player intent data is cleared before the launch.
            Intent i = new Intent(getApplicationContext(), LyricsPlayerActivity.class);
            i.setData(Uri.parse(id));
            AppPreferences.setLyricsPlayerActivityIntentData(getApplicationContext(), null);
            startActivity(i);
            finish();
        }
    }

    /**
     * Resets the agreed license version to -1, stops the player and turns logging off. It then
     * sets AppLicenseFragmentActivity.finishRequested and finishes. onResumeFragments clears that
     * flag again on any resume that has no pending license result.
     */
    @Override
    public void setupTabHost() {
        AppPreferences.setAgreedLicenseVer(this, -1L);
        if (musicPlayerService != null) {
            musicPlayerService.pause();
            musicPlayerService.stopSelf();
        }
        Log.d(getClass().getSimpleName(), "FlurryUtil.setLogEventEnable(false)");
        FlurryUtil.setLogEvents(false);
        AppLicenseFragmentActivity.finishRequested = true;

        finish();
    }

    /**
     * Reaches RankingTopFragment through the ranking tab's container. Returns null when the tab
     * does not exist or holds no fragment under that tag.
     */
    private RankingTopFragment getRankingHelper() {
        ContentTabFragment ranking = (ContentTabFragment) getFragment(R.id.tab_ranking);
        return ranking != null ? (RankingTopFragment) ranking.getFragmentByTag(RankingTopFragment.class.getSimpleName()) : null;
    }

    /**
     * Returns true while the user still has to agree, and false once everything matches. It is
     * called on many paths and changes state on each call: it may clear the stored license URL,
     * clears FLAG_NOT_TOUCHABLE while agreement is outstanding, and stops or starts analytics
     * tracking.
     */
    private boolean checkLicenseState() {
        boolean isAcceptable = true;

        String tacver = AppPreferences.getTacAgreeAppVer(this);
        // An empty or missing agreed app version clears the agreed license URL, which guarantees
        // the URL comparison below fails and agreement is asked for again.
        if (tacver == null || tacver.isEmpty()) {
            AppPreferences.setAgreedLicenseUrl(this, "");
        }
        // First reason to ask again: the agreed license URL differs from the current license_url
        // resource.
        if(!getString(R.string.license_url).equals(AppPreferences.getAgreedLicenseUrl(this))){
            isAcceptable = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            GoogleAnalyticsTracker.stopTracking();
        }else if(!JmlUtil.isSameSettingValue(this) || !JmlUtil.hasAcceptedPrivacyPolicy(this)){
            isAcceptable = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            GoogleAnalyticsTracker.stopTracking();
        }else{
            // Only this branch turns analytics tracking on.
            isAcceptable = false;
            GoogleAnalyticsTracker.startTracking();
        }

        return isAcceptable;
    }

    /**
     * Config callback from StartupMessageTask; redraws the ranking view if that fragment exists.
     */
    @Override
    public void onConfigDone() {
        RankingTopFragment rankingInfo =  getRankingHelper();
        if(rankingInfo != null){
            rankingInfo.refreshView();
        }
    }

    /**
     * Message callback from StartupMessageTask; refreshes the top info page inside the info tab
     * when it is present.
     */
    @Override
    public void onMessageDone() {
        TabFragment infoTab = getFragment(R.id.tab_info);

        if (infoTab != null && infoTab instanceof InfoFragment) {
            Fragment fragment = infoTab.getFragmentByTag(TopInfoFragment.class.getSimpleName());

            if (fragment != null && fragment instanceof TopInfoFragment) {
                ((TopInfoFragment)fragment).refresh();
            }
        }
    }

    /**
     * Routes a notification tap carried in the activity's intent. It runs only when the license is
     * accepted. Any exception is logged and swallowed. Afterwards the intent is set to null, so
     * the next resume does not handle the same notification again.
     */
    private void handlePushIntent(){
        try {
            if (checkLicenseState()){
                return;
            }
            Intent i = getIntent();
            if (i != null && i.getExtras() != null) {
                //push log
                DebugLog.logDebug("Firebase", "---");
                Bundle bundle = i.getExtras();
                // Every extra is logged, one key and value per line, between separator lines.
                for (String key : bundle.keySet()) {
                    DebugLog.logDebug("Firebase", "[" + key + "] : [" + bundle.get(key) +"]");
                }
                DebugLog.logDebug("Firebase", "---");

                //action判定
                String action = "";
                // The action comes from the "action" extra and falls back to the intent's own
                // action when that extra is missing or empty. With neither, it stays the empty
                // string and the switch takes the default branch.
                if(i.getExtras().containsKey("action") || i.getAction() != null) {
                    action = i.getExtras().getString("action");
                    if(action == null || action.isEmpty()){
                        action = i.getAction();
                    }
                }
                switch(action){
                    // A non-empty "message" extra is tracked as a notification open and shown in a
                    // plain dialog with an OK button and no other action.
                    case "PUSH_MESSAGE":
                        String message = null;
                        if(i.getExtras().containsKey("message") ){
                            message = i.getExtras().getString("message");
                        }

                        if(message != null && !message.isEmpty()){
                            trackPushEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationOpen, i.getExtras());
                            AlertDialog.Builder dialogBuilder;
                            dialogBuilder = new AlertDialog.Builder(this);
                            dialogBuilder.setMessage(message)
                                .setPositiveButton("OK",null)
                                .show();
                        }
                        break;
                    // A non-empty "url_scheme" extra is parsed as a URI. A "jml" scheme is routed
                    // by its host. http and https URLs are stored for display in the info tab.
                    // Other schemes are ignored.
                    case "PUSH_URL_SCHEME":
                        String url_scheme = null;
                        if(i.getExtras().containsKey("url_scheme") ){
                            url_scheme = i.getExtras().getString("url_scheme");
                        }
                        if(url_scheme != null && !url_scheme.isEmpty()){
                            Uri u = Uri.parse(url_scheme);
                            String scheme = u.getScheme();
                            if(scheme.equals("jml")){
                                String _action = u.getHost();

                                // "notice" stores the default help notice URL as the option
                                // notice, then relaunches this activity on the option tab with
                                // that URL as "WatchUrl".
                                if(_action.equals("notice")){
                                    trackPushEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationOpen, i.getExtras());
                                    String default_url = getString(R.string.url_help_notice);
                                    AppPreferences.setOptionNotice(getApplicationContext(), default_url);

                                    Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("InitialTabNumber", "option");
                                    intent.putExtra("WatchUrl", default_url);
                                    startActivity(intent);
                                }else if(_action.equals("showLyric")){
                                    String slc = null;
                                    if(i.getExtras().containsKey("slc")) {
                                        slc = i.getExtras().getString("slc");
                                    }
                                    if(slc != null && !slc.isEmpty()){
                                        trackPushEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationOpen, i.getExtras());
                                        String showLyricUrlPath = "xgi-js-jml://navigation?view=showLyric&slc=" + slc;


                                        Intent intent = new Intent(getApplicationContext(), LyricsPlayerActivity.class);
                                        intent.setData(Uri.parse(showLyricUrlPath));
                                        AppPreferences.setLyricsPlayerActivityIntentData(getApplicationContext(), null);
                                        startActivity(intent);
                                    }
                                }else if(_action.equals("showPushList")){

                                    String id = null;
                                    if(i.getExtras().containsKey("id")) {
                                        id = i.getExtras().getString("id");
                                    }
                                    if(id != null && !id.isEmpty()){
                                        trackPushEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationOpen, i.getExtras());

                                        String pushid = i.getExtras().containsKey("pushid") ? i.getExtras().getString("pushid") : "";
                                        AppPreferences.setPushNotificationPushId(getApplicationContext(), pushid);
                                        AppPreferences.setPushNotificationShowMode(getApplicationContext(), 1);
                                        AppPreferences.setPushNotificationListShowPushListId(getApplicationContext(), id);

                                        // When the list does not parse, a StartupMessageTask is
                                        // run. Its error callback retries the parse from the
                                        // stored list id and either opens the info tab or resets
                                        // the show mode to 0.
                                        Object rankingList = PushRegistration.parseRankingList(JmlApplication.getAppContext(), id);
                                        if(rankingList != null){
                                            Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("InitialTabNumber", "info");
                                            intent.putExtra("KEY_IS_PUSH_TAP", true);
                                            startActivity(intent);
                                        }else{
                                            // This task is created outside loadTask and never
                                            // cancelled by cancelLoadTask. It gets the current
                                            // activity set in onCreate.
                                            StartupMessageTask task = new StartupMessageTask(JmlApplication.getAppContext(), JmlApplication.getCurrentActivity());
                                            task.setErrorCallback(new StartupMessageTask.ErrorCallback() {
                                                @Override
                                                public void onError() {
                                                    String listId = AppPreferences.getPushNotificationListShowPushListId(JmlApplication.getAppContext());
                                                    Object rankingList = PushRegistration.parseRankingList(JmlApplication.getAppContext(), listId);
                                                    if(rankingList != null){
                                                        Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.putExtra("InitialTabNumber", "info");
                                                        intent.putExtra("KEY_IS_PUSH_TAP", true);
                                                        startActivity(intent);
                                                    }else {
                                                        AppPreferences.setPushNotificationShowMode(JmlApplication.getAppContext(), 0);
                                                    }
                                                }
                                            });

                                            task.execute();
                                        }

                                    }
                                }

                            }else if(scheme.equals("http") || scheme.equals("https")){
                                // Web notifications store show mode 2, the "title" extra (empty if
                                // absent) and the URL. The info tab is then reopened with the
                                // push-tap flag so InfoFragment can show the page.
                                trackPushEvent(GoogleAnalyticsTracker.TrackerEvent.TrackerEventPushNotificationOpen, i.getExtras());

                                String title = i.getExtras().containsKey("title") ? i.getExtras().getString("title") : "";
                                AppPreferences.setPushNotificationShowMode(getApplicationContext(), 2);
                                AppPreferences.setPushNotificationWebShowTitle(getApplicationContext(), title);
                                AppPreferences.setPushNotificationWebShowUrl(getApplicationContext(), url_scheme);

                                Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("InitialTabNumber", "info");
                                intent.putExtra("KEY_IS_PUSH_TAP", true);
                                startActivity(intent);
                            }
                        }
                        break;
                    // App-start notifications, and any other action, need nothing beyond the
                    // normal launch.
                    case "PUSH_APP_START":
                        default:
                        break;
                }
            }
        }catch(Exception e) {
            // Any exception in the routing above, e.g. a malformed URL scheme, is only logged. The
            // intent is still cleared below.
            DebugLog.logError("Firebase", e.toString());
        }
        //処理をしたらnullにしておく
        setIntent(null);
    }

    /**
     * Sends the analytics event with the "pushid" extra, or null when the bundle or key is absent.
     */
    private void trackPushEvent(GoogleAnalyticsTracker.TrackerEvent event, Bundle bundle) {
        String pushId = null;
        if(bundle != null) {
            pushId = bundle.containsKey("pushid") ? bundle.getString("pushid") : null;
        }
        GoogleAnalyticsTracker.sendPushEvent(event, pushId);
    }

    /**
     * Listens for the player's minus-one mode changes and restyles the title bar through
     * onPageRemoved.
     */
    private class MinusOneModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug(getClass().getSimpleName(), "PlayerServiceReceiver onReceive intent:" + intent);

            String action = intent.getAction();
            if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_MODE".equals(action)) {
                // Mode on maps to 101, which switches onPageRemoved to the "vo" style. Mode off,
                // or a missing extra, maps to 100 and the normal style.
                if (intent.getBooleanExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_MINUSONE_MODE", false)) {
                    onPageRemoved(101);
                } else {
                    onPageRemoved(100);
                }
            }
        }
    }
}

/*
 * Loads, caches and shows the lyrics for one lyric ID in one of four kinds: standard text, ruby
 * text, time-synced view and translation. setLyricsId first looks for parsed lyrics cached on the
 * JmlApplication under lyricsKey and otherwise calls downloadLyrics, which starts two loaders.
 * onResult parses their entries, caches the message, writes song metadata to the database and
 * shows it. selectLyricKind and showLyricsKind then choose the kind and switch between the
 * scrolling text and the sync view. The sync view asks getRenderTime for the time source index
 * plus offsetMs, which step buttons edit one click at a time or, while held after a long press,
 * through a polling thread. Layout and navigation changes go to a LyricsPlayerFragment parent, and
 * any LyricsPanelListener parent hears about shown lyrics and offset edits.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.banner.IndexProvider;
import jp.co.renbezo.jml.banner.StateListener;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.LyricLog;
import jp.co.renbezo.jml.data.LyricPositionRequest;
import jp.co.renbezo.jml.data.MessageContent;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.SongInfo;
import jp.co.renbezo.jml.data.LoadStatus;
import jp.co.renbezo.jml.db.LinkRecord;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.db.LyricSyncBgDb;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.loader.LyricSyncLoader;
import jp.co.renbezo.jml.loader.LyricsDetailLoader;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.LyricUtil;
import jp.co.renbezo.jml.util.SlideshowController;
import jp.co.renbezo.view.LyricSyncView;
import jp.co.renbezo.view.RenderTimeSource;

/**
 *
 * 歌詞パネルです。
 *
 * 歌詞情報を取得し表示します。<br>
 * 歌詞の種類の状態（選択する歌詞の種類）を保持します。<br>
 * オフセットを保持します。<br>
 *
 */
public class LyricsPanelFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, StateListener, MessageDialogFragment.MessageDialogListener, LyricsDetailLoader.LyricsDetailCallback, RenderTimeSource {
    /**
     * Step and flag for repeated offset changes while a step button is held: onLongClick sets
     * both, onTouch clears the flag on release, and the polling thread from startScrollThread
     * reads them every 200 ms.
     */
    private static class SeekState {
        private int offset = 0;
        private boolean seeking = false;
    }

    /**
     * Created in onCreate and set to null in onDestroy; every use checks for null, so calls after
     * onDestroy quietly skip loading.
     */
    private LyricsDetailLoader loaderHelper = null;
    /**
     * Parsed lyrics now loaded; null means none, which disables all four kind radios in
     * updateControls and lets onResult accept the next loader result.
     */
    private MessageContent currentLyrics = null;
    /**
     * Background image slideshow behind the sync view; created in onCreateView, set up from
     * preferences in onResume and released in onDestroyView.
     */
    private SlideshowController syncImages;
    private RadioGroup kindGroup;
    private View stdRadio;
    private View rubyRadio;
    private View syncRadio;
    private View transRadio;
    private View googleSearchContainer = null;
    private Button googleSearchButton = null;
    private ScrollView lyricScroll;
    private TextView lyricText;
    private View scrollDummy;
    private TextView noLyricText;
    private View controlStub;
    private View searchButton;
    private View releaseButton;
    private View autoLinkButton;
    private View reloadButton;
    private View playMusicButton;
    private View syncBackground;
    private LyricSyncView lyricSyncView;
    private View toolbarTiming;
    private TextView timeText;
    /**
     * Registered with the parent through addLayoutView in bindViews and unregistered in
     * onDestroyView.
     */
    private View dummyFunctionsPanel;
    /**
     * Time source read by getRenderTime; while it is null the render time is -1.
     */
    private IndexProvider lyricsSource;
    /**
     * Key under which parsed lyrics are cached on the JmlApplication; built in onCreate so that
     * panels under different parents use different cache slots.
     */
    private String lyricsKey;
    /**
     * Gates the search, release, auto link and play music buttons in updateControls; the reload
     * button ignores it.
     */
    private boolean panelEnabled = true;
    /**
     * Link panel state to restore when onVisibilityChanged(false) runs: 1 shows the link panel, 2
     * hides it, 0 restores nothing.
     */
    private int restoreMode = 0;
    /**
     * -1 until getDisplayMode first reads the fragment arguments; after that the cached value is
     * returned.
     */
    private int displayModeCache = -1;
    private SeekState seekState = new SeekState();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment;
     * offset steps from the polling thread and sync view show or hide are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Set under the fragment monitor in onPause; the polling thread leaves its loop when it sees
     * true and clears the flag again.
     */
    private boolean paused = false;
    /**
     * Only the thread stored here keeps looping; startScrollThread overwrites it, and an older
     * thread breaks out on its next check.
     */
    private volatile Thread scrollThread = null;
    /**
     * Toggled by taps on the lyric text; while true updateControls hides the player panel and
     * shows the tap overlay.
     */
    private boolean syncEditing = false; // 同期編集状態の保持：true→同期編集の状態
    // 歌詞ファイルの状態格納
    private long lyricsId = -1L;
    /**
     * Kind last passed to showLyricsKind, 99 before the first call; used to save the outgoing
     * scroll position and by setSyncTrackingActive.
     */
    private int currentKind = 99;
    /**
     * Scroll positions per text kind, restored when that kind is shown again and reset to 0 in
     * resetLyrics; the sync kind keeps none.
     */
    private int stdScrollY = 0;
    private int rubyScrollY = 0;
    private int transScrollY = 0;
    /**
     * While true the timing toolbar is visible, only the sync radio can be enabled, and taps on
     * the sync background do not restart editing.
     */
    private AtomicBoolean editing = new AtomicBoolean(false); // オフセット編集状態の保持
    /**
     * Gets either a kind number from currentKind or a radio view ID from preferences or
     * R.id.radio_std; the restore switch in selectLyricKind matches only 1, 2 and 3, and any other
     * value falls back to standard.
     */
    private int savedKind = 99; // 退避中の歌詞種別
    /**
     * Also ensures each change of displayed kind is written to the life log only once; resetLyrics
     * sets it back to 99 so the next display logs again.
     */
    private int shownKind = 99; // 現在表示中のタイプ:99以外は0：標準、1：ルビ、2：同期、3：翻訳、10：同期フルスクリーン

    // 同期歌詞コントロール格納
    private int offsetMs = 0;
    /**
     * Stored by every setOffset call; cancelEditing reads getSyncCount from it to restore the
     * offset, or uses 0 when it is null.
     */
    private LyricSyncLoader syncLoader = null;
    private final int initialKind = 0;
    protected static final String LYRICS_DATA_KEY = "jp.co.renbezo.jml.fragment.LyricsPanelFragment.LYRICS_DATA_KEY";
    /**
     * Per-track flags telling whether the sync drawable is wanted; updateSyncDrawable shows the
     * sync view only while every recorded flag is true.
     */
    private SparseBooleanArray displayedKinds = new SparseBooleanArray();

    /**
     * Per-track readiness flags read by allSyncTracksEnabled, which treats an empty array as all
     * ready.
     */
    private SparseBooleanArray readyKinds = new SparseBooleanArray();
    /**
     * True between onCreateView and onDestroyView; setLyricsId records an ID without loading while
     * it is false, and onCreateView replays that ID.
     */
    private boolean viewCreated;

    /**
     * Tag of the release confirmation dialog; it keeps a second copy from being shown and
     * identifies the dialog in onPositive.
     */
    private static final String DIALOG_LINK_RELEASE = "DIALOG_LINK_RELEASE";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them from
     * saved state.
     */
    public LyricsPanelFragment() {
        // Default constructor.
    }

    /**
     * 親フラグメントに対するコールバックリスナーです。
     */
    interface LyricsPanelListener {
        /**
         * 歌詞データが表示された時に通知されます。
         * <p>引数：表示された歌詞の情報</p>
         */
        void onLyricsShown(SongInfo song);

        /**
         * オフセット値を通知します。
         * <p>引数：offset：オフセット（単位：mS）</p>
         */
        void onOffsetChanged(int offset);

        /**
         * オフセットが確定された通知を受けとります。
         * <p>引数：lyricsId：歌詞ID</p>
         * <p>引数：offset：オフセット（単位：mS）</p>
         */
        void onOffsetCommitted(long lyricsId, int offset);

        /**
         * Panelがオフセット編集モードに変化したタイミングで通知します。<br>
         * <p>引数：true=編集開始、false=編集終了</p>
         */
        void onEditingChanged(boolean editing);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // lyricsKey is derived only when arguments are present; without arguments it stays the
        // bare LYRICS_DATA_KEY set below.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            StringBuilder key = new StringBuilder(LYRICS_DATA_KEY);
            Fragment parent = getParentFragment();
            // The parent's view ID keeps caches apart; a LyricsPlayerFragment parent with ID 5
            // gives "…LYRICS_DATA_KEY:5", any other parent gives "…LYRICS_DATA_KEY:0".
            if (parent != null && parent instanceof LyricsPlayerFragment) {
                key.append(":").append(parent.getId());
            } else {
                key.append(":0");
            }
            lyricsKey = key.toString();
        }
        if (lyricsKey == null) {
            lyricsKey = LYRICS_DATA_KEY;
        }
        // The loader helper reports back through onResult and onError on this fragment.
        loaderHelper = new LyricsDetailLoader(this, getLoaderManager(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lyrics_panel, container, false);
        // bindViews must run first: it fills every view field that the slideshow setup and
        // setLyricsId below rely on.
        bindViews(view);
        ImageView imageFront = (ImageView) view.findViewById(R.id.imageView_lyricsync_front);
        ImageView imageBack = (ImageView) view.findViewById(R.id.imageView_lyricsync_back);
        syncImages = new SlideshowController(JmlApplication.getAppContext(), imageFront, imageBack);

        Fragment parent = getParentFragment();
        // Registers for onVisibilityChanged and onEnabledChanged callbacks from the parent.
        if (parent instanceof LyricsPlayerFragment) {
            ((LyricsPlayerFragment) parent).addStateListener(this);
        }
        // Must be set before the replay below, because setLyricsId only loads or shows an error
        // while viewCreated is true.
        viewCreated = true;
        // Replays an ID set while no view existed: IDs of 0 or more load, -9999 shows its no-data
        // message, and -1 is skipped. Because the ID is unchanged, setLyricsId does not reset the
        // state.
        if (-1L < lyricsId || -9999L == lyricsId) {
            setLyricsId(lyricsId);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first so the radio enable states match currentLyrics before the radio is checked
        // below.
        updateControls();
        Fragment parent = getParentFragment();
        if (parent instanceof LyricsPlayerFragment) {
            String path = ((LyricsPlayerFragment) parent).getActivePlayItem();
            syncImages.setImagePath(path);
        }
        if (kindGroup != null) {
            // Re-checks the radio for the kind last shown; 10 (full-screen sync) maps to the sync
            // radio, and 99 or any unknown value falls to standard.
            switch (shownKind) {
                case 1:
                    kindGroup.check(R.id.radio_ruby);
                    updateSyncDrawable(0, false);
                    break;
                case 2:
                case 10:
                    kindGroup.check(R.id.radio_sync);
                    updateSyncDrawable(0, true);
                    break;
                case 3:
                    kindGroup.check(R.id.radio_trans);
                    updateSyncDrawable(0, false);
                    break;
                default:
                case 0:
                    kindGroup.check(R.id.radio_std);
                    updateSyncDrawable(0, false);
                    break;
            }
        }
        // Cleared before the new thread starts so a stale pause flag cannot stop it on its first
        // check. An older thread that is still sleeping exits because scrollThread no longer
        // points to it.
        paused = false;
        startScrollThread();
        // 各種SlideShow
        if (syncImages != null) {
            // With switching turned off the interval is 0.
            if (AppPreferences.getLsBackgroundSwitch(JmlApplication.getAppContext())) {
                syncImages.setIntervalMs(AppPreferences.getLsBackgroundSwitchInterval(JmlApplication.getAppContext()));
            } else {
                syncImages.setIntervalMs(0);
            }
            syncImages.setSlideshowMode(AppPreferences.getLsBackgroundPriority(JmlApplication.getAppContext()));
            syncImages.setAlphaFull(AppPreferences.getLsBackgroundAlpha(JmlApplication.getAppContext()));
            // With the opacity preference on, the dimmed alpha is fully opaque (0xFF); otherwise
            // dimming uses the same alpha as full display.
            if (AppPreferences.getLsBackgroundOpacity(JmlApplication.getAppContext())) {
                syncImages.setAlphaDim(0xFF);
            } else {
                syncImages.setAlphaDim(AppPreferences.getLsBackgroundAlpha(JmlApplication.getAppContext()));
            }
            syncImages.setAnimationType(AppPreferences.getLsBackgroundSwitchEffect(JmlApplication.getAppContext()));
            syncImages.setShuffle(AppPreferences.getLsBackgroundRandom(JmlApplication.getAppContext()));
            // The background playlist is read from the database again on every resume, so changes
            // made elsewhere take effect here.
            List<LinkRecord> playlist = new LyricSyncBgDb(JmlApplication.getAppContext()).getAll();
            syncImages.setPlaylist(playlist);
            syncImages.setMode(AppPreferences.getLsBackgroundSetting(JmlApplication.getAppContext()));
        }
        if (lyricSyncView != null) {
            lyricSyncView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any pending download, so a result for this panel is not delivered while it is
        // paused.
        stopLyricsLoader();
        if (lyricSyncView != null) {
            lyricSyncView.onPause();
        }
        // Marks track 0 as not needing the drawable, which hides the sync view until showSyncView
        // or onResume asks for it again.
        updateSyncDrawable(0, false);
        // Locks the fragment, the same monitor the polling thread takes for its exit check, so the
        // thread sees the flag and leaves its loop.
        synchronized (this) {
            paused = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first so a setLyricsId call during teardown only records the ID.
        viewCreated = false;
        // Listener removal and field clearing run only while the root view can still be obtained.
        View router = getView();
        if (router != null) {
            if (stdRadio != null) {
                stdRadio.setOnClickListener(null);
                stdRadio = null;
            }
            if (rubyRadio != null) {
                rubyRadio.setOnClickListener(null);
                rubyRadio = null;
            }
            if (syncRadio != null) {
                syncRadio.setOnClickListener(null);
                syncRadio = null;
            }
            if (transRadio != null) {
                transRadio.setOnClickListener(null);
                transRadio = null;
            }
            if (kindGroup != null) {
                kindGroup = null;
            }
            if (googleSearchContainer != null) {
                googleSearchContainer = null;
            }
            if (googleSearchButton != null) {
                googleSearchButton.setOnClickListener(null);
                googleSearchButton = null;
            }
            if (syncBackground != null) {
                syncBackground.setOnClickListener(null);
                // Removes the global layout listener added in bindViews so onGlobalLayout stops
                // reaching the parent.
                AndroidUtil.removeLayoutListener(syncBackground.getViewTreeObserver(), this);
                syncBackground = null;
            }
            if (lyricText != null) {
                lyricText.setOnClickListener(null);
                lyricText = null;
            }
            if (searchButton != null) {
                searchButton.setOnClickListener(null);
                searchButton = null;
            }
            if (releaseButton != null) {
                releaseButton.setOnClickListener(null);
                releaseButton = null;
            }
            if (autoLinkButton != null) {
                autoLinkButton.setOnClickListener(null);
                autoLinkButton = null;
            }
            // Buttons not kept in fields are looked up again from the root to detach their
            // listeners.
            View requestButton = router.findViewById(R.id.button_lyric_request);
            if (requestButton != null) {
                requestButton.setOnClickListener(null);
            }
            if (reloadButton != null) {
                reloadButton.setOnClickListener(null);
                reloadButton = null;
            }
            if (playMusicButton != null) {
                playMusicButton.setOnClickListener(null);
                playMusicButton = null;
            }

            View prevMButton = router.findViewById(R.id.button_prev_m);
            if (prevMButton != null) {
                prevMButton.setOnClickListener(null);
                prevMButton.setOnLongClickListener(null);
                prevMButton.setOnTouchListener(null);
            }
            View prevSButton = router.findViewById(R.id.button_prev_s);
            if (prevSButton != null) {
                prevSButton.setOnClickListener(null);
                prevSButton.setOnLongClickListener(null);
                prevSButton.setOnTouchListener(null);
            }
            View nextSButton = router.findViewById(R.id.button_next_s);
            if (nextSButton != null) {
                nextSButton.setOnClickListener(null);
                nextSButton.setOnLongClickListener(null);
                nextSButton.setOnTouchListener(null);
            }
            View nextMButton = router.findViewById(R.id.button_next_m);
            if (nextMButton != null) {
                nextMButton.setOnClickListener(null);
                nextMButton.setOnLongClickListener(null);
                nextMButton.setOnTouchListener(null);
            }
            View finishButton = router.findViewById(R.id.button_finish);
            if (finishButton != null) {
                finishButton.setOnClickListener(null);
            }
            View cancelButton = router.findViewById(R.id.button_cancel);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(null);
            }
            if (scrollDummy != null) {
                scrollDummy.setOnClickListener(null);
                scrollDummy = null;
            }

            // 機能パネルの登録解除
            Fragment parent = getParentFragment();
            // Undoes the addLayoutView call from bindViews.
            if (parent instanceof LyricsPlayerFragment && dummyFunctionsPanel != null) {
                ((LyricsPlayerFragment) parent).removeLayoutView(dummyFunctionsPanel);
                dummyFunctionsPanel = null;
            }
        }

        // The slideshow and sync view are released even when the root view is unavailable.
        if (syncImages != null) {
            syncImages.release();
            syncImages = null;
        }
        if (lyricSyncView != null) {
            // The draw interface is cleared first so the view stops calling getRenderTime during
            // and after its release.
            lyricSyncView.setLyricSyncDrawInterface(null);
            lyricSyncView.clearLyricSyncData();
            lyricSyncView.release();
            lyricSyncView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader helper is dropped here, and the null checks in stopLyricsLoader, onResult and
        // downloadLyrics then skip it.
        loaderHelper = null;
        lyricsSource = null;
    }

    /**
     *
     * 各機能領域をInflaterします。
     *
     */
    private void bindViews(View view) {
        kindGroup = (RadioGroup) view.findViewById(R.id.radioGroup_lyrickind);
        // The radio group is dereferenced without a check, so the layout must contain it; the
        // radios are looked up inside it.
        stdRadio = kindGroup.findViewById(R.id.radio_std);
        if (stdRadio != null) {
            stdRadio.setOnClickListener(this);
        }
        rubyRadio = kindGroup.findViewById(R.id.radio_ruby);
        if (rubyRadio != null) {
            rubyRadio.setOnClickListener(this);
        }
        syncRadio = kindGroup.findViewById(R.id.radio_sync);
        if (syncRadio != null) {
            syncRadio.setOnClickListener(this);
        }
        transRadio = kindGroup.findViewById(R.id.radio_trans);
        if (transRadio != null) {
            transRadio.setOnClickListener(this);
        }

        googleSearchContainer = view.findViewById(R.id.include_google_search);
        googleSearchButton = (Button) view.findViewById(R.id.button_google_search);
        if (googleSearchButton != null) {
            googleSearchButton.setOnClickListener(this);
            // Text width is estimated as text size times character count. Example: short side
            // 1080, text size 40 with 10 characters gives 400, icon width 60; half the free space
            // is (1080 - 400 - 60) / 2 = 310, so the drawable padding is -(310 - 120) = -190 and
            // the left padding is 310 - 40 = 270.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            float actualWidth = googleSearchButton.getTextSize() * googleSearchButton.getText().length();
            float icWidth = BitmapFactory.decodeResource(getResources(), R.drawable.a_btnicon_lyric_wsearch_01).getWidth();
            int delta = (int) (((screenWidth - actualWidth - icWidth) / 2.0f) - (icWidth * 2.0f));
            googleSearchButton.setCompoundDrawablePadding(-delta);
            int leftPadding = (int) ((screenWidth - actualWidth - icWidth) / 2.0f - icWidth / 1.5);
            googleSearchButton.setPadding(leftPadding, 0, 0, 0);
        }

        syncBackground = view.findViewById(R.id.layout_lyricsync_bg);
        if (syncBackground != null) {
            syncBackground.setOnClickListener(this);
            // Each layout pass then calls onGlobalLayout to update the parent's timing tutorial.
            syncBackground.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        // lyricSyncViewの初期化
        lyricSyncView = (LyricSyncView) view.findViewById(R.id.lyricsync);
        // The sync view pulls its playback time from getRenderTime through this interface.
        lyricSyncView.setLyricSyncDrawInterface(this);
        // Must follow the lyricSyncView lookup because resizeSyncView edits its layout params.
        resizeSyncView(false);

        lyricScroll = (ScrollView) view.findViewById(R.id.scroll_lyric);
        lyricText = (TextView) view.findViewById(R.id.text_lyric);
        if (lyricText != null) {
            lyricText.setOnClickListener(this);
        }
        scrollDummy = view.findViewById(R.id.view_scroll_dummy);
        if (scrollDummy != null) {
            scrollDummy.setOnClickListener(this);
        }
        noLyricText = (TextView) view.findViewById(R.id.text_no_lyric);
        // Exactly one control stub is inflated by display mode (1, 2, 3 to 5, or anything else),
        // so buttons that exist only in the other stubs come back null below and get no listeners.
        switch (getDisplayMode()) {
            case 1:
                controlStub = ((ViewStub) view.findViewById(R.id.stub_lyric_control_player)).inflate();
                break;
            case 2:
                controlStub = ((ViewStub) view.findViewById(R.id.stub_decide_link)).inflate();
                break;
            case 3:
            case 4:
            case 5:
                controlStub = ((ViewStub) view.findViewById(R.id.stub_lyric_control_interaction)).inflate();
                break;
            default:
                controlStub = ((ViewStub) view.findViewById(R.id.stub_lyric_control_display)).inflate();
                break;
        }

        searchButton = view.findViewById(R.id.button_lyric_search);
        if (searchButton != null) {
            searchButton.setOnClickListener(this);
        }
        releaseButton = view.findViewById(R.id.button_lyric_release);
        if (releaseButton != null) {
            releaseButton.setOnClickListener(this);
        }
        autoLinkButton = view.findViewById(R.id.button_lyric_auto_link);
        if (autoLinkButton != null) {
            autoLinkButton.setOnClickListener(this);
        }
        View requestButton = view.findViewById(R.id.button_lyric_request);
        if (requestButton != null) {
            requestButton.setOnClickListener(this);
        }
        reloadButton = view.findViewById(R.id.button_lyric_reload);
        if (reloadButton != null) {
            reloadButton.setOnClickListener(this);
        }
        playMusicButton = view.findViewById(R.id.button_link_play_music);
        if (playMusicButton != null) {
            playMusicButton.setOnClickListener(this);
        }

        toolbarTiming = view.findViewById(R.id.linearLayout_toolBar_timing_set);

        timeText = (TextView) view.findViewById(R.id.textView_setTime);

        // Each step button gets all three listeners: a click steps once, a long click starts
        // repeated stepping, and the touch listener stops it on release.
        View prevMButton = view.findViewById(R.id.button_prev_m);
        if (prevMButton != null) {
            prevMButton.setOnClickListener(this);
            prevMButton.setOnLongClickListener(this);
            prevMButton.setOnTouchListener(this);
        }
        View prevSButton = view.findViewById(R.id.button_prev_s);
        if (prevSButton != null) {
            prevSButton.setOnClickListener(this);
            prevSButton.setOnLongClickListener(this);
            prevSButton.setOnTouchListener(this);
        }
        View nextSButton = view.findViewById(R.id.button_next_s);
        if (nextSButton != null) {
            nextSButton.setOnClickListener(this);
            nextSButton.setOnLongClickListener(this);
            nextSButton.setOnTouchListener(this);
        }
        View nextMButton = view.findViewById(R.id.button_next_m);
        if (nextMButton != null) {
            nextMButton.setOnClickListener(this);
            nextMButton.setOnLongClickListener(this);
            nextMButton.setOnTouchListener(this);
        }
        View finishButton = view.findViewById(R.id.button_finish);
        if (finishButton != null) {
            finishButton.setOnClickListener(this);
        }
        View cancelButton = view.findViewById(R.id.button_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        dummyFunctionsPanel = view.findViewById(R.id.dummy_functions_panel);
        if (dummyFunctionsPanel != null) {
            Fragment parent = getParentFragment();
            if (parent instanceof LyricsPlayerFragment) {
                ((LyricsPlayerFragment) parent).addLayoutView(dummyFunctionsPanel);
            }
        }
    }

    /**
     * Shows the parent's timing tutorial only while the sync background is visible and the parent
     * is in YouTube mode; this runs on every layout pass of the sync background.
     */
    @Override
    public void onGlobalLayout() {
        Fragment parent = getParentFragment();
        if (parent instanceof LyricsPlayerFragment) {
            if (syncBackground != null && syncBackground.getVisibility() == View.VISIBLE
                    && ((LyricsPlayerFragment) parent).isYouTubeMode()) {
                ((LyricsPlayerFragment) parent).setTimingTutorialVisible(true);
            } else {
                ((LyricsPlayerFragment) parent).setTimingTutorialVisible(false);
            }
        }
    }

    /**
     * Reads "KEY_DISPLAY_MODE" once, defaulting to 0 with no arguments or no such key; argument
     * changes after the first call are not seen.
     */
    public int getDisplayMode() {
        if (displayModeCache < 0) {
            Bundle args = getArguments();
            if (args == null) {
                displayModeCache = 0;
            } else {
                displayModeCache = args.getInt("KEY_DISPLAY_MODE", 0);
            }
        }
        return displayModeCache;
    }

    public void setGoogleSearchVisible(boolean visible) {
        // Does nothing before bindViews or after onDestroyView, when the container field is null.
        if (googleSearchContainer != null) {
            if (visible) {
                googleSearchContainer.setVisibility(View.VISIBLE);
            } else {
                googleSearchContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view ID of every wired button, radio and tap area.
        switch (v.getId()) {
            // Step buttons move the offset by 300 (m) or 100 (s) ms. Example: starting at 0,
            // next_m then prev_s gives 300 - 100 = 200 ms, which also goes to the time label.
            case R.id.button_prev_m:
                offsetMs -= 300;
                applyOffset(offsetMs);
                break;
            case R.id.button_prev_s:
                offsetMs -= 100;
                applyOffset(offsetMs);
                break;
            case R.id.button_next_m:
                offsetMs += 300;
                applyOffset(offsetMs);
                break;
            case R.id.button_next_s:
                offsetMs += 100;
                applyOffset(offsetMs);
                break;
            // Ends editing and then tells the listener in order: editing ended, the final offset,
            // and the offset committed for the current lyricsId.
            case R.id.button_finish: {
                editing.set(false);
                updateControls();
                Fragment parent = getParentFragment();
                if (parent instanceof LyricsPanelListener) {
                    ((LyricsPanelListener) parent).onEditingChanged(false);
                    ((LyricsPanelListener) parent).onOffsetChanged(offsetMs);
                    ((LyricsPanelListener) parent).onOffsetCommitted(lyricsId, offsetMs);
                }
            }
            break;
            case R.id.button_cancel: {
                // Restores the offset from the sync loader and leaves editing without committing.
                cancelEditing();
            }
            break;

            case R.id.button_google_search: {
                Fragment parent = getParentFragment();
                if (parent instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment) parent).setLinkPanelVisible(true, true);
                }
                break;
            }
            case R.id.button_link_play_music: {
                Fragment frag = getParentFragment();
                if (frag instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment) frag).openSelectedLink();
                }
                break;
            }
            case R.id.button_lyric_auto_link: {
                Fragment targetFrag = getParentFragment();
                if (targetFrag instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment) targetFrag).refreshLinks();
                }
                break;
            }
            // The dialog is shown only when the parent has a current music item and no dialog with
            // this tag exists yet.
            case R.id.button_lyric_release: {
                Fragment targetFragment = getParentFragment();
                if (targetFragment instanceof LyricsPlayerFragment) {
                    MusicQueries.MusicItem music = ((LyricsPlayerFragment) targetFragment).getCurrentMusicItem();
                    if (music != null) {
                        FragmentManager fm = getChildFragmentManager();
                        Fragment dialog = fm.findFragmentByTag(DIALOG_LINK_RELEASE);
                        if (dialog == null) {
                            String message = JmlApplication.getAppContext().getString(
                                    R.string.dialog_text_lyric_release,
                                    music.getTitle());
                            // Path により判断を行う。
                            MessageDialogFragment df = MessageDialogFragment.newInstance(JmlApplication.getAppContext().getString(R.string.msg_lyric_release), message);
                            // The music path is stored in the dialog arguments so that onPositive
                            // can read it even after the dialog is recreated.
                            df.getArguments().putString("DIALOG_KEY_MUSIC_PATH", music.getPath());
                            df.setListener(this);
                            df.show(fm, DIALOG_LINK_RELEASE);
                        }
                    }
                }
            }
            break;
            // Re-downloads the current lyricsId; the two text views are used without null checks,
            // so this needs a bound view.
            case R.id.button_lyric_reload:
                noLyricText.setVisibility(View.GONE);
                lyricText.setVisibility(View.VISIBLE);
                downloadLyrics(lyricsId);
                break;
            case R.id.button_lyric_search: {
                Fragment fragment = getParentFragment();
                if (fragment instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment) fragment).showSearchResults();
                }
                break;
            }
            case R.id.button_lyric_request: {
                Fragment frg = getParentFragment();
                if (frg instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment) frg).searchWeb();
                }
                break;
            }
            // In display mode 1 the choice is saved as the radio view ID, which selectLyricKind
            // later reads back to pick the initial kind.
            case R.id.radio_std: {
                if (1 == getDisplayMode()) {
                    AppPreferences.setLyricMode(JmlApplication.getAppContext(), R.id.radio_std);
                }
                showLyricsKind(0, currentLyrics);
            }
            break;
            case R.id.radio_ruby: {
                if (1 == getDisplayMode()) {
                    AppPreferences.setLyricMode(JmlApplication.getAppContext(), R.id.radio_ruby);
                }
                showLyricsKind(1, currentLyrics);
            }
            break;
            case R.id.radio_sync: {
                // Choosing the sync kind leaves the sync edit state first, so the player panel and
                // functions panel reappear.
                if (syncEditing) {
                    syncEditing = false;
                    updateControls();
                }
                if (1 == getDisplayMode()) {
                    AppPreferences.setLyricMode(JmlApplication.getAppContext(), R.id.radio_sync);
                }
                showLyricsKind(2, currentLyrics);
            }
            break;
            case R.id.radio_trans: {
                if (1 == getDisplayMode()) {
                    AppPreferences.setLyricMode(JmlApplication.getAppContext(), R.id.radio_trans);
                }
                showLyricsKind(3, currentLyrics);
            }
            break;
            case R.id.text_lyric:
            case R.id.view_scroll_dummy: {
                // 同期編集開始／終了のトグル
                toggleEditing();
            }
            break;
            case R.id.layout_lyricsync_bg: {
                // Offset editing starts from a background tap only when not already editing, the
                // parent is not in full-screen sync, and it has an active play item.
                if (!editing.get()) {
                    Fragment frg = getParentFragment();
                    if (frg instanceof LyricsPlayerFragment
                            && !((LyricsPlayerFragment) frg).isLyricSyncFullScreen()
                            && ((LyricsPlayerFragment) frg).getActivePlayItem() != null) {
                        startEditing();
                    }
                }
            }
            break;
            default:
                break;
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Only the four step buttons start repeated stepping; the step is negative for the prev
        // buttons. Returning false leaves the long press unconsumed, so the button still fires
        // onClick on release and adds one more single step.
        switch (v.getId()) {
            case R.id.button_prev_m:
                seekState.offset = -300;
                seekState.seeking = true;
                break;
            case R.id.button_prev_s:
                seekState.offset = -100;
                seekState.seeking = true;
                break;
            case R.id.button_next_m:
                seekState.offset = 300;
                seekState.seeking = true;
                break;
            case R.id.button_next_s:
                seekState.offset = 100;
                seekState.seeking = true;
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are observed only while repeated stepping runs; release or cancel stops it.
        // Returning false lets the button keep its own click and long-click handling.
        if (seekState.seeking) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DebugLog.logVerbose(getClass().getSimpleName(), "touch down");
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    DebugLog.logVerbose(getClass().getSimpleName(), "touch up");
                    seekState.seeking = false;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onResult(LoadStatus result) {
        // A result is taken only when it is ready and no lyrics are loaded; downloadLyrics clears
        // currentLyrics, so a late or duplicate result for lyrics already present is ignored.
        if (result != null && result.isReady() && currentLyrics == null) {
            // A null parse result skips the caching, the database update and the display, but
            // still clears progress and releases the result below.
            MessageContent message = LyricUtil.parseLyricData(result.getEntries());
            if (message != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    Application application = activity.getApplication();
                    // Caches the parsed message under lyricsKey so that setLyricsId can show the
                    // same ID again without downloading.
                    if (application instanceof JmlApplication) {
                        ((JmlApplication) application).putExtra(lyricsKey, message);
                    }
                }
                SongInfo data = message.getInfo();
                LyricsDBManager manager = new LyricsDBManager(JmlApplication.getAppContext());
                // Writes the song's metadata and its kind flags to the local database; the album
                // comes from the first element, so at least one album entry is expected.
                manager.updateLyrics(new LyricSegment.LyricSongBuilder(data.getLyricId())
                        .setTitle(data.getTitle())
                        .setArtist(data.getArtist())
                        .setTitleKana(data.getTitleKana())
                        .setArtistKana(data.getArtistKana())
                        .setAlbum(data.getAlbums()[0])
                        .setTieUp(data.getTieup())
                        .setHasRuby(data.hasRuby())
                        .setHasTrans(data.hasTrans())
                        .setHasSync(data.hasSync())
                        .build());
                // A result whose ID no longer matches the requested lyricsId is cached and stored
                // but not shown; setLyricsId's cache check compares IDs for the same reason.
                if (data.getLyricId() == lyricsId) {
                    showLyricsData(message);
                }
            }
            // Set even when the message was not shown, so later results are refused until the next
            // download clears it.
            currentLyrics = message;
            if (loaderHelper != null) {
                loaderHelper.releaseResult();
            }
            Fragment parent = getParentFragment();
            if (parent instanceof LyricsPlayerFragment) {
                ((LyricsPlayerFragment) parent).setProgressVisible(false);
            }
        }
    }

    @Override
    public void onError(int code) {
        // Every loader error goes to showLoadError, whose codes -1, -2 and -3 pick the message
        // text.
        showLoadError(code);
    }

    /**
     * Starts a polling thread that wakes every 200 ms and, while seekState.seeking is set, posts
     * one offset step to the handler. Example: held on next_m for one second after the long press
     * gives about 5 ticks of 300, roughly +1500 ms.
     */
    private void startScrollThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        // An interruption is only logged; the loop goes on and checks its exit
                        // conditions as usual.
                        Log.e(getClass().getSimpleName(), e.toString());
                    }
                    // Inside the Runnable, `this` is the Runnable itself, so this lock is separate
                    // from the fragment monitor used by onPause.
                    synchronized (this) {
                        if (seekState.seeking) {
                            // The step runs on the handler's thread because it updates offsetMs
                            // and the time label view.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    offsetMs += seekState.offset;
                                    applyOffset(offsetMs);
                                }
                            });
                        }
                    }
                    // The fragment monitor, shared with onPause, guards the paused flag.
                    synchronized (LyricsPanelFragment.this) {
                        // Exits once a newer thread has been started in its place.
                        if (scrollThread != Thread.currentThread()) {
                            break;
                        }
                        // The pause flag is consumed here so a later startScrollThread does not
                        // see it.
                        if (paused) {
                            paused = false;
                            break;
                        }
                    }
                }
            }
        });
        scrollThread = thread;
        thread.start();
    }

    /**
     *
     * 歌詞領域のタップでコントロールの表示状態を切り替えます。
     *
     */
    private void toggleEditing() {
        // The sync edit state can turn on only when the parent is a LyricsPlayerFragment that
        // reports isNotYouTube; otherwise the toggle always sets it to false.
        Fragment parent = getParentFragment();
        syncEditing = parent instanceof LyricsPlayerFragment && ((LyricsPlayerFragment) parent).isNotYouTube() && !syncEditing;
        updateControls();
    }

    public void stopLyricsLoader() {
        if (loaderHelper != null) {
            loaderHelper.cancelLoaders();
        }
    }

    public void resetLyrics() {
        // Also clears the cached ID check target, so setLyricsId must assign the new ID after
        // calling this.
        lyricsId = -1;
        currentLyrics = null;
        if (lyricText != null) {
            lyricText.setText("");
        }
        if (lyricSyncView != null) {
            lyricSyncView.clearLyricSyncData();
        }
        updateSyncDrawable(0, false);
        // 99 makes the next display of any kind write its life log entry again.
        shownKind = 99;
        Fragment parent = getParentFragment();
        // In full-screen sync the displayed kind is left alone; otherwise the view falls back to
        // an empty standard text.
        if (!(parent instanceof LyricsPlayerFragment)
                || !((LyricsPlayerFragment) parent).isLyricSyncFullScreen()) {
            showLyricsKind(0, null);
        }
        if (parent instanceof LyricsPlayerFragment) {
            restoreMode = 0;
            ((LyricsPlayerFragment) parent).hideGoogleSearch();
        }
        // Each kind starts the next lyrics at the top.
        stdScrollY = 0;
        rubyScrollY = 0;
        transScrollY = 0;
        if (noLyricText != null) {
            noLyricText.setText("");
        }
        // The offset is kept as it is; this only refreshes the time label and keeps the stored
        // sync loader.
        applyOffset(offsetMs);
        editing.set(false);
        // updateControls touches views, so it runs only while a view exists.
        if (getView() != null) {
            updateControls();
        }
        if (parent instanceof LyricsPanelListener) {
            ((LyricsPanelListener) parent).onEditingChanged(false);
        }
    }

    /**
     * コントロールの状態を更新します。
     */
    private void updateControls() {
        // The body runs only under a LyricsPlayerFragment parent; with any other parent the
        // controls keep their current state.
        Fragment parent = getParentFragment();
        if (parent instanceof LyricsPlayerFragment) {
            LyricsPlayerFragment parentFrg = (LyricsPlayerFragment) parent;
            // 選択ボタンの可用性
            if (stdRadio != null && rubyRadio != null && syncRadio != null && transRadio != null) {
                // With no lyrics every kind radio is disabled and the background is not dimmed.
                if (currentLyrics == null) {
                    stdRadio.setEnabled(false);
                    rubyRadio.setEnabled(false);
                    syncRadio.setEnabled(false);
                    transRadio.setEnabled(false);
                    // 画像の暗幕を外す
                    if (syncImages != null) {
                        syncImages.setDimmed(false);
                    }
                } else {
                    SongInfo info = currentLyrics.getInfo();
                    // While editing, only the sync radio may be enabled, and only when sync data
                    // exists, the display category is not 0 and every sync track is ready.
                    if (editing.get()) {
                        stdRadio.setEnabled(false);
                        rubyRadio.setEnabled(false);
                        syncRadio.setEnabled(info.hasSync() && (parentFrg.getDisplayCategory() != 0) && allSyncTracksEnabled());
                        transRadio.setEnabled(false);
                        // 画像の暗幕を設定
                        if (syncImages != null) {
                            syncImages.setDimmed(info.hasSync() && (parentFrg.getDisplayCategory() != 0));
                        }
                    } else {
                        // 非編集時
                        stdRadio.setEnabled(true);
                        rubyRadio.setEnabled(info.hasRuby());
                        syncRadio.setEnabled(info.hasSync() && (parentFrg.getDisplayCategory() != 0) && allSyncTracksEnabled());
                        transRadio.setEnabled(info.hasTrans());
                        // 画像の暗幕を設定
                        if (syncImages != null) {
                            syncImages.setDimmed(info.hasSync() && (parentFrg.getDisplayCategory() != 0));
                        }
                    }
                }
            }
            if (searchButton != null) {
                searchButton.setEnabled(panelEnabled);
            }
            if (releaseButton != null) {
                releaseButton.setEnabled(currentLyrics != null && panelEnabled);
            }
            if (autoLinkButton != null) {
                autoLinkButton.setEnabled(((LyricsPlayerFragment) parent).getCurrentMusicItem() != null && panelEnabled);
            }
            if (reloadButton != null) {
                // Any ID of 0 or more can be reloaded, whether or not the panel is enabled.
                boolean enabled = lyricsId >= 0;
                reloadButton.setEnabled(enabled);
            }
            if (playMusicButton != null) {
                // Play music needs display mode 2 or a valid link on the parent, and also loaded
                // lyrics and an enabled panel.
                playMusicButton.setEnabled(((getDisplayMode() == 2) || ((LyricsPlayerFragment) parent).hasValidLink())
                        && currentLyrics != null && panelEnabled);
            }

            if (controlStub != null) {
                // A display category above 1 hides the control stub; 0 and 1 show it.
                if (1 < ((LyricsPlayerFragment) parent).getDisplayCategory()) {
                    controlStub.setVisibility(View.GONE);
                } else {
                    controlStub.setVisibility(View.VISIBLE);
                }
            }

            if (toolbarTiming != null) {
                if (editing.get()) {
                    toolbarTiming.setVisibility(View.VISIBLE);
                } else {
                    toolbarTiming.setVisibility(View.GONE);
                }
            }

            ((LyricsPlayerFragment) parent).setPlayerPanelVisible(!syncEditing);
            // Either editing state shows the tap overlay, which routes taps to toggleEditing, and
            // hides the parent's functions panel.
            if (editing.get() || syncEditing) {
                if (scrollDummy != null) {
                    scrollDummy.setVisibility(View.VISIBLE);
                }
                ((LyricsPlayerFragment) parent).setFunctionsPanelVisible(false);
            } else {
                if (scrollDummy != null) {
                    scrollDummy.setVisibility(View.GONE);
                }
                ((LyricsPlayerFragment) parent).setFunctionsPanelVisible(true);
            }
            ((LyricsPlayerFragment) parent).refreshPanels();
        }
    }

    public void setLyricsId(long lyricsId) {
        // Only a changed ID resets state and cancels running loaders; the same ID skips the reset
        // and just shows the lyrics again.
        if (this.lyricsId != lyricsId) {
            // 曲Id更新
            resetLyrics();
            // Assigned after resetLyrics because the reset overwrites lyricsId with -1.
            this.lyricsId = lyricsId;
            if (viewCreated) {
                stopLyricsLoader();
            }
        }
        if (viewCreated) {
            // Negative IDs (-1, -9999) take the error path with code -1, which picks the message
            // from the ID.
            if (lyricsId < 0) {
                showLoadError(-1);
            } else {
                noLyricText.setVisibility(View.GONE);
                lyricText.setVisibility(View.VISIBLE);
                // まず、キャッシュに存在するかを確認する
                Activity activity = getActivity();
                if (activity != null) {
                    Application application = activity.getApplication();
                    if (application instanceof JmlApplication) {
                        Object object = ((JmlApplication) application).getExtra(lyricsKey);
                        if (object instanceof MessageContent) {
                            MessageContent message = (MessageContent) object;
                            SongInfo song = message.getInfo();
                            // The cache holds one message per key, so it is used only if it
                            // belongs to this ID. Example: requesting 123 with 123 cached shows it
                            // at once; with 456 cached it downloads.
                            if (song.getLyricId() == this.lyricsId) {
                                showLyricsData(message);
                                return;
                            }
                        }
                    }
                }
                // キャッシュに無いときはダウンロード
                downloadLyrics(lyricsId);
            }
        }
    }

    // ダウンロードのみ
    private void downloadLyrics(long id) {
        DebugLog.logVerbose(getClass().getSimpleName(), "downloadLyrics:" + id);
        // Cleared so that onResult accepts the coming result.
        currentLyrics = null;
        Bundle args = new Bundle();
        args.putLong("KEY_ARGUMENT_LYRICS_ID", id);
        if (loaderHelper != null) {
            loaderHelper.createResult();
            // Both loaders must start for the progress indicator to show; if the first fails, the
            // second is not tried because of the short-circuit, and the prepared result is
            // released.
            if (loaderHelper.loadData(0, args)
                    && loaderHelper.loadData(1, args)) {
                Fragment parent = getParentFragment();
                if (parent instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment) parent).setProgressVisible(true);
                }
            } else {
                loaderHelper.releaseResult();
            }
        }
    }

    // 歌詞ロード済の情報を表示
    private void showLyricsData(MessageContent lyrics) {
        DebugLog.logVerbose(getClass().getSimpleName(), "showLyricsData");
        // Set before updateControls so the radios are enabled from this message's info.
        currentLyrics = lyrics;
        SongInfo data = lyrics.getInfo();
        // Pushes the sync data into the sync view; it is replaced by each new message.
        setSyncData(lyrics.getImage());
        long id = data.getLyricId();
        LyricsDBManager manager = new LyricsDBManager(JmlApplication.getAppContext());
        // Every display counts as a play in the database, including re-displays from the cache.
        manager.incrementPlayCount(id);
        Fragment parent = getParentFragment();
        if (parent instanceof LyricsPlayerFragment) {
            JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new LyricPositionRequest.Builder(id)
                    .setDispId(((LyricsPlayerFragment) parent).getStatsSource())
                    .build());
        }
        // Controls are updated before the kind is chosen so the radio being checked is already
        // enabled.
        updateControls();
        selectLyricKind(lyrics);
        if (parent instanceof LyricsPanelListener) {
            ((LyricsPanelListener) parent).onLyricsShown(data);
        }
    }

    /**
     * 表示する歌詞種別を選択し、表示します。
     * <pre>
     * 【プレイヤー全画面表示の場合】<br>
     * ●同期歌詞を選択<br>
     *
     * 【通常表示の場合】<br>
     * ●退避中の種別、またはPreferenceの最終選択を優先
     * ●選択した種別の歌詞がない場合には、標準表示とする
     * </pre>
     *
     */
    private void selectLyricKind(MessageContent lyrics) {
        int kind = 0;
        int id = R.id.radio_std;

        SongInfo data;
        if (lyrics == null) {
            data = null;
        } else {
            data = lyrics.getInfo();
        }
        Fragment parent = getParentFragment();
        // In full-screen sync the sync kind is always chosen; the first entry saves the kind to
        // restore later, taken from preferences in display mode 1, from the current kind when one
        // was shown, or standard otherwise.
        if (parent instanceof LyricsPlayerFragment
                && ((LyricsPlayerFragment) parent).isLyricSyncFullScreen()) {
            // プレイヤー全画面
            if ((savedKind == 99) && (currentKind == 99) && (1 == getDisplayMode())) {
                // 初めての場合、且つ選択無しの場合は、Preferenceの最終選択を保存
                savedKind = AppPreferences.getLyricModeViewId(JmlApplication.getAppContext());
                id = R.id.radio_sync;
                kind = 2;
            } else if ((savedKind == 99) && (currentKind == 99)) {
                // 初めての場合、且つ選択無しの場合は、標準を保存
                savedKind = R.id.radio_std;
                id = R.id.radio_sync;
                kind = 2;
            } else if (savedKind == 99) {
                // 初めての場合、且つ選択ありの場合は、現在の種別を保存
                savedKind = currentKind;
                id = R.id.radio_sync;
                kind = 2;
            } else {
                id = R.id.radio_sync;
                kind = 2;
            }
        } else if (parent instanceof LyricsPlayerFragment
                && ((LyricsPlayerFragment) parent).isYouTubeMode()) {
            // YouTubeモード
            if (data != null && data.hasSync() && allSyncTracksEnabled()) {
                id = R.id.radio_sync;
                kind = 2;
            } else {
                id = R.id.radio_std;
                kind = 0;
            }
            if ((savedKind == 99) && (currentKind == 99) && (1 == getDisplayMode())) {
                // 初めての場合、且つ選択無しの場合は、Preferenceの最終選択を保存
                savedKind = AppPreferences.getLyricModeViewId(JmlApplication.getAppContext());
            } else if ((savedKind == 99) && (currentKind == 99)) {
                // 初めての場合、且つ選択無しの場合は、標準を保存
                savedKind = R.id.radio_std;
            } else if (savedKind == 99) {
                // 初めての場合、且つ選択ありの場合は、現在の種別を保存
                savedKind = currentKind;
            }
        } else if (savedKind == 99) {
            // With nothing saved, only display mode 1 looks at the saved preference; every other
            // mode starts with standard.
            if (1 == getDisplayMode()) {
                // 表示モード1ではPreferenceの種別を使用
                switch (AppPreferences.getLyricModeViewId(JmlApplication.getAppContext())) {
                    case R.id.radio_ruby:
                        if (data == null || !data.hasRuby()) {
                            break;
                        }

                        id = R.id.radio_ruby;
                        kind = 1;

                        break;
                    case R.id.radio_sync:
                        if (data == null || !data.hasSync() || !allSyncTracksEnabled()) {
                            break;
                        }
                        id = R.id.radio_sync;
                        kind = 2;

                        break;
                    case R.id.radio_trans:
                        if (data == null || !data.hasTrans()) {
                            break;
                        }

                        kind = 3;
                        id = R.id.radio_trans;
                        break;

                    case R.id.radio_std:
                        break;
                }
            }
        } else {
            // savedKindを保持している場合は、退避済kindを取り出す
            switch (savedKind) {
                case 1:
                    if (data != null && data.hasRuby()) {
                        id = R.id.radio_ruby;
                        kind = 1;
                    }
                    break;
                case 2:
                    if (data != null && data.hasSync() && allSyncTracksEnabled()) {
                        id = R.id.radio_sync;
                        kind = 2;
                    }
                    break;
                case 3:
                    if (data != null && data.hasTrans()) {
                        id = R.id.radio_trans;
                        kind = 3;
                    }
                    break;
                default:
                    break;
            }
            // The saved kind is restored once and then cleared.
            savedKind = 99;
        }
        if (kindGroup != null) {
            kindGroup.check(id);
        }
        showLyricsKind(kind, lyrics);
    }

    private void showLyricsKind(int kind, MessageContent lyrics) {
        // 現在のスクロール位置を保持
        if (lyricScroll != null) {
            // Saves the scroll position of the text kind being left; sync and unset kinds have
            // none to save.
            switch (currentKind) {
                case 0:
                    stdScrollY = lyricScroll.getScrollY();
                    break;
                case 1:
                    rubyScrollY = lyricScroll.getScrollY();
                    break;
                case 3:
                    transScrollY = lyricScroll.getScrollY();
                    break;
                default:
                    break;
            }
        }
        // Set before the switch so later callers see the kind now shown, even when it has no
        // content.
        currentKind = kind;
        int dispId;
        Fragment parent = getParentFragment();
        // The display ID for the life log is 8 in YouTube mode, the parent's stats source
        // otherwise, and 0 without a player parent.
        if (parent instanceof LyricsPlayerFragment) {
            if (((LyricsPlayerFragment) parent).isYouTubeMode()) {
                dispId = 8;
            } else {
                dispId = ((LyricsPlayerFragment) parent).getStatsSource();
            }
        } else {
            dispId = 0;
        }
        switch (kind) {
            // Ruby kind shows the message body, or empty text when there is none.
            case 1:
                if (lyricText != null) {
                    if (lyrics == null) {
                        lyricText.setText("");
                    } else if (lyrics.getBody() == null) {
                        lyricText.setText("");
                    } else {
                        if (shownKind != 1) {
                            // 表示歌詞を更新し、ログに残す
                            shownKind = 1;
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new LyricLog.LyricLogBuilder(lyrics.getInfo().getLyricId())
                                    .setLyricType(1)
                                    .setDispId(dispId)
                                    .build());
                        }
                        lyricText.setText(lyrics.getBody());
                    }
                }
                showLyricText();
                if (lyricScroll != null) {
                    // 即時に位置をセットし、レイアウト後に再度セットする
                    lyricScroll.scrollTo(0, rubyScrollY);
                    lyricScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            lyricScroll.scrollTo(0, rubyScrollY);
                        }
                    });
                }
                // 背景画像を待機
                if (syncImages != null) {
                    // The background slideshow runs only in the sync kind and waits here.
                    syncImages.setActive(false);
                }
                break;
            case 2:
                // The sync area is shown even without lyrics or sync data; in full-screen mode a
                // toast says there is no sync data.
                if (lyrics == null) {
                    showSyncView(false);
                    if (parent instanceof LyricsPlayerFragment
                            && ((LyricsPlayerFragment) parent).isLyricSyncFullScreen()) {
                        Toast.makeText(JmlApplication.getAppContext(), R.string.msg_no_lyricsync_data_for_fullscreen, Toast.LENGTH_LONG).show();
                    }
                } else if (lyrics.getImage() == null) {
                    showSyncView(false);
                    if (parent instanceof LyricsPlayerFragment
                            && ((LyricsPlayerFragment) parent).isLyricSyncFullScreen()) {
                        Toast.makeText(JmlApplication.getAppContext(), R.string.msg_no_lyricsync_data_for_fullscreen, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (parent instanceof LyricsPlayerFragment
                            && ((LyricsPlayerFragment) parent).isLyricSyncFullScreen()) {
                        // Full-screen sync is logged as lyric type 5 with shownKind 10; the normal
                        // sync view as type 2 with shownKind 2.
                        if (shownKind != 10) {
                            // 表示歌詞を更新し、ログに残す
                            shownKind = 10;
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new LyricLog.LyricLogBuilder(lyrics.getInfo().getLyricId())
                                    .setLyricType(5)
                                    .setDispId(dispId)
                                    .build());
                        }
                    } else {
                        if (shownKind != 2) {
                            // 表示歌詞を更新し、ログに残す
                            shownKind = 2;
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new LyricLog.LyricLogBuilder(lyrics.getInfo().getLyricId())
                                    .setLyricType(2)
                                    .setDispId(dispId)
                                    .build());
                        }
                    }
                    showSyncView(true);
                }
                if (parent instanceof LyricsPlayerFragment) {
                    // The slideshow plays only while the parent's player is playing and stays idle
                    // without a player parent.
                    boolean playing = ((LyricsPlayerFragment) parent).isPlayerPlaying();
                    if (syncImages != null) {
                        syncImages.setActive(playing);
                    }
                } else {
                    if (syncImages != null) {
                        syncImages.setActive(false);
                    }
                }
                break;
            case 3:
                // Translation kind shows the message footer.
                if (lyricText != null) {
                    if (lyrics == null) {
                        lyricText.setText("");
                    } else if (lyrics.getFooter() == null) {
                        lyricText.setText("");
                    } else {
                        if (shownKind != 3) {
                            // 表示歌詞を更新し、ログに残す
                            shownKind = 3;
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new LyricLog.LyricLogBuilder(lyrics.getInfo().getLyricId())
                                    .setLyricType(3)
                                    .setDispId(dispId)
                                    .build());
                        }
                        lyricText.setText(lyrics.getFooter());
                    }
                }
                showLyricText();
                if (lyricScroll != null) {
                    // 即時に位置をセットし、レイアウト後に再度セットする
                    lyricScroll.scrollTo(0, transScrollY);
                    lyricScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            lyricScroll.scrollTo(0, transScrollY);
                        }
                    });
                }
                // 背景画像を待機
                if (syncImages != null) {
                    syncImages.setActive(false);
                }
                break;
            default:
                // Standard and any other kind value show the message title.
                if (lyricText != null) {
                    if (lyrics == null) {
                        lyricText.setText("");
                    } else if (lyrics.getTitle() == null) {
                        lyricText.setText("");
                    } else {
                        if (shownKind != 0) {
                            // 表示歌詞を更新し、ログに残す
                            shownKind = 0;
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new LyricLog.LyricLogBuilder(lyrics.getInfo().getLyricId())
                                    .setLyricType(0)
                                    .setDispId(dispId)
                                    .build());
                        }
                        lyricText.setText(lyrics.getTitle());
                    }
                }
                showLyricText();
                if (lyricScroll != null) {
                    // 即時に位置をセットし、レイアウト後に再度セットする
                    lyricScroll.scrollTo(0, stdScrollY);
                    lyricScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            lyricScroll.scrollTo(0, stdScrollY);
                        }
                    });
                }
                // 背景画像を待機
                if (syncImages != null) {
                    syncImages.setActive(false);
                }
                break;
        }
    }

    /**
     * Shows the scrolling text, hides the sync background and marks track 0 as not needing the
     * sync drawable.
     */
    private void showLyricText() {
        if (lyricScroll != null) {
            lyricScroll.setVisibility(View.VISIBLE);
        }
        if (syncBackground != null) {
            syncBackground.setVisibility(View.GONE);
            updateSyncDrawable(0, false);
        }
    }

    /**
     * The reverse of showLyricText: hides the scrolling text and asks for the sync drawable on
     * track 0.
     */
    private void showSyncView(boolean changeImage) {
        if (lyricScroll != null) {
            lyricScroll.setVisibility(View.GONE);
        }
        if (syncBackground != null) {
            syncBackground.setVisibility(View.VISIBLE);
            updateSyncDrawable(0, true);
        }
    }

    private void setSyncData(byte[] data) {
        // lyricSyncView is used without a null check, so this needs a bound view.
        lyricSyncView.setLyricSyncData(data, 1);
    }

    private void applyOffset(int offsetMs) {
        // Keeps the stored sync loader and only updates the offset and its label.
        setOffset(syncLoader, offsetMs);
    }

    /**
     *
     * オフセットを設定します。
     *
     * @param interfaceLoader 同期歌詞ローダー
     * @param offsetMs  オフセット（ミリ秒）
     *
     */
    public void setOffset(LyricSyncLoader interfaceLoader, int offsetMs) {
        // The label shows the raw value, for example -200 as "-200mS", and the value is then used
        // by getRenderTime.
        if (timeText != null) {
            timeText.setText(offsetMs + "mS");
        }
        this.offsetMs = offsetMs;
        this.syncLoader = interfaceLoader; // syncLoaderの保持
    }

    public void showLoadError(int code) {
        // Errors also end the sync edit state, so the player panel comes back on the next
        // updateControls.
        syncEditing = false; // 同期編集状態を解除

        currentLyrics = null;
        if (lyricText != null) {
            lyricText.setText("");
        }
        if (lyricSyncView != null) {
            lyricSyncView.clearLyricSyncData();
        }
        updateSyncDrawable(0, false);
        Fragment parent = getParentFragment();
        // In full-screen sync the displayed kind is left alone; otherwise it falls back to an
        // empty standard text.
        if (!(parent instanceof LyricsPlayerFragment)
                || !((LyricsPlayerFragment) parent).isLyricSyncFullScreen()) {
            showLyricsKind(0, null);
        }
        // These two views are used without null checks, so the method needs a bound view.
        noLyricText.setVisibility(View.VISIBLE);
        lyricText.setVisibility(View.GONE);
        // -1 means no lyrics, -2 several linked lyrics, -3 a server connection error; any other
        // code leaves the message text empty.
        switch (code) {
            case -1:
                if (lyricsId == -9999L) {
                    noLyricText.setText(R.string.text_no_data_for_music);
                } else {
                    // Any ID other than -9999 becomes -1, which disables reload and is skipped by
                    // onCreateView.
                    lyricsId = -1;
                    noLyricText.setText(R.string.text_no_lyric_for_music);
                }
                if (parent instanceof LyricsPlayerFragment) {
                    // In full screen the link panels are hidden and restoreMode records how to
                    // bring them back: 1 shows the link panel for -9999, 2 keeps it hidden
                    // otherwise.
                    if (((LyricsPlayerFragment) parent).isLyricSyncFullScreen()) {
                        Toast.makeText(JmlApplication.getAppContext(), R.string.msg_no_lyricsync_data_for_fullscreen, Toast.LENGTH_LONG).show();
                        if (((LyricsPlayerFragment) parent).getLinkPanelState() == 0) {
                            ((LyricsPlayerFragment) parent).showGoogleSearch();
                        }
                        setGoogleSearchVisible(false);
                        ((LyricsPlayerFragment) parent).setLinkPanelVisible(false, false);
                        if (lyricsId == -9999L) {
                            restoreMode = 1; // 再生中の場合の復帰モードのため
                        } else {
                            restoreMode = 2;
                        }
                    } else {
                        // Outside full screen, link panel state 0 lets the parent show its search,
                        // 1 shows the local search with the link panel, and any other state shows
                        // the search with the link panel hidden.
                        int linkMode = ((LyricsPlayerFragment) parent).getLinkPanelState();
                        if (linkMode == 0) {
                            ((LyricsPlayerFragment) parent).showGoogleSearch();
                        } else {
                            setGoogleSearchVisible(true);
                            if (linkMode == 1) {
                                ((LyricsPlayerFragment) parent).setLinkPanelVisible(true, false);
                            } else {
                                ((LyricsPlayerFragment) parent).setLinkPanelVisible(false, false);
                            }
                        }
                    }
                }
                break;
            case -2:
                noLyricText.setText(R.string.msg_multiple_lyric_linked);
                break;
            case -3:
                noLyricText.setText(R.string.msg_http_server_connection_error);
                break;
            default:
                break;
        }
        // Offset editing ends with every error.
        editing.set(false);
        if (getView() != null) {
            updateControls();
        }
    }

    public long getLyricsId() {
        return lyricsId;
    }

    public SongInfo getLyricsData() {
        // Returns null while no lyrics are loaded.
        return currentLyrics == null ? null : currentLyrics.getInfo();
    }

    /**
     *
     * コントロールビューの表示、非表示を切り替えるための関数定義
     *
     * @param visible   表示
     *
     */
    public void setStubVisible(boolean visible) {
        // controlStub is used without a null check, so this needs a bound view.
        if (visible) {
            controlStub.setVisibility(View.VISIBLE);
        } else {
            controlStub.setVisibility(View.GONE);
        }
    }

    /**
     *
     * 歌詞同期情報タイマーの、タイムソースの登録を行います。
     *
     * @param lyricsSource 再生位置を返すタイムソース
     *
     */
    public void setLyricsSource(IndexProvider lyricsSource) {
        this.lyricsSource = lyricsSource;
        // Display modes 0 and 2 refresh controls at once; then the kind is chosen again for the
        // current lyrics, which may be null.
        switch (getDisplayMode()) {
            case 0:
            case 2:
                updateControls();
                break;
        }
        selectLyricKind(currentLyrics);
    }

    @Override
    public long getRenderTime(LyricSyncView callback) {
        // The render time is the source index plus the offset. Example: index 12000 and offset
        // -300 give 11700; with no source it is -1.
        return lyricsSource == null ? -1L : (long) lyricsSource.getIndex() + offsetMs;
    }

    public void setTrackPosition(String path, int positionMs) {
        updateControls();
        if (syncImages != null) {
            syncImages.setImagePath(path);
        }
        // The position becomes the offset, so the sync view shows the position plus the source
        // index.
        offsetMs = positionMs;
        switch (getDisplayMode()) {
            // In display mode 1 a new track clears the sync data and the loaded lyrics, leaving
            // lyricsId at -1.
            case 1:
                clearSyncData();
                resetLyrics();
                break;
        }
        applyOffset(positionMs);
    }

    public void hideSyncDrawable() {
        if (syncImages != null) {
            syncImages.setActive(false);
        }
    }

    public void setSyncTrackingActive(boolean play) {
        if (syncImages != null) {
            // The slideshow plays only while the sync kind is shown.
            syncImages.setActive(play && (2 == currentKind));
        }
    }

    public void refreshControls(boolean playing) {
        updateControls();
    }

    public void clearSyncData() {
        if (lyricSyncView != null) {
            lyricSyncView.clearLyricSyncData();
        }
    }

    public boolean isEditing() {
        return editing.get();
    }

    /**
     * オフセット編集を開始し、同期歌詞を表示します。
     */
    public void startEditing() {
        // kindGroup is used without a null check; the sync kind is shown before the editing flag
        // is set, so updateControls sees both.
        kindGroup.check(R.id.radio_sync);
        showLyricsKind(2, currentLyrics);
        editing.set(true);
        updateControls();
        Fragment parent = getParentFragment();
        if (parent instanceof LyricsPanelListener) {
            ((LyricsPanelListener) parent).onEditingChanged(true);
        }
    }

    public void cancelEditing() {
        if (syncLoader != null) {
            // The offset returns to the value the sync loader reports, or to 0 when no loader was
            // stored.
            offsetMs = syncLoader.getSyncCount();
        } else {
            // 同期歌詞無し
            offsetMs = 0;
        }
        applyOffset(offsetMs);
        editing.set(false);
        updateControls();
        Fragment parent = getParentFragment();
        if (parent instanceof LyricsPanelListener) {
            ((LyricsPanelListener) parent).onEditingChanged(false);
        }
    }

    public void updateSyncDrawable(int track, boolean needDrawable) {
        // Flags persist per track and are never removed, so a false on any track keeps the view
        // hidden until that track is set true again.
        displayedKinds.put(track, needDrawable);
        for (int i = 0; i < displayedKinds.size(); i++) {
            if (!displayedKinds.valueAt(i)) {
                // The change is posted to the handler, so it runs after the current message; the
                // view is null-checked then because it may have been released by that time.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lyricSyncView != null) {
                            lyricSyncView.drawDisable();
                            lyricSyncView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                return;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (lyricSyncView != null) {
                    lyricSyncView.drawEnable();
                    lyricSyncView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns left, top, right, bottom of the sync background, or null before binding. Outside
     * full screen the top of the visible window frame is subtracted: a global top of 300 with a
     * frame top of 72 gives 228.
     */
    public int[] getSyncRect() {
        int[] ret;
        if (syncBackground == null) {
            ret = null;
        } else {
            ret = new int[4];
            Rect globalRect = new Rect();

            syncBackground.getGlobalVisibleRect(globalRect);
            Fragment parent = getParentFragment();
            if (parent instanceof LyricsPlayerFragment
                    && ((LyricsPlayerFragment) parent).isLyricSyncFullScreen()) {
                // フルスクリーンの場合は、無条件で変換不要
                ret[0] = globalRect.left;
                ret[1] = globalRect.top;
                ret[2] = globalRect.right;
                ret[3] = globalRect.bottom;
            } else {
                FragmentActivity activity = getActivity();
                int statusBarHeight;
                if (activity != null) {
                    Rect windowFrame = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrame);
                    statusBarHeight = windowFrame.top;
                } else {
                    statusBarHeight = 0;
                }
                ret[0] = globalRect.left;
                ret[1] = globalRect.top - statusBarHeight;
                ret[2] = globalRect.right;
                ret[3] = globalRect.bottom - statusBarHeight;
            }
        }
        return ret;
    }

    private boolean allSyncTracksEnabled() {
        // True when there are no entries or every entry is true.
        for (int i = 0; i < readyKinds.size(); i++) {
            if (!readyKinds.valueAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // true hides the kind radios and link panels, remembers the link panel state in
        // restoreMode and chooses the kind again, which selects sync under full screen.
        if (isVisible) {
            if (kindGroup != null) {
                kindGroup.setVisibility(View.GONE);
            }
            setGoogleSearchVisible(false);
            Fragment parent = getParentFragment();
            if (parent instanceof LyricsPlayerFragment) {
                restoreMode = ((LyricsPlayerFragment) parent).getLinkPanelState();
                ((LyricsPlayerFragment) parent).setLinkPanelVisible(false, false);
            }
            selectLyricKind(currentLyrics);
        } else {
            if (kindGroup != null) {
                kindGroup.setVisibility(View.VISIBLE);
            }
            Fragment parent = getParentFragment();
            // false brings back the radios and restores the link panels only when the parent's
            // link panel state is non-zero and a restore mode was recorded.
            if (parent instanceof LyricsPlayerFragment
                    && ((LyricsPlayerFragment) parent).getLinkPanelState() != 0
                    && restoreMode != 0) {
                setGoogleSearchVisible(true);
                if (restoreMode == 1) {
                    ((LyricsPlayerFragment) parent).setLinkPanelVisible(true, false);
                } else if (restoreMode == 2) {
                    ((LyricsPlayerFragment) parent).setLinkPanelVisible(false, false);
                }
            }
            // Cleared every time so a restore happens once.
            restoreMode = 0;
            selectLyricKind(currentLyrics);
        }
        // true gives the sync view the full width, false 90 percent of it.
        resizeSyncView(isVisible);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
    }

    public void setPanelEnabled(boolean enabled) {
        // Applies the new flag to the buttons at once.
        panelEnabled = enabled;
        updateControls();
    }

    private void resizeSyncView(boolean fullScreen) {
        DisplayMetrics metrics = new DisplayMetrics();
        Fragment f = getParentFragment();
        if (f != null) {
            // Without a parent fragment the metrics stay unset and the width comes out 0.
            f.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        int pxWidth = metrics.widthPixels;
        ViewGroup.LayoutParams lp = lyricSyncView.getLayoutParams();
        if (fullScreen) {
            lp.width = pxWidth;
        } else {
            // Integer math gives 90 percent. Example: 1080 px becomes 972 px.
            lp.width = (pxWidth * 9) / 10;
        }
        lyricSyncView.requestLayout();
    }

    @Override
    public void onPositive(final MessageDialogFragment dialog, final String tag) {
        // Only the release dialog is handled; the path saved when it was shown is passed to the
        // parent.
        if (DIALOG_LINK_RELEASE.equals(tag)) {
            Fragment parent = getParentFragment();
            if (parent instanceof LyricsPlayerFragment) {
                String path = dialog.getArguments().getString("DIALOG_KEY_MUSIC_PATH");
                ((LyricsPlayerFragment) parent).notifyLyricRemoved(path);
            }

        }
    }

    @Override
    public void onNegative(final MessageDialogFragment dialog, final String tag) {
        // Do nothing.
    }
}

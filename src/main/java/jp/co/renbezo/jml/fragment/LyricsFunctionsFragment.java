/*
 * Runs the functions panel inside a LyricsPlayerFragment: a jacket/thumbnail view, a buy button,
 * favorite and map toggles, four configurable shortcut buttons, an expandable function list and an
 * embedded YouTube player. Song data arrives through onSongChanged, loadJacket or loadSongInfo. A
 * video linked in YouTubeDb or carried by the song goes straight to the thumbnail loader;
 * otherwise loader 1 searches by title and artist, then hands off to loader 2 for video details
 * or, when nothing is found, to loader 0 for a CD image. The result is stored as the jacket view's
 * tag, and onClick reads that tag to choose between an affiliate link, direct playback and a video
 * selection dialog. playVideo swaps in a child player fragment whose arguments carry the video id
 * and start position; onPause saves both so onResume can rebuild the player.
 */
package jp.co.renbezo.jml.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.banner.IndexProvider;
import jp.co.renbezo.jml.banner.StateListener;
import jp.co.renbezo.jml.data.ActionLogRequest;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.DrawableEntry;
import jp.co.renbezo.jml.data.SongInfo;
import jp.co.renbezo.jml.data.SongInfoRequest;
import jp.co.renbezo.jml.data.YouTubeItem;
import jp.co.renbezo.jml.data.YouTubeVideosItem;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.db.YouTubeDb;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.dialog.PostSNSDialog;
import jp.co.renbezo.jml.dialog.ShareDialog;
import jp.co.renbezo.jml.dialog.YouTubeListDialog;
import jp.co.renbezo.jml.dialog.YoutubeLinkDialog;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.CdImageLoader;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FunctionMenu;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.YouTubeSearchLoader;
import jp.co.renbezo.jml.util.YouTubeVideoLoader;
import jp.co.renbezo.jml.view.FunctionListView;

/**
 * 歌詞表示画面のフラグメント
 * 機能パネル・ジャケット画像・YouTube動画の表示を担う。
 */
public class LyricsFunctionsFragment extends Fragment implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, YouTubeThumbnailView.OnInitializedListener,
        YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener,
        YouTubeThumbnailLoader.OnThumbnailLoadedListener, IndexProvider, StateListener,
        MessageDialogFragment.MessageDialogListener, YouTubeListDialog.YouTubeSelectListener,
        ShareDialog.ShareListener, FunctionListView.FunctionCallback {

    /**
     * Implemented by the parent fragment. Every call site checks instanceof first, so a parent
     * without it gets no notifications.
     */
    interface Callback {
        /** 関数パネルの表示状態の切り替え */
        void onFunctionPanelToggled(boolean visible);
        /** YouTubeパネルの表示状態の切り替え */
        void onYouTubePanelToggled(boolean visible);
    }

    /**
     * True for display modes 3, 4 and 5 read in onCreate. It is passed to FunctionMenu whenever
     * item and shortcut enabled states are recomputed, so it must be set before onCreateView calls
     * updateFunctionButtons.
     */
    private boolean mCompactMode = false;
    /**
     * Tracks whether the function list is shown. showFunctionPanel and hideFunctionPanel return
     * early based on it, and both set it at once, before any animation ends, so a second call
     * during an animation is ignored.
     */
    private boolean mPanelVisible = false;

    // ジャケット画像のロード
    private LoaderManager.LoaderCallbacks<DrawableEntry> jacketLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<DrawableEntry>() {

        // The request values from the latest onCreateLoader. handleJacketLoad passes them to
        // matchesRequest so that a result from an older request is dropped without touching the
        // view.
        private long jancode;
        private String artist;
        private String album;
        private String title;

        // Shows the progress indicator, then records the four request values and builds the CD
        // image loader from them. A missing jancode key becomes -1, the same value used elsewhere
        // for "no code".
        @Override
        public Loader<DrawableEntry> onCreateLoader(int id, Bundle args) {
            if (null != jacketProgress) {
                jacketProgress.setVisibility(View.VISIBLE);
            }

            jancode = args.getLong("KEY_JANCODE", -1L);
            artist = args.getString("KEY_ARTIST");
            album = args.getString("KEY_ALBUM");
            title = args.getString("KEY_TITLE");
            return new CdImageLoader(getActivity(), jancode, artist, album, title);
        }

        @Override
        public void onLoadFinished(Loader<DrawableEntry> loader, DrawableEntry entry) {
            handleJacketLoad(loader, entry);
        }

        // Acts only on CdImageLoader results that match the last request. A found image becomes
        // the jacket and the view tag, and the buy button is shown. A null entry switches to the
        // placeholder and clears the tag, leaving the buy button as it was. The progress indicator
        // is hidden in both cases, but not when the request does not match.
        public void handleJacketLoad(Loader<DrawableEntry> loader, DrawableEntry entry) {
            if (loader instanceof  CdImageLoader) {
                if (!((CdImageLoader)loader).matchesRequest(jancode, artist, album, title)) {
                    return;
                }

                // No image was found, so the tag is cleared. A click on the jacket then matches
                // none of onClick's tag branches and does nothing.
                if (null == entry) {
                    if (null != jacketView) {
                        jacketView.setImageResource(R.drawable.lyric_main_no_image);
                        jacketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        jacketView.setTag(null);
                    }
                }
                else {
                    if (null != jacketView) {
                        jacketView.setImageDrawable(entry.getDrawable());
                        jacketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // This tag makes the jacket purchasable: onClick and openPurchasePage read
                        // getTitle() from this entry and pass it to openAffiliateLink.
                        jacketView.setTag(entry);
                    }
                    // The buy button only becomes visible here, when an image entry exists,
                    // because openPurchasePage needs a DrawableEntry tag to act on.
                    if (null != buyButton) {
                        buyButton.setVisibility(View.VISIBLE);
                    }
                }

                if (null != jacketProgress) {
                    jacketProgress.setVisibility(View.GONE);
                }
            }
        }

        // On reset the stored request is cleared and the jacket goes back to the placeholder with
        // no tag and no buy button, the same state resetJacketView sets.
        @Override
        public void onLoaderReset(Loader loader) {
            jancode = -1L;
            artist = null;
            album = null;
            title = null;

            if (null != jacketView) {
                jacketView.setImageResource(R.drawable.lyric_main_no_image);
                jacketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                jacketView.setTag(null);
            }
            if (null != buyButton) {
                buyButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * First stage of the video lookup chain, started by loadSongInfo with loader id 1. Its result
     * decides whether loader 2 fetches video details or loader 0 falls back to a CD image.
     */
    private LoaderManager.LoaderCallbacks<List<YouTubeItem>> youtubeItemLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<YouTubeItem>>() {

        // Only title and artist reach the search loader. jancode and album are kept so they can be
        // forwarded unchanged to the jacket loader if the search returns nothing.
        private long jancode;
        private String artist;
        private String album;
        private String title;

        @Override
        public Loader<List<YouTubeItem>> onCreateLoader(int id, Bundle args) {
            if (null != jacketProgress) {
                jacketProgress.setVisibility(View.VISIBLE);
            }

            jancode = args.getLong("KEY_JANCODE", -1L);
            artist = args.getString("KEY_ARTIST");
            album = args.getString("KEY_ALBUM");
            title = args.getString("KEY_TITLE");
            return new YouTubeSearchLoader(getActivity(), title, artist);
        }

        @Override
        public void onLoadFinished(Loader<List<YouTubeItem>> loader, List<YouTubeItem> youtubeItems) {
            handleItemsLoad(loader, youtubeItems);
        }

        // Acts only on YouTubeSearchLoader results. A null or empty list restarts loader 0 with
        // the same four values stored at creation. Otherwise the video ids are collected in result
        // order and loader 2 is restarted to fetch their details. restartLoader discards any
        // earlier load with the same id, so only the latest song's result reaches the view.
        public void handleItemsLoad(Loader<List<YouTubeItem>> loader, List<YouTubeItem> youtubeItems) {
            if (loader instanceof YouTubeSearchLoader) {
                if (null == youtubeItems || youtubeItems.size() == 0) {
                    // 動画が見つからなければジャケット画像をロードする
                    Bundle args = new Bundle();
                    args.putLong("KEY_JANCODE", jancode);
                    args.putString("KEY_TITLE", title);
                    args.putString("KEY_ALBUM", album);
                    args.putString("KEY_ARTIST", artist);
                    getLoaderManager().restartLoader(0, args, jacketLoaderCallbacks);
                } else {
                    // Example: three search hits with ids a, b, c become the list [a, b, c].
                    // videoIdsLoaderCallbacks then shows the thumbnail of the first item the video
                    // loader returns.
                    ArrayList<String> videoIds = new ArrayList<>();
                    for (YouTubeItem youtubeItem : youtubeItems) {
                        videoIds.add(youtubeItem.getVideoId());
                    }

                    Bundle args = new Bundle();
                    args.putStringArrayList("KEY_VIDEOIDS", videoIds);
                    getLoaderManager().restartLoader(2, args, videoIdsLoaderCallbacks);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            jancode = -1L;
            artist = null;
            album = null;
            title = null;

            if (null != jacketView) {
                jacketView.setImageResource(R.drawable.lyric_main_no_image);
                jacketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                jacketView.setTag(null);
            }
            if (null != buyButton) {
                buyButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Third stage of the chain. The video details for the ids found by the search are loaded, the
     * first item's thumbnail is shown, and the whole list is stored as the jacket tag. onClick
     * then plays a single item directly or offers a selection dialog when there are several.
     */
    private final LoaderManager.LoaderCallbacks<List<YouTubeVideosItem>> videoIdsLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<YouTubeVideosItem>>() {
        private List<String> videoIds = null;

        // Shows the progress indicator and builds the video loader from the id list passed by
        // handleItemsLoad under KEY_VIDEOIDS.
        @Override
        public Loader<List<YouTubeVideosItem>> onCreateLoader(int id, Bundle args) {
            if (null != jacketProgress) {
                jacketProgress.setVisibility(View.VISIBLE);
            }

            videoIds = args.getStringArrayList("KEY_VIDEOIDS");
            return new YouTubeVideoLoader(getActivity(), videoIds);
        }

        @Override
        public void onLoadFinished(Loader<List<YouTubeVideosItem>> loader, List<YouTubeVideosItem> youtubeItems) {
            handleVideoIdsLoad(loader, youtubeItems);
        }

        // A null or empty result leaves the jacket view and its tag as they were. CENTER_CROP is
        // used for video thumbnails, while jacket images and the placeholder use FIT_CENTER.
        public void handleVideoIdsLoad(Loader<List<YouTubeVideosItem>> loader, List<YouTubeVideosItem> youtubeItems) {
            if (loader instanceof YouTubeVideoLoader) {
                if (null != youtubeItems && youtubeItems.size() > 0) {
                    // The list is stored as the tag even if the thumbnail loader is not ready yet.
                    // onInitializationSuccess then reads the tag and loads the first item's
                    // thumbnail itself.
                    loadThumbnail(youtubeItems.get(0).getVideoId());
                    if (null != jacketView) {
                        jacketView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        jacketView.setTag(youtubeItems);
                    }
                }
            }
        }

        // Clears the stored ids and returns the jacket, tag and buy button to the empty state.
        @Override
        public void onLoaderReset(Loader loader) {
            videoIds = null;

            if (null != jacketView) {
                jacketView.setImageResource(R.drawable.lyric_main_no_image);
                jacketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                jacketView.setTag(null);
            }
            if (null != buyButton) {
                buyButton.setVisibility(View.GONE);
            }
        }
    };

    // レイアウト管理
    private List<View> layoutViews = new ArrayList<>();

    // ビュー
    private ImageButton buyButton;
    /**
     * Shows either a CD jacket or a video thumbnail. Its tag is the state that onClick,
     * openPurchasePage and onInitializationSuccess act on: a DrawableEntry, a YouTubeItem, a list
     * of YouTubeVideosItem, or null.
     */
    private YouTubeThumbnailView jacketView;
    /**
     * Its visibility is part of isVideoActive. playVideo returns early while it is null, so no
     * video can start before onCreateView has run.
     */
    private View youtubeLayout;
    private View youtubeButtonBar;
    private Button mapButton;
    private ToggleButton favoriteButton;
    private Button shortcut1Button;
    private Button shortcut2Button;
    private Button shortcut3Button;
    private Button shortcut4Button;
    private ToggleButton otherFuncButton;

    // YouTubeプレイヤー・プログレス
    private YouTubePlayerSupportFragment playerFragment;
    /**
     * Shown when any loader or thumbnail request starts and hidden when an image, thumbnail or
     * thumbnail error arrives.
     */
    private View jacketProgress;

    // 機能リスト
    private FunctionListView functionList;

    // YouTubeViewの各種ボタン
    private View youtubeCloseButton;
    /**
     * Checked when a video link is saved in YouTubeDb for the current lyric. onClick writes or
     * deletes the link when the user toggles it, and loadSongInfo sets it from the stored link.
     */
    private ToggleButton linkManageToggle;
    private View youtubeShareButton;
    private Button videoSelectButton;

    // YouTube関連
    private View youtubeLogo;

    // YouTubeコントロール情報
    private YouTubePlayer youTubePlayer;
    /**
     * Last requested fullscreen state. isFullscreen only reports it while a video is active.
     */
    private boolean fullscreen = false;

    // YouTube情報
    private MusicPlayerService musicPlayerService;
    /**
     * Read from KEY_FROM in onCreate. It picks which autoplay preference applies, and a value of
     * "MyMusic" switches the action code logged by playVideo.
     */
    private String fromScreen;
    /**
     * Set from the autoplay preference in onCreate and cleared after the first autoplay in
     * onThumbnailLoaded, so autoplay runs at most once per onCreate.
     */
    private boolean autoPlayPending;
    /**
     * Reported by wasAutoPlayed. It is reset in onCreate and set when onThumbnailLoaded starts a
     * video automatically.
     */
    private boolean autoPlayed;
    /**
     * Handed over by the jacket view's initialization callback. Until then loadThumbnail cannot
     * set a video, and onInitializationSuccess catches up by reading the jacket tag.
     */
    private YouTubeThumbnailLoader thumbnailLoader = null;

    /** 再生タイミングSample時のPlayer情報 */
    private long lastPlayerTime = 0;
    /** 前回のタイミングSample時間 */
    private long lastTimeSample = 0;
    /** 本来再生済みだが一時停止していたと考えられる累計時間 */
    private long accumulatedPause = 0;
    /** ポーズ開始の検出 */
    private boolean pauseDetected = false;
    /** 取得再生ポジション */
    private int lastSeekPos = 0;
    /** バッファ中の判定 */
    private boolean buffering = false;
    /** 前回動画ID */
    private String lastVideoId;

    // 現在の情報
    private SongInfo currentSong = null;

    // ペンディング状態の情報
    private String pendingVideoId = null;
    /**
     * Playback position saved by onPause from getIndex. onResume writes it into the new player's
     * KEY_PLAY_POS argument, and onLoaded seeks to it.
     */
    private int pendingPlayPos = 0;
    /**
     * -1 means no pending request. Together with the three strings below, it holds a loadSongInfo
     * request that arrived before the views existed. onCreateView replays it if any of the four is
     * set.
     */
    private long pendingJanCode = -1L;
    private String pendingArtist = null;
    private String pendingAlbum = null;
    private String pendingTitle = null;

    /**
     * Reads the display mode and source screen from the arguments. With no arguments, compact mode
     * and autoplay both stay false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            int mode = args.getInt("KEY_DISPLAY_MODE", 0);
            switch (mode) {
                case 3:
                case 4:
                case 5:
                    mCompactMode = true;
                    break;
                default:
                    mCompactMode = false;
                    break;
            }

            autoPlayed = false;

            // A missing key counts as "Other". An unrecognized value turns autoplay off instead of
            // using any preference.
            fromScreen = args.getString("KEY_FROM", "Other");
            switch (fromScreen) {
                case "Info":
                    autoPlayPending = AppPreferences.getYoutubeAutoPlayInfo(JmlApplication.getAppContext());
                    break;
                case "Search":
                    autoPlayPending = AppPreferences.getYoutubeAutoPlaySearch(JmlApplication.getAppContext());
                    break;
                case "Ranking":
                    autoPlayPending = AppPreferences.getYoutubeAutoPlayRanking(JmlApplication.getAppContext());
                    break;
                case "Other":
                    autoPlayPending = AppPreferences.getYoutubeAutoPlayOther(JmlApplication.getAppContext());
                    break;
                default:
                    autoPlayPending = false;
                    break;
            }
        }
    }

    /**
     * Inflates the panel, binds the views, replays any song request that came in before the view
     * existed, loads the shortcut buttons and registers with the parent as a state listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.lyrics_functions_panel, container, false);

        // ■レイアウトの変更を監視する準備
        {
            View mainLayout = view.findViewById(R.id.layout_main);
            if (mainLayout != null) {
                // Watches layout passes of the main layout so onGlobalLayout can resize the views
                // registered with addLayoutView. onDestroyView removes the listener again.
                ViewTreeObserver vto = mainLayout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(this);
            }
        }

        // Must run before the song is replayed, because loadJacket and loadSongInfo return early
        // while jacketView or buyButton are still null.
        bindViews(view);

        // ジャケット画像を事前にセットしておく
        if (null != currentSong) {
            // A SongInfo stored by an earlier loadJacket takes priority over loose pending values.
            // loadJacket clears the pending values, so only one of the two is ever replayed.
            loadJacket(currentSong);
        } else if (pendingJanCode >= 0 || pendingArtist != null || pendingAlbum != null || pendingTitle != null) {
            loadSongInfo(pendingJanCode, pendingArtist, pendingAlbum, pendingTitle);
        }

        // 設定された機能ボタンを読み込む
        updateFunctionButtons();

        // 親フラグメントへの登録
        Fragment target = getParentFragment();
        // Lets the parent fragment call back into this fragment.
        if (target instanceof LyricsPlayerFragment) {
            ((LyricsPlayerFragment) target).addStateListener(this);
        }

        // The video panel starts hidden. playVideo shows it, and isVideoActive uses its
        // visibility.
        youtubeLayout = view.findViewById(R.id.layout_youtube);
        youtubeLayout.setVisibility(View.GONE);
        youtubeButtonBar = view.findViewById(R.id.layout_youtube_button_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rebuilds the video that onPause saved. The 500 ms delay gives the view time to be created
     * before a new player fragment is added into it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Fragment再生成時の復帰処理を行う。
        if (pendingVideoId != null && pendingVideoId.length() != 0) {
            DebugLog.logVerbose("YouTubePlayer", "onResume videoId[" + pendingVideoId + "]");
            // Viewが生成されるのを待たせる
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // playVideo creates a fresh player fragment with new arguments, so the
                        // saved position can only be added to that fragment's arguments
                        // afterwards. onLoaded then seeks to KEY_PLAY_POS instead of playing from
                        // the start. The pending values are cleared only if nothing throws;
                        // otherwise the exception is logged and the values are kept.
                        playVideo(pendingVideoId);
                        if (null != playerFragment) {
                            Bundle args = playerFragment.getArguments();
                            if (args != null) {
                                args.putInt("KEY_PLAY_POS", pendingPlayPos);
                            }
                        }
                        pendingVideoId = null;
                        pendingPlayPos = 0;
                    } catch (Exception e) {
                        DebugLog.logError("LyricsFunctionsFragment", "onResume : [" + e.toString() + "]");
                    }
                }
            }, 500);
        }
    }

    /**
     * Saves the video state and closes transient UI before the fragment goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // YouTube動画の状態を一時保存する。
        hideFunctionPanel(false);
        // The function panel is closed without animation, then the current video id and position
        // are captured. A non-null pendingVideoId also makes isVideoActive report true until
        // onResume clears it.
        pendingVideoId = getCurrentVideoId();
        pendingPlayPos = getIndex();

        // ダイアログがあれば削除する。
        Fragment fragment = getChildFragmentManager().findFragmentByTag("DIALOG_TAG_VIDEO_SELECT");
        // The selection dialog holds the list of the current song's videos, so it is dismissed
        // rather than restored.
        if (fragment instanceof YouTubeListDialog) {
            ((YouTubeListDialog)fragment).dismiss();
        }
        YoutubeLinkDialog.dismissInstance();
    }

    /**
     * Drops all view references and click listeners, removes the layout listener and tears down
     * the thumbnail loader and the video player.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The thumbnail loader is released before the jacket view reference is dropped.
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
            thumbnailLoader = null;
        }
        if (jacketView != null) {
            jacketView.setOnClickListener(null);
            jacketView = null;
        }
        if (buyButton != null) {
            buyButton.setOnClickListener(null);
            buyButton = null;
        }

        if (mapButton != null) {
            mapButton.setOnClickListener(null);
            mapButton = null;
        }
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(null);
            favoriteButton = null;
        }
        if (shortcut1Button != null) {
            shortcut1Button.setOnClickListener(null);
            shortcut1Button = null;
        }
        if (shortcut2Button != null) {
            shortcut2Button.setOnClickListener(null);
            shortcut2Button = null;
        }
        if (shortcut3Button != null) {
            shortcut3Button.setOnClickListener(null);
            shortcut3Button = null;
        }
        if (shortcut4Button != null) {
            shortcut4Button.setOnClickListener(null);
            shortcut4Button = null;
        }
        if (otherFuncButton != null) {
            otherFuncButton.setOnClickListener(null);
            otherFuncButton = null;
        }

        if (functionList != null){
            functionList.setFunctionCallback(null);
            functionList = null;
        }

        View view = getView();
        if (view != null) {
            View mainLayout = view.findViewById(R.id.layout_main);
            if (mainLayout != null) {
                ViewTreeObserver vto = mainLayout.getViewTreeObserver();
                AndroidUtil.removeLayoutListener(vto, this);
            }
        }

        if (youtubeCloseButton != null) {
            youtubeCloseButton.setOnClickListener(null);
            youtubeCloseButton = null;
        }

        if (linkManageToggle != null) {
            linkManageToggle.setOnClickListener(null);
            linkManageToggle = null;
        }
        if (videoSelectButton != null) {
            videoSelectButton.setOnClickListener(null);
            videoSelectButton = null;
        }
        if (youtubeShareButton != null) {
            youtubeShareButton.setOnClickListener(null);
            youtubeShareButton = null;
        }
        // playVideo(null) removes the player fragment, hides the video panel and tells the parent
        // the panel closed. The player is then released separately, and a failed release is only
        // logged.
        if (null != playerFragment) {
            playVideo((String)null);
        }
        if (null != youTubePlayer) {
            try {
                youTubePlayer.release();
                youTubePlayer = null;
            } catch (IllegalStateException e) {
                DebugLog.logError("YouTubePlayer", e.getMessage());
            }
        }

        youtubeLayout = null;
        youtubeButtonBar = null;
        youtubeLogo = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        jacketLoaderCallbacks = null;
        youtubeItemLoaderCallbacks = null;

        currentSong = null;
    }

    /**
     * Copies the main layout's size onto each view registered with addLayoutView, so those views
     * always match the panel.
     */
    @Override
    public void onGlobalLayout() {
        View view = getView();
        if (view == null) {
            return;
        }

        View mainLayout = view.findViewById(R.id.layout_main);
        if (mainLayout == null) {
            return;
        }

        // Views already at the target size are skipped. This matters because requestLayout
        // triggers another layout pass and therefore another call here. Example: main layout
        // 1080x600 and a registered view at 1080x400; the view is set to 1080x600 and relaid out,
        // and the next pass skips it.
        int w = mainLayout.getWidth();
        int h = mainLayout.getHeight();
        for (View v : layoutViews) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params.height == h && params.width == w) {
                continue;
            }
            params.height = h;
            params.width= w;
            v.requestLayout();
        }

        DebugLog.logInfo("onGlobalLayout", "width[" + w + "] height[" + h + "]");
    }

    /**
     * Part of the StateListener registration made in onCreateView; enable changes need no handling
     * here.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    /**
     * When the parent reports the panel visible again, the function list is closed without
     * animation.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            hideFunctionPanel(false);
        }
    }

    /**
     * Wires every view of the panel to this fragment and sets their first state from the parent's
     * current SongInfo. resetJacketView runs last, so the jacket ends in the placeholder state and
     * favorite, map and link controls end disabled until onSongChanged or loadJacket enables them.
     */
    private void bindViews(View parentView) {

        // Taken from the parent fragment. A null value or a negative lyric ID disables favorite
        // and map.
        SongInfo songInfo = null;

        // ジャケット画像
        jacketView = (YouTubeThumbnailView) parentView.findViewById(R.id.image_jacket);
        if (null != jacketView) {
            jacketView.setOnClickListener(this);
            jacketView.setTag(null);

            // Without a non-empty API key the thumbnail view is never initialized, thumbnailLoader
            // stays null and loadThumbnail cannot show a thumbnail.
            String apiKey = ApiUrls.getYouTubeApiKey();
            if (apiKey != null && !apiKey.isEmpty()) {
                jacketView.initialize(apiKey, this);
            }
        }
        buyButton = (ImageButton) parentView.findViewById(R.id.imageButton_jacket_buy);
        if (buyButton != null) {
            buyButton.setOnClickListener(this);
        }

        Fragment target = getParentFragment();
        if (target instanceof LyricsPlayerFragment) {
            songInfo = ((LyricsPlayerFragment) target).getSongInfo();
        }

        // 地図ボタンの状態を調整
        mapButton = (Button) parentView.findViewById(R.id.button_map);
        if (mapButton != null) {
            mapButton.setOnClickListener(this);
            // Example: a lyric id of -1, meaning no lyric, disables the map; an id of 0 or more
            // enables it.
            mapButton.setEnabled((null != songInfo) && (0 <= songInfo.getLyricId()));
        }

        // お気に入りボタンの状態を調整
        favoriteButton = (ToggleButton) parentView.findViewById(R.id.toggleButton_favorite);
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(this);
            if (songInfo == null) {
                favoriteButton.setEnabled(false);
                favoriteButton.setChecked(false);
            } else {
                // The favorite state is read from LyricsDBManager by lyric id, and the toggle is
                // enabled only for a lyric id of 0 or more.
                favoriteButton.setEnabled((0 <= songInfo.getLyricId()));
                LyricsDBManager lyricsDBManager = new LyricsDBManager(JmlApplication.getAppContext());
                favoriteButton.setChecked(lyricsDBManager.isFavorite(songInfo.getLyricId()));
            }
        }

        // ショートカットボタンセットアップ
        shortcut1Button = (Button) parentView.findViewById(R.id.button_shortcut1);
        if (shortcut1Button != null) {
            shortcut1Button.setOnClickListener(this);
        }
        shortcut2Button = (Button) parentView.findViewById(R.id.button_shortcut2);
        if (shortcut2Button != null) {
            shortcut2Button.setOnClickListener(this);
        }
        shortcut3Button = (Button) parentView.findViewById(R.id.button_shortcut3);
        if (shortcut3Button != null) {
            shortcut3Button.setOnClickListener(this);
        }
        shortcut4Button = (Button) parentView.findViewById(R.id.button_shortcut4);
        if (shortcut4Button != null) {
            shortcut4Button.setOnClickListener(this);
        }
        otherFuncButton = (ToggleButton) parentView.findViewById(R.id.button_other_func);
        if (otherFuncButton != null) {
            otherFuncButton.setOnClickListener(this);
        }

        // 機能リスト
        functionList = (FunctionListView)parentView.findViewById(R.id.functionList);
        // The function list shows the menu groups from FunctionMenu and reports item taps through
        // onFunctionClick, the same path the shortcut buttons use.
        functionList.setFunctionGroups(FunctionMenu.functionGroups);
        functionList.setFunctionCallback(this);

        // YouTube用ボタン
        youtubeCloseButton = parentView.findViewById(R.id.button_youtube_close);
        if (youtubeCloseButton != null) {
            youtubeCloseButton.setOnClickListener(this);
        }
        linkManageToggle = (ToggleButton) parentView.findViewById(R.id.toggle_youtube_link_manage);
        if (linkManageToggle != null) {
            linkManageToggle.setOnClickListener(this);
        }
        videoSelectButton = (Button) parentView.findViewById(R.id.youtube_video_select_button);
        if (videoSelectButton != null) {
            videoSelectButton.setOnClickListener(this);
        }
        youtubeShareButton = parentView.findViewById(R.id.button_youtube_share);
        if (youtubeShareButton != null) {
            youtubeShareButton.setOnClickListener(this);
        }

        // YouTubeロゴ
        youtubeLogo = parentView.findViewById(R.id.image_youtube_logo);
        // The logo stays hidden until a thumbnail has loaded or loadThumbnail finds the service
        // unavailable.
        if (youtubeLogo != null) {
            youtubeLogo.setVisibility(View.GONE);
        }

        // プログレス
        jacketProgress = parentView.findViewById(R.id.jacket_progress);
        if (jacketProgress != null) {
            jacketProgress.setVisibility(View.GONE);
        }

        // 画像のリセット
        resetJacketView();
    }

    /**
     * Views added here are resized to the main layout on every global layout pass.
     */
    protected void addLayoutView(View view) {
        layoutViews.add(view);
    }

    protected void removeLayoutView(View view) {
        layoutViews.remove(view);
    }

    protected void clearLayoutViews() {
        layoutViews.clear();
    }

    /**
     * Returns a copy, so callers can change the returned list without affecting the registered
     * views.
     */
    protected java.util.List<View> getLayoutViews() {
        return new ArrayList<View>(layoutViews);
    }

    /**
     * Dispatches every click in the panel by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // お気に入り登録
            case R.id.toggleButton_favorite: {
                Fragment fragment = getParentFragment();
                if (fragment instanceof LyricsPlayerFragment) {
                    SongInfo songInfo = ((LyricsPlayerFragment) fragment).getSongInfo();
                    if (null != songInfo) {
                        LyricsDBManager lyricsDBManager = new LyricsDBManager(JmlApplication.getAppContext());
                        // The click has already flipped the toggle, so a checked toggle means "add
                        // to favorites". Nothing is written when the parent has no SongInfo, even
                        // though the toggle has flipped.
                        if (favoriteButton.isChecked()) {
                            lyricsDBManager.addFavorite(songInfo.getLyricId());
                        } else {
                            lyricsDBManager.removeFavorite(songInfo.getLyricId());
                        }
                    }
                }
                break;
            }
            // 関数パネルの表示・非表示
            case R.id.button_other_func:
                if (null != otherFuncButton) {
                    if (otherFuncButton.isChecked()) {
                        showFunctionPanel(true);
                    } else {
                        hideFunctionPanel(true);
                    }
                }
                break;
            // 地図ボタン
            case R.id.button_map: {
                Fragment fragment = getParentFragment();
                if (fragment instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment) fragment).showLocationMap();
                }
                break;
            }
            // ショートカットボタン
            case R.id.button_shortcut1:
            case R.id.button_shortcut2:
            case R.id.button_shortcut3:
            case R.id.button_shortcut4: {
                // The tag is the FunctionItem set by updateFunctionButtons. It is null for an
                // unset slot, so clicking an unset shortcut does nothing.
                FunctionMenu.FunctionItem functionItem = (FunctionMenu.FunctionItem)view.getTag();
                if (null != functionItem) {
                    onFunctionClick(functionItem.id);
                }
                break;
            }
            // 購入ボタン
            case R.id.imageButton_jacket_buy:
                openPurchasePage();
                break;
            // ジャケット画像・動画選択ボタン
            case R.id.image_jacket:
            case R.id.youtube_video_select_button:
                // The jacket tag decides the action. A DrawableEntry opens the affiliate link from
                // its title. A single YouTubeItem or YouTubeVideosItem plays at once. A list of
                // YouTubeVideosItem plays its only item directly or, when it has two or more,
                // opens the selection dialog unless one is already shown. An empty list or a null
                // tag does nothing.
                if (jacketView != null) {
                    Object tag = jacketView.getTag();
                    if (tag instanceof DrawableEntry) {
                        String uri = ((DrawableEntry)tag).getTitle();
                        Fragment fragment = getParentFragment();
                        if (fragment instanceof LyricsPlayerFragment) {
                            ((LyricsPlayerFragment) fragment).openAffiliateLink(uri);
                        }
                    } else if (tag instanceof YouTubeItem) {
                        if (isYouTubeAvailable()) {
                            String videoId = ((YouTubeItem)tag).getVideoId();
                            playVideo(videoId);
                        }
                    } else if (tag instanceof List
                            && ((List) tag).size() != 0
                            && ((List) tag).get(0) instanceof YouTubeVideosItem) {
                        // A single-item list goes straight to playVideo, which checks YouTube
                        // availability itself, so the dialog is skipped.
                        if (((List) tag).size() == 1) {
                            String videoId = ((YouTubeVideosItem)((List) tag).get(0)).getVideoId();
                            playVideo(videoId);
                        } else {
                            if (isYouTubeAvailable()) {
                                FragmentManager fm = getChildFragmentManager();
                                Fragment fragment = fm.findFragmentByTag("DIALOG_TAG_VIDEO_SELECT");
                                // 既に表示中であれば何もしない
                                if (!(fragment instanceof YouTubeListDialog)) {
                                    YouTubeListDialog dialog = YouTubeListDialog.newInstance(getString(R.string.youtube_video_select_dialog_title));
                                    // The cast holds for tags set by videoIdsLoaderCallbacks,
                                    // which stores the loader's list as it came.
                                    dialog.setItems((ArrayList<YouTubeVideosItem>) tag);
                                    dialog.show(fm, "DIALOG_TAG_VIDEO_SELECT");
                                }
                            }
                        }
                    } else if (tag instanceof YouTubeVideosItem) {
                        if (isYouTubeAvailable()) {
                            String videoId = ((YouTubeVideosItem)tag).getVideoId();
                            playVideo(videoId);
                        }
                    }
                }
                break;
            case R.id.button_youtube_close:
                stopVideo();
                break;
            case R.id.button_youtube_share: {
                String videoId = getCurrentVideoId();
                // Share is offered only while a player holds a video id. The chosen target comes
                // back through onTargetSelected.
                if (null != videoId && videoId.length() != 0) {

                    ShareDialog dialog = ShareDialog.newInstance(getString(R.string.youtube_share_dialog), null, null);
                    dialog.setListener(LyricsFunctionsFragment.this, false);
                    dialog.show(getChildFragmentManager(), "dialog");
                }
                break;
            }
            case R.id.toggle_youtube_link_manage:
                if (linkManageToggle != null) {
                    // The toggle has already flipped. If the confirmation preference is false, the
                    // toggle is put back, the link dialog is shown and nothing is saved. Otherwise
                    // all three loaders are destroyed so a late search or jacket result cannot
                    // overwrite the tag. The current video is then saved as the lyric's link and
                    // becomes the jacket.
                    if (linkManageToggle.isChecked()) {
                        if (!AppPreferences.getYoutubeLinkDialogShow(JmlApplication.getAppContext())) {
                            linkManageToggle.setChecked(false);
                            YoutubeLinkDialog dialog = YoutubeLinkDialog.newInstance();
                            dialog.show(getFragmentManager(), "");
                            return;
                        }
                        //非同期ローダーが登録されている可能性があるのでデストロイする。
                        getLoaderManager().destroyLoader(1);
                        getLoaderManager().destroyLoader(0);
                        getLoaderManager().destroyLoader(2);
                        saveLinkedVideo();
                        String vid = getCurrentVideoId();
                        YouTubeItem item = new YouTubeItem.YouTubeItemBuilder(vid).build();
                        loadThumbnail(vid);
                        if (null != jacketView) {
                            jacketView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            jacketView.setTag(item);
                        }
                        if (videoSelectButton != null) {
                            videoSelectButton.setVisibility(View.GONE);
                        }
                    } else {
                        // Unlinking deletes the stored link, clears the jacket, and then runs
                        // onSongChanged with the parent's song so the jacket and video search
                        // start again from scratch.
                        removeLinkedVideo();
                        if (null != jacketView) {
                            jacketView.setImageResource(R.drawable.lyric_main_no_image);
                            jacketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            jacketView.setTag(null);
                        }
                        Fragment fragment = getParentFragment();
                        if (fragment instanceof LyricsPlayerFragment) {
                            onSongChanged(((LyricsPlayerFragment) fragment).getSongInfo());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while the function list is absent, that is, before onCreateView or after
     * onDestroyView.
     */
    protected void toggleFunctionPanel() {
        if (functionList == null) {
            return;
        }

        if (mPanelVisible) {
            hideFunctionPanel(true);
        } else {
            showFunctionPanel(true);
        }
    }

    /**
     * With animation, the parent is told at animation start and the list is made visible at once
     * so the entering animation can be seen. Without animation, the list is shown and the parent
     * told immediately. The other-functions toggle is kept in step in both cases.
     */
    private void showFunctionPanel(boolean withAnim) {
        if (mPanelVisible) {
            return;
        }

        if (withAnim) {
            Animation animation = AnimationUtils.loadAnimation(JmlApplication.getAppContext(),
                    R.anim.enter_above);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Fragment fragment = (Fragment) getParentFragment();
                    if (fragment instanceof Callback) {
                        ((Callback) fragment).onFunctionPanelToggled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            functionList.startAnimation(animation);

            functionList.setVisibility(View.VISIBLE);
        } else {
            functionList.setVisibility(View.VISIBLE);
            Fragment fragment = (Fragment) getParentFragment();
            if (fragment instanceof Callback) {
                ((Callback) fragment).onFunctionPanelToggled(true);

            }
        }

        mPanelVisible = true;

        if (otherFuncButton != null) {
            otherFuncButton.setChecked(true);
        }
    }

    /**
     * With animation, the parent is told and the list is hidden only when the exit animation ends,
     * so the list stays visible while it slides out. Without animation, both happen at once.
     * mPanelVisible is cleared immediately in both cases.
     */
    private void hideFunctionPanel(boolean withAnim) {
        if (!mPanelVisible) {
            return;
        }

        if (withAnim) {
            Animation animation = AnimationUtils.loadAnimation(JmlApplication.getAppContext(),
                    R.anim.exit_above);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Fragment fragment = (Fragment) getParentFragment();
                    if (fragment instanceof Callback) {
                        ((Callback) fragment).onFunctionPanelToggled(false);
                    }
                    functionList.setVisibility(View.GONE);
                }
            });
            functionList.startAnimation(animation);

        } else {
            Fragment fragment = (Fragment) getParentFragment();
            if (fragment instanceof Callback) {
                ((Callback) fragment).onFunctionPanelToggled(false);
            }
            functionList.setVisibility(View.GONE);
        }

        mPanelVisible = false;

        if (otherFuncButton != null) {
            otherFuncButton.setChecked(false);
        }
    }

    public boolean isFunctionPanelVisible() {
        return mPanelVisible;
    }

    // YouTubeSelectListenerの実装(ListView選択時)
    @Override
    public void onVideoSelected(YouTubeListDialog dialog, YouTubeItem item) {
        String videoId = item.getVideoId();
        playVideo(videoId);
    }

    /**
     * The current video id lives in the player fragment's arguments under KEY_VIDEO_ID. It is null
     * when no player fragment exists.
     */
    public String getCurrentVideoId() {
        String videoId = null;
        if (null != playerFragment) {
            Bundle args = playerFragment.getArguments();
            if (args != null) {
                videoId = args.getString("KEY_VIDEO_ID");
            }
        }
        return videoId;
    }

    // YouTubePlayer.OnInitializedListenerの実装(初期化失敗時)
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                  YouTubeInitializationResult result) {
        DebugLog.logVerbose("YouTubePlayer.OnInitializedListener", "onInitializationFailure[" + result + "]");
    }

    // YouTubePlayer.OnInitializedListenerの実装(初期化成功時)
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        String videoId;

        if (provider instanceof YouTubePlayerSupportFragment) {
            videoId = ((YouTubePlayerSupportFragment)provider).getArguments().getString("KEY_VIDEO_ID");
        } else {
            videoId = null;
        }
        if (null != videoId && videoId.length() != 0) {

            youTubePlayer = player;
            youTubePlayer.setShowFullscreenButton(true);
            youTubePlayer.setPlaybackEventListener(this);
            youTubePlayer.setPlayerStateChangeListener(this);
            youTubePlayer.setOnFullscreenListener(this);
            youTubePlayer.setFullscreenControlFlags(15);
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            youTubePlayer.cueVideo(videoId);
        }
    }

    // YouTubePlayer.OnFullscreenListenerの実装
    @Override
    public void onFullscreen(boolean fullscreen) {
        DebugLog.logVerbose("YouTubePlayer.OnFullscreenListener", "onFullscreen[" + fullscreen + "]");

        // A fullscreen change reported by the player is stored, passed to the parent fragment and
        // applied to the container heights.
        this.fullscreen = fullscreen;
        Fragment fragment = (Fragment) getParentFragment();
        if (fragment instanceof Callback) {
            ((LyricsPlayerFragment)fragment).setVideoExpanded(fullscreen);
        }
        updateLayoutHeights(this.fullscreen);
    }

    /**
     * False whenever no video is active, even if the stored flag is still true.
     */
    public boolean isFullscreen() {
        return isVideoActive() && this.fullscreen;
    }

    /**
     * The flag is stored even when the service is unavailable or no player exists. Layout heights
     * and the parent are updated only while a player is held, and still are when the player itself
     * throws.
     */
    public void setFullscreen(boolean enable) {
        fullscreen = enable;

        YouTubeInitializationResult status = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(JmlApplication.getAppContext());
        if (status == YouTubeInitializationResult.SUCCESS) {
            synchronized (this) {
                if (null != youTubePlayer) {
                    try {
                        youTubePlayer.setFullscreen(enable);
                    } catch (IllegalStateException e) {
                        DebugLog.logError("YouTubePlayer", "setFullscreen[" + e.getMessage() + "]");
                    }
                    updateLayoutHeights(enable);
                    Fragment fragment = (Fragment) getParentFragment();
                    if (fragment instanceof Callback) {
                        ((LyricsPlayerFragment)fragment).setVideoExpanded(enable);
                    }
                }
            }
        }
    }

    // フルスクリーン表示時の高さ更新
    private void updateLayoutHeights(boolean fullscreen) {
        View root = getView();
        if (root == null) {
            return;

        }

        View dummy = root.findViewById(R.id.layout_youtube_main);
        View main = root.findViewById(R.id.layout_youtube);
        View parent = root.findViewById(R.id.layout_main);

        if (dummy == null || main == null || parent == null) {
            return;
        }

        ViewGroup.LayoutParams dlp = dummy.getLayoutParams();
        ViewGroup.LayoutParams mlp = main.getLayoutParams();
        ViewGroup.LayoutParams plp = parent.getLayoutParams();

        int h = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (plp.height != h) {
            plp.height = h;
            parent.requestLayout();
        }

        if (mlp.height != h) {
            mlp.height = h;
            main.requestLayout();
        }

        if (dlp.height != h) {
            dlp.height = h;
            dummy.requestLayout();
        }
    }

    /**
     * Videoを終了させる
     */
    public void stopVideo() {
        if (isVideoActive()) {
            playVideo((String)null);
        }
    }

    /**
     * Videoを再生する
     * @param videoId 動画ID。null または空の場合は再生を終了する
     */
    private void playVideo(String videoId) {
        if (null == videoId || videoId.length() == 0) {
            setFullscreen(false);
            if (null != youtubeLayout) {
                youtubeLayout.setVisibility(View.GONE);
            }
            if (null != playerFragment) {
                FragmentManager manager = getChildFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(playerFragment);
                transaction.commitAllowingStateLoss();
                playerFragment = null;
                Fragment fragment = (Fragment) getParentFragment();
                if (fragment instanceof Callback) {
                    ((Callback) fragment).onYouTubePanelToggled(false);
                }
            }
            return;
        }

        // isYouTubeAvailable shows an install, update, enable or invalid dialog when needed and
        // clears any pending video before false comes back.
        if (null == youtubeLayout || !isYouTubeAvailable()) {
            return;
        }

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        YouTubeInitializationResult status = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(JmlApplication.getAppContext());
        if (status != YouTubeInitializationResult.SUCCESS) {
            return;
        }

        // A new player fragment replaces the old one on every call. Its arguments bundle is the
        // one onInitializationSuccess, onLoaded, getCurrentVideoId and onResume read later.
        playerFragment = (YouTubePlayerSupportFragment)
                YouTubePlayerSupportFragment.instantiate(JmlApplication.getAppContext(),
                        YouTubePlayerSupportFragment.class.getName());
        Bundle args = new Bundle();
        playerFragment.setArguments(args);

        transaction.replace(R.id.layout_youtube_main, playerFragment);
        transaction.commitAllowingStateLoss();
        // The id is written after commit into the same bundle object the fragment holds. The
        // commit is carried out later, so the id is in place before the player initializes.
        playerFragment.getArguments().putString("KEY_VIDEO_ID", videoId);

        String apiKey = ApiUrls.getYouTubeApiKey();
        if (apiKey != null && !apiKey.isEmpty()) {
            // Without a non-empty API key the player is never initialized, so no video starts even
            // though the panel becomes visible.
            playerFragment.initialize(apiKey, this);
        }

        // Opening a video closes the function panel without animation and shows the video panel,
        // then informs the parent.
        hideFunctionPanel(false);
        youtubeLayout.setVisibility(View.VISIBLE);

        Fragment fragment = (Fragment) getParentFragment();
        if (fragment instanceof Callback) {
            ((Callback) fragment).onYouTubePanelToggled(true);
        }

        if (fragment instanceof LyricsPlayerFragment) {
            long lyricId = ((LyricsPlayerFragment) fragment).getLyricsId();

            // 動画再生
            int sourceId = ((LyricsPlayerFragment) fragment).getStatsSource();
            // Action 11 is logged, or 12 when the fragment was opened from "MyMusic". A lyric id
            // below 0 makes the log resolve the song from the current play item's path instead,
            // and nothing is logged when that path is null.
            int action = 11;
            if (fromScreen.equals("MyMusic")) {
                action = 12; //MyMusic用歌詞アクション
            }
            if (lyricId < 0) {
                // 歌詞が存在しない場合はリゾルブ。
                String path = ((LyricsPlayerFragment) fragment).getCurrentPlayItemPath();
                if (path != null) {
                    JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                            new ActionLogRequest.ActionLogBuilder(action)
                                    .resolveSong(JmlApplication.getAppContext(), path)
                                    .setLyricId(lyricId)
                                    .setDispId(sourceId)
                                    .build());
                }
            } else {
                JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                        new ActionLogRequest.ActionLogBuilder(action)
                                .setDispId(sourceId)
                                .setLyricId(lyricId)
                                .build());
            }
        }
    }

    /**
     * Videoが開始状態となっているかを取得する
     * @return Videoが開始状態の場合は <code>true</code>
     */
    public boolean isVideoActive() {
        return (null != youtubeLayout && youtubeLayout.getVisibility() == View.VISIBLE
                && null != playerFragment)
                || (null != pendingVideoId);
    }

    /**
     * Has no effect before onCreateView or after onDestroyView, while the bar reference is null.
     */
    public void setVideoButtonBarVisible(boolean visibility) {
        if (null != youtubeButtonBar) {
            if (visibility) {
                youtubeButtonBar.setVisibility(View.VISIBLE);
            } else {
                youtubeButtonBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the offset under the current player's video id and the given lyric id. It does
     * nothing when no player fragment exists.
     */
    public void savePlayPosition(long lyricId, int playPos) {
        if (null != playerFragment) {
            String videoId = playerFragment.getArguments().getString("KEY_VIDEO_ID");
            YouTubeDb db = new YouTubeDb(JmlApplication.getAppContext());
            db.saveOffset(videoId, lyricId, playPos, 1);
        }
    }

    /**
     * Looks up the offset in three steps: the stored offset for this video and lyric, then the
     * song's own YouTube offset if the current video is the song's video, then 0.
     * Integer.MAX_VALUE from getOffset is treated as no stored offset. Without a player fragment
     * it returns 0 at once.
     */
    public int getPlaybackPosition(long lyricId) {
        if (null == playerFragment) {
            return 0;
        }

        String videoId = getCurrentVideoId();
        YouTubeDb db = new YouTubeDb(JmlApplication.getAppContext());
        int offset = db.getOffset(videoId, lyricId);
        if (offset != Integer.MAX_VALUE) {
            return offset;
        }

        // DBにオフセットがなければ、楽曲情報の動画IDと一致する場合にそのオフセットを使う。
        Fragment fragment = (Fragment) getParentFragment();
        if (fragment instanceof LyricsPlayerFragment) {
            SongInfo song = ((LyricsPlayerFragment) fragment).getSongInfo();
            if (song != null) {
                String youtubeId = song.getYouTubeVideoId();
                if (videoId.equals(youtubeId)) {
                    return song.getYouTubeOffset();
                }
            }
        }

        return 0;
    }

    /**
     * Saves a link only for a lyric id of 0 or more and while a video id exists.
     */
    private void saveLinkedVideo() {
        Fragment fragment = (Fragment) getParentFragment();
        if (fragment instanceof LyricsPlayerFragment) {
            long songId = ((LyricsPlayerFragment) fragment).getLyricsId();
            String videoId = getCurrentVideoId();
            if (songId >= 0 && null != videoId) {
                YouTubeDb db = new YouTubeDb(JmlApplication.getAppContext());
                db.saveLink(songId, videoId);
            }
        }
    }

    /**
     * Deletes the link stored for the parent's current lyric id.
     */
    private void removeLinkedVideo() {
        Fragment fragment = (Fragment) getParentFragment();
        if (fragment instanceof LyricsPlayerFragment) {
            long songId = ((LyricsPlayerFragment) fragment).getLyricsId();
            YouTubeDb db = new YouTubeDb(JmlApplication.getAppContext());
            db.deleteLink(songId);
        }
    }

    // YouTubeThumbnailView.OnInitializedListenerの実装(初期化失敗時)
    @Override
    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
        DebugLog.logError("YouTubeThumbnailView.OnInitializedListener", "onInitializationFailure[" + result + "]");
    }

    // YouTubeThumbnailView.OnInitializedListenerの実装(初期化成功時)
    @Override
    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
        thumbnailLoader = loader;

        loader.setOnThumbnailLoadedListener(this);

        Object tag = view.getTag();
        if (tag instanceof List && ((List) tag).size() != 0) {
            Object obj = ((List) tag).get(0);
            if (obj instanceof YouTubeItem) {
                String videoId = ((YouTubeItem)obj).getVideoId();
                loadThumbnail(videoId);
            } else if (obj instanceof YouTubeVideosItem) {
                String videoId = ((YouTubeVideosItem)obj).getVideoId();
                loadThumbnail(videoId);
            }
        } else {
            if (tag instanceof YouTubeItem) {
                String videoId = ((YouTubeItem)tag).getVideoId();
                loadThumbnail(videoId);
            } else if (tag instanceof YouTubeVideosItem) {
                String videoId = ((YouTubeVideosItem)tag).getVideoId();
                loadThumbnail(videoId);
            }
        }
    }

    // YouTubeThumbnailLoader.OnThumbnailLoadedListenerの実装(エラー時)
    @Override
    public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
        DebugLog.logError("YouTubeThumbnailLoader.OnThumbnailLoadedListener", "onThumbnailError[" + errorReason + "]");
        if (null != jacketProgress) {
            jacketProgress.setVisibility(View.GONE);
        }
    }

    // YouTubeThumbnailLoader.OnThumbnailLoadedListenerの実装(ロード完了時)
    @Override
    public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
        switch (view.getId()) {
            case R.id.image_jacket:
                if (null != youtubeLogo) {
                    youtubeLogo.setVisibility(View.VISIBLE);
                }
                if (null != jacketProgress) {
                    jacketProgress.setVisibility(View.GONE);
                }
                if (autoPlayPending && musicPlayerService != null && !musicPlayerService.isPlay()) {
                    playVideo(videoId);
                    autoPlayed = true;
                    autoPlayPending = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns a position that keeps advancing while the value from youTubePlayer.getCurrentTimeMillis() stands still
     * and isPausing() is true. Each such call adds the wall-clock gap since the previous call, and
     * a changed player value resets the sum. Example: calls 200 ms apart with the value stuck at
     * 30000 while pausing return 30000, 30200, 30400. Returns 0 when the service status is not
     * SUCCESS, no player is held, or reading it throws.
     */
    @Override
    public int getIndex() {
        int time = 0;
        YouTubeInitializationResult status = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(JmlApplication.getAppContext());
        if (status == YouTubeInitializationResult.SUCCESS) {
            try {
                synchronized (this) {
                    if (null != youTubePlayer) {
                        time = youTubePlayer.getCurrentTimeMillis();
                        long now = System.currentTimeMillis();
                        // The player value moved, so any accumulated gap is dropped and the raw
                        // value is returned.
                        if (lastPlayerTime != time) {
                            // 時間が変化。何か動作をしていた。
                            accumulatedPause = 0;
                            lastPlayerTime = time;
                            // ポーズ判定予備状態
                            pauseDetected = true;
                        } else {
                            // isPausing is true while the player reports playing without
                            // buffering. Gaps add up only in that state, so a stuck value while
                            // the player is stopped keeps returning the same position.
                            if (isPausing()) {
                                accumulatedPause += now - lastTimeSample;
                            } else if (pauseDetected) {
                                pauseDetected = false;
                            }
                            time += accumulatedPause;
                        }
                        // The wall-clock sample is updated on every call with a player, so each
                        // gap counts only the time since the previous call.
                        lastTimeSample = now;
                    }
                }
            } catch (IllegalStateException e) {
                DebugLog.logError("YouTubePlayer", "getCurrentTime[" + e.getMessage() + "]");
            }
        }
        return time;
    }

    /**
     * True when a player exists, reports playing and onBuffering last reported false. It is false
     * when the service is not SUCCESS or the player throws.
     */
    public boolean isPausing() {
        boolean pause = false;

        YouTubeInitializationResult status = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(JmlApplication.getAppContext());
        if (status == YouTubeInitializationResult.SUCCESS) {
            try {
                synchronized (this) {
                    pause = (null != youTubePlayer && youTubePlayer.isPlaying() && !buffering);
                }
            } catch (IllegalStateException e) {
                DebugLog.logError("YouTubePlayer", "isPausing[" + e.getMessage() + "]");
            }
        }
        return pause;
    }

    // YouTubePlayer.PlaybackEventListenerの実装(停止時)
    @Override
    public void onStopped() {
        try {
            lastSeekPos = youTubePlayer.getCurrentTimeMillis();
        } catch (IllegalStateException e) {
            DebugLog.logError("YouTubePlayer", e.getMessage());
        }
    }

    // YouTubePlayer.PlaybackEventListenerの実装(シーク時)
    @Override
    public void onSeekTo(int arg0) {
        DebugLog.logVerbose("YouTubePlayer.PlaybackEventListener", "onSeekTo[" + lastSeekPos + "]->[" + arg0 + "]");
    }

    // YouTubePlayer.PlaybackEventListenerの実装(再生開始時)
    @Override
    public void onPlaying() {
        DebugLog.logVerbose("YouTubePlayer.PlaybackEventListener", "onPlaying");
        try {
            // Passes whether the player value has moved past the one stored by the onPaused() and
            // onStopped() callbacks. If reading it throws, true is passed.
            int time = youTubePlayer.getCurrentTimeMillis();
            Fragment fragment = (Fragment) getParentFragment();
            // The parent must implement PlayerControlFragment.PlayerPanelCallback to receive this.
            // Any other parent gets nothing.
            if (fragment instanceof PlayerControlFragment.PlayerPanelCallback) {
                ((PlayerControlFragment.PlayerPanelCallback) fragment).onControlsShown(lastSeekPos < time);
            }
        } catch (IllegalStateException e) {
            DebugLog.logError("YouTubePlayer", e.getMessage());
            Fragment fragment = (Fragment) getParentFragment();
            if (fragment instanceof PlayerControlFragment.PlayerPanelCallback) {
                ((PlayerControlFragment.PlayerPanelCallback) fragment).onControlsShown(true);
            }
        }
    }

    // YouTubePlayer.PlaybackEventListenerの実装(一時停止時)
    @Override
    public void onPaused() {
        synchronized (this) {
            try {
                if (null != youTubePlayer) {
                    lastSeekPos = youTubePlayer.getCurrentTimeMillis();
                }
            } catch (IllegalStateException e) {
                DebugLog.logError("YouTubePlayer", e.getMessage());
            }
        }
    }

    // YouTubePlayer.PlaybackEventListenerの実装(バッファリング時)
    @Override
    public void onBuffering(boolean buffering) {
        DebugLog.logVerbose("YouTubePlayer.PlaybackEventListener", "onBuffering[" + buffering + "]");
        this.buffering = buffering;
    }

    // YouTubePlayer.PlayerStateChangeListenerの実装(動画開始時)
    @Override
    public void onVideoStarted() {
        DebugLog.logVerbose("YouTubePlayer.PlayerStateChangeListener", "onVideoStarted");
    }

    // YouTubePlayer.PlayerStateChangeListenerの実装(動画終了時)
    @Override
    public void onVideoEnded() {
        DebugLog.logVerbose("YouTubePlayer.PlayerStateChangeListener", "onVideoEnded");
    }

    // YouTubePlayer.PlayerStateChangeListenerの実装(ロード中)
    @Override
    public void onLoading() {
        DebugLog.logVerbose("YouTubePlayer.PlayerStateChangeListener", "onLoading");
    }

    // YouTubePlayer.PlayerStateChangeListenerの実装(ロード完了時)
    @Override
    public void onLoaded(String videoId) {
        DebugLog.logVerbose("YouTubePlayer.PlayerStateChangeListener", "onLoaded[" + videoId + "]");

        if (lastVideoId == null || !lastVideoId.equals(videoId)) {
            // 前回と異なる動画が読み込まれた場合
            Fragment fragment = (Fragment) getParentFragment();
            if (fragment instanceof LyricsPlayerFragment) {
                long lyricId = ((LyricsPlayerFragment) fragment).getLyricsId();
                int sourceId = ((LyricsPlayerFragment) fragment).getStatsSource();
                String title = ((LyricsPlayerFragment) fragment).getTitle();
                String artist = ((LyricsPlayerFragment) fragment).getSubtitle();

                JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                        new SongInfoRequest.SongInfoBuilder(videoId)
                                .setDispId(sourceId)
                                .setLyricId(lyricId)
                                .setTitle(title)
                                .setArtist(artist)
                                .build());
            }
            lastVideoId = videoId;
        }

        // A missing KEY_PLAY_POS gives -1, meaning play from the start. Any value of 0 or more is
        // a saved position to seek to. Example: a fresh playVideo call has no key and plays; after
        // onResume with a saved 45000, the player seeks to 45000 ms.
        int playPos;
        if (null == playerFragment) {
            playPos = -1;
        } else {
            Bundle args = playerFragment.getArguments();
            if (null == args) {
                playPos = -1;
            } else {
                playPos = args.getInt("KEY_PLAY_POS", -1);
            }
        }

        synchronized (this) {
            try {
                if (null != youTubePlayer) {
                    if (playPos < 0) {
                        youTubePlayer.play();
                    } else {
                        youTubePlayer.seekToMillis(playPos);
                    }
                }
            } catch (IllegalStateException e) {
                DebugLog.logError("YouTubePlayer", e.getMessage());
            }
        }
    }

    // YouTubePlayer.PlayerStateChangeListenerの実装(エラー時)
    @Override
    public void onError(YouTubePlayer.ErrorReason reason) {
        DebugLog.logError("YouTubePlayer.PlayerStateChangeListener", "onError[" + reason + "]");
    }

    // YouTubePlayer.PlayerStateChangeListenerの実装(広告開始時)
    @Override
    public void onAdStarted() {
        DebugLog.logVerbose("YouTubePlayer.PlayerStateChangeListener", "onAdStarted");
    }

    /**
     * YouTubeが利用可能な状態か否かを判定する
     * @return YouTubeが利用可能な場合は <code>true</code>
     */
    private boolean isYouTubeAvailable() {

        boolean available = false;
        YouTubeInitializationResult status = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
        switch (status) {
            case SERVICE_MISSING:
                FragmentManager manager = getChildFragmentManager();
                if (manager.findFragmentByTag("DIALOG_TAG_YOUTUBE_INSTALL") == null) {
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                            getString(R.string.youtube_app_install_dialog_title)
                            , getString(R.string.youtube_app_install_dialog_message)
                            , getString(R.string.youtube_app_install_dialog_button)
                            , null
                    );
                    dialog.show(manager, "DIALOG_TAG_YOUTUBE_INSTALL");
                }
                resetPendingVideo();
                break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
                manager = getChildFragmentManager();
                if (manager.findFragmentByTag("DIALOG_TAG_YOUTUBE_UPDATE") == null) {
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                            getString(R.string.youtube_app_update_dialog_title)
                            , getString(R.string.youtube_app_update_dialog_message)
                            , getString(R.string.youtube_app_update_dialog_button)
                            , null
                    );
                    dialog.show(manager, "DIALOG_TAG_YOUTUBE_UPDATE");
                }
                resetPendingVideo();
                break;
            case SERVICE_DISABLED:
                manager = getChildFragmentManager();
                if (manager.findFragmentByTag("DIALOG_TAG_YOUTUBE_ENABLE") == null) {
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                            getString(R.string.youtube_app_disable_dialog_title)
                            , getString(R.string.youtube_app_disable_dialog_message)
                            , getString(R.string.youtube_app_disable_dialog_button)
                            , null
                    );
                    dialog.show(manager, "DIALOG_TAG_YOUTUBE_ENABLE");
                }
                resetPendingVideo();
                break;
            case SERVICE_INVALID:
                manager = getChildFragmentManager();
                if (manager.findFragmentByTag("DIALOG_TAG_YOUTUBE_INVALID") == null) {
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                            getString(R.string.youtube_app_invalid_dialog_title)
                            , getString(R.string.youtube_app_invalid_dialog_message)
                            , getString(R.string.youtube_app_invalid_dialog_button)
                            , null
                    );
                    dialog.show(manager, "DIALOG_TAG_YOUTUBE_INVALID");
                }
                resetPendingVideo();
                break;
            default:
                available = true;
                break;
        }
        return available;
    }

    /**
     * Shows the post dialog unless one tagged "tweet" is already open. Service types 0 to 3 map to
     * action codes 29, 26, 27 and 28 and log the action first. Any other type skips the log but
     * still shows the dialog. A song id below 0 logs by resolving the current play item's path,
     * and nothing is logged when that path is null.
     */
    protected void showTweetDialog(int serviceType , final String title, final String artist, final String albumTitle , final long songId) {

        // ▼ツイート
        final FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("tweet") != null) {
            return;
        }

        int action = -1;
        switch (serviceType) {
            case 0:
                action = 29;
                break;
            case 1:
                action = 26;
                break;
            case 2:
                action = 27;
                break;
            case 3:
                action = 28;
                break;
        }
        if (action >= 0) {
            // ツイートアクションログ送信
            int sourceId = 0;
            Fragment fragment = (Fragment) getParentFragment();
            if (fragment instanceof LyricsPlayerFragment) {
                sourceId = ((LyricsPlayerFragment) fragment).getStatsSource();
            }
            if (songId < 0) {
                // 歌詞が存在しない場合はリゾルブ。
                if (fragment instanceof LyricsPlayerFragment) {
                    String path = ((LyricsPlayerFragment) fragment).getCurrentPlayItemPath();
                    if (path != null) {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(action)
                                        .resolveSong(JmlApplication.getAppContext(), path)
                                        .setLyricId(songId)
                                        .setDispId(sourceId)
                                        .build());
                    }
                }
            } else {
                JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                        new ActionLogRequest.ActionLogBuilder(action)
                                .setLyricId(songId)
                                .setDispId(sourceId)
                                .build());
            }
        }
        PostSNSDialog postSNSDialog =PostSNSDialog.newInstance(this.getActivity() , serviceType , title, artist , albumTitle , songId);
        postSNSDialog.show(fm, "tweet");
    }

    /**
     * Acts only when the jacket tag is a DrawableEntry. Its title is passed as the link to the
     * parent's openAffiliateLink, the same as a jacket click.
     */
    private void openPurchasePage() {
        if (null != jacketView) {
            Object obj = jacketView.getTag();
            if (obj instanceof DrawableEntry) {
                String uri = ((DrawableEntry)obj).getTitle();
                Fragment fragment = getParentFragment();
                if (fragment instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment) fragment).openAffiliateLink(uri);
                }
            }
        }
    }

    // MessageDialogFragment.MessageDialogListenerの実装
    @Override
    public void onPositive(MessageDialogFragment dialog, String tag) {
        if ("DIALOG_TAG_YOUTUBE_INSTALL".equals(tag) || "DIALOG_TAG_YOUTUBE_UPDATE".equals(tag)) {
            Uri uri = Uri.parse("market://details?id=com.google.android.youtube");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // ストアアプリが無い端末では何もしない
            }
        } else if ("DIALOG_TAG_YOUTUBE_ENABLE".equals(tag)) {
            Uri uri = Uri.parse("package:com.google.android.youtube");
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            startActivity(intent);
        }
    }

    /**
     * Closing a dialog negatively needs no action.
     */
    @Override
    public void onNegative(MessageDialogFragment dialog, String tag) {
    }

    /**
     * Fills the four shortcut slots from preferences. An id of -2 shows the unset label with that
     * slot's placeholder icon and a null tag, so clicks and enable updates skip the slot. Any
     * other id takes its label, icon and tag from FunctionMenu. The enabled states are then
     * recomputed from the parent's song and display category.
     */
    private void updateFunctionButtons() {
        Context context = JmlApplication.getAppContext();
        if (null != shortcut1Button) {
            int id = AppPreferences.getLyricFunctionShortcut01(context);
            if (id == -2) {
                shortcut1Button.setText(R.string.function_text_unknown);
                ScaleDrawable icon = (ScaleDrawable)ContextCompat.getDrawable(context, R.drawable.btnicon_notset1_scalable);
                if (icon != null) {
                    icon.setLevel(7500);
                }
                shortcut1Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                shortcut1Button.setTag(null);
            } else {
                FunctionMenu.FunctionItem item = FunctionMenu.findItemById(id);
                shortcut1Button.setText(item.summaryRes);
                ScaleDrawable icon = (ScaleDrawable)ContextCompat.getDrawable(context, item.iconRes);
                if (icon != null) {
                    icon.setLevel(7500);
                }
                shortcut1Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                shortcut1Button.setTag(item);
            }
        }
        if (null != shortcut2Button) {
            int id = AppPreferences.getLyricFunctionShortcut02(context);
            if (id == -2) {
                shortcut2Button.setText(R.string.function_text_unknown);
                ScaleDrawable icon = (ScaleDrawable)ContextCompat.getDrawable(context, R.drawable.btnicon_notset2_scalable);
                if (icon != null) {
                    icon.setLevel(7500);
                }
                shortcut2Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                shortcut2Button.setTag(null);
            } else {
                FunctionMenu.FunctionItem item = FunctionMenu.findItemById(id);
                shortcut2Button.setText(item.summaryRes);
                ScaleDrawable icon = (ScaleDrawable)ContextCompat.getDrawable(context, item.iconRes);
                if (icon != null) {
                    icon.setLevel(7500);
                }
                shortcut2Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                shortcut2Button.setTag(item);
            }
        }
        if (null != shortcut3Button) {
            int id = AppPreferences.getLyricFunctionShortcut03(context);
            if (id == -2) {
                shortcut3Button.setText(R.string.function_text_unknown);
                ScaleDrawable icon = (ScaleDrawable)ContextCompat.getDrawable(context, R.drawable.btnicon_notset3_scalable);
                if (icon != null) {
                    icon.setLevel(7500);
                }
                shortcut3Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                shortcut3Button.setTag(null);
            } else {
                FunctionMenu.FunctionItem item = FunctionMenu.findItemById(id);
                shortcut3Button.setText(item.summaryRes);
                ScaleDrawable icon = (ScaleDrawable)ContextCompat.getDrawable(context, item.iconRes);
                if (icon != null) {
                    icon.setLevel(7500);
                }
                shortcut3Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                shortcut3Button.setTag(item);
            }
        }
        if (null != shortcut4Button) {
            int id = AppPreferences.getLyricFunctionShortcut04(context);
            if (id == -2) {
                shortcut4Button.setText(R.string.function_text_unknown);
                ScaleDrawable icon = (ScaleDrawable)ContextCompat.getDrawable(context, R.drawable.btnicon_notset4_scalable);
                if (icon != null) {
                    icon.setLevel(7500);
                }
                shortcut4Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                shortcut4Button.setTag(null);
            } else {
                FunctionMenu.FunctionItem item = FunctionMenu.findItemById(id);
                shortcut4Button.setText(item.summaryRes);
                ScaleDrawable icon = (ScaleDrawable)ContextCompat.getDrawable(context, item.iconRes);
                if (icon != null) {
                    icon.setLevel(7500);
                }
                shortcut4Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                shortcut4Button.setTag(item);
            }
        }

        // 機能ボタン状態の更新
        Fragment fragment = getParentFragment();
        if (fragment instanceof LyricsPlayerFragment) {
            updateFunctionButtonStates(((LyricsPlayerFragment) fragment).getSongInfo(),
                    ((LyricsPlayerFragment) fragment).getDisplayCategory() != 0);
        }
    }

    /**
     * Recomputes the function list, then enables or disables each shortcut whose tag is a
     * FunctionItem. Unset slots keep their current enabled state.
     */
    public void updateFunctionButtonStates(SongInfo songInfo, boolean isAudioBookPlayed) {
        if (null != functionList) {
            FunctionMenu.updateItemStates(functionList, songInfo, isAudioBookPlayed, mCompactMode);
        }
        if (null != shortcut1Button) {
            Object obj = shortcut1Button.getTag();
            if (obj instanceof FunctionMenu.FunctionItem) {
                shortcut1Button.setEnabled(FunctionMenu.isItemEnabled(((FunctionMenu.FunctionItem)obj).id, songInfo, isAudioBookPlayed, mCompactMode));
            }
        }
        if (null != shortcut2Button) {
            Object obj = shortcut2Button.getTag();
            if (obj instanceof FunctionMenu.FunctionItem) {
                shortcut2Button.setEnabled(FunctionMenu.isItemEnabled(((FunctionMenu.FunctionItem)obj).id, songInfo, isAudioBookPlayed, mCompactMode));
            }
        }
        if (null != shortcut3Button) {
            Object obj = shortcut3Button.getTag();
            if (obj instanceof FunctionMenu.FunctionItem) {
                shortcut3Button.setEnabled(FunctionMenu.isItemEnabled(((FunctionMenu.FunctionItem)obj).id, songInfo, isAudioBookPlayed, mCompactMode));
            }
        }
        if (null != shortcut4Button) {
            Object obj = shortcut4Button.getTag();
            if (obj instanceof FunctionMenu.FunctionItem) {
                shortcut4Button.setEnabled(FunctionMenu.isItemEnabled(((FunctionMenu.FunctionItem)obj).id, songInfo, isAudioBookPlayed, mCompactMode));
            }
        }
    }

    /**
     * Handles a function id from either a shortcut or the function list, logging an action code
     * before acting. In cases 0 to 2 a non-null songInfo implies a LyricsPlayerFragment parent,
     * since songInfo is only read from one. For a lyric id below 0 the log resolves the song from
     * the play item path and is skipped when that path is null. Ids 8 to 11 open post dialogs with
     * service types 1, 2, 3 and 0.
     */
    @Override
    public void onFunctionClick(int id) {
        LyricsPlayerFragment playerFragment;
        SongInfo songInfo;

        Fragment fragment = (Fragment) getParentFragment();
        if (fragment instanceof LyricsPlayerFragment) {
            playerFragment = (LyricsPlayerFragment)fragment;
            songInfo = playerFragment.getSongInfo();
        } else {
            playerFragment = null;
            songInfo = null;
        }

        switch (id) {
            case 0:
                if (null != songInfo) {
                    if (songInfo.getLyricId() < 0) {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(32)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                    } else {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(32)
                                        .setLyricId(songInfo.getLyricId())
                                        .setDispId(playerFragment.getStatsSource())
                                        .build());
                    }
                    FunctionMenu.openKaraokePlusSongDetails(playerFragment, songInfo.getKaraokePlusCode());
                }
                break;
            case 1:
                if (null != songInfo) {
                    if (songInfo.getLyricId() < 0) {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(33)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                    } else {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(33)
                                        .setLyricId(songInfo.getLyricId())
                                        .setDispId(playerFragment.getStatsSource())
                                        .build());
                    }
                    FunctionMenu.openSpNaviSongDetails(playerFragment, songInfo.getKyokunaviCode());
                }
                break;
            case 2:
                if (null != songInfo) {
                    if (songInfo.getLyricId() < 0) {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(34)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                    } else {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(34)
                                        .setLyricId(songInfo.getLyricId())
                                        .setDispId(playerFragment.getStatsSource())
                                        .build());
                    }
                    FunctionMenu.openMovieSearch(playerFragment, songInfo.getUtasukiCode());
                }
                break;
            // Web search runs whenever the parent exists, even without a SongInfo, using the
            // parent's title and subtitle. Only the form of the log depends on the song.
            case 3:
                if (null != playerFragment) {
                    String title = playerFragment.getTitle();
                    String artist = playerFragment.getSubtitle();
                    if (null == songInfo) {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(35)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                        FunctionMenu.openWebSearch(getActivity(), title, artist);
                    } else if (songInfo.getLyricId() < 0) {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(35)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                        FunctionMenu.openWebSearch(getActivity(), title, artist);
                    } else {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(35)
                                        .setLyricId(songInfo.getLyricId())
                                        .setDispId(playerFragment.getStatsSource())
                                        .build());
                        FunctionMenu.openWebSearch(getActivity(), title, artist);
                    }
                }
                break;
            case 4:
                if (null != playerFragment) {
                    if ((null != songInfo) && (0 <= songInfo.getLyricId())) {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(36)
                                        .setLyricId(songInfo.getLyricId())
                                        .setDispId(playerFragment.getStatsSource())
                                        .build());
                    } else {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(36)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                    }
                    playerFragment.showOptionsPage();
                }
                break;
            case 5:
                if (null != playerFragment) {
                    if ((null != songInfo) && (0 <= songInfo.getLyricId())) {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(37)
                                        .setLyricId(songInfo.getLyricId())
                                        .setDispId(playerFragment.getStatsSource())
                                        .build());
                    } else {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(37)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                    }
                    // The panel is closed without animation before the lyrics view is reset.
                    hideFunctionPanel(false);
                    playerFragment.resetLyricsView();
                }
                break;
            case 6:
                if (null != playerFragment) {
                    if ((null != songInfo) && (0 <= songInfo.getLyricId())) {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(38)
                                        .setLyricId(songInfo.getLyricId())
                                        .setDispId(playerFragment.getStatsSource())
                                        .build());
                    } else {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(38)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                    }
                    playerFragment.openHelpPage();
                }
                break;
            case 7:
                if (null != playerFragment) {
                    if ((null != songInfo) && (0 <= songInfo.getLyricId())) {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new ActionLogRequest.ActionLogBuilder(39)
                                        .setLyricId(songInfo.getLyricId())
                                        .setDispId(playerFragment.getStatsSource())
                                        .build());
                    } else {
                        String path = playerFragment.getCurrentPlayItemPath();
                        if (path != null) {
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                    new ActionLogRequest.ActionLogBuilder(39)
                                            .resolveSong(JmlApplication.getAppContext(), path)
                                            .setLyricId(-1L)
                                            .setDispId(playerFragment.getStatsSource())
                                            .build());
                        }
                    }
                    playerFragment.showLyricsEditor();
                }
                break;
            case 8:
                if (null != playerFragment) {
                    showTweetDialog(1,
                            playerFragment.getTitle(),
                            playerFragment.getSubtitle(),
                            playerFragment.getSummary(),
                            playerFragment.getLyricsId());
                }
                break;
            case 9:
                if (null != playerFragment) {
                    showTweetDialog(2,
                            playerFragment.getTitle(),
                            playerFragment.getSubtitle(),
                            playerFragment.getSummary(),
                            playerFragment.getLyricsId());
                }
                break;
            case 10:
                if (null != playerFragment) {
                    showTweetDialog(3,
                            playerFragment.getTitle(),
                            playerFragment.getSubtitle(),
                            playerFragment.getSummary(),
                            playerFragment.getLyricsId());
                }
                break;
            case 11:
                if (null != playerFragment) {
                    showTweetDialog(0,
                            playerFragment.getTitle(),
                            playerFragment.getSubtitle(),
                            playerFragment.getSummary(),
                            playerFragment.getLyricsId());
                }
                break;
            default:
                break;
        }
    }

    /**
     * A song with a lyric id of 0 or more enables favorite and map, reads the favorite state and
     * reloads the jacket. Any other song, or null, disables and unchecks them and leaves the
     * jacket as it is. Function states are updated in both cases, with display category 0 when the
     * parent is not a LyricsPlayerFragment.
     */
    public void onSongChanged(SongInfo songInfo) {
        if ((null != songInfo) && (0 <= songInfo.getLyricId())) {
            if (null != favoriteButton) {
                favoriteButton.setEnabled(true);
                LyricsDBManager lyricsDBManager = new LyricsDBManager(JmlApplication.getAppContext());
                favoriteButton.setChecked(lyricsDBManager.isFavorite(songInfo.getLyricId()));
            }
            if (null != mapButton) {
                mapButton.setEnabled(true);
            }
            loadJacket(songInfo);
        } else {
            if (null != favoriteButton) {
                favoriteButton.setEnabled(false);
                favoriteButton.setChecked(false);
            }
            if (null != mapButton) {
                mapButton.setEnabled(false);
            }
        }

        // 機能ボタン状態の更新
        Fragment fragment = getParentFragment();
        updateFunctionButtonStates(songInfo,
                (fragment instanceof LyricsPlayerFragment ? ((LyricsPlayerFragment) fragment).getDisplayCategory() : 0) != 0);
    }

    /**
     * Records the song and drops any pending loose request even when the views are missing, so
     * onCreateView replays this song. There are three routes. A song that needs a video search
     * goes through loadSongInfo with its first jancode and album. A song with its own video id
     * shows that thumbnail and hides the link controls. Otherwise loader 0 loads a CD image.
     */
    private void loadJacket(SongInfo songInfo) {
        if (null == songInfo) {
            return;
        }
        currentSong = songInfo;
        pendingJanCode = -1;
        pendingArtist = null;
        pendingAlbum = null;
        pendingTitle = null;

        if (null == jacketView || null == buyButton) {
            return;
        }

        if(songInfo.isVideoSearchRequired()){
            loadSongInfo(songInfo.getJanCode(0), songInfo.getArtist(), songInfo.getAlbums()[0], songInfo.getTitle());
            if (linkManageToggle != null) {
                linkManageToggle.setEnabled(true);
                linkManageToggle.setVisibility(View.VISIBLE);
            }
            // The select button is shown only while no link is saved; with a saved link
            // loadSongInfo has already hidden it.
            if (videoSelectButton != null && !linkManageToggle.isChecked()) {
                videoSelectButton.setEnabled(true);
                videoSelectButton.setVisibility(View.VISIBLE);
            }
        }else{
            String videoId = songInfo.getYouTubeVideoId();

            if (null != videoId && !videoId.isEmpty()) {
                loadThumbnail(videoId);
                if (null != jacketView) {
                    YouTubeItem item = new YouTubeItem.YouTubeItemBuilder(videoId).build();
                    jacketView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    jacketView.setTag(item);
                }
                if (linkManageToggle != null) {
                    linkManageToggle.setVisibility(View.GONE);
                }
                if (videoSelectButton != null) {
                    videoSelectButton.setVisibility(View.GONE);
                }
            } else {
                Bundle args = new Bundle();
                args.putLong("KEY_JANCODE", songInfo.getJanCode(0));
                args.putString("KEY_TITLE", songInfo.getTitle());
                args.putString("KEY_ALBUM", songInfo.getAlbums()[0]);
                args.putString("KEY_ARTIST", songInfo.getArtist());
                getLoaderManager().restartLoader(0, args, jacketLoaderCallbacks);
            }

        }
    }

    /**
     * Returns at once when all four inputs are empty, for example (-1, "", null, ""). Without
     * views the request is kept as pending. With views, a video linked to the lyric in YouTubeDb
     * wins: its thumbnail is shown and the link toggle checked. Otherwise the toggle is unchecked,
     * the select button shown and loader 1 started.
     */
    public void loadSongInfo(long jancode, String artist, String album, String title) {
        if (jancode < 0 && (artist == null || artist.isEmpty())
                && (album == null || album.isEmpty()) && (title == null || title.isEmpty())) {
            return;
        }
        currentSong = null;

        if (null == jacketView || null == buyButton) {
            // ビュー生成後にロードするため保持しておく
            pendingJanCode = jancode;
            pendingArtist = artist;
            pendingAlbum = album;
            pendingTitle = title;
            return;
        }

        Fragment fragment = (Fragment) getParentFragment();
        if (fragment instanceof LyricsPlayerFragment) {
            long lyricId = ((LyricsPlayerFragment) fragment).getLyricsId();
            String videoId = new YouTubeDb(JmlApplication.getAppContext()).getVideoId(lyricId);
            if (null != videoId) {
                loadThumbnail(videoId);
                if (null != jacketView) {
                    YouTubeItem item = new YouTubeItem.YouTubeItemBuilder(videoId).build();
                    jacketView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    jacketView.setTag(item);
                }
                linkManageToggle.setChecked(true);
                videoSelectButton.setEnabled(false);
                videoSelectButton.setVisibility(View.GONE);
                return;
            }
        }
        linkManageToggle.setChecked(false);
        videoSelectButton.setEnabled(true);
        videoSelectButton.setVisibility(View.VISIBLE);
        pendingJanCode = -1;
        pendingArtist = null;
        pendingAlbum = null;
        pendingTitle = null;

        Bundle args = new Bundle();
        args.putLong("KEY_JANCODE", jancode);
        args.putString("KEY_TITLE", title);
        args.putString("KEY_ALBUM", album);
        args.putString("KEY_ARTIST", artist);
        getLoaderManager().restartLoader(1, args, youtubeItemLoaderCallbacks);
    }

    /**
     * Null or empty ids are ignored. With the service available the thumbnail is requested, if the
     * loader exists, and the progress indicator is shown. Otherwise the indicator is hidden and
     * the logo shown. Exceptions are only logged.
     */
    private void loadThumbnail(String videoId) {
        if (null != videoId && videoId.length() > 0) {
            try {
                FragmentActivity activity = getActivity();
                if (null != activity && YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(activity) == YouTubeInitializationResult.SUCCESS) {
                    if (null != thumbnailLoader) {
                        thumbnailLoader.setVideo(videoId);
                    }
                    if (null != jacketProgress) {
                        jacketProgress.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != jacketProgress) {
                        jacketProgress.setVisibility(View.GONE);
                    }
                    if (null != youtubeLogo) {
                        youtubeLogo.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                DebugLog.logError("LyricsFunctionsFragment", "loadYouTubeThumbnail : [" + e.toString() + "]");
            }
        }
    }

    /**
     * Returns the panel to the no-song state: placeholder jacket, no buy button or logo, disabled
     * favorite, map, shortcuts and link controls, and no selection dialog. Only loader 0 is
     * destroyed here. The pending video is cleared, but a playing video is not stopped.
     */
    public void resetJacketView() {
        if (null != jacketView) {
            jacketView.setImageResource(R.drawable.lyric_main_no_image);
            jacketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            jacketView.setTag(null);

            //非同期ローダーが登録されている可能性があるのでデストロイする。
            getLoaderManager().destroyLoader(0);
        }
        if (null != buyButton) {
            buyButton.setVisibility(View.GONE);
        }
        if (null != youtubeLogo) {
            youtubeLogo.setVisibility(View.GONE);
        }
        if (null != favoriteButton) {
            favoriteButton.setEnabled(false);
        }
        if (null != mapButton) {
            mapButton.setEnabled(false);
        }

        // 機能ボタンの状態の無効化
        updateFunctionButtonStates(null, false);

        // 動画連携変更ボタンを無効化に
        if (linkManageToggle != null) {
            linkManageToggle.setEnabled(false);
            linkManageToggle.setVisibility(View.GONE);
        }
        if (videoSelectButton != null) {
            videoSelectButton.setEnabled(false);
            videoSelectButton.setVisibility(View.GONE);
        }

        // 動画選択ダイアログが表示されていれば消す
        Fragment fragment = getChildFragmentManager().findFragmentByTag("DIALOG_TAG_VIDEO_SELECT");
        if (fragment instanceof YouTubeListDialog) {
            ((YouTubeListDialog)fragment).dismiss();
        }

        pendingVideoId = null;
        pendingPlayPos = 0;

        // 関数パネルが表示されていれば消す
        hideFunctionPanel(false);
    }

    /**
     * A null target does nothing. Otherwise one action is logged and the share text is sent
     * straight to the chosen activity.
     */
    @Override
    public void onTargetSelected(ShareDialog dialog, String id, ResolveInfo target) {
        if (null != target) {
            String subject = getString(R.string.youtube_share_title);
            String body;
            String title = null;
            String artist = null;
            Fragment fragment = (Fragment) getParentFragment();
            if (fragment instanceof LyricsPlayerFragment) {
                title = ((LyricsPlayerFragment) fragment).getTitle();
                artist = ((LyricsPlayerFragment) fragment).getSubtitle();
            }
            // The chosen target's package picks the action code and body text; any other package
            // uses the generic body. title and artist stay null when the parent fragment is not a
            // LyricsPlayerFragment.
            if ("com.facebook.katana".equals(target.activityInfo.packageName)) {
                logAction(47); // Facebookへのシェア
                body = getString(R.string.youtube_share_body_facebook, title, artist);
            } else if ("com.twitter.android".equals(target.activityInfo.packageName)) {
                logAction(48); // Twitterへのシェア
                body = getString(R.string.youtube_share_body_twitter, title, artist);
            } else if ("jp.naver.line.android".equals(target.activityInfo.packageName)) {
                logAction(49); // LINEへのシェア
                body = getString(R.string.youtube_share_body_line, title, artist);
            } else if ("com.google.android.apps.plus".equals(target.activityInfo.packageName)) {
                logAction(50); // Google+へのシェア
                body = getString(R.string.youtube_share_body_googleplus, title, artist);
            } else {
                logAction(51); // その他へのシェア
                body = getString(R.string.youtube_share_body_other, title, artist);
            }

            String packageName = target.activityInfo.packageName;
            String className = target.activityInfo.name;

            // An explicit ACTION_SEND to the chosen package and class, carrying the share title as
            // subject and the chosen body as plain text. FLAG_ACTIVITY_NEW_TASK starts it in its
            // own task.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(packageName, className);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setType("text/plain");
            startActivity(intent);
        }
    }

    /**
     * Logs the action only under a LyricsPlayerFragment parent. A lyric id below 0 resolves the
     * song from the current play item path, and nothing is logged when that path is null.
     */
    private void logAction(int action) {
        Fragment fragment = (Fragment) getParentFragment();
        if (fragment instanceof LyricsPlayerFragment) {
            long lyricId = ((LyricsPlayerFragment) fragment).getLyricsId();
            int sourceId = ((LyricsPlayerFragment) fragment).getStatsSource();

            if (lyricId < 0) {
                // 歌詞が存在しない場合はリゾルブ。
                String path = ((LyricsPlayerFragment) fragment).getCurrentPlayItemPath();
                if (path != null) {
                    JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                            new ActionLogRequest.ActionLogBuilder(action)
                                    .resolveSong(JmlApplication.getAppContext(), path)
                                    .setLyricId(lyricId)
                                    .setDispId(sourceId)
                                    .build());
                }
            } else {
                JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                        new ActionLogRequest.ActionLogBuilder(action)
                                .setDispId(sourceId)
                                .setLyricId(lyricId)
                                .build());
            }
        }
    }

    /**
     * True once onThumbnailLoaded has started a video automatically. It is reset only by onCreate.
     */
    public boolean wasAutoPlayed() {
        return autoPlayed;
    }

    /**
     * Autoplay in onThumbnailLoaded only runs once a service is set here and is not playing.
     */
    public void setMusicPlayerService(MusicPlayerService musicPlayerService) {
        this.musicPlayerService = musicPlayerService;
    }

    /**
     * The pending id is cleared first so that stopVideo's isVideoActive check sees only a real
     * player, and a panel showing only because of a saved video is not treated as active.
     */
    private void resetPendingVideo() {
        pendingVideoId = null;
        pendingPlayPos = 0;

        // 再生を終了する
        stopVideo();
    }
}

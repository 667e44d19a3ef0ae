/*
 * Runs a lyrics screen built from child panels: a lyrics list, a link manager, a functions panel
 * that can play video, a player control panel and an optional Google search panel. It passes
 * events between those panels through the callback interfaces it implements. The player is either
 * the parent MusicFragment or, in modes 1 and 2, the MusicPlayerService reported by the activity's
 * MusicServiceConnection; in mode 1, service broadcasts are forwarded to the player panel.
 * onCreate registers the receivers and a window-level full-screen overlay, createContentView
 * attaches the panels, onActivityCreated loads lyrics for the display mode, and onResume attaches
 * the service listener. Rotating to landscape switches between normal layout, lyric full screen on
 * the overlay and video full screen; onPause, onDestroyView and onDestroy undo each step.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.LyricsPlayerActivity;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.activity.MusicServiceConnection;
import jp.co.renbezo.jml.banner.StateListener;
import jp.co.renbezo.jml.container.MusicFragment;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.ActionLogRequest;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.SearchResultListScreenInfo;
import jp.co.renbezo.jml.data.SongInfo;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.dialog.YoutubeLinkDialog;
import jp.co.renbezo.jml.loader.LyricSyncLoader;
import jp.co.renbezo.jml.media.JmlPlayerInterface;
import jp.co.renbezo.jml.media.MusicPlayerManager;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.LyricUtil;

/**
 * The callback interfaces let the child panels (as parent fragment), the parent TabFragment and
 * the parent MusicFragment call back into this one fragment, so most behaviour here is a reaction
 * to one of those calls.
 */
public class LyricsPlayerFragment extends BaseScreenFragment
        implements View.OnClickListener, LyricLinkFragment.LinkCallback,
        LyricsFunctionsFragment.Callback, LyricsPanelFragment.LyricsPanelListener,
        PlayerControlFragment.PlayerPanelCallback, PlayerControlFragment.VocalOffCallback, SearchListener,
        MusicFragment.MusicListener {

    /**
     * Key under which onLyricsShown stores the shown SongInfo in the parent TabFragment;
     * showLyricsEditor passes this key to the editor instead of the data itself.
     */
    public static final String LYRICS_INFO_KEY = LyricsPlayerFragment.class.getName() + ".LYRICS_INFO_KEY";

	/**
	 * Keys for putFragment in onSaveInstanceState, one per child panel.
	 */
	private static final String FRAGMENT_LYRICS_PANEL = "FRAGMENT_LYRICS_PANEL";
	private static final String FRAGMENT_GOOGLE_SEARCH_PANEL = "FRAGMENT_GOOGLE_SEARCH_PANEL";
	private static final String FRAGMENT_LINK_MANAGER = "FRAGMENT_LINK_MANAGER";
	private static final String FRAGMENT_PLAYER_CONTROL = "FRAGMENT_PLAYER_CONTROL";
	private static final String FRAGMENT_LYRICS_FUNCTION = "FRAGMENT_LYRICS_FUNCTION";

    /**
     * Used only as keys into pinnedStates, so each value just has to be distinct; setPinned pins
     * the playing music while any key is set true.
     */
    private static final int FLAG_PINNED_LINK = 0x01;
    private static final int FLAG_PINNED_ACTION_BAR = 0x02;
    private static final int FLAG_PINNED_SCREEN_ON = 0x03;
    private static final int FLAG_PINNED_LYRICS_MANAGER = 0x04;

	/**
	 * Created in onCreate and set to null in onDestroy; onLyricsShown starts fetches on it, and
	 * onVisibilityEvent reads their results by the same mode numbers.
	 */
	private LyricSyncLoader requestManager = null;

	/**
	 * Read from KEY_DISPLAY_MODE (0 when absent); it picks which receiver actions are registered,
	 * where the player comes from and how link callbacks react.
	 */
	private int displayMode;

	/**
	 * Kept apart from the view so that createContentView can re-apply the progress state to a
	 * newly inflated view.
	 */
	private boolean isLoading = false;
	/**
	 * Set by each method that opens another screen as a child; onResume clears it and the pins on
	 * return, and refreshes the link or song info.
	 */
	private boolean navigatingAway;

	/**
	 * Set by showOptionsPage and cleared by the first onResume in which navigatingAway is false;
	 * that resume reloads the lyrics when none are loaded.
	 */
	private boolean restoreLyrics = false;
	/**
	 * When true, refreshPanels hides the functions and player panels so the search panel gets the
	 * space.
	 */
	private boolean searchPanelOpen = false;
	/**
	 * Lets refreshPanels run its show/hide logic even while the search panel view is not shown;
	 * set from setLinkPanelVisible.
	 */
	private boolean linkPanelForced = false;

    /**
     * Cleared when there is no linked track to play; while false, setPlayerPanelVisible keeps the
     * player hidden and updateOrientation locks portrait.
     */
    private boolean hasLyrics = true;

    private enum ScreenMode { None, Normal, LyricSyncFullScreen, YouTube, YouTubeFullScreen };
	/**
	 * Starts as None so that the first applyScreenMode in either orientation runs a full
	 * transition instead of being taken as already applied.
	 */
	private ScreenMode screenMode = ScreenMode.None;


	/**
	 * True while a tap on the overlay has shown the title bar and enabled the overlay listeners;
	 * the delayed hide in onTrackChanged is skipped while it is set.
	 */
	private boolean overlayExpanded = false;
	/**
	 * A view added straight to the activity's WindowManager, not to this fragment's view tree, so
	 * it has to be shown, hidden and removed by hand.
	 */
	private FrameLayout fullscreenLayout;

	private View fullscreenTitleBar;

	/**
	 * Receives visibility and enabled changes from applyScreenMode and from overlay taps; cleared
	 * in onDestroyView.
	 */
	List<StateListener> fullscreenItems = new ArrayList<StateListener>();

	private ConfigurationReceiver configReceiver;
	private LyricsPanelFragment lyricsPanel;
	private GoogleSearchFragment googleSearchPanel;
	private View googleSearchPanelView;
	private LyricLinkFragment linkPanel;
	private View linkPanelView;
	private PlayerControlFragment playerPanel;
	private View playerPanelView;
	private LyricsFunctionsFragment functionsPanel;
	private View functionsPanelView;
	private View dummyPlayerPanel;
	private View progressView;

	private View adLayout;

	private PlayerServiceReceiver playerReceiver;

	private MusicServiceConnection.MusicServiceListener playerServiceListener;
	private JmlPlayerInterface playerInterface;
	private MusicPlayerService playerService;

	/**
	 * Added to the lyrics_player root over the panels while shown, then removed and set to null
	 * when hidden.
	 */
	private RelativeLayout timingTutorialPanel;
	/**
	 * Becomes false when the tutorial panel is first built, so the panel is built at most once per
	 * fragment instance, even after it is closed.
	 */
	private boolean tutorialPending = true;

	/**
	 * One boolean per FLAG_PINNED_* key; the music stays pinned while any entry is true.
	 */
	private SparseBooleanArray pinnedStates = new SparseBooleanArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 広告エリアを表示
        setAdVisible(true);
        // タブ非表示
		setTabVisible(false);
		// Bundleから画面の種類を取得
		Bundle arguments = getArguments();
		// Without arguments, displayMode stays 0 and the action bar text is not set here.
		if (arguments != null) {
			displayMode = arguments.getInt("KEY_DISPLAY_MODE", 0);
			String title = arguments.getString("KEY_TITLE");
			String artist = arguments.getString("KEY_ARTIST");
			String album = arguments.getString("KEY_ALBUM");
			// アクションバーにタイトル設定
			setActionBarInfo(title == null ? "" : title, artist == null ? "" : artist, album == null ? "" : album);
		}
		// Only mode 1 uses menu position 1; every other mode, including 0, uses position 0.
		switch (displayMode) {
            case 1:
				setMenuPosition(1);
				break;
			default:
				setMenuPosition(0);
				break;
		}
		// 親Fragmentの取得
		Fragment parent = getParentFragment();
		if (parent instanceof TabFragment) {
			// TabFragmentにコントローラー登録
			((TabFragment) parent).addController(this, getScreenTag());
		}

		// リクエストマネージャー生成
		requestManager = new LyricSyncLoader(this);
		// 再生コントロールレシーバー生成
		if (playerReceiver == null) {
			// Created once per fragment instance; onDestroy unregisters it and sets it back to
			// null.
			playerReceiver = new PlayerServiceReceiver();
			IntentFilter filter = new IntentFilter();
			// Case 1 has no break and falls into default, so mode 1 registers its eight service
			// actions plus PLAYSTATUS, and other modes register PLAYSTATUS alone.
			switch (displayMode) {
				case 1:
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM");
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_PLAY_COMPLETE");
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_REPEAT_MODE");
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_SHUFFLE_MODE");
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_MODE");
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_LEVEL");
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_VOLUME_OFFSET");
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_ERROR");
				default:
					// 共通で受け取るアクション
					filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYSTATUS");
					break;
			}
			// Registered on the activity, so it receives broadcasts even while the fragment's view
			// is gone, until onDestroy.
			getActivity().registerReceiver(playerReceiver, filter);
		}

		// The overlay is added to the window before any content view exists; it stays hidden until
		// applyScreenMode enters lyric full screen.
		setupFullscreenOverlay();
	}

	/**
	 * Child fragments restored by the child FragmentManager are reused, and missing ones are
	 * created with a copy of this fragment's arguments. They reach this fragment as their parent
	 * fragment (a target fragment must share their FragmentManager).
	 */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View base = inflater.inflate(R.layout.lyrics_player, container, false);

		Bundle arguments = getArguments();

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Hidden and shown together with the player panel view in setPlayerPanelVisible.
		dummyPlayerPanel = base.findViewById(R.id.dummy_player_panel);
        // リンクコントロール
		linkPanelView = base.findViewById(R.id.link_panel);
		// The link panel starts hidden; onLinksCleared shows it and link changes hide it again.
		linkPanelView.setVisibility(View.GONE);
		Fragment fragment = fm.findFragmentById(R.id.link_panel);
		if (fragment instanceof LyricLinkFragment) {
			linkPanel = (LyricLinkFragment) fragment;
		} else {
			// Each new panel gets a copy of this fragment's arguments, so it reads the same KEY_*
			// values while later changes to either Bundle stay separate.
			linkPanel = (LyricLinkFragment) Fragment.instantiate(JmlApplication.getAppContext(), LyricLinkFragment.class.getName());
			Bundle b = new Bundle(arguments);
			linkPanel.setArguments(b);
			transaction.replace(R.id.link_panel, linkPanel);
		}
		// 機能選択メニュー
		functionsPanelView = base.findViewById(R.id.functions_panel);
		fragment = fm.findFragmentById(R.id.functions_panel);
		if (fragment instanceof LyricsFunctionsFragment) {
			functionsPanel = (LyricsFunctionsFragment) fragment;
		} else {
			functionsPanel = (LyricsFunctionsFragment) Fragment.instantiate(JmlApplication.getAppContext(), LyricsFunctionsFragment.class.getName());
			Bundle b = new Bundle(arguments);
			functionsPanel.setArguments(b);
			transaction.replace(R.id.functions_panel, functionsPanel);
		}
		// 歌詞リスト
		fragment = fm.findFragmentById(R.id.lyrics_panel);
		if (fragment instanceof LyricsPanelFragment) {
			lyricsPanel = (LyricsPanelFragment) fragment;
		} else {
			lyricsPanel = (LyricsPanelFragment) Fragment.instantiate(JmlApplication.getAppContext(), LyricsPanelFragment.class.getName());
			Bundle b = new Bundle(arguments);
			lyricsPanel.setArguments(b);
			transaction.replace(R.id.lyrics_panel, lyricsPanel);
		}
		// Google検索ダイアログ
		int visibility = googleSearchPanelView != null ? googleSearchPanelView.getVisibility() : View.GONE;
		googleSearchPanelView = base.findViewById(R.id.google_search_panel);
		fragment = fm.findFragmentById(R.id.google_search_panel);
		// No search fragment is created here; only showGoogleSearch creates one, so the reference
		// is picked up only when one was restored.
		if (fragment instanceof GoogleSearchFragment) {
			googleSearchPanel = (GoogleSearchFragment) fragment;
		}
		if (visibility == View.VISIBLE) {
			googleSearchPanelView.setVisibility(View.VISIBLE);
		}
		// プレイヤ
		playerPanelView = base.findViewById(R.id.player_panel);
		fragment = fm.findFragmentById(R.id.player_panel);
		if (fragment instanceof PlayerControlFragment) {
			playerPanel = (PlayerControlFragment) fragment;
		} else {
			playerPanel = (PlayerControlFragment) Fragment.instantiate(JmlApplication.getAppContext(), PlayerControlFragment.class.getName());
			Bundle b = new Bundle(arguments);
			playerPanel.setArguments(b);
			transaction.replace(R.id.player_panel, playerPanel);
		}
		// One transaction adds every panel that was missing; commitAllowingStateLoss lets it
		// commit without throwing even if state was already saved.
		transaction.commitAllowingStateLoss();

		if (lyricsPanel != null) {
			// Lyrics follow the local player until onYouTubePanelToggled switches the source to the
			// functions panel.
			lyricsPanel.setLyricsSource(playerPanel);
		}

		Fragment parent = getParentFragment();
		// Mode 1 is left out because its player is the bound service, set later in onServiceReady.
		if (parent instanceof MusicFragment && displayMode != 1) {
			// 再生フラグメント
			MusicFragment m = (MusicFragment) parent;
			// 再生状態コントローラー
			m.setListener(this);
			// プレイヤの設定
			playerPanel.setPlayer(m);
			// プレイヤインターフェイス
			playerInterface = (JmlPlayerInterface) m;

			// In mode 4 the action bar shows the current track: database item first, then the
			// file's own media info, else blank text.
			if (displayMode == 4) {
				MusicQueries.MusicItem musicItem = getCurrentMusicItem();
				if (musicItem == null) {
					MusicQueries.MediaInfo info = MusicQueries.loadMediaInfo(getCurrentPlayItemPath());
					if (info == null) {
						setActionBarInfo("", "", "");
					} else {
						setActionBarInfo(info.getTitle(), info.getArtist(), info.getAlbum());
					}
				} else {
					setActionBarInfo(musicItem.getTitle(), musicItem.getArtist(), musicItem.getAlbum());
				}
			}
		}
		// The player stays hidden until a link callback or openSelectedLink finds a playable
		// track.
		setPlayerPanelVisible(false);
		
		progressView = base.findViewById(R.id.progress);
		if (progressView != null) {
			// Replays the last setProgressVisible call onto the new view.
			if (isLoading) {
				progressView.setVisibility(View.VISIBLE);
			} else {
				progressView.setVisibility(View.GONE);
			}
		}
		return base;
	}

	// 広告エリア同期(YouTube再生時、全画面・歌詞編集時以外は表示)
	private void updateAdLayout() {
		// Ads show only while video is active, the video is not full screen and lyrics are not
		// being edited; any other state hands the ad area back to the activity.
		if (functionsPanel != null &&
				isYouTubeMode() && !functionsPanel.isFullscreen() &&
				lyricsPanel != null && !lyricsPanel.isEditing()) {
			// The ad layout is looked up inside this fragment's view only once and kept until the
			// else branch releases it.
			if (adLayout == null) {
				View root = getView();
				if (root != null)
				{
					adLayout = root.findViewById(R.id.layout_ad);
					if (adLayout != null) {
						adLayout.setBackgroundColor(0xff000000);
					}
				}
			}
			if (adLayout != null) {
				// Ad visibility then follows the search panel: hidden while the panel is shown.
				syncAdWithLinkPanel();
			}
			if (functionsPanel != null) {
				functionsPanel.setVideoButtonBarVisible(true);
			}
		} else {
			// The activity re-attaches the ad layout in its own place, and the field is cleared so
			// the next YouTube state looks it up again.
			if (adLayout != null) {
				adLayout.setVisibility(View.GONE);
				FragmentActivity activity = getActivity();
				if (activity instanceof MainTabActivity) {
					((MainTabActivity)activity).reattachAdLayout();
				} else if (activity instanceof LyricsPlayerActivity) {
					((LyricsPlayerActivity)activity).attachAdLayout();
				}
				adLayout = null;
			}
			if (functionsPanel != null) {
				functionsPanel.setVideoButtonBarVisible(false);
			}
		}
	}

	// 検索パネル表示・非表示切替
	public void toggleSearchPanel() {
		// Does nothing before a view exists, so the flag cannot change without refreshPanels
		// seeing it.
		if (googleSearchPanelView != null) {
			searchPanelOpen = !searchPanelOpen;
			refreshPanels();
		}
    }

    // Google検索ウィンドウを開く
    public void showGoogleSearch() {
    	Bundle arguments = getArguments();
    	String title = arguments.getString("KEY_TITLE", "");
    	String artist = arguments.getString("KEY_ARTIST", "");
    	String searchKeyWord = arguments.getString("KEY_SEARCH_KEY_WORD", "");
    	String songPath = arguments.getString("KEY_SONG_PATH", "");
    	// -1 when no lyric id was passed; only the value -9999 selects the argument-based search
    	// below.
    	long lyricsId = arguments.getLong("KEY_LYRIC_ID", -1L);

		if (lyricsPanel != null) {
			lyricsPanel.setGoogleSearchVisible(true);
		}

    	if (googleSearchPanelView != null) {
        	// The search panel view becomes visible here only for lyric id -9999; for other ids it
        	// is hidden until setLinkPanelVisible shows it.
        	if (lyricsId == -9999L) {
        		googleSearchPanelView.setVisibility(View.VISIBLE);
        	} else {
        		googleSearchPanelView.setVisibility(View.GONE);
        	}
    	}
    	// 既に存在していたら削除
    	if (googleSearchPanel != null) {
    		// The previous search fragment is detached and removed first, so at most one is
    		// attached to the container.
    		FragmentManager fm = getChildFragmentManager();
    		FragmentTransaction transaction = fm.beginTransaction();
    	    googleSearchPanel.setTargetFragment(null, 0);
    		transaction.remove(googleSearchPanel).commitAllowingStateLoss();
    	    googleSearchPanel = null;
    	}
    	// For -9999 the argument title and artist are used and song info is loaded from them;
    	// otherwise the current track's database item wins, then its file media info, and the
    	// argument values are kept only if both are missing.
    	if (lyricsId == -9999L) {
			functionsPanel.loadSongInfo(-1L, artist, null, title);
		} else {
			// 再生中の曲からタイトル、アーティスト名を取得する
			MusicQueries.MusicItem musicItem = getCurrentMusicItem();
			if (musicItem != null) {
				title = musicItem.getTitle();
				artist  = musicItem.getArtist();
			} else {
				MusicQueries.MediaInfo mediaInfo = MusicQueries.loadMediaInfo(getCurrentPlayItemPath());
				if (mediaInfo != null) {
					title = mediaInfo.getTitle();
					artist  = mediaInfo.getArtist();
				}
			}
			// For any lyric id other than -9999 the path passed to the search is the current play
			// item, which is null when no player is attached.
			songPath = getCurrentPlayItemPath();
		}

    	// Google検索ウィンドウを開く
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		GoogleSearchFragment fragment =  (GoogleSearchFragment) Fragment.instantiate(JmlApplication.getAppContext(), GoogleSearchFragment.class.getName());
	    Bundle bundle = new Bundle();
		bundle.putString("KEY_TITLE", title);
		bundle.putString("KEY_ARTIST", artist);
		bundle.putString("KEY_SEARCH_KEY_WORD", searchKeyWord);
	    bundle.putString("KEY_SONG_PATH", songPath);
	    fragment.setArguments(bundle);
	    googleSearchPanel = fragment;

	    // replace swaps whatever sits in the container for the new fragment in a single
	    // transaction.
	    transaction.replace(R.id.google_search_panel, fragment).commitAllowingStateLoss();

		// The search starts closed, so refreshPanels shows the functions and player panels
		// alongside it.
		searchPanelOpen = false;
		refreshPanels();
    }

    /**
     * 各パネルの表示状態を更新する
     */
    public void refreshPanels() {
        // The && binds before ||, so the panels are updated when the search view is shown or when
        // the link panel is forced; otherwise nothing changes.
        if (googleSearchPanelView != null && googleSearchPanelView.isShown() || linkPanelForced) {
            if (!searchPanelOpen) {
                setFunctionsPanelVisible(true);
                setPlayerPanelVisible(true);
            } else {
                setFunctionsPanelVisible(false);
                setPlayerPanelVisible(false);
            }
            if (googleSearchPanel != null) {
                googleSearchPanel.updateResizeButton();
			}
        }
    }

	// 機能選択・プレイヤ表示状態
	public int getPanelState() {
		// 0 in video mode, else 1 with the search panel closed and 2 with it open.
		if (isYouTubeMode()) {
			return 0;
		}
		return !searchPanelOpen ? 1 : 2;
	}

	// Google検索ウィンドウを閉じる
	public void hideGoogleSearch() {
		// The flag is reset before refreshPanels so the functions and player panels come back
		// before the search view is hidden.
		searchPanelOpen = false;

		refreshPanels();

		if (googleSearchPanel != null) {
			// 検索ウィンドウを削除
    		FragmentManager fm = getChildFragmentManager();
    		FragmentTransaction transaction = fm.beginTransaction();
    	    googleSearchPanel.setTargetFragment(null, 0);
    		transaction.remove(googleSearchPanel).commitAllowingStateLoss();
    	    googleSearchPanel = null;
		}
		if (googleSearchPanelView != null) {
			googleSearchPanelView.setVisibility(View.GONE);
		}

		if (lyricsPanel != null) {
			lyricsPanel.setGoogleSearchVisible(false);
		}
	}

	// リンクパネル表示
	public void setLinkPanelVisible(boolean visible, boolean animate) {
		// Opening or closing the link panel always leaves the search panel closed.
		searchPanelOpen = false;
		linkPanelForced = visible;

		refreshPanels();

		// Outside video mode setAdVisibility would do nothing, so it is called only here.
		if (isYouTubeMode()) {
			setAdVisibility(visible);
		}

		if (googleSearchPanelView != null) {
			if (visible) {
				if (animate) {
					// enter_above on show and exit_above on hide; visibility is set right after,
					// so the animation plays on the view's new state.
					Animation anim = AnimationUtils.loadAnimation(JmlApplication.getAppContext(), R.anim.enter_above);
					googleSearchPanelView.startAnimation(anim);
				}
				googleSearchPanelView.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					Animation anim = AnimationUtils.loadAnimation(JmlApplication.getAppContext(), R.anim.exit_above);
					googleSearchPanelView.startAnimation(anim);
				}
				googleSearchPanelView.setVisibility(View.GONE);
			}
		}
	}

	// Google検索の表示状態
	public int getLinkPanelState() {
		// 0 without a search view or fragment, 1 when the view is visible, 2 when it is hidden or
		// invisible.
		if (googleSearchPanelView == null || googleSearchPanel == null) {
			return 0;
		} else {
			return googleSearchPanelView.getVisibility() == View.VISIBLE ? 1 : 2;
		}
	}

	public int getPlayerState() {
		// -1 before the player panel exists or after onDestroy; otherwise the panel's own play
		// type.
		if (playerPanel == null) {
			return -1;
		}
		return playerPanel.getPlayType();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		// Mode 1 loads nothing here because its player, the service, reaches this fragment only
		// later through onServiceReady.
		switch (displayMode) {

			case 1:
				break;

        	case 4:
			{
				// Mode 4 needs playerInterface, which createContentView set from the parent
				// MusicFragment; without it no link is loaded.
				if (playerInterface != null) {
					String path = getCurrentPlayItemPath();
					MusicQueries.MusicItem musicItem = MusicQueries.findMusicItem(JmlApplication.getAppContext(), path);
					if (musicItem != null) {
						// 現在の曲の紐付きを取得する
						linkPanel.setMusicFile(path, musicItem.getTitleOrg(), musicItem.getArtistOrg());
					}
				}
			}
			break;

			case 5:
			{
				// 歌詞IDの取得
				long lyricsId = arguments.getLong("KEY_LYRIC_ID", -1L);

				// A positive id shows those lyrics and their links; zero or negative falls back to
				// a title and artist search in the link panel.
				if (0 < lyricsId) {
					// 歌詞リスト表示
					lyricsPanel.setLyricsId(lyricsId);
					// 歌詞IDを渡してリンクマネージャーを変更する
					linkPanel.showLinkByLyricId(lyricsId);
				} else {
					linkPanel.setMusicTitleArtist(arguments.getString("KEY_TITLE"), arguments.getString("KEY_ARTIST"));
				}
				// Mode 5 starts without a playable track, so the player stays hidden until a link
				// callback supplies one.
				hasLyrics = false;
				// プレイヤー非表示
				setPlayerPanelVisible(false);
			}
			break;

			default:
			{
				// 歌詞IDの取得
				long lyricsId = arguments.getLong("KEY_LYRIC_ID", -1L);
				// The same id goes to both panels; with the default -1 each panel handles the
				// missing id itself.
				linkPanel.showLinkByLyricId(lyricsId);
				lyricsPanel.setLyricsId(lyricsId);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the overlay again if lyric full screen is still recorded; onPause hid it.
		if (isLyricSyncFullScreen()) {
			fullscreenLayout.setVisibility(View.VISIBLE);
		}

		FragmentActivity activity = getActivity();
		if (activity instanceof MusicServiceConnection) {
			// The listener is created once and removed in onDestroyView, so repeated resumes do
			// not add duplicates.
			if (playerServiceListener == null) {
				playerServiceListener = new MusicServiceConnection.MusicServiceListener() {
					@Override
					public void onServiceReady(MusicPlayerService service) {
						playerService = service;
						functionsPanel.setMusicPlayerService(playerService);
						switch (displayMode) {
							case 1: {
								// In mode 1 the service is the player, so the action bar text and
								// the player panel are set only once it is ready.
								playerInterface = service;
								MusicQueries.MusicItem musicItem = getCurrentMusicItem();
								if (musicItem == null) {
									MusicQueries.MediaInfo info = MusicQueries.loadMediaInfo(getCurrentPlayItemPath());
									if (info == null) {
										setActionBarInfo("", "", "");
									} else {
										setActionBarInfo(info.getTitle(), info.getArtist(), info.getAlbum());
									}
								} else {
									setActionBarInfo(musicItem.getTitle(), musicItem.getArtist(), musicItem.getAlbum());
								}
								if (playerPanel != null) {
									playerPanel.setPlayer(service);
								}
								break;
							}

							case 2:
								playerInterface = service;
								if (playerPanel != null) {
									playerPanel.setPlayer(service);
								}
								break;

							default:
								break;
						}
					}

					@Override
					public void onServiceLost() {
						// Modes 1 and 2 drop their player on loss; other modes keep the parent
						// MusicFragment as player.
						playerService = null;
						switch (displayMode) {
							case 1:
							case 2:
								if (playerPanel != null) {
									playerPanel.setPlayer((JmlPlayerInterface)null);
								}
								playerInterface = null;
								break;
						}
					}
				};
				((MusicServiceConnection) activity).addListener(playerServiceListener);
			}
		}

		// True only after one of the show* methods opened another screen, so this block runs once
		// per return from it.
		if (navigatingAway) {
			navigatingAway = false;

			// 強制表示状態を解除
			setPinned(FLAG_PINNED_LINK, false);
			// Pins from showSearchResults and showLyricsEditor are released together; the player
			// sees the change through setPinned.
			setPinned(FLAG_PINNED_ACTION_BAR, false);

			switch (displayMode) {
				case 1:
				case 4: {
					// リンク情報の更新
					MusicQueries.MusicItem musicItem = getCurrentMusicItem();
					if (musicItem != null) {
						// The action bar is refreshed only when the forced call returns true; the
						// artist falls back to the text_no_artist_name string.
						if (linkPanel.setMusicFileForced(musicItem.getPath(), musicItem.getTitleOrg(),
								musicItem.getArtistOrg(), true)) {
							setActionBarInfo(musicItem.getTitle(), musicItem.getArtistOrDefault(JmlApplication.getAppContext().getString(R.string.text_no_artist_name)),
								musicItem.getAlbum());
						}
					}
					break;
				}
				default: {
					// Other modes re-send the loaded song to the functions panel, since the screen
					// that was open may have changed it.
					SongInfo info = lyricsPanel.getLyricsData();
					if (info != null) {
						functionsPanel.onSongChanged(info);
					}
					break;
				}
			}
		} else if (restoreLyrics) {
			// ※オプションから戻ってきたときのみ動作
			restoreLyrics = false;
			// Reloads only when no lyrics are loaded (id -1 or lower): -9999 is reloaded as is,
			// anything else as -1.
			if (getLyricsId() <= -1) {
				Bundle arguments = getArguments();
				long lyricsId = arguments.getLong("KEY_LYRIC_ID", -1L);
				if (lyricsId == -9999L) {
					lyricsPanel.setLyricsId(lyricsId);
				} else {
					lyricsPanel.setLyricsId(-1L);
				}
			}
		}

		// Screen mode is restored from the current orientation before the rotation rule is
		// applied, since onPause forced portrait.
		applyScreenMode(getResources().getConfiguration().orientation);
		
		updateOrientation();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Loader callbacks are dropped while paused; onLyricsShown starts new fetches.
		if (requestManager != null) {
			requestManager.destroyLoaders();
		}

		// Orientation is locked and portrait layout applied while paused, so the next screen does
		// not inherit lyric full screen.
		lockOrientation();
		applyScreenMode(Configuration.ORIENTATION_PORTRAIT);
		// The overlay lives in the window, not in this view, so it would stay over whatever the
		// activity shows next unless hidden here.
		if (fullscreenLayout != null) {
			fullscreenLayout.setVisibility(View.GONE);
		}
		if (functionsPanel != null) {
			functionsPanel.setFullscreen(false);
		}

		// An edit in progress is dropped rather than kept across the pause.
		if (lyricsPanel != null && lyricsPanel.isEditing()) {
			lyricsPanel.cancelEditing();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The ad layout belongs to the activity; it is handed back here because this fragment's
		// view no longer holds it.
		if (adLayout != null) {
			FragmentActivity activity = getActivity();
			if (activity instanceof MainTabActivity) {
				((MainTabActivity)activity).reattachAdLayout();
			} else if (activity instanceof LyricsPlayerActivity) {
				((LyricsPlayerActivity)activity).attachAdLayout();
			}
			adLayout = null;
		}

		// Listeners registered against the old view are dropped; new panels register again through
		// addStateListener.
		fullscreenItems.clear();

		Fragment parent = getParentFragment();
		// Matches the setup in createContentView: the same condition, so mode 1 never detaches a
		// parent player it never attached.
		if (parent instanceof MusicFragment && displayMode != 1) {
			// プレイヤデタッチ
			((MusicFragment) parent).setListener(null);
			playerPanel.setPlayer((JmlPlayerInterface)null);
			playerInterface = null;
		}

		FragmentActivity activity = getActivity();
		// Matches the listener added in onResume; playerInterface is cleared too because in modes
		// 1 and 2 it pointed at the service.
		if (activity instanceof MusicServiceConnection) {
			if (playerServiceListener != null) {
				((MusicServiceConnection)activity).removeListener(playerServiceListener);
				playerServiceListener = null;
				playerInterface = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 歌詞パネル削除
		if (lyricsPanel != null) {
			// Target links are cleared before the references are dropped so no panel keeps a
			// reference to this fragment.
			lyricsPanel.setTargetFragment(null, 0);
			lyricsPanel = null;
		}
		// Google検索ウィンドウ削除
		if (googleSearchPanel != null) {
			googleSearchPanel.setTargetFragment(null, 0);
			googleSearchPanel = null;
		}
		if (googleSearchPanelView != null) {
			googleSearchPanelView = null;
		}
		//紐付けマネージャー
		if (linkPanel != null) {
			linkPanel.setTargetFragment(null, 0);
			linkPanel = null;
		}
		// プレイヤ削除
		if (playerPanel != null) {
			playerPanel.setTargetFragment(null, 0);
			playerPanel = null;
		}
		//拡張メニュー削除
		if (functionsPanel != null) {
			functionsPanel.setTargetFragment(null, 0);
			functionsPanel.clearLayoutViews();
			functionsPanel = null;
		}
		// 再生コントロールレシーバー削除
		if (playerReceiver != null) {
			// Matches the registerReceiver calls in onCreate and setupFullscreenOverlay; each
			// receiver is unregistered once and its field cleared.
			getActivity().unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		if (configReceiver != null) {
			getActivity().unregisterReceiver(configReceiver);
			configReceiver = null;
		}

		// The overlay added in setupFullscreenOverlay is removed synchronously; after this,
		// addOverlayView and the overlay fields must not be used.
		getActivity().getWindowManager().removeViewImmediate(fullscreenLayout);
		fullscreenLayout.setOnClickListener(null);
		fullscreenLayout = null;
		// コントローラー解除
		Fragment parent = getParentFragment();
		// Passing null takes this fragment off the parent TabFragment's controllers under the same
		// screen tag used in onCreate.
		if (parent instanceof TabFragment) {
			((TabFragment) parent).addController((SearchListener) null, getScreenTag());
		}
		// Later lifecycle calls see null and skip loader work.
		requestManager = null;
	}

	@Override
	public void onVisibilityEvent(int mode, boolean popup) {
		super.onVisibilityEvent(mode, popup);

		// ポップアップダイアログ表示中以外
		if (popup == false && requestManager != null) {
			// Results are looked up by the same mode number passed to fetchSync; null means no
			// result for that mode yet.
			ApiResult<Boolean> result = requestManager.getResult(mode);
			if (result != null) {
				switch (mode) {
					// Mode 2 applies the fetched sync offset only on HTTP 200 with a body of true;
					// every other outcome is ignored.
					case 2: {
						// 歌詞同期オフセット
						if (result.getStatusCode() == 200) {
							Boolean value = result.getBody();
							if (value != null && value.booleanValue() == true) {
								LyricsPanelFragment f = getLyricsPanel();
								if (f != null && requestManager != null) {
									f.setOffset(requestManager, requestManager.getSyncCount());
								}
							}
						}
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DebugLog.logDebug(getClass().getSimpleName(), "onConfigurationChanged()");

		// Applied directly when the activity handles rotation itself; ConfigurationReceiver covers
		// the broadcast path.
		applyScreenMode(newConfig.orientation);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each existing child panel is stored by its own key; createContentView then finds
		// restored panels by container id.
		FragmentManager fm = getChildFragmentManager();
		//歌詞パネル保存
		if (lyricsPanel != null) {
			fm.putFragment(outState, FRAGMENT_LYRICS_PANEL, lyricsPanel);
		}
		// グーグル検索ウィンドウ保存
		if (googleSearchPanel != null) {
			fm.putFragment(outState, FRAGMENT_GOOGLE_SEARCH_PANEL, googleSearchPanel);
		}
		//歌詞リンクマネージャー保存
		if (linkPanel != null) {
			fm.putFragment(outState, FRAGMENT_LINK_MANAGER, linkPanel);
		}
		//プレイヤ保存
		if (playerPanel != null) {
			fm.putFragment(outState, FRAGMENT_PLAYER_CONTROL, playerPanel);
		}
		//歌詞ファンクションウィンドウ保存
		if (functionsPanel != null) {
			fm.putFragment(outState, FRAGMENT_LYRICS_FUNCTION, functionsPanel);
		}
	}

	// ビデオレイヤーパネル用ビュー
	protected void addLayoutView(View view) {
		// Ignored when the functions panel is gone, so callers need not check it.
		if(functionsPanel != null) {
			functionsPanel.addLayoutView(view);
		}
	}

	// ビデオレイヤーパネル用ビュー
	protected void removeLayoutView(View view) {
		if(functionsPanel != null) {
			functionsPanel.removeLayoutView(view);
		}
	}

	// プログレス表示切替
	public void setProgressVisible(boolean visible) {
		// Stored first so that a view created later picks up the same state.
		isLoading = visible;
		if (progressView != null) {
			if (isLoading) {
				progressView.setVisibility(View.VISIBLE);
			} else {
				progressView.setVisibility(View.GONE);
			}
		}
	}

	// 機能選択パネル表示切替
	public void setFunctionsPanelVisible(boolean visible) {

		// Video mode shows the panel regardless of the argument; otherwise it is shown only when
		// asked and not in lyric full screen. Example: visible=true in lyric full screen without
		// video gives GONE.
		if ((!isLyricSyncFullScreen() && visible) || isYouTubeMode()) {

			functionsPanelView.setVisibility(View.VISIBLE);
			for(View layoutView : functionsPanel.getLayoutViews()) {
				layoutView.setVisibility(View.VISIBLE);
			}

		} else {

			functionsPanelView.setVisibility(View.GONE);
			for(View layoutView : functionsPanel.getLayoutViews()) {
				layoutView.setVisibility(View.GONE);
			}

		}
	}

	// プレイヤ表示切替
	public void setPlayerPanelVisible(boolean visible) {
		// 歌詞全画面、動画再生時以外のみ表示可能にする
		if  (hasLyrics && !isLyricSyncFullScreen() && visible && !isYouTubeMode()) {
			// All four conditions must hold; for example, hasLyrics false hides the player even
			// when visible is true.
			playerPanelView.setVisibility(View.VISIBLE);
			dummyPlayerPanel.setVisibility(View.VISIBLE);
		} else {
			playerPanelView.setVisibility(View.GONE);
			dummyPlayerPanel.setVisibility(View.GONE);
		}
	}

	private void syncAdWithLinkPanel()
	{
		// isShown is false whenever the view or any ancestor is hidden, so a search view inside a
		// hidden parent counts as closed.
		if (googleSearchPanelView != null) {
			setAdVisibility(googleSearchPanelView.isShown());
		}
	}

	private void setAdVisibility(boolean visible) {
		// The ad is the inverse of the search panel: visible=true hides the ad, and nothing
		// happens outside video mode or without an ad layout.
		if (adLayout != null && isYouTubeMode()) {
			if (visible) {
				adLayout.setVisibility(View.GONE);
			} else {
				adLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	// 歌詞情報を返す
	public SongInfo getSongInfo() {
		return lyricsPanel.getLyricsData();
	}

	// 歌詞ファイルIDを返す
	public long getLyricsId() {
		// 0 without a lyrics panel, which callers count as a valid id (0 <= id checks).
		return lyricsPanel != null ? lyricsPanel.getLyricsId() : 0;
	}

	// 紐付けが成功したか？
	public boolean hasValidLink() {
		return linkPanel.hasValidLink();
	}

	// 現在の情報取得
	public MusicQueries.MusicItem getCurrentMusicItem() {
		MusicQueries.MusicItem item = null;
		// Null without a player, without a current path, or when the path has no database entry.
		if (playerInterface != null) {
			String path = playerInterface.getCurrentPlayItem();
			if (path != null) {
				item = MusicQueries.findMusicItem(JmlApplication.getAppContext(), path);
			}
		}
		return item;
	}

	// 現在再生しているミュージックのファイルパスを取得
	public String getCurrentPlayItemPath() {
		return playerInterface == null ? null : playerInterface.getCurrentPlayItem();
	}

	// サービス側の再生ファイル情報を取得
	public String getServicePlayItem() {
		// Unlike getCurrentPlayItemPath, this asks the bound service, whatever the display mode.
		return playerService == null ? null : playerService.getCurrentPlayItem();
	}

	public String getActivePlayItem() {
		// In video mode the active item is the video id; otherwise it is what the player panel
		// reports.
		if (isYouTubeMode()) {
			return functionsPanel.getCurrentVideoId();
		} else {
			return playerPanel == null ? null : playerPanel.getCurrentPlayItem();
		}
	}

	public boolean isPlayerPlaying() {
		return playerPanel.isPlaying();
	}

	public boolean isServicePlaying() {
		// False while no service is bound.
		return playerService != null ? playerService.isPlay() : false;
	}

	public boolean isLyricSyncFullScreen() {
		return (screenMode == ScreenMode.LyricSyncFullScreen);
	}

	/**
	 * 表示カテゴリを返す
	 * @return 0:歌詞なし
	 */
	public int getDisplayCategory() {
		// Mode 2 and video mode count as 1; otherwise the number of linked lyrics, so a value
		// above 1 makes applyScreenMode show the link panel in portrait.
		int result = 0;
		switch (displayMode) {
			case 2:
				result = 1;
				break;
			default:
				if (isYouTubeMode()) {
					result = 1;
				} else {
					result = linkPanel.getLinkedLyricCount();
				}
				break;
		}
		return result;
	}

	@Override
	public void onLinkChanged(Pair<String, Long> key, boolean force) {
		// リンクが変更された
		switch (displayMode) {
			// Modes 1 and 4 follow the current track: hide the link panel, show the lyrics for
			// key.second and reload the song info from the track's metadata.
			case 1:
			case 4: {
				// リンクパネル非表示
				linkPanelView.setVisibility(View.GONE);
				lyricsPanel.setLyricsId(key.second);
				lyricsPanel.setStubVisible(true);

				MusicQueries.MusicItem musicItem = getCurrentMusicItem();
				if (musicItem == null) {
					MusicQueries.MediaInfo info = MusicQueries.loadMediaInfo(getCurrentPlayItemPath());
					if (info == null) {
						setActionBarInfo("", "", "");
					} else {
						setActionBarInfo(info.getTitle(), info.getArtist(), info.getAlbum());
						// Song info is loaded only when metadata exists; with no database item and
						// no media info just the action bar is cleared.
						functionsPanel.loadSongInfo(-1, info.getArtist(), info.getAlbum(), info.getTitle());
					}
				} else {
					setActionBarInfo(musicItem.getTitle(), musicItem.getArtist(), musicItem.getAlbum());
					functionsPanel.loadSongInfo(-1, musicItem.getArtist(), musicItem.getAlbum(), musicItem.getTitle());
				}
				break;
			}

			case 2:
				break;

			case 5: {
				// リンクパネル非表示
				linkPanelView.setVisibility(View.GONE);
				lyricsPanel.setLyricsId(key.second);
				lyricsPanel.setStubVisible(true);

				// In mode 5, key.first is a file path; whether it has a database entry decides if
				// the parent player gets a track.
				MusicQueries.MusicItem item = MusicQueries.findMusicItem(JmlApplication.getAppContext(), key.first);
				if (item == null) {
					// プレイヤー曲変更
					Fragment parent = getParentFragment();
					if (parent instanceof MusicFragment) {
						((MusicFragment) parent).setPlayItem(null);
					}
					hasLyrics = false;

					setPlayerPanelVisible(false);

					// プレイヤーの刷新
					if (parent instanceof MusicFragment && displayMode != 1) {
						// The parent is set as player again after its play item was cleared, so
						// the panel picks up the empty state.
						playerPanel.setPlayer((MusicFragment) parent);
					}
				} else {
					// プレイヤー曲変更
					Fragment parent = getParentFragment();
					if (parent instanceof MusicFragment) {
						((MusicFragment) parent).setPlayItem(key.first);
					}
					hasLyrics = true;

					setPlayerPanelVisible(true);
					updateOrientation();
				}
				break;
			}

			default: {
				// A null key or path means no linked file: the player gets no track and is hidden.
				if (key == null || key.first== null) {
					// Link未設定
					if (playerInterface instanceof MusicFragment) {
						((MusicFragment) playerInterface).setPlayItem(null);
					}
					hasLyrics = false;

					setPlayerPanelVisible(false);
				} else {
					// プレイヤー曲変更
					if (playerInterface instanceof MusicFragment) {
						((MusicFragment) playerInterface).setPlayItem(key.first);
					}
					hasLyrics = true;

					setPlayerPanelVisible(true);
					updateOrientation();
				}
				break;
			}
		}
	}

	@Override
	public void onLinksCleared() {
		// Ignored once detached, since the panels may be gone.
		if (isAdded()) {
            switch (displayMode) {
                case 1:
                case 4: {
                	// アクションバーをもとに戻す
					MusicQueries.MusicItem musicItem = getCurrentMusicItem();
					if (musicItem != null) {
						setActionBarInfo(musicItem.getTitle(), musicItem.getArtist(), musicItem.getAlbum());
					}
                    break;
                }

                case 5:
                    break;

				// Modes other than 1, 4 and 5 return here and keep the link panel and lyrics
				// unchanged.
				default:
					return;
			}

			// In lyric full screen the link panel stays hidden; applyScreenMode decides about it
			// on return to portrait.
			if (!isLyricSyncFullScreen()) {
				// リンクパネル表示
				linkPanelView.setVisibility(View.VISIBLE);
			}
			// Shows the load error -2 and hides the lyrics stub while no link exists.
			lyricsPanel.showLoadError(-2);
			lyricsPanel.setStubVisible(false);
		}
	}

	@Override
	public void onLinkSelected(Pair<String, Long> key) {

		if (isAdded()) {
			switch (displayMode) {
				case 1:
				case 4: {
					// Modes 1 and 4: a null key means nothing was selected and gives load error
					// -2; otherwise the selected lyric id is shown.
					if (key == null) {
						// 歌詞未選択
						lyricsPanel.showLoadError(-2);
					} else {
						// 選択に成功
						lyricsPanel.setLyricsId(key.second);
					}
					break;
				}

				case 5: {
					if (key == null) {
						// Without a selection, mode 5 puts back the title, artist and album it was
						// opened with, then clears the player track.
						Bundle arguments = getArguments();
						setActionBarInfo(arguments.getString("KEY_TITLE"), arguments.getString("KEY_ARTIST"),
                                arguments.getString("KEY_ALBUM"));
						// 歌詞未選択
						lyricsPanel.showLoadError(-2);
						// プレイヤー曲変更
						Fragment parent = getParentFragment();
						if (parent instanceof MusicFragment) {
							((MusicFragment) parent).setPlayItem(null);
						}
						hasLyrics = false;

						setPlayerPanelVisible(false);
					} else {
						// 選択に成功
						lyricsPanel.setLyricsId(key.second);
						// A selected lyric can still have no file path; then lyrics show but
						// nothing is playable.
						if (key.first == null) {
							// プレイヤー曲変更
							Fragment parent = getParentFragment();
							if (parent instanceof MusicFragment) {
								((MusicFragment) parent).setPlayItem(null);
							}
							hasLyrics = false;

							setPlayerPanelVisible(false);
						} else {
							// プレイヤー曲変更
							Fragment parent = getParentFragment();
							if (parent instanceof MusicFragment) {
								((MusicFragment) parent).setPlayItem(key.first);
							}
							hasLyrics = true;

							setPlayerPanelVisible(true);
						}
					}
					break;
				}

			default:
				break;
			}
		}
	}

	@Override
	public void onLinkStatusChanged(int status) {

		if (isAdded()) {
			switch (displayMode) {
				case 1:
				case 4: {
					MusicQueries.MusicItem musicItem = getCurrentMusicItem();
					if (musicItem != null) {
						setActionBarInfo(musicItem.getTitle(), musicItem.getArtist(), musicItem.getAlbum());
						functionsPanel.loadSongInfo(-1, musicItem.getArtist(), musicItem.getAlbum(), musicItem.getTitle());
					}
					break;
				}
				// Mode 2 ignores link status entirely.
				case 2:
					return;
				case 5:
					break;
				// Other modes mark the screen as having no lyrics and return before the status is
				// shown.
				default: {
					// 歌詞なし設定
					if (playerInterface instanceof MusicFragment) {
						((MusicFragment) playerInterface).setPlayItem(null);
					}
					hasLyrics = false;

					setPlayerPanelVisible(false);
					return;
				}
			}

			// リンクパネル非表示
			linkPanelView.setVisibility(View.GONE);
			// Modes 1, 4 and 5 reach here: the stub is shown and status -2 maps to load error -3,
			// -1 to -1; any other status shows no error.
			lyricsPanel.setStubVisible(true);
			switch (status) {
				case -2:
					lyricsPanel.showLoadError(-3);
					break;
				case -1:
					lyricsPanel.showLoadError(-1);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onLinkUpdated(Pair<String, Long> key) {
	}

	@Override
	public void onLyricsShown(SongInfo song) {
		// SongInfoを親フラグメントに渡しておく
	    Fragment fragment = getParentFragment();
	    // Stored under LYRICS_INFO_KEY so the editor opened by showLyricsEditor can read the same
	    // SongInfo from the parent.
	    if (fragment instanceof TabFragment) {
	    	((TabFragment) fragment).setAttribute(LYRICS_INFO_KEY, song);
	    }
		functionsPanel.onSongChanged(song);

		// Modes 1, 4 and 5 update the link panel's decide button; mode 2 does nothing; other modes
		// take the action bar text from the song, using its first album.
		switch (displayMode) {
			case 1:
			case 4:
			case 5:
				// 歌詞が表示された
				if (isAdded()) {
					linkPanel.updateDecideButton(song);
				}
				break;
			case 2:
				break;
			default:
				setActionBarInfo(song.getTitle(), song.getArtist(), song.getAlbums()[0]);
				break;
		}

		// Old results are cleared before fetches 2 and 3 start for the new lyric id;
		// onVisibilityEvent consumes mode 2.
		if (requestManager != null) {
			// リクエスト実行
			requestManager.clearItems();
			requestManager.fetchSync(2, song.getLyricId(), 1);
			requestManager.fetchSync(3, song.getLyricId(), 2);
		}
	}

	@Override
	public void onEditingChanged(boolean editing) {
		// Screens in category 0 (no linked lyrics) ignore editing changes.
		if (isAdded() && getDisplayCategory() != 0) {
			updateAdLayout();
			if (editing) {
				// 歌詞編集開始
				setPinned(FLAG_PINNED_LYRICS_MANAGER, true);
				// Orientation is locked for the whole edit; updateOrientation releases it when
				// editing ends.
				lockOrientation();
				// タイミング編集に入ったことをログに残す
				long lyricId = getLyricsId();
				// A negative lyric id is not enough to identify the song, so the log resolves it
				// from the track path; without a track nothing is logged.
				if (lyricId < 0) {
					MusicQueries.MusicItem musicItem = getCurrentMusicItem();
					if (musicItem != null) {
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(22).resolveSong(JmlApplication.getAppContext(), musicItem.getPath()).setLyricId(lyricId).setDispId(getStatsSource()).build());
					}
				} else {
					JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(22).setLyricId(lyricId).setDispId(getStatsSource()).build());
				}
			} else {
				// 歌詞編集終了
				setPinned(FLAG_PINNED_LYRICS_MANAGER, false);
				updateOrientation();
			}
		}
	}

	@Override
	public void onOffsetChanged(int offsetMsec) {
		// In video mode the offset is saved for the lyric id, and only when the id is 0 or more.
		if (isYouTubeMode()) {
			long lyricsId = getLyricsId();
			if (0 <= lyricsId) {
				functionsPanel.savePlayPosition(lyricsId, offsetMsec);
			}
		} else {
			// ローカルファイル再生中
			long lyricsId = getLyricsId();
			String path = getCurrentPlayItemPath();
			if (path != null) {
				// For local files the offset is stored per file path, then logged; nothing happens
				// without a current path.
				MusicDao dao = new MusicDao(JmlApplication.getAppContext());
				dao.updateSyncOffset(path, offsetMsec);

                if (lyricsId < 0) {
                    JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(23).resolveSong(JmlApplication.getAppContext(), path).setLyricId(lyricsId).setDispId(getStatsSource()).build());
                } else {
                    JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(23).setLyricId(lyricsId).setDispId(getStatsSource()).build());
                }
			}
		}
	}

	@Override
	public void onOffsetCommitted(long lyricId, int offset) {
		// オフセット値をサーバへ送信します
		if (requestManager != null) {
			// Sends the committed offset; ignored after onDestroy.
			requestManager.startSyncUpdate(lyricId, offset);
		}
	}

	@Override
	public void onTrackChanged(String path) {
		// Track changes that arrive while not resumed are dropped.
		if (isResumed()) {
			switch (displayMode) {
				case 1:
				case 4: {
					if (path != null) {
						updateOrientation();

						// すでに読み込み済みの場合、スキップ
						Pair<String, List<Long>> linkedState = linkPanel.getLinkedState();
						// The lyrics are reset only when the new path differs from the one the
						// link panel already holds, so repeat notices for the same track keep
						// them.
						if (linkedState == null || !path.equals(linkedState.first)) {
							functionsPanel.resetJacketView();

							MusicQueries.MusicItem musicItem = MusicQueries.findMusicItem(JmlApplication.getAppContext(), path);
							// Without a database item the offset starts at 0 and the link uses the
							// file's media title and artist; with one, the item's stored offset
							// and original title and artist are used.
							if (musicItem == null) {
								// 前の歌詞情報リセット
								lyricsPanel.resetLyrics();
								// 次の再生ファイル設定
								lyricsPanel.setTrackPosition(path, 0);

								// ファイルから取得した情報を使う
								MusicQueries.MediaInfo info = MusicQueries.loadMediaInfo(path);
								// With no database item and no media info the action bar is
								// blanked and the link panel is not updated.
								if (info == null) {
									setActionBarInfo("", "", "");
								} else {
									// アクションバー表示
									setActionBarInfo(info.getTitle(), info.getArtist(), info.getAlbum());
									linkPanel.setMusicFile(path, info.getTitle(), info.getArtist());
								}
							} else {
								// 前の歌詞情報リセット
								lyricsPanel.resetLyrics();
								// 次の再生ファイル設定(ファイルパスとオフセット値)
								lyricsPanel.setTrackPosition(path, musicItem.getOffset());

                                linkPanel.setMusicFile(path, musicItem.getTitleOrg(), musicItem.getArtistOrg());
								setActionBarInfo(musicItem.getTitle(), musicItem.getArtist(), musicItem.getAlbum());
							}
						}

						// While the overlay is shown and its title bar hidden, a track change
						// shows the bar for 5000 ms so the new title can be read.
						if (fullscreenTitleBar.getVisibility() != View.VISIBLE && fullscreenLayout.getVisibility() == View.VISIBLE ) {
					    	Animation anim = AnimationUtils.loadAnimation(JmlApplication.getAppContext(), R.anim.enter_above); 
					    	anim.setDuration(300); 
					    	fullscreenTitleBar.setAnimation(anim);
					    	fullscreenTitleBar.setVisibility(View.VISIBLE);
					    	Handler handler = new Handler();
					    	handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The delayed hide is skipped if a tap has expanded the
									// overlay in the meantime, since that tap owns the bar.
									if (!overlayExpanded) {
										Animation animation = AnimationUtils.loadAnimation(JmlApplication.getAppContext(), R.anim.exit_above); 
										animation.setDuration(300); 
										fullscreenTitleBar.setAnimation(animation);
										fullscreenTitleBar.setVisibility(View.GONE);
									}
								}
					    	}, 5000);
						}						
					}
					break;
				}

				default: {
					// In other modes a null path means playback stopped: orientation is locked and
					// the lyrics lose their track.
					if (path == null) {
						// 停止状態にする
						lockOrientation();
						lyricsPanel.setTrackPosition((String) null, -1);
					} else {
						updateOrientation();

						MusicQueries.MusicItem musicItem = MusicQueries.findMusicItem(JmlApplication.getAppContext(), path);
						if (musicItem == null) {
							// A path without a database item is passed as no track, so the lyrics
							// do not sync to it.
							lyricsPanel.setTrackPosition((String) null, -1);
						} else {
							// 再生ファイル設定(ファイルパスとオフセット値)
							lyricsPanel.setTrackPosition(path, musicItem.getOffset());
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void onReset() {
		if (isAdded()) {
			lyricsPanel.hideSyncDrawable();
		}
	}

	@Override
	public void onPlayStateChanged(boolean play) {
		if (isAdded()) {
			// Sync tracking in the lyrics follows play and pause.
			lyricsPanel.setSyncTrackingActive(play);
		}
	}

	@Override
	public void onControlsShown(boolean shown) {
	}

	public void searchWeb() {
		// Uses the action bar title and subtitle.
		openRequestPage(getTitle(), getSubtitle());
	}

	// リクエストページを開く
	public void openRequestPage(String title, String artist) {
    	String url = getString(R.string.url_request);
    	// A debug preference replaces the request URL and shows it in a toast.
    	if (AppPreferences.getDebugRequest(JmlApplication.getAppContext())) {
    		url = AppPreferences.getDebugRequestUrl(JmlApplication.getAppContext());
            Toast.makeText(JmlApplication.getAppContext(), url, Toast.LENGTH_SHORT).show();
    	}

		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        startActivity(intent);		
	}

	public void openHelpPage() {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.url_help_mymusic)));
        startActivity(intent);
	}

	public void showSearchResults() {
		MusicQueries.MusicItem musicItem = getCurrentMusicItem();
		// Needs a current database item for the search title; without one the call does nothing.
		if (musicItem != null) {
			// Marks the return for onResume and keeps the music pinned while the search screen is
			// open.
			navigatingAway = true;
            long lyricId = getLyricsId();
            // 検索画面遷移ログ
            if (lyricId < 0) {
                JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(1).resolveSong(JmlApplication.getAppContext(), musicItem.getPath()).setLyricId(lyricId).setDispId(getStatsSource()).build());
            } else {
                JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(1).resolveSong(JmlApplication.getAppContext(), musicItem.getPath()).setLyricId(lyricId).setDispId(getStatsSource()).build());
            }
			setPinned(FLAG_PINNED_LINK, true);
            Bundle arguments = new Bundle();
			// The search is seeded with the track's original title.
			arguments.putBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO",
					new SearchResultListScreenInfo(3, 0, musicItem.getTitleOrg(), 1).toBundle());
			Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), SearchTopFragment.class.getName());
			fragment.setArguments(arguments);

			addChildFragment(SearchTopFragment.class.getSimpleName(), fragment);
		}
	}

	public void showLocationMap() {
		long lyricsId = getLyricsId();
		// Needs a lyric id of 0 or more and available Play services.
		if (0L <= lyricsId) {
			if (MapFragment.checkPlayServices(getActivity())) {
				navigatingAway = true;

                JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(19).setLyricId(lyricsId).setDispId(getStatsSource()).build());

				// 場所情報一覧を開く
	        	Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(),  MapFragment.class.getName());

	    		Bundle bundle = new Bundle();
	    		// タイトル
	    		bundle.putString("KEY_ARGUMENT_TITLE", getTitle());
	    		// 歌詞ID
	    		bundle.putLong("KEY_ARGUMENT_MAP_ID", lyricsId);

	    		fragment.setArguments(bundle);

	    		addChildFragment(MapFragment.class.getSimpleName(), fragment);
			}
		}
	}

	// 歌詞編集
	public void showLyricsEditor() {
		// The action bar pin is released in onResume on return.
		navigatingAway = true;
		setPinned(FLAG_PINNED_ACTION_BAR, true);

		String path = getCurrentPlayItemPath();

		// 歌詞追加・編集
		Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), FileInfoFragment.class.getName());
		Bundle bundle = new Bundle();
		//歌詞idと歌詞データを渡す
        bundle.putLong("KeyLyricId", getLyricsId());
        // Only the key is passed; the editor reads the SongInfo stored in the parent by
        // onLyricsShown.
        bundle.putString("KeyLyricDataKey", LyricsPlayerFragment.LYRICS_INFO_KEY);
		bundle.putString("KeyTitle", getTitle());
		bundle.putString("KeyArtist", getSubtitle());
		bundle.putString("KeyAlbum", getSummary());
		// Modes 1 and 4 pass any current path and mark the player flag; other modes pass the path
		// only when at least one lyric is linked.
		switch (displayMode) {
			case 1:
			case 4:
				if (path != null) {
					bundle.putString("KeyMusicPath", path);
				}
				bundle.putBoolean("KeyPlayerFlag", true);
				break;

			default:
				if (path != null && getDisplayCategory() > 0) {
					bundle.putString("KeyMusicPath", path);
				}
				bundle.putBoolean("KeyPlayerFlag", false);
				break;
		}

		fragment.setArguments(bundle);

		addChildFragment(FileInfoFragment.class.getSimpleName(), fragment);
	}
	
	public void showOptionsPage() {

		// ※オプション画面から復帰した時のみ歌詞再描画を実行する
		restoreLyrics = true;
		// Both flags are set; onResume handles navigatingAway first, so the lyrics reload waits
		// for a later resume.
		navigatingAway = true;

		String tag = LyricSyncSettingsFragment.class.getSimpleName();

		// 設定画面表示
        Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), LyricSyncSettingsFragment.class.getName());
        addChildFragment(tag, fragment);
	}

	// 紐付け解除
	public void notifyLyricRemoved(String path) {

		// 解除ログ
 		long lyricerId = getLyricsId();
        // Both branches log action 3 with the song resolved from the given path.
        if (lyricerId < 0) {
            JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(3).resolveSong(JmlApplication.getAppContext(), path).setLyricId(lyricerId).setDispId(getStatsSource()).build());
        } else {
            JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(3).resolveSong(JmlApplication.getAppContext(), path).setLyricId(lyricerId).setDispId(getStatsSource()).build());
        }

        // 紐付けを外す
		linkPanel.unlinkFile(path);

		// The functions panel is reset to no song, then reloaded from the current track's metadata
		// when one exists.
		functionsPanel.onSongChanged(null);
		MusicQueries.MusicItem item = getCurrentMusicItem();
		if (item != null) {
			functionsPanel.loadSongInfo(-1, item.getArtist(), item.getAlbum(), item.getTitle());
		}
	}

	// 選択中の歌詞と再生中のファイルを紐付ける
	public void openSelectedLink() {
		if (playerPanel != null) {
			// The path comes from the bound service, so nothing happens without a service or while
			// it plays nothing.
			String path = getServicePlayItem();
			if (path != null) {
				long lyricsId = getLyricsId();

				if (lyricsId < 0) {
	                JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(2).resolveSong(JmlApplication.getAppContext(), path).setLyricId(lyricsId).setDispId(getStatsSource()).build());
				} else {
	                JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(2).resolveSong(JmlApplication.getAppContext(), path).setLyricId(lyricsId).setDispId(getStatsSource()).build());
				}

				// Only a successful link changes the player; a parent MusicFragment plays the
				// file, while a screen in the tab_mymusic container notifies its parent screen
				// instead.
				if (linkPanel.linkLyric(path, lyricsId)) {
					Fragment parent = getParentFragment();
					if (parent instanceof MusicFragment) {
						((MusicFragment) parent).setPlayItem(path);
						hasLyrics = true;

						setPlayerPanelVisible(true);
						updateOrientation();
					} else if (getId() == R.id.tab_mymusic) {
						notifyParentScreen(LyricsPlayerFragment.class.getSimpleName() + "_player");
					}
				}
			}
		}
	}
	
	// リンク再読み込み
	public void refreshLinks() {
		linkPanel.updateTrackLink(getCurrentMusicItem());
	}

	// 歌詞リストのタイミング編集モードに入る
	public void resetLyricsView() {
		// Enters timing edit mode in the lyrics panel.
		lyricsPanel.startEditing();
	}

	// アフィリエイトリンクを開く
	public void openAffiliateLink(String url) {
		// Null or empty URLs show a toast and open nothing; a log is written before the browser
		// opens.
		if (url != null && url.length() != 0) {
			long lyricsId = getLyricsId();
			if (lyricsId < 0) {
				String path = getCurrentPlayItemPath();
				// With a negative lyric id the log needs a track path, and it is skipped without
				// one.
				if (path != null) {
					JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(9).resolveSong(JmlApplication.getAppContext(), path).setLyricId(lyricsId).setDispId(getStatsSource()).build());
				}
			} else {
				JmlUtil.writeLifeLog(JmlApplication.getAppContext(), new ActionLogRequest.ActionLogBuilder(9).setLyricId(lyricsId).setDispId(getStatsSource()).build());
			}
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else {
			Toast.makeText(JmlApplication.getAppContext(), R.string.msg_affiliate_disable, Toast.LENGTH_LONG).show();
		}
	}

	public boolean isChangeAllowed(boolean enabled) {
		// Any change is accepted, whatever the argument.
		return true;
	}

	protected int getStatsSource() {
		
		// 0 unless the parent is a TabFragment, which JmlUtil classifies.
		Fragment fragment = getParentFragment();
		if (fragment instanceof TabFragment) {
			return JmlUtil.classifyLogType((TabFragment)fragment);
		}
		
		return 0;
	}

	@Override
	public boolean isSearchActive() {
		// Back presses close one layer at a time in this order: full-screen video, tutorial,
		// editing, video, vocal-off panels, function panel; each of these returns true.
		boolean handled = false;
		if (isResumed()) {
			if (functionsPanel.isFullscreen()) {
				functionsPanel.setFullscreen(false);
				handled = true;
			} else if (isTutorialShowing()) {
				AppPreferences.hideYoutubeLyricsyncTutorial(JmlApplication.getAppContext());
				setTimingTutorialVisible(false);
				handled = true;
			} else if (lyricsPanel.isEditing()) {
				lyricsPanel.cancelEditing();
				handled = true;
			} else if (isYouTubeMode()) {
				functionsPanel.stopVideo();
				handled = true;
			} else if (playerPanel.arePanelsShown()) {
				playerPanel.updateVocalOffPanels(false);
				handled = true;
			} else if (functionsPanel.isFunctionPanelVisible()) {
				functionsPanel.toggleFunctionPanel();
				handled = true;
			} else {
				switch (displayMode) {
					case 1:
					case 2:
						break;
					default:
						// In modes other than 1 and 2, leaving while the local player plays needs
						// confirmation, so the press is consumed.
						if (isPlayerPlaying()) {
							// 再生中は停止確認ダイアログを表示
							showPauseCheckDialog();
							return true;
						}
						break;
				}
				// Reaching here returns false so the caller goes back; the player is deactivated
				// and, outside modes 1 and 2, paused first.
				playerPanel.setActive(false);
				switch (displayMode) {
					case 1:
					case 2:
						break;
					default:
						playerPanel.pausePlayback();
						break;
				}
			}
		}
		return handled;
	}

	@Override
	public boolean onQueryChanged(String tag) {
		boolean handled;
		// Default comes first and falls into case 1 and 2 when not playing, so only modes other
		// than 1 and 2 with playback running are held for the dialog.
		switch (displayMode) {
			default:
				if (isPlayerPlaying()) {
					showPauseCheckDialog();
					handled = true;
					break;
				}
			case 1:
			case 2:
				handled = false;
				break;
		}
		return handled;
	}

	// 再生停止確認ダイアログ
	private void showPauseCheckDialog() {
		MessageDialogFragment dialog = MessageDialogFragment.newInstance(
				JmlApplication.getAppContext().getString(R.string.msg_music_pause_check),
				JmlApplication.getAppContext().getString(R.string.dialog_text_music_pause_check));
		dialog.setListener(new MessageDialogFragment.MessageDialogListener() {
			@Override
			public void onPositive(MessageDialogFragment dialog, String tag) {
				// Confirming leaves the screen; cancelling keeps it and playback unchanged.
				LyricsPlayerFragment.this.popOrFinish();
			}

			@Override
			public void onNegative(MessageDialogFragment dialog, String tag) {
			}
		});
		// Shown in the child manager under a fixed tag.
		dialog.show(getChildFragmentManager(), "PLAYER_PAUSE_DIALOG");
	}

	@Override
	public void closeSearch() {
		// Modes 1 and 2 only deactivate the panel; other modes also pause playback.
		if (playerPanel != null) {
			playerPanel.setActive(false);
			switch (displayMode) {
				case 1:
				case 2:
					break;
				default:
					playerPanel.pausePlayback();
					break;
			}
		}
	}

	@Override
	public void onVocalOffModeChanged(boolean keepOn) {
		if (keepOn) {
			Activity activity = getActivity();
			if (activity != null) {
				// The screen stays on and the overlay title bar background switches to level 1
				// while vocal-off is on; level 0 and normal sleep return when it is off.
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				fullscreenTitleBar.getBackground().setLevel(1);
			}
			// Mode 2 changes the screen flag but not the music pin.
			if (displayMode != 2) {
				setPinned(FLAG_PINNED_SCREEN_ON, true);
			}
		} else {
			Activity activity = getActivity();
			if (activity != null) {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				fullscreenTitleBar.getBackground().setLevel(0);
			}
			if (displayMode != 2) {
				setPinned(FLAG_PINNED_SCREEN_ON, false);
			}
		}
	}

	@Override
	public void onPanelAnimated(boolean shown) {
		if (isAdded()) {
			// Each source passes its own key (101 here, 100 and 102 in the other callers) and the
			// inverse of its shown state to the sync drawable.
			lyricsPanel.updateSyncDrawable(101, !shown);
		}
	}

	@Override
	public void onVocalOffLevelChanged(int state) {
	}

	@Override
	public void onFunctionPanelToggled(boolean shown) {
		if (lyricsPanel != null) {
			lyricsPanel.updateSyncDrawable(100, !shown);
		}
	}

	@Override
	public void onYouTubePanelToggled(boolean videoMode) {
		// Video mode hides the title and the player.
		super.setTitleVisible(!videoMode);
		setPlayerPanelVisible(!videoMode);
		updateAdLayout();
		if (lyricsPanel != null) {
			if (videoMode) {
				// Local playback is paused so only the video plays, lyrics follow the video, and
				// portrait is locked.
				if (playerPanel != null) {
					playerPanel.pausePlayback();
				}
				lyricsPanel.setLyricsSource(functionsPanel);
				lockOrientation();
			} else {
				lyricsPanel.setLyricsSource(playerPanel);
				updateOrientation();
				// The auto-play alert appears only after an auto-played video, without an ad
				// layout, and only until the preference records that it was shown.
				if (functionsPanel.wasAutoPlayed() && adLayout == null
						&& !AppPreferences.getYoutubeAutoPlayAlert(JmlApplication.getAppContext())) {
					YoutubeAlertDialog dialog = new YoutubeAlertDialog();
					dialog.setListener(new YoutubeAlertDialog.Listener() {
						@Override
						public void onResult(boolean accepted) {
							if (accepted) {
								Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), YoutubeSettingFragment.class.getName());
								addChildFragment(YoutubeSettingFragment.class.getSimpleName(), fragment);
							}
						}
					});
					// The video also stops while this screen's view goes (another screen opens), when
					// the child manager is already stopped.
					getChildFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
					// Set right after showing, so the alert appears at most once for this
					// preference value.
					AppPreferences.setYoutubeAutoPlayAlert(JmlApplication.getAppContext(), true);
				}
			}
			// In video mode the lyrics panel is disabled, any edit is dropped and the search panel
			// is closed.
			lyricsPanel.setPanelEnabled(!videoMode);
			lyricsPanel.cancelEditing();
			searchPanelOpen = false;
			refreshPanels();
		}
	}

	public void setVideoExpanded(boolean expanded) {
		updateAdLayout();
		if (expanded) {
			// Expanding the video also closes the timing tutorial.
			setTimingTutorialVisible(false);
		}
		if (lyricsPanel != null) {
			lyricsPanel.updateSyncDrawable(102, !expanded);
		}
	}

	public boolean isNotYouTube() {
		return !isYouTubeMode();
	}

	public boolean isYouTubeMode() {
		// False before the functions panel exists and after onDestroy.
		return functionsPanel != null ? functionsPanel.isVideoActive() : false;
	}

	// 画面の向きに合わせて表示モードを切り替える
	private void applyScreenMode(int orientation) {
		// Ignored without a view unless resumed. onResume calls this again with the current
		// orientation, so nothing is lost; onPause (view still there) leaves full screen here.
		if (isResumed() || getView() != null) {
			// Landscape: video mode goes to video full screen, otherwise to lyric full screen on
			// the overlay; each branch runs only when that mode is not already set.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (isYouTubeMode()) {
					if (screenMode != ScreenMode.YouTubeFullScreen) {
						// An open YouTube link dialog is closed before the video goes full screen.
						if (YoutubeLinkDialog.isShowing()) {
							YoutubeLinkDialog.dismissInstance();
						}
						screenMode = ScreenMode.YouTubeFullScreen;
						Activity activity = getActivity();
						if (activity != null) {
							// Video full screen clears the window full-screen flag, and the
							// overlay and its listeners are switched off.
							activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
						setTitleVisible(false);
						setPlayerPanelVisible(true);
						setFunctionsPanelVisible(true);
						fullscreenLayout.setVisibility(View.GONE);
						fullscreenTitleBar.setVisibility(View.GONE);
						for (StateListener item : fullscreenItems) {
							item.onVisibilityChanged(false);
							item.onEnabledChanged(false);
						}
						overlayExpanded = false;
					}
				} else if (screenMode != ScreenMode.LyricSyncFullScreen) {
					// Lyric full screen hides the title, player, functions and link panels and
					// shows the overlay, whose listeners become visible but stay disabled until a
					// tap.
					screenMode = ScreenMode.LyricSyncFullScreen;
					Activity activity = getActivity();
					if (activity != null) {
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					setTitleVisible(false);
					setPlayerPanelVisible(false);
					setFunctionsPanelVisible(false);
					linkPanelView.setVisibility(View.GONE);
					fullscreenLayout.setVisibility(View.VISIBLE);
					for (StateListener item : fullscreenItems) {
						item.onVisibilityChanged(true);
						item.onEnabledChanged(false);
					}
				}
			} else if (screenMode != ScreenMode.Normal && screenMode != ScreenMode.YouTube) {
				// Portrait, coming from None or either full-screen mode: title and player come
				// back unless video is active, and the overlay is hidden and reset.
				if (isYouTubeMode()) {
					screenMode = ScreenMode.YouTube;
					setTitleVisible(false);
					setPlayerPanelVisible(false);
				} else {
					screenMode = ScreenMode.Normal;
					setTitleVisible(true);
					setPlayerPanelVisible(true);
				}
				setFunctionsPanelVisible(true);
				Activity activity = getActivity();
				if (activity != null) {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				// The link panel returns only when more than one lyric is linked.
				if (1 < getDisplayCategory()) {
					linkPanelView.setVisibility(View.VISIBLE);
				}
				fullscreenLayout.setVisibility(View.GONE);
				fullscreenTitleBar.setVisibility(View.GONE);
				for (StateListener item : fullscreenItems) {
					item.onVisibilityChanged(false);
					item.onEnabledChanged(false);
				}
				overlayExpanded = false;
			} else if (isYouTubeMode()) {
				screenMode = ScreenMode.Normal;
			} else {
				screenMode = ScreenMode.YouTube;
			}
		}
	}

	public boolean isTutorialShowing() {
		// True only while the tutorial panel exists and is VISIBLE.
		return timingTutorialPanel != null && timingTutorialPanel.getVisibility() == View.VISIBLE ? true : false;
	}

	// プレイヤーインターフェイス取得
	public JmlPlayerInterface getPlayerInterface() {
		return playerInterface;
	}

	// 拡張メニュー取得
	public LyricsFunctionsFragment getFunctionsPanel() {
		return functionsPanel;
	}

	public LyricsPanelFragment getLyricsPanel() {
		return lyricsPanel;
	}

	@Override
	public void setActionBarInfo(String title, String artist, String album) {
		super.setActionBarInfo(title, artist, album);

		// Null only before setupFullscreenOverlay, which then copies the action bar text itself,
		// so the overlay title bar always gets the latest values.
		if (fullscreenTitleBar != null) {
			((TextView)fullscreenTitleBar.findViewById(R.id.textView_title)).setText(title);
			((TextView)fullscreenTitleBar.findViewById(R.id.textView_artist)).setText(artist);
			((TextView)fullscreenTitleBar.findViewById(R.id.textView_album)).setText(album);
		}
	}

	/**
	 * 画面回転ロックを行う
	 */
	private void lockOrientation() {
		// SENSOR_PORTRAIT still allows upside-down portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * 表示仕様による画面回転を適用する
	 */
	private void updateOrientation() {
		// Editing, video or no lyrics lock to portrait; otherwise the lyric setting decides: -1
		// free, 1 fixed portrait, anything else sensor.
		boolean locked = (lyricsPanel != null && lyricsPanel.isEditing()) || (isYouTubeMode()) || !hasLyrics;
		if (locked) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			switch (LyricUtil.getSettingValue(JmlApplication.getAppContext())) {
				case -1:
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					break;
				case 1:
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				default:
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					break;
			}
		}
	}

	// チュートリアル画面を表示
	public void setTimingTutorialVisible(boolean visible) {
		Activity activity = getActivity();
		if (activity != null) {
			// Without a view or a FrameLayout root the call does nothing.
			View root = getView() == null ? null : getView().findViewById(R.id.layout_lyrics_player_root);
			// The tutorial is added to the lyrics_player root (a FrameLayout) over the panels.
			if (root instanceof FrameLayout) {
			    if (visible) {
			    	// The preference must still allow the tutorial, and the lyrics panel must
			    	// report a sync area.
			    	if (AppPreferences.getYoutubeLyricsyncTutorial(activity)) {
						int[] rect = lyricsPanel.getSyncRect();
				    	if (rect != null) {
							// Built once: hidden at first, then shown 300 ms later, with this
							// fragment handling the close button.
							if (timingTutorialPanel == null && tutorialPending) {
								tutorialPending = false;
								//チュートリアル画面を作成
								timingTutorialPanel = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.lyricsync_timingset_tutorial_panel, null);
								timingTutorialPanel.setVisibility(View.GONE);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (timingTutorialPanel != null) {
											//チュートリアル画面を表示
											timingTutorialPanel.setVisibility(View.VISIBLE);
										}
									}
								}, 300);
								timingTutorialPanel.findViewById(R.id.image_close).setOnClickListener(this);
								((FrameLayout)root).addView(timingTutorialPanel);
							}
							if (timingTutorialPanel != null) {
						        Rect rectScreen = new Rect();
						        // The visible window frame gives the screen size used to turn the
						        // sync area into margins.
						        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectScreen);

						        View frame = timingTutorialPanel.findViewById(R.id.view_lyricsync_frame);
						        if (frame != null) {
						        	// The frame is fitted to the sync area given as left, top,
						        	// right, bottom. Example: area {40,600,1040,900} on a
						        	// 1080x1920 frame gives width 1000, height 300, right margin
						        	// 40, bottom margin 1020.
						        	int w = rect[2] - rect[0];
						        	int h = rect[3] - rect[1];
						        	int right = rectScreen.width() - rect[2];
						        	int bottom = rectScreen.height() - rect[3];
						        	//フレーム調整
						        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)frame.getLayoutParams();
						        	if (params.width != w || params.height != h || params.rightMargin != right || params.bottomMargin != bottom) {
						        		DebugLog.logVerbose("", "left[" + rect[0] + "] top[" + rect[1] + "] right[" + rect[2] + "] bottom[" + rect[3] + "]");
										params.width = w;
										params.height = h;
										params.rightMargin = right;
										params.bottomMargin = bottom;
										frame.requestLayout();
						        	}
						        }
						        float scale = 0;
						        View layout = timingTutorialPanel.findViewById(R.id.layout_message);
						        if (layout != null) {
						        	// Reference size of the message box; its height-to-width ratio
						        	// sets the box height.
						        	final int ORG_MSG_WIDTH = 280;
						        	final int ORG_MSG_HEIGHT = 245;
						        	// 画面サイズとフレームから吹き出しサイズを取得
						        	float maxWidth = rectScreen.width() * 7.0f / 8.0f; // 画面サイズの7/8
						        	// Example: screen width 1080 gives width 945 and height
						        	// 245*945/280 = 826.9.
						        	float width = maxWidth;
						        	float height = ORG_MSG_HEIGHT * width / ORG_MSG_WIDTH;
						        	// If the box would be taller than the space above the sync
						        	// area, the height becomes that top value. Example: top 600
						        	// gives height 600 and width 280*600/245*8/7 = 783.7.
						        	if (rect[1] < height) {
						        		// フレームより大きくなる場合、フレームにあわせる
						        		height = rect[1];
						        		width = ORG_MSG_WIDTH * height / ORG_MSG_HEIGHT * 8 / 7;
						        	}
						        	// The scale also sizes the close button: 945/280 = 3.375 gives
						        	// 22*3.375 = 74 px; 783.7/280 gives 61 px.
						        	scale = width / ORG_MSG_WIDTH;
									int imageW = (int) width;
									int imageH = (int) height;
						        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
						        	if (params.width != imageW || params.height != imageH) {
										params.width = imageW;
										params.height = imageH;
										layout.requestLayout();
						        	}
						        }
						        View view = timingTutorialPanel.findViewById(R.id.image_close);
						        if (view != null) {
						        	int size = (int) (22 * scale);
						        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
						        	if (params.width != size || params.height != size) {
						        		params.width = size;
						        		params.height = size;
						        		view.requestLayout();
						        	}
						        }
							}
				    	}
			    	}
			    } else if (timingTutorialPanel != null) {
			    	((FrameLayout)root).removeView(timingTutorialPanel);
			    	// After removal the panel is not rebuilt because tutorialPending is already
			    	// false.
			    	timingTutorialPanel = null;
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Closing also turns the tutorial off in the preferences.
			case R.id.image_close:
				AppPreferences.hideYoutubeLyricsyncTutorial(view.getContext());
				setTimingTutorialVisible(false);
				break;
			default:
				break;
		}
	}

	// プレイヤーの再生状態の変化通知
	@Override
	public void onPlayItemChanged(MusicFragment m, String path) {
		if( playerPanel != null ){
			// A new track from the parent player always starts the panel at position 0.
			playerPanel.onPlayItemChanged(path, 0);
		}
	}

	@Override
	public void onPlayStateChanged(MusicFragment m, boolean isPlaying) {
		if( playerPanel != null ){
			playerPanel.onPlayStateChanged(isPlaying);
		}
	}

	@Override
	public void onCompletedMusic(MusicFragment m){
		if( playerPanel != null ){
			playerPanel.onPlaybackStopped();
		}
	}

	@Override
	public void onRepeatModeChanged(MusicFragment m, MusicPlayerManager.RepeatMode mode) {
		if( playerPanel != null ){
			playerPanel.onRepeatModeChanged( mode );
		}
	}

	@Override
	public void onShuffleModeChanged(MusicFragment m,boolean enable) {
		if( playerPanel != null ){
			playerPanel.updateShuffleState( enable );
		}
	}

	@Override
	public void onMinusOneModeChanged(MusicFragment m,boolean enable) {
		if( playerPanel != null ){
			playerPanel.updateVocalOffUi( enable );
		}
	}

	@Override
	public void onMinusOneLevelChanged(MusicFragment m,int level) {
		if( playerPanel != null ){
			playerPanel.setVocalOffLevelRadio( level );
		}
	}

	@Override
	public void onMinusOneVolumeOffsetChanged(MusicFragment m,int volume) {
		if( playerPanel != null ){
			playerPanel.setVolumeOffsetText( volume );
		}
	}

	@Override
	public void onPlayerError(MusicFragment m,int error, String path, boolean list, boolean complete) {
		if( playerPanel != null ){
			playerPanel.onVolumeOffsetChanged(error);
		}
	}

	// 強制表示ON/OFF
	private void setPinned(int flag, boolean enable) {
		// The flag is stored even without a player, but only a call made while a player exists
		// passes the result on.
		pinnedStates.put(flag, enable);
		if (playerInterface != null) {
			int size = pinnedStates.size();
			// Any true entry pins; for example, LINK true and ACTION_BAR false still pins, and it
			// is released only when every entry is false.
			for (int index = 0; index < size; index++) {
				if (pinnedStates.valueAt(index)) {
					playerInterface.pinnedMusic(true);
					return;
				}
			}
			playerInterface.pinnedMusic(false);
		}
	}
	
	private void setupFullscreenOverlay() {
		IntentFilter filter = new IntentFilter();
		// Catches configuration broadcasts so rotation is applied even when onConfigurationChanged
		// is not delivered; the receiver is registered once.
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		if (configReceiver == null) {
			configReceiver = new ConfigurationReceiver();
			getActivity().registerReceiver(configReceiver, filter);
		}

		// The overlay covers the whole screen and is not focusable, so key events such as back
		// still reach the activity window.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);

		// Inflated without a parent because it is added to the window directly.
		fullscreenLayout = (FrameLayout)LayoutInflater.from(getActivity()).inflate(R.layout.lyrics_player_fullscreen, null);
		fullscreenTitleBar = fullscreenLayout.findViewById(R.id.titlebar_lyrics_player_fullscreen);
		((TextView)fullscreenTitleBar.findViewById(R.id.textView_title)).setText(getTitle());
		((TextView)fullscreenTitleBar.findViewById(R.id.textView_artist)).setText(getSubtitle());
		((TextView)fullscreenTitleBar.findViewById(R.id.textView_album)).setText(getSummary());
		
		// Added hidden; applyScreenMode shows it only in lyric full screen.
		getActivity().getWindowManager().addView(fullscreenLayout, params);
		fullscreenLayout.setVisibility(View.GONE);
		
		fullscreenLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap toggles between expanded (title bar shown, listeners enabled) and
				// collapsed (title bar hidden, listeners disabled).
				if (overlayExpanded) {
					if (fullscreenTitleBar.getVisibility() == View.VISIBLE) {
				    	Animation animation = AnimationUtils.loadAnimation(JmlApplication.getAppContext(), R.anim.exit_above); 
						fullscreenTitleBar.setAnimation(animation);
						fullscreenTitleBar.setVisibility(View.GONE);
					}
					for (StateListener item : fullscreenItems) {
						item.onEnabledChanged(false);
					}
					overlayExpanded = false;
				} else {
					if (fullscreenTitleBar.getVisibility() != View.VISIBLE) {
				    	Animation animation = AnimationUtils.loadAnimation(JmlApplication.getAppContext(), R.anim.enter_above); 
						fullscreenTitleBar.setAnimation(animation);
						fullscreenTitleBar.setVisibility(View.VISIBLE);
					}
					for (StateListener item : fullscreenItems) {
						item.onEnabledChanged(true);
					}
					overlayExpanded = true;
				}
			}
		});
	}
	
	// フルスクリーン用オーバーレイ表示
	public void addOverlayView(View view, FrameLayout.LayoutParams params) {
		// Valid only between onCreate and onDestroy, while the overlay exists.
		fullscreenLayout.addView(view, params);
	}
	
	// リスナー追加関数
	public void addStateListener(StateListener item) {
		// A new listener is brought in line at once: visible in lyric full screen, enabled when
		// the title bar is not visible, disabled when there is no title bar.
		fullscreenItems.add(item);

		item.onVisibilityChanged(isLyricSyncFullScreen());
		if (fullscreenTitleBar != null) {
			item.onEnabledChanged(fullscreenTitleBar.getVisibility() != View.VISIBLE ? true : false);
		} else {
			item.onEnabledChanged(false);
		}
	}

	/**
	 * Asks whether to open YouTube settings; the answer goes to the listener.
	 */
	public static class YoutubeAlertDialog extends DialogFragment {
		/**
		 * A plain field and not saved state, so a dialog recreated by the system has no listener
		 * and its buttons only dismiss it.
		 */
		private Listener listener;

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getResources().getString(R.string.youtube_alert_title));
			builder.setPositiveButton(getResources().getString(R.string.youtube_alert_positive_button),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onResult(true);
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.youtube_alert_negative_button),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onResult(false);
					}
				}
			});
			return builder.create();
		}

		interface Listener {
			void onResult(boolean accepted);
		}
	}

    /**
     * Inner class, so it reads this fragment's displayMode and panels when a broadcast arrives.
     */
    private class PlayerServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.logDebug(getClass().getSimpleName(), "PlayerServiceReceiver onReceive intent:" + intent);
			
			String action = intent.getAction();
			// Every action except PLAYSTATUS is handled only in mode 1, matching the filter built
			// in onCreate.
			if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM".equals(action)) {
				if (displayMode == 1) {
					String path = intent.getStringExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_ITEM_PATH");
					if (playerPanel != null) {
						playerPanel.onPlayItemChanged(path, 0);
					}
				}
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYSTATUS".equals(action)) {
				// A missing extra counts as not playing.
				boolean playing = intent.getBooleanExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_STATUS", false);
				// Mode 1 sends play status to the player panel; other modes refresh the lyrics
				// panel controls instead.
				if (displayMode == 1) {
					// プレイヤーの再生状態
					if (playerPanel != null) {
						playerPanel.onPlayStateChanged(playing);
					}
				} else {
					if (lyricsPanel != null) {
                        lyricsPanel.refreshControls(playing);
					}

				}
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_ERROR".equals(action)) {
				if (displayMode == 1) {
					// A missing error code arrives as -1.
					int errorCode = intent.getIntExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_ERROR_STATUS", -1);
					if (playerPanel != null) {
						playerPanel.onVolumeOffsetChanged(errorCode);
					}
				}
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_PLAY_COMPLETE".equals(action)) {
				if (displayMode == 1) {
					if (playerPanel != null) {
						playerPanel.onPlaybackStopped();
					}
				}
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_REPEAT_MODE".equals(action)) {
				if (displayMode == 1) {
					// The extra is a serialized RepeatMode; a missing one arrives as null.
					MusicPlayerManager.RepeatMode repeatMode = (MusicPlayerManager.RepeatMode)intent.getSerializableExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_REPEAT_MODE");
					if (playerPanel != null) {
						playerPanel.onRepeatModeChanged(repeatMode);
					}
				}
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_SHUFFLE_MODE".equals(action)) {
				if (displayMode == 1) {
					boolean shuffle = intent.getBooleanExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_SHUFFLE_MODE", false);
					if (playerPanel != null) {
						playerPanel.updateShuffleState(shuffle);
					}
				}
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_MODE".equals(action)) {
				if (displayMode == 1) {
					boolean minusOne = intent.getBooleanExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_MINUSONE_MODE", false);
					if (playerPanel != null) {
						playerPanel.updateVocalOffUi(minusOne);
					}
				}
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_LEVEL".equals(action)) {
				if (displayMode == 1) {
					int minusOneLevel = intent.getIntExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_MINUSONE_LEVEL", 0);
					if (playerPanel != null) {
						playerPanel.setVocalOffLevelRadio(minusOneLevel);
					}
				}
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_MINUSONE_VOLUME_OFFSET".equals(action)) {
				if (displayMode == 1) {
					int minusOneOffset = intent.getIntExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_MINUSONE_VOLUME_OFFSET", 0);
					if (playerPanel != null) {
						playerPanel.setVolumeOffsetText(minusOneOffset);
					}
				}
			}
		}
	}

    /**
     * Applies the current orientation on configuration broadcasts.
     */
    private class ConfigurationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
		    	// Broadcasts while not resumed are ignored; onResume applies the orientation again
		    	// anyway.
		    	if (isResumed()) {
					int orientation = getResources().getConfiguration().orientation;
					applyScreenMode(orientation);
		    	}
			}
		}
	}
}

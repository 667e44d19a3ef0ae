/*
 * Shows a web search for the current song's lyrics in a WebView nested inside
 * LyricsPlayerFragment. onCreate builds a search URL from the title, artist and keyword arguments.
 * It then picks either the last URL saved for the song path or that search URL, and onResume loads
 * it unless a load has already started or finished. The inner WebClient sends special and non-web
 * links to outside apps, answers HTTP auth requests and sets the loaded flag, while the chrome
 * client drives the progress bar. onDestroyView saves the current URL per song and the WebView
 * state, so a recreated view resumes where it was.
 */
package jp.co.renbezo.jml.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.SongSearchLog;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.dialog.UserPassDialog;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

/**
 * Google検索表示画面。
 */
public class GoogleSearchFragment extends Fragment
		implements View.OnClickListener, SearchListener {
	/** 機能ボタンID配列 */
	private static final int[] buttonIds = {
		R.id.button_top,
		R.id.button_reload,
		R.id.button_backpage,
		R.id.button_resize,
		R.id.button_close
	};
	/** WebView */
	private WebView webView;
	/** 読み込み中の場合true */
	private boolean loading = false;
	/** 正常にページの読み込みが完了した場合true */
	private boolean pageLoaded = false;
	/** 読み込むURL */
	private String url = null;
	/** エラーページ */
	private View errorPage = null;
	/** エラーページ表示済みの場合true */
	private boolean errorShown = false;
	/** 検索URL */
	private String searchUrl = null;
	/** 歌詞タイトル */
	private String title = null;
	/** アーティスト */
	private String artist = null;
	/** 検索キーワード */
	private String searchKeyWord = null;
	/** 楽曲パス */
	private String songPath = null;
	/** 底面ボタン配置用ダミーView */
	private View functionsPanel = null;
	/** 戻るボタン */
	private ImageButton backButton = null;
	/** 最大化ボタン */
	private ImageButton resizeButton = null;
	/** WebViewClient */
	final WebClient webClient = new WebClient(this);
	/** WebViewの状態 */
	Bundle webViewState = new Bundle();
	/** onDetachが呼ばれたか否か */
	private boolean detached = false;

	/**
	 * WebClientクラス。
	 */
	private final class WebClient extends WebViewClient {
		/** GoogleSearchFragment */
		private final GoogleSearchFragment fragment;

		/**
		 * クラスコンストラクタ
		 * 
		 * @param fragment	GoogleSearchFragment
		 */
		public WebClient(GoogleSearchFragment fragment) {
			// Keeps the owning fragment so page callbacks can update its load flags and launch
			// outside activities through it.
			this.fragment = fragment;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {

			// Each page start schedules a back-button refresh 500 ms later, so the button follows
			// canGoBack as navigation adds history.
			updateBackButtonDelayed(500);
		}

		/**
		 * The loaded flag is set only while the fragment is still attached; a finish callback
		 * arriving after onDetach changes nothing.
		 */
		@Override // WebViewClient
		public void onPageFinished(WebView view, String url) {

			//表示が完了した場合
			if (!detached) {
				//フラグをセットする
				fragment.markPageLoaded();
			}
		}

		/**
		 * Any reported load error shows the error overlay; it stays until a later load, reload or
		 * back step hides it.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			//エラーページを表示する
			showErrorPage(true);
		}

		/**
		 * Returns true when the URL is handled here (ignored or passed to an outside app) and
		 * false to let the WebView load it. Checks run in order: empty, about:blank, the two
		 * browser schemes, web links ending in the brw=1 marker, other schemes, then plain
		 * http/https.
		 */
		@Override // WebViewClient
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean bRet = false;

			// A null or empty URL is swallowed and nothing loads.
			if (url == null || url.length() == 0) {
				bRet = true;
			}
			else if (url.equals("about:blank")) {
				// about:blank stays inside the WebView.
				bRet = false;
			}
			// スキームが"browser://"または"browser-ssl://"は外部ブラウザで表示
			else if (url.startsWith("browser://") || url.startsWith("browser-ssl://")) {
				Uri uri;
				Intent intent;
				if (url.startsWith("browser://")) {
					uri = Uri.parse("http://" + url.substring("browser://".length(), url.length()));
				}
				else {
					// Same swap for the secure form, producing an https URI.
					uri = Uri.parse("https://" + url.substring("browser-ssl://".length(), url.length()));
				}

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// When no app can take the view intent, the error is only logged; the URL still
				// counts as handled, so the WebView does not load it either.
				try {
					fragment.startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					DebugLog.logError(getClass().getSimpleName(), ex.toString());
				}
				bRet = true;
			}
			// スキームが"http"または"https"の場合で、URLの末尾が"?brw=1"または"&brw=1"は外部ブラウザで表示
			else if ((url.startsWith("http://") || url.startsWith("https://"))
				&& (url.endsWith("?brw=1") || url.endsWith("&brw=1"))) {
				// Both markers are six characters long, so cutting six characters off the end
				// removes either one: a link ending in ?brw=1 loses that query, and one ending in
				// &brw=1 keeps its other parameters.
				Uri uri = Uri.parse(url.substring(0, url.length() - "?brw=1".length()));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					fragment.startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					DebugLog.logError(getClass().getSimpleName(), ex.toString());
				}
				bRet = true;
			}
			// スキームが"http"または"https"以外は外部アプリで表示
			else if (!(url.startsWith("http://") || url.startsWith("https://"))) {
				// Any remaining non-web scheme goes to whichever app registers for it through
				// ACTION_VIEW.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					fragment.startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					DebugLog.logError(getClass().getSimpleName(), ex.toString());
				}
				bRet = true;
			}
			else {
				// Plain http/https links without the marker are left to the base WebViewClient, so
				// they load in this WebView.
				bRet = super.shouldOverrideUrlLoading(view, url);
			}

			return bRet;
		}

		/**
		 * Uses credentials the WebView has stored for this host and realm when the handler allows
		 * it; otherwise it asks the user through UserPassDialog.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
				String host, String realm) {
			//ベーシック認証ページの場合
			if (handler != null) {
				//初期値
				String username = null;
				String password = null;
				//HTTP認証情報
				String[] upinfo = null;

				//WebViewオブジェクトが存在する場合
				if (view != null) {
					//HttpAuthUsernamePasswordの場合
					if (handler.useHttpAuthUsernamePassword()) {
						//HTTP認証情報取得
						upinfo = view.getHttpAuthUsernamePassword(host, realm);
						// Stored credentials are used only as an exact username/password pair of
						// two entries.
						if (upinfo != null && upinfo.length == 2) {
							username = upinfo[0];
							password = upinfo[1];
						}
					}
				}

				//ユーザー名、パスワードが取得できた場合
				if (username != null && password != null) {
					//認証実行
					handler.proceed(username, password);
				}
				else {
					//ダイアログ表示
					UserPassDialog dialog = new UserPassDialog();
					// Setting the target fragment lets the dialog reach this fragment through
					// getTargetFragment.
					dialog.setTargetFragment(GoogleSearchFragment.this, 0);
					dialog.show(GoogleSearchFragment.this.getFragmentManager(), "web_auth");
				}
			}
		}
	}

	@Override // Fragment
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//引数を取得
		Bundle bundle = getArguments();
		// Without arguments no search URL is built, and the title, artist, keyword and song path
		// stay null.
		if (bundle != null) {
			//タイトル
			this.title = bundle.getString("KEY_TITLE");
			//アーティスト
			this.artist = bundle.getString("KEY_ARTIST");
			//検索キーワード
			this.searchKeyWord = bundle.getString("KEY_SEARCH_KEY_WORD");
			//楽曲パス
			this.songPath = bundle.getString("KEY_SONG_PATH");

			//検索URLを構築
			buildSearchUrl(this.title, this.artist, this.searchKeyWord);
		}
	}

	@Override // Fragment
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The WebView is configured anew each time the view is created; restoreState feeds it the
		// Bundle filled in onDestroyView, which is still empty on first creation.
		final String METHOD_NAME = "onCreateView()";
		DebugLog.logVerbose(getClass().getSimpleName(), METHOD_NAME);

		//メインビューを作成
		View rootView = inflater.inflate(R.layout.google_search, container, false);

		//Web
		webView = (WebView)rootView.findViewById(R.id.mainView);
		//プラグインを使用する
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		//JavaScriptを使用する
		webView.getSettings().setJavaScriptEnabled(true);
		//スクロールバーを表示する
		webView.setVerticalScrollbarOverlay(true);
		//Dom Storageを使用する
		webView.getSettings().setDomStorageEnabled(true);
		// レイヤータイプをソフトウェアにする
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		//WebViewの状態を復元する
		webView.restoreState(webViewState);
		//イベントリスナーをセットする
		webView.setOnTouchListener(new View.OnTouchListener() {
			// A tap requests focus for the WebView when it lacks focus; returning false leaves the
			// event to the WebView's own handling.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					//タッチダウン、タッチアップの場合
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						//フォーカスがない場合
						if (!v.hasFocus()) {
							//フォーカス要求
							v.requestFocus();
						}
						break;
					default:
						break;
				}

				return false;
			}
		});
		//WebViewClientをセットする
		webView.setWebViewClient(webClient);
		//WebChromeClientをセットする
		webView.setWebChromeClient(new WebChromeClient() {
			// Progress runs from 0 to 100; the bar wrapper shows below 100 and hides at exactly
			// 100. getView() returns null once the view is gone, so late callbacks are ignored.
			@Override
			public void onProgressChanged(WebView view, int newProgress){
				super.onProgressChanged(view, newProgress);

				View rootView = getView();
				if (rootView != null) {
					//進捗バーを表示する
					View progressBarWrapper = rootView.findViewById(R.id.progress_bar_wrapper);
					ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
					progressBar.setProgress(newProgress);
					if (newProgress == 100) {
						progressBarWrapper.setVisibility(View.GONE);
					} else {
						progressBarWrapper.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		//エラーページ
		this.errorPage = rootView.findViewById(R.id.webview_error_page);
		// errorShown outlives the view, so an error that was showing before the view was destroyed
		// reappears on the new one.
		if (errorShown) {
			//エラーページを表示する
			showErrorPage(true);
		}

		//底面機能ボタン配置指定用のViewを追加する
		this.functionsPanel = rootView.findViewById(R.id.dummy_functions_panel);
		// The dummy panel is handed to the parent player so it can place the bottom buttons there.
		if (functionsPanel != null) {
			//親画面に機能ボタン配置用のViewを渡す
			Fragment parentFragment = getParentFragment();
			if (parentFragment instanceof LyricsPlayerFragment) {
				((LyricsPlayerFragment)parentFragment).addLayoutView(functionsPanel);
			}
		}

		//ボタン
		this.backButton = (ImageButton)rootView.findViewById(R.id.button_backpage);
		// Stays disabled until a delayed refresh reads canGoBack.
		this.backButton.setEnabled(false);
		this.resizeButton = (ImageButton)rootView.findViewById(R.id.button_resize);
		// Stays unselected until updateResizeButton reads the parent's panel state.
		this.resizeButton.setSelected(false);
		//イベントリスナーをセットする
		for (int id : GoogleSearchFragment.buttonIds) {
			// Every button in buttonIds goes to onClick, which switches on the view ID.
			rootView.findViewById(id).setOnClickListener(this);
		}

		return rootView;
	}

	@Override // Fragment
	public void onResume() {
		// Loads only when no load has started and none has finished. pageLoaded stays true after
		// the first finish, so returning to the screen does not reload, while a load that never
		// started (no network) is retried here.
		super.onResume();

		//表示完了でない、また読み込み中でない場合
		if (!isPageLoaded() && !isLoading()) {
			DebugLog.logDebug(getClass().getSimpleName(), "loadWebPage onResume");
			//ページを読み込む
			loadCurrentUrl();
		}
		else {
			DebugLog.logDebug(getClass().getSimpleName(), "loadWebPage skip");
		}
	}

	@Override
	public void onDestroyView() {
		// The URL is saved and the WebView state captured before the WebView reference is dropped;
		// after this, the helpers that null-check webView do nothing.
		super.onDestroyView();

		//URL情報をDBに記録しておく
		saveUrlToHistory();

		//WebViewの状態を保存する
		webView.saveState(webViewState);
		webView.setOnTouchListener(null);
		webView.setWebChromeClient(null);
		// Only the view objects are released; webViewState, url and the flags stay on the fragment
		// for the next onCreateView.
		webView = null;
		if (errorPage != null) {
			errorPage = null;
		}
		//親画面から機能ボタン配置用のViewを外す
		Fragment parentFragment = getParentFragment();
		// Undoes addLayoutView from onCreateView, using the same View instance.
		if (parentFragment instanceof LyricsPlayerFragment && functionsPanel != null) {
			((LyricsPlayerFragment)parentFragment).removeLayoutView(functionsPanel);
			functionsPanel = null;
		}
		backButton = null;
		resizeButton = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Read by WebClient.onPageFinished to ignore page completions after detach.
		detached = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//TOP
			case R.id.button_top:
				//読み込みストップする
				webView.stopLoading();
				//フラグを折る
				loading = false;
				// Clearing both flags and loading searchUrl returns to the freshly built search,
				// bypassing any saved last URL.
				pageLoaded = false;
				//検索URL
				url = searchUrl;
				//読み込む
				loadCurrentUrl();
				//戻るボタンの有効無効を切り替える
				updateBackButtonDelayed(100);
				break;
			//更新
			case R.id.button_reload:
				// Without a connection only a toast is shown, and the error overlay is left as it
				// is.
				if (AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
					//エラーページを非表示にする
					showErrorPage(false);
					// A WebView with no URL has not loaded a page yet, so it loads the current url
					// instead of reloading.
					if (webView != null && webView.getUrl() == null) {
						//ページを読み込む
						loadCurrentUrl();
					} else {
						//再読み込み
						reload();
					}
					//戻るボタンの有効無効を切り替える
					updateBackButtonDelayed(100);
				} else{
					//未接続のメッセージ
					Toast.makeText(JmlApplication.getAppContext(), R.string.other_no_connect, Toast.LENGTH_LONG).show();
				}
				break;
			//戻る
			case R.id.button_backpage:
				//戻れる場合
				if (canGoBack()) {
					//エラーページを非表示にする
					showErrorPage(false);
					//戻る
					goBack();
				}
				//戻るボタンの有効無効を切り替える
				updateBackButtonDelayed(100);
				break;
			//最大化
			case R.id.button_resize: {
				// Resize and close only delegate to the parent player; under any other parent they
				// do nothing.
				Fragment parentFragment = getParentFragment();
				if (parentFragment instanceof LyricsPlayerFragment) {
					((LyricsPlayerFragment)parentFragment).toggleSearchPanel();
				}
				break;
			}
			//閉じる
			case R.id.button_close: {
				//リンク表示パネル表示フラグ設定
				Fragment parentFragment = getParentFragment();
				if (parentFragment instanceof LyricsPlayerFragment) {
					((LyricsPlayerFragment)parentFragment).setLinkPanelVisible(false, true);
				}
				break;
			}
			default: {}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//Google検索
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 指定URLを表示する。
	 */
	private void loadCurrentUrl() {
		//ネットワークに接続している場合
		if (AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
			//エラーページを非表示にする
			showErrorPage(false);
			//読み込み中状態にする
			loading = true;
			// loading is set to true even when the WebView is gone, so onResume skips further
			// loads until a page finishes or the top button clears the flag. When offline, only
			// the error page is shown and loading is left unchanged.
			if (webView != null) {
				//指定URLを読み込む
				webView.loadUrl(url);
			}
		}
		else {
			//エラーページを表示する
			showErrorPage(true);
		}
	}

	/**
	 * 表示完了フラグをセットする。
	 */
	private void markPageLoaded() {
		// Ignored once the view has been destroyed; otherwise it marks the page done, ends loading
		// and refreshes the back button.
		if (webView != null) {
			pageLoaded = true;
			loading = false;
			//戻るボタンの有効無効を切り替える
			updateBackButtonDelayed(100);
		}
	}

	/**
	 * 表示完了しているか否か。
	 * @return 表示完了の場合true
	 */
	private boolean isPageLoaded() {
		return pageLoaded;
	}

	/**
	 * 読み込み中か否か。
	 * @return 読み込み中の場合true
	 */
	private boolean isLoading() {
		return loading;
	}

	public void goBack() {
		if (webView != null) {
			webView.goBack();
		}
	}

	public boolean canGoBack() {
		// Returns false when the WebView is gone.
		return webView != null && webView.canGoBack();
	}

	public void reload() {
		if (webView != null) {
			webView.reload();
		}
	}

	/**
	 * 戻るボタンの有効無効を遅延させて切り替える
	 * @param delayMills ミリ秒
	 */
	public void updateBackButtonDelayed(long delayMills) {
		(new Handler()).postDelayed(new Runnable() {
			// Runs on the looper of the thread that created the Handler, here the UI thread of the
			// lifecycle, click and WebView callbacks; if the view was destroyed in the meantime,
			// the null checks skip the update.
			@Override
			public void run() {
				if (GoogleSearchFragment.this.backButton != null) {
					if (GoogleSearchFragment.this.webView != null) {
						GoogleSearchFragment.this.backButton.setEnabled(GoogleSearchFragment.this.webView.canGoBack());
					}
				}
			}
		}, delayMills);
	}

	/**
	 * 最大化ボタンの状態を更新する。
	 */
	public void updateResizeButton(){
		// Maps the parent's panel state: 0 disables and deselects the button, 1 enables it
		// unselected, and any other value enables it selected. Without a LyricsPlayerFragment
		// parent the button stays disabled.
		if (resizeButton != null) {
			resizeButton.setEnabled(false);
			int state = 0;

			Fragment parentFragment = getParentFragment();
			if (parentFragment instanceof LyricsPlayerFragment) {
				state = ((LyricsPlayerFragment)parentFragment).getPanelState();
				if (state == 0) {
					resizeButton.setEnabled(false);
					resizeButton.setSelected(false);
				}
				else {
					resizeButton.setEnabled(true);
					if (state == 1) {
						resizeButton.setSelected(false);
					}
					else {
						resizeButton.setSelected(true);
					}
				}
			}
		}
	}

	@Override
	public boolean isSearchActive() {
		// Consumes one back step of page history: it goes back and returns true when possible, and
		// otherwise returns false and leaves the WebView untouched.
		boolean bRet = false;

		//戻れる場合
		if (webView != null && webView.canGoBack()) {
			//1つ前の履歴まで戻す
			webView.goBack();
			bRet = true;
		}

		return bRet;
	}

	@Override
	public boolean onQueryChanged(String newQuery) {
		return false;
	}

	@Override
	public void closeSearch() {
	}

	/**
	 * 検索URLを構築する。
	 * @param title		タイトル
	 * @param artist	アーティスト名
	 * @param searchKeyWord 検索キーワード
	 */
	private void buildSearchUrl(String title, String artist, String searchKeyWord) {
		//Google検索のベースURL
		final String GOOGLE_SEARCH_URL = JmlApplication.getAppContext().getString(R.string.url_google_search);
		// Each part is URL-encoded as UTF-8 and kept only when non-empty; a failed encoding leaves
		// that part null, so it is dropped like a missing value.
		String resultTitle = null;
		String resultArtist = null;
		String resultKeyWord = null;
		String url = null;

		//タイトルをURLエンコード
		if (title != null && title.length() > 0) {
			try {
				resultTitle = URLEncoder.encode(title, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
		}

		//アーティストをURLエンコード
		if (artist != null && artist.length() > 0) {
			try {
				resultArtist = URLEncoder.encode(artist, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
		}

		//検索キーワードをURLエンコード
		if (searchKeyWord != null && searchKeyWord.length() > 0) {

			try {
				resultKeyWord = URLEncoder.encode(searchKeyWord, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
		}

		// The present parts are joined with + in the order title, artist, keyword, and then the
		// fixed encoded suffix is appended. For example, title "A B" and artist "C" encode to A+B
		// and C, giving the base URL followed by A+B+C and the suffix. A keyword alone yields no
		// URL, because a title or an artist is required.
		if (resultTitle != null && resultTitle.length() > 0) {
			if (resultArtist != null && resultArtist.length() > 0) {
				if (resultKeyWord != null && resultKeyWord.length() > 0) {
					url = GOOGLE_SEARCH_URL + resultTitle + "+" + resultArtist + "+" + resultKeyWord + "+%E6%AD%8C%E8%A9%9E";
				}
				else {
					url = GOOGLE_SEARCH_URL + resultTitle + "+" + resultArtist + "+%E6%AD%8C%E8%A9%9E";
				}
			}
			else if (resultKeyWord != null && resultKeyWord.length() > 0) {
				url = GOOGLE_SEARCH_URL + resultTitle + "+" + resultKeyWord + "+%E6%AD%8C%E8%A9%9E";
			}
			else {
				url = GOOGLE_SEARCH_URL + resultTitle + "+%E6%AD%8C%E8%A9%9E";
			}
		}
		else if (resultArtist != null && resultArtist.length() > 0) {
			if (resultKeyWord != null && resultKeyWord.length() > 0) {
				url = GOOGLE_SEARCH_URL + resultArtist + "+" + resultKeyWord + "+%E6%AD%8C%E8%A9%9E";
			}
			else {
				url = GOOGLE_SEARCH_URL + resultArtist + "+%E6%AD%8C%E8%A9%9E";
			}
		}

		// On success the search URL is stored and the URL to load is chosen; otherwise the parent
		// player is asked to hide this search view.
		if (url != null && url.length() > 0) {
			searchUrl = url;
			recordAndLoadSearch();
		}
		else {
			//検索URLを構築できない場合は親画面に通知する
			Fragment parentFragment = getParentFragment();
			if (parentFragment instanceof LyricsPlayerFragment) {
				((LyricsPlayerFragment)parentFragment).hideGoogleSearch();
			}
		}
	}

	/**
	 * 表示するURLを決定し、検索ログを書き出す。
	 */
	private void recordAndLoadSearch() {
		//DBに最後に開いていたURLが取得できる場合
		String lastUrl = null;
		// A saved last URL for this song path takes precedence over the fresh search URL, so
		// reopening a song returns to the page last viewed.
		if (songPath != null && songPath.length() > 0) {
			MusicDao musicDao = new MusicDao(JmlApplication.getAppContext());
			lastUrl = musicDao.getGoogleSearchLastUrl(songPath);
		}

		if (lastUrl != null && lastUrl.length() > 0) {
			url = lastUrl;
		} else {
			url = searchUrl;
		}

		//GoogleSearch実行ログを書き出す
		//再生状態、表示タブコード
		int playType = -1;
		// The defaults -1 and 0 are logged when there is no player parent.
		int dispId = 0;

		//歌詞プレーヤーが表示されている場合
		Fragment parentFragment = getParentFragment();
		if (parentFragment instanceof LyricsPlayerFragment) {
			//歌詞プレーヤーの状態
			playType = ((LyricsPlayerFragment)parentFragment).getPlayerState();
			//表示タブコード
			dispId = ((LyricsPlayerFragment)parentFragment).getStatsSource();
		}
		// The log records the chosen URL, which may be the saved last URL rather than the search
		// URL.
		JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
			(new SongSearchLog.SongSearchLogBuilder(title))
			.setArtist(artist)
			.setSearchWord(searchKeyWord)
			.setUrl(url)
			.setPlayType(playType)
			.setDispId(dispId)
			.build()
		);
	}

	/**
	 * URL情報をDBに保存する。
	 */
	private void saveUrlToHistory() {
		//楽曲パスとWebViewがある場合
		if (songPath != null && songPath.length() > 0 &&
				webView != null) {
			//URLを取得
			String url = webView.getUrl();
			// Only http and https URLs are stored, so about:blank and other-scheme pages never
			// replace the saved one.
			if (url != null && url.length() > 0) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					String scheme = uri.getScheme();
					if (scheme != null &&
							(scheme.equals("http") || scheme.equals("https"))) {
						//DBに最後に開いていたURLを記録
						MusicDao musicDao = new MusicDao(JmlApplication.getAppContext());
						// Stored per song path; recordAndLoadSearch reads it back the next time
						// the fragment is created.
						musicDao.updateGoogleSearchLastUrl(songPath, url);
					}
				}
			}
		}
	}

	/**
	 * エラーページの表示を切り替える。
	 * @param open 表示する場合true
	 */
	public void showErrorPage(boolean open) {
		// While the view is gone, the call changes neither visibility nor errorShown, so the last
		// recorded state carries over to the next view.
		if (errorPage != null) {
			if (open) {
				errorPage.setVisibility(View.VISIBLE);
				errorShown = true;
			} else {
				errorPage.setVisibility(View.GONE);
				errorShown = false;
			}
		}
	}
}

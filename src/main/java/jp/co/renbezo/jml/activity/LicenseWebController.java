/*
 * Owns the license WebView: it configures the view, loads the license URL or a bundled offline
 * page depending on the network, and reports back-navigation changes to a listener. Page events
 * from the inner WebViewClient flow into onPageFinished2 and onUrlLoaded, which record the current
 * URL on the activity and clear the loading flag. When the license URL itself starts loading
 * online, a LicenseDataLoader also runs, and its reply sets the offline state and triggers the
 * panel refresh.
 */
package jp.co.renbezo.jml.activity;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

class LicenseWebController {
	/**
	 * Read once when the class loads, from the application context.
	 */
	private static final String licenseUrl = JmlApplication.getAppContext().getString(R.string.license_url);

	private final AppLicenseFragmentActivity activity;
	private final LicenseWebViewClient client = new LicenseWebViewClient();

	private WebView webView;
	private boolean clearHistoryOnLoad = false;
	private boolean loading = false;
	private OnBackStateListener backStateListener = null;

	public LicenseWebController(AppLicenseFragmentActivity activity) {
		this.activity = activity;
	}

	public void attachWebView(WebView view) {
		if (view == null) {
			return;
		}

		webView = view;

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		webView.setVerticalScrollbarOverlay(true);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Gives the WebView focus on touch down or up; returning false lets the WebView still
		// handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
		});

		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				View wrapper = activity.findViewById(R.id.progress_bar_wrapper);
				ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progress_bar);
				progressBar.setProgress(newProgress);
				// The progress bar wrapper is hidden only at 100 percent and shown for any lower
				// value.
				if (newProgress == 100) {
					wrapper.setVisibility(View.GONE);
				} else {
					wrapper.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	public WebView getWebView() {
		return webView;
	}

	public void clearBackStateListener() {
		loadLicense((OnBackStateListener) null);
	}

	/**
	 * Order matters: history is walked back first, then clearHistoryOnLoad is set so the next
	 * finished page clears what is left, and canGoBack then reports false to the listener.
	 */
	public void loadLicense(OnBackStateListener listener) {
		backStateListener = listener;

		loading = true;
		goBackToStart();
		clearHistoryOnLoad = true;
		loadUrlOrOffline(licenseUrl);
	}

	public void reloadLicense() {
		loadUrlOrOffline(licenseUrl);
	}

	public void loadCurrentPage() {
		loadUrlOrOffline(activity.getCurrentUrl());
	}

	public boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	public void onUrlLoaded(String url) {
		loading = false;

		// about:blank is the base URL of the offline page, so showing it keeps the last real URL
		// as current; that URL is what loadCurrentPage retries.
		if (!"about:blank".equals(url)) {
			activity.setCurrentUrl(url);
		}

		if (backStateListener != null) {
			backStateListener.onBackStateChanged(canGoBack());
		}
	}

	public boolean isLoading() {
		return loading;
	}

	private void loadUrlOrOffline(String url) {
		if (webView != null) {
			if (activity.isNetworkAvailable()) {
				webView.loadUrl(url);
			} else {
				String html = AndroidUtil.readRawResource(JmlApplication.getAppContext(), R.raw.infonoconnect);
				webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
			}
		}
	}

	private void goBackToStart() {
		while (canGoBack()) {
			webView.goBack();
		}
	}

	private void onPageFinished2(String url) {
		if (clearHistoryOnLoad) {
			webView.clearHistory();
			clearHistoryOnLoad = false;
		}

		onUrlLoaded(url);
	}

	public interface OnBackStateListener {
		public void onBackStateChanged(boolean canGoBack);
	}

	private class LicenseWebViewClient extends WebViewClient {
		private LicenseDataLoader dataLoader;
		private boolean loadingLicense = false;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DebugLog.logDebug(getClass().getSimpleName(), "shouldOverrideUrlLoading() url : " + url);

			boolean rv;
			// Any URL containing .pdf is loaded through the Google Docs viewer instead.
			if (url.contains(".pdf")) {
				// PDFはGoogleドキュメントで開く
				webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
				rv = true;
			} else {
				rv = super.shouldOverrideUrlLoading(view, url);
			}

			return rv;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!activity.isNetworkAvailable()) {
				activity.setOffline(true);
				loadingLicense = false;
			} else {
				// The license URL also gets a separate HTTP request; loadingLicense then makes
				// onPageFinished leave the panel refresh to that request's handler.
				if (url.equals(licenseUrl)) {
					// 利用規約のデータを読み込む
					dataLoader = new LicenseDataLoader(activity, licenseUrl);
					dataLoader.startLoading();

					loadingLicense = true;
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			onPageFinished2(url);

			if (!loadingLicense) {
				activity.refreshPanels(true);
			}
			loadingLicense = false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Replaces the error with the offline page and stores the failing URL, which the
			// following about:blank load does not overwrite.
			String html = AndroidUtil.readRawResource(JmlApplication.getAppContext(), R.raw.infonoconnect);
			view.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);

			activity.setCurrentUrl(failingUrl);
		}
	}
}

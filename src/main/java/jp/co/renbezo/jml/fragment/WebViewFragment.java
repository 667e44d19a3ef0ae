/*
 * Shows a web page in a WebView and sends some links to other apps instead of loading them in
 * place. onResume opens the start URL from the arguments through openUrl and loadCurrentUrl.
 * WebViewNavigationClient decides for each link whether to load it in place, open a browser,
 * launch an app or open a store page, and reports finished pages to onPageLoaded. onPageLoaded
 * reads the page's query string and may run an app-install check script or reload the page with id
 * headers. The fields loading, pageFinished, currentUrl and webViewState are shared between the
 * lifecycle methods and the client callbacks.
 */
package jp.co.renbezo.jml.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.dialog.UserPassDialog;
import jp.co.renbezo.jml.loader.SingleTouchListener;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends BaseScreenFragment implements View.OnClickListener, UserPassDialog.OnUserPassListener, SearchListener {

    /**
     * Only the top and reload buttons are listed here. The back button is wired on its own so
     * onPageLoaded can enable and disable it.
     */
    private final static int[] buttonIds = {
            R.id.btn_top, R.id.btn_reload
    };

    private final SingleTouchListener touchListener = new SingleTouchListener();

    /**
     * Keeps the WebView's history after its view is destroyed. onDestroyView saves into it and
     * createContentView restores from it, so it starts as an empty Bundle rather than null.
     */
    private Bundle webViewState = new Bundle();
    private final WebViewNavigationClient webViewClient = new WebViewNavigationClient(this);
    private final AuthCredentials authCredentials = new AuthCredentials();

    private String url = "";
    /**
     * Target of the reload button. It is set by openUrl, by onPageLoaded for real pages and by
     * onReceivedError to the failing URL.
     */
    private String currentUrl = null;
    private boolean loading = false;
    /**
     * Set true by onPageLoaded and never cleared here. After the first finished page, onResume
     * leaves the restored history alone instead of reopening the start URL.
     */
    private boolean pageFinished = false;
    /**
     * Set in onDetach so that page-finished callbacks arriving after detachment skip onPageLoaded,
     * which needs getActivity().
     */
    private boolean detached = false;
    private WebView webView = null;
    private Button backButton = null;
    /**
     * These three fields are filled by parseInstructions and then read by
     * injectInstallCheckScript, so the two must run in that order for the same page.
     */
    private HashMap<String,String> schemeParams = null;
    private String outputKey = null;
    private String updateKey = null;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setAdVisible(false);

        if (Build.VERSION.SDK_INT > 10){
            // ハードウェアアクセラレーション機能をオンにする（プラグインを含めたレンダリング処理高速化が期待できる）
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Registers with a parent TabFragment under this screen's tag; with any other parent or
        // none, nothing is registered.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof TabFragment){
            ((TabFragment)parentFragment).addController(this, getScreenTag());
        }

        // With no arguments, or no KEY_URL entry, the start URL is the empty string.
        Bundle args = getArguments();
        if (args != null) {
            setTitle(args.getString("KEY_SCREEN_TITLE", ""));
            url = args.getString("KEY_URL", "");
        } else {
            url = "";
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.custom_web_view, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);

        if (Build.VERSION.SDK_INT < 18) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        if(Build.VERSION.SDK_INT < 23) {
            webView.setVerticalScrollbarOverlay(true);
        }

        webView.getSettings().setDomStorageEnabled(true);
        // Software layering applies to this WebView only, even though onCreate sets the window
        // flag for hardware acceleration on API levels above 10.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // On the first creation the Bundle is empty. After the view is recreated, this brings back
        // the saved history.
        webView.restoreState(webViewState);

        // Gives the WebView focus when a touch goes down or up. Returning false lets the WebView
        // still handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // カスタムWebViewClient の WebView 設定
        webView.setWebViewClient(webViewClient);

        // カスタムWebChromeClient の WebView 設定
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                View parentView = getView();
                if(parentView != null) {
                    View wrappedProgressBar = parentView.findViewById(R.id.progress_bar_wrapper);
                    ProgressBar progressBar = (ProgressBar)parentView.findViewById(R.id.progress_bar);
                    progressBar.setProgress(progress);
                    // Progress 100 hides the whole wrapper; any other value, such as 40, shows it
                    // with the bar at that value.
                    if(progress == 100) {
                        wrappedProgressBar.setVisibility(View.GONE);
                    } else {
                        wrappedProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        backButton = (Button) view.findViewById(R.id.btn_back_page);
        if(backButton != null) {
            backButton.setOnClickListener(this);
            backButton.setOnTouchListener(touchListener);
        }

        for(int viewId : buttonIds) {
            Button button = (Button) view.findViewById(viewId);
            if(button != null) {
                button.setOnClickListener(this);
                button.setOnTouchListener(touchListener);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no network the offline page is shown here. The openUrl call below then checks again
        // and shows the same page instead of loading the URL.
        if (!AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
            String content = AndroidUtil.readRawResource(JmlApplication.getAppContext(), R.raw.webnoconnect);
            if (this.webView != null) {
                this.webView.loadDataWithBaseURL(
                        "about:blank", // baseUrl
                        content, // data
                        "text/html", // mimeType
                        "UTF-8", // encoding
                        null // historyUrl
                );
            }
        }

        // 遷移済み・遷移中ではない
        if (!isPageFinished() && !isLoading()) {
            // Runs only before any page has finished and while nothing is loading, so returning to
            // the screen does not reopen the start URL over the current page.
            openUrl(url);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if(webView != null) {
            // Saves history into webViewState before the reference is dropped, so
            // createContentView can restore it when the view comes back.
            webView.saveState(webViewState);
            webView.setOnTouchListener(null);
            webView.setWebChromeClient(null);
            webView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.detached = true;
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.btn_back_page:
                goBackIfPossible();
                break;
            // Reload loads currentUrl, which is the last real page or the last failing URL, not
            // the start URL.
            case R.id.btn_reload:
                if (!AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
                    Toast.makeText(JmlApplication.getAppContext(), R.string.other_no_connect, Toast.LENGTH_LONG).show();
                } else {
                    loadCurrentUrl();
                }
                break;
            // Top always goes back to the start URL from the arguments.
            case R.id.btn_top:
                openUrl(url);
                break;
            default:
                break;
         }
    }

    /**
     * Returns true only when the WebView had history to step back through. Calling it also
     * performs that step back.
     */
    @Override
    public boolean isSearchActive() {
        return goBackIfPossible();
    }

    @Override
    public void closeSearch() {};

    @Override
    public boolean onQueryChanged(String query) {
        return false;
    }

    /**
     * Stores the typed credentials in the WebView under the two values saved by
     * storeAuthCredentials, which onReceivedHttpAuthRequest passes as host and realm. It then
     * answers the handler from the most recent auth request. That handler must have been stored
     * before the dialog was shown.
     */
    @Override
    public void onUserPassSubmitted(String username, String password) {
        if (webView != null) {
            webView.setHttpAuthUsernamePassword(
                    authCredentials.getUsername(),
                    authCredentials.getPassword(),
                    username,
                    password
            );
        }
        authCredentials.getHandler().proceed(username, password);
    }

    /**
     * Replaces currentUrl, so a later reload returns to this URL.
     */
    private void openUrl(String url) {
        currentUrl = url;
        loadCurrentUrl();
    }

    /**
     * loading becomes true only when a real URL load starts. The offline page leaves it unchanged.
     */
    private void loadCurrentUrl() {
        if (AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
            if (webView != null) {
                loading = true;
                webView.loadUrl(currentUrl);
            }
        } else {
            String content = AndroidUtil.readRawResource(JmlApplication.getAppContext(), R.raw.webnoconnect);
            if (this.webView != null) {
                this.webView.loadDataWithBaseURL(
                        "about:blank", // baseUrl
                        content, // data
                        "text/html", // mimeType
                        "UTF-8", // encoding
                        null // historyUrl
                );
            }
        }
    }

    /**
     * Called by the client after each page finishes, provided the fragment is not detached.
     */
    private void onPageLoaded(String url) {

        // Opening the help notice page records the latest info version as shown and broadcasts
        // that the notice was read.
        if(url.equals(JmlApplication.getAppContext().getString(R.string.url_help_notice))) {
            AppPreferences.setShownInfoVer(JmlApplication.getAppContext(), AppPreferences.getLatestInfoVer(JmlApplication.getAppContext()));

            Intent intent = new Intent();
            intent.setAction("OptionNoticeAction");
            intent.putExtra("OptionNoticeRead", true);
            getActivity().sendBroadcast(intent);
        }

        loading = false;
        pageFinished = true;
        // The offline page is loaded with base URL about:blank. Skipping that URL keeps currentUrl
        // on the page that failed, so reload retries it.
        if(!"about:blank".equals(url)) {
            this.currentUrl = url;
        }

        if(backButton != null) {
            if(canGoBack()) {
                backButton.setEnabled(true);
            } else {
                backButton.setEnabled(false);
            }
        }
        // The install-check script runs only when parseInstructions accepted every required
        // parameter. The id-header check runs for every finished page.
        HashMap<String,String> params = parseQuery(url);
        if(parseInstructions(params)) {
            injectInstallCheckScript();
        }
        // handleXuuidRequest also runs from shouldOverrideUrlLoading through handleUrlParams, so a
        // matching URL is checked both when it is clicked and when it finishes loading.
        handleXuuidRequest(params, url);
    }

    private boolean goBackIfPossible() {
        boolean isHandled = false;
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
            isHandled = true;
        }
        return isHandled;
    }

    public boolean canGoBack() {
        return (webView != null && webView.canGoBack());
    }

    private boolean isLoading() {
        return this.loading;
    }

    private boolean isPageFinished() {
        return this.pageFinished;
    }

    /**
     * Saves the handler together with the host and realm of the request, as passed by
     * onReceivedHttpAuthRequest.
     */
    private void storeAuthCredentials(HttpAuthHandler handler, String username, String password) {
        authCredentials.setCredentials(handler, username, password);
    }
    
    private void handleUrlParams(String url) {
        HashMap<String,String> params = parseQuery(url);
        handleXuuidRequest(params, url);
	}

    private HashMap<String,String> parseQuery(String url) {

        HashMap<String,String> params = new HashMap<String,String>();

        // Without a '?' the index is -1, so substring(0) parses the whole URL as the query.
        int from = url.indexOf("?");
        String query = url.substring(from+1);
        String[] split = query.split("&", 0);
        for(String keyValuePair : split) {
            String[] keyValue = keyValuePair.split("=", 0);
            if(keyValue.length == 2) {
                params.put(keyValue[0], keyValue[1]);
            }
        }

        return params;
    }

    /**
     * Clears the previous page's results first, then fills them only for
     * instructionToApp=installAppCheck. For
     * "?instructionToApp=installAppCheck&output=res&update=done&scheme-nav=jp.x" it sets outputKey
     * "res", updateKey "done" and schemeParams {nav: jp.x}, and returns true.
     */
    private boolean parseInstructions(HashMap<String,String> params) {

        boolean callbackInjected = false;

        schemeParams = new HashMap<String,String>();
        outputKey = null;
        updateKey = null;
        
        String instructionToApp = params.get("instructionToApp");
        if(instructionToApp != null && instructionToApp.equals("installAppCheck")) {
            for(Map.Entry<String,String> entry : params.entrySet()) {
                if(entry.getKey().equals("output")) {
                    outputKey = entry.getValue();
                } else if(entry.getKey().equals("update")) {
                    updateKey = entry.getValue();
                } else if(entry.getKey().startsWith("scheme-")) {
                    String schemeKey = entry.getKey().substring("scheme-".length());
                    String schemeValue = entry.getValue();
                    // Scheme names outside letters, digits, '_', '.' and '-' are dropped, because
                    // the name is placed inside a quoted script string.
                    if(schemeKey.matches("[\\w.\\-]+")) {
                        schemeParams.put(schemeKey, schemeValue);
                    }
                }
            }
            
            // Both keys must look like script identifiers or dotted paths, and at least one scheme
            // must be kept. Otherwise no script is injected.
            if(outputKey != null && updateKey != null && schemeParams.size() > 0
                    && outputKey.matches("[A-Za-z_$][\\w$.]*") && updateKey.matches("[A-Za-z_$][\\w$.]*")) {
                callbackInjected = true;
            }
        }

        return callbackInjected;
    }
    
    /**
     * Builds a javascript: URL from the fields set by parseInstructions. For the example there, it
     * yields "javascript:res = new Object();res['nav'] = 1;done();" when JmlUtil.isAppInstalled
     * returns true for "jp.x", and 0 in place of 1 otherwise.
     */
    private void injectInstallCheckScript() {
		
        StringBuilder js = new StringBuilder();
        js.append("javascript:");
        js.append(outputKey).
           append(" = new Object();");
        // Entries follow HashMap iteration order, so the order of the assignments is not fixed.
        for(Map.Entry<String,String> entry : schemeParams.entrySet()) {
			if(JmlUtil.isAppInstalled(JmlApplication.getAppContext(), entry.getValue())) {
				js.append(outputKey).
				   append("['").
				   append(entry.getKey()).
				   append("'] = 1;");
			} else {
				js.append(outputKey).
				   append("['").
				   append(entry.getKey()).
				   append("'] = 0;");
			}
        }
        js.append(updateKey).
           append("();");
	    DebugLog.logDebug(getClass().getSimpleName(), "javascript : " + js);
	
        if(webView != null) {
            webView.loadUrl(js.toString());
        }
    }
    
    /**
     * Reloads the URL with X-UUID and X-AppID headers. This happens only for an https URL on the
     * host of api_server_base_url whose instructionToApp is exactly requestXUUID. It returns true
     * only in that case.
     */
    private boolean handleXuuidRequest(HashMap<String,String> params, String url) {
		
		boolean handled = false;
		
		if(!url.startsWith("https")) {
			return handled;
		}
		// The device and app ids go only to the app's own server.
		String ownHost = Uri.parse(JmlApplication.getAppContext().getString(R.string.api_server_base_url)).getHost();
		if(!ownHost.equals(Uri.parse(url).getHost())) {
			return handled;
		}
		String xUuid = params.get("instructionToApp");
		if(xUuid == null) {
			return handled;
		}
		if(!xUuid.equals("requestXUUID")) {
			return handled;
		}
		
		String realUrl = url.replace("requestXUUID", "");
		Map<String,String> addHeaders = new HashMap<String,String>();
        addHeaders.put("X-UUID", JmlUtil.getOrCreateUuid(JmlApplication.getAppContext()));
        addHeaders.put("X-AppID", JmlUtil.getAppId());
		webView.loadUrl(realUrl, addHeaders);
	
		handled = true;
		
		return handled;
	}

    /**
     * Holds the pending auth handler and its two strings between onReceivedHttpAuthRequest and
     * onUserPassSubmitted. Only one request is held, and a newer request overwrites it.
     */
    private static class AuthCredentials {

        private HttpAuthHandler handler;
        private String username;
        private String password;

        private void setCredentials(HttpAuthHandler handler, String username, String password) {
            this.handler = handler;
            this.username = username;
            this.password = password;
        }

        private String getUsername() {
            return username;
        }

        private String getPassword() {
            return password;
        }

        private HttpAuthHandler getHandler() {
        	return this.handler;
        }
    }

    private final class WebViewNavigationClient extends WebViewClient {

        private final WebViewFragment owner;

        public WebViewNavigationClient(WebViewFragment f) {
            owner = f;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After onDetach the callback is ignored, so onPageLoaded never runs once
            // getActivity() may be null.
            if(!detached) {
                onPageLoaded(url);
            }
        }

        /**
         * Returning true tells the WebView not to load the URL itself. Only plain http or https
         * links without the brw=1 suffix fall through to the default handling. Null or empty URLs
         * are swallowed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

	        boolean afterProcesseing = true;

            if(url == null || url.isEmpty()) {
                return afterProcesseing;
            }
            
            DebugLog.logDebug(getClass().getSimpleName(), "shouldOverrideUrlLoading() url : " + url);
            // Runs for every non-empty link before the scheme checks, so an id-header reload can
            // start here.
            owner.handleUrlParams(url);

            if(url.startsWith("browser://") || url.startsWith("browser-ssl://")){

                Uri uri = null;
                if(url.startsWith("browser://")) {
                    uri = Uri.parse("http://" + url.substring("browser://".length(), url.length()));
                } else {
                    uri = Uri.parse("https://" + url.substring("browser-ssl://".length(), url.length()));
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    owner.startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage());
                    e.printStackTrace();
                }

            } else if(url.startsWith("http://") || url.startsWith("https://")) {
                
                if(url.endsWith("?brw=1") || url.endsWith("&brw=1")){
                    
                    String targetUrl = url.substring(0, url.length() - "?brw=1".length());
                    Uri uri = Uri.parse(targetUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        owner.startActivity(intent);
                    } catch(ActivityNotFoundException e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    afterProcesseing = super.shouldOverrideUrlLoading(webView, url);
                }
            	
            } else if(url.startsWith("intent://")) {
            	
                // A parse failure or a missing target activity is only logged, and the link is
                // still consumed.
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // If the target app is missing or too old, its store page is opened instead
                    // when a URL for it is known.
                    if(isInstalledVersionOk(intent)) {
                    	owner.startActivity(intent);
					} else {
						String marketUrl = getMarketUrl(intent);
						if(marketUrl != null && !marketUrl.isEmpty()) {
                            DebugLog.logDebug(getClass().getSimpleName(), "shouldOverrideUrlLoading() Playストア表示URL : " + marketUrl);                            
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
							owner.startActivity(marketIntent);
						}
					}
                    
                } catch(ActivityNotFoundException | URISyntaxException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage());
                    e.printStackTrace();
                }
                
            } else {
            	
                // Any other scheme is handed to whichever app handles it. A missing handler is
                // only logged.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    owner.startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage());
                    e.printStackTrace();
                }
            }

            return afterProcesseing;
        }
        
        /**
         * Replaces the page with the offline page. It then records the failing URL, which
         * onPageLoaded will not overwrite because the offline page's URL is about:blank.
         */
        @SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String content = AndroidUtil.readRawResource(JmlApplication.getAppContext(), R.raw.webnoconnect);
            view.loadDataWithBaseURL(
                    "about:blank", // baseUrl
                    content, // data
                    "text/html", // mimeType
                    "UTF-8", // encoding
                    null // historyUrl
            );
            WebViewFragment.this.currentUrl = failingUrl;
        }

        /**
         * Only main-frame failures reach the older handler, so a failed image or script does not
         * replace the whole page.
         */
        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if(request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        /**
         * Uses credentials the WebView has stored for this host and realm when the handler allows
         * it and both values are present. Otherwise it saves the request and asks the user through
         * UserPassDialog. A null handler is ignored.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            if(handler != null) {

                String username = null;
                String password = null;
                if(view != null && handler.useHttpAuthUsernamePassword()) {
                    // Webkitに記憶させてあるクレデンシャルの取得は getHttpAuthUsernamePassword を介して行う
                    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                    if(credentials != null && credentials.length == 2) {
                        username = credentials[0];
                        password = credentials[1];
                    }
                }

                if(username != null && password != null) {
                    handler.proceed(username, password);
                } else {
                    // The dialog's answer comes back to onUserPassSubmitted through the target
                    // fragment.
                    owner.storeAuthCredentials(handler, host, realm);
                    UserPassDialog dialog = new UserPassDialog();
                    dialog.setTargetFragment(WebViewFragment.this, 0);
                    dialog.show(getFragmentManager(), "web_auth");
                }
            }
        }
        
        /**
         * Returns false when the intent is null or no activity resolves it. For the two listed
         * schemes, it also returns false when the installed version or the required version from
         * AppPreferences is missing, or when the comparison is negative. Any other resolvable
         * intent returns true.
         */
        private boolean isInstalledVersionOk(Intent intent) {
	
	        boolean isHandled = true;
	
	        if(intent == null) {
		        isHandled = false;
		        return isHandled;
	        }
	
	        Context ctx = owner.getContext();
	        ResolveInfo resolveInfo = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        if(resolveInfo == null) {
		        isHandled = false;
		        return isHandled;
	        }
	
	        String appUri = intent.getScheme();
	        if("jp.co.renbezo.spnavi".equals(appUri)) {
                String localVersion = getPackageVersion(ctx, resolveInfo);
				if(localVersion == null || localVersion.isEmpty()) {
					isHandled = false;
					return isHandled;
				}
				String capableVersion = AppPreferences.getInteractionKyokunaviVer(ctx);
				if(capableVersion == null || capableVersion.isEmpty()) {
					isHandled = false;
					return isHandled;
				}
				if(JmlUtil.compareVersions(localVersion, capableVersion, "\\.") < 0) {
					isHandled = false; // 連動元アプリのバージョンが対応バージョン未満の場合、処理済にはさせない
				}
	        } else if("jp.co.renbezo.karaokeplus".equals(appUri)) {
				String localVersion = getPackageVersion(ctx, resolveInfo);
				if(localVersion == null || localVersion.isEmpty()) {
					isHandled = false;
					return isHandled;
				}
				String capableVersion = AppPreferences.getInteractionKaraokeVer(ctx);
				if(capableVersion == null || capableVersion.isEmpty()) {
					isHandled = false;
					return isHandled;
				}
				if(JmlUtil.compareVersions(localVersion, capableVersion, "\\.") < 0) {
					isHandled = false; // 連動元アプリのバージョンが対応バージョン未満の場合、処理済にはさせない
				}
	        }
	
	        return isHandled;
        }
        
        /**
         * Reads versionName of the package that owns the resolved activity. Returns null if that
         * package is not found.
         */
        private String getPackageVersion(Context ctx, ResolveInfo resolveInfo) {
	
	        String versionName = null;
	        
	        try {
		        ActivityInfo activityInfo = resolveInfo.activityInfo;
		        PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(activityInfo.packageName, PackageManager.GET_ACTIVITIES);
		        versionName = packageInfo.versionName;
	        } catch(PackageManager.NameNotFoundException e) {
		        Log.e(getClass().getSimpleName(), e.getMessage());
		        e.printStackTrace();
	        }
	        
	        return versionName;
        }
        
        private String getMarketUrl(Intent intent) {
        	
	        String marketUrl = null;
	        
	        if(intent == null) {
	        	return marketUrl;
	        }
	        
			Context ctx = owner.getContext();
			String appUri = intent.getScheme();
			if("jp.co.renbezo.spnavi".equals(appUri)) {
				marketUrl = AppPreferences.getInteractionKyokunaviUrl(ctx);
			} else if("jp.co.renbezo.karaokeplus".equals(appUri)) {
				marketUrl = AppPreferences.getInteractionKaraokeUrl(ctx);
			} else {
                String packageName = intent.getPackage();
                if(packageName != null && !packageName.isEmpty()) {
		            marketUrl = "market://details?id=" + packageName;
                }
			}
			
        	return marketUrl;
        }
    }
}

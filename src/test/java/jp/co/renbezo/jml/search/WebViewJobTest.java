/*
 * Robolectric tests of the in-app web page screen, checked through ShadowWebView. Most tests open
 * the campaign page from the info tab's first row. They then hand URLs straight to the page's
 * WebViewClient, as the browser engine would, and check what the view loads, which intent leaves
 * the app and which headers are sent. Other tests cover the offline page, partner-app intent
 * links, the page's instructionToApp requests, basic auth and the notice that clears the tab
 * badge.
 */
package jp.co.renbezo.jml.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.fragment.TopInfoFragment;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlUtil;

/** The in-app web view: pages, links that leave it, the page protocol, basic auth, the notice. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobTest {

    private AppStart host;

    /** The campaign page, opened from the info top's button. */
    private WebViewFragment openCampaignPage() throws Exception {
        host = new AppStart().launch().agree();
        MainScreen.tapTab(host, "info");
        TopInfoFragment info = Screens.waitTop(host, TopInfoFragment.class);
        ListView list = Screens.waitRows(host, info, R.id.listview, 1);
        list.setSelection(0);
        // After the selection, one step lets the list lay out its first row, so getChildAt(0)
        // returns that row's view.
        host.step();
        list.getChildAt(0).findViewById(R.id.btn_info_top_campaign).performClick();
        return Screens.waitTop(host, WebViewFragment.class);
    }

    private static WebView webView(WebViewFragment page) {
        return page.getView().findViewById(R.id.web_view);
    }

    /** The browser engine asks the page's client about a link the user tapped. */
    private static boolean tapLink(WebViewFragment page, String url) {
        // True means the client handled the URL itself, for example by sending it outside; false
        // lets the web view load it.
        return shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
    }

    @Test
    public void aPageShowsInTheViewAndBrowserLinksLeaveIt() throws Exception {
        WebViewFragment page = openCampaignPage();
        String campaign = host.app.getString(R.string.url_info_top_campaign);
        ShadowWebView web = shadowOf(webView(page));
        assertTrue(host.waitFor(() -> campaign.equals(web.getLastLoadedUrl())
                && !page.getView().findViewById(R.id.progress_bar_wrapper).isShown(), 5000));

        assertFalse(tapLink(page, host.app.getString(R.string.url_info_top_feature)));
        assertTrue(tapLink(page, "browser://localhost:18089/pages/outside.html"));
        assertEquals("http://localhost:18089/pages/outside.html", Screens.lastOutside(host).getDataString());
        assertTrue(tapLink(page, "http://localhost:18089/pages/info/campaign.html?brw=1"));
        assertEquals("http://localhost:18089/pages/info/campaign.html", Screens.lastOutside(host).getDataString());
    }

    @Test
    public void withoutNetworkTheOfflinePageShows() throws Exception {
        host = new AppStart().launch().agree();
        MainScreen.tapTab(host, "info");
        TopInfoFragment info = Screens.waitTop(host, TopInfoFragment.class);
        ListView list = Screens.waitRows(host, info, R.id.listview, 1);
        // The network is cleared after the list has loaded and before the tap, so only the web
        // page sees the lost connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.setSelection(0);
        host.step();
        list.getChildAt(0).findViewById(R.id.btn_info_top_feature).performClick();
        WebViewFragment page = Screens.waitTop(host, WebViewFragment.class);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(webView(page)).getLastLoadDataWithBaseURL();
        // The offline page is the raw webnoconnect resource, loaded with about:blank as its base
        // URL.
        assertEquals("about:blank", shown.baseUrl);
        assertEquals(AndroidUtil.readRawResource(host.app, R.raw.webnoconnect), shown.data);
    }

    @Test
    public void intentLinksOpenThePartnerAppOfASupportedVersionOrElseItsStorePage() throws Exception {
        WebViewFragment page = openCampaignPage();
        // the partner apps' versions and store pages come with the service settings
        assertTrue(host.waitFor(() -> !AppPreferences.getInteractionKaraokeVer(host.app).isEmpty(), 10000));

        tapLink(page, "intent://navigation?view=songDetails#Intent;scheme=jp.co.renbezo.spnavi;package=jp.co.renbezo.spnavi;end");
        // The navi app is not installed, so the intent link opens its store page instead.
        assertEquals("market://details?id=jp.co.renbezo.spnavi", Screens.lastOutside(host).getDataString());

        Screens.installApp("jp.co.renbezo.karaokeplus", "2.5.0", "jp.co.renbezo.karaokeplus");
        tapLink(page, "intent://navigation?view=songDetails#Intent;scheme=jp.co.renbezo.karaokeplus;package=jp.co.renbezo.karaokeplus;end");
        assertEquals("jp.co.renbezo.karaokeplus://navigation?view=songDetails", Screens.lastOutside(host).getDataString());
    }

    @Test
    public void thePageProtocolAnswersInstallAppCheckAndRequestXuuid() throws Exception {
        WebViewFragment page = openCampaignPage();
        WebView view = webView(page);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String base = host.app.getString(R.string.url_info_top_campaign);

        // The page asks which apps are installed and passes each scheme-name pair as a query
        // parameter; the reply is a javascript: URL that fills apps and ends by calling the
        // callback named in update.
        client.onPageFinished(view, base + "?instructionToApp=installAppCheck&output=apps&update=refresh"
                + "&scheme-jml=jp.co.renbezo.jml&scheme-navi=jp.co.renbezo.spnavi");
        String js = shadowOf(view).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:apps = new Object();") && js.endsWith("refresh();"));
        // The jml scheme is this app's own package, so it counts as installed (1); the navi app is
        // not installed (0).
        assertTrue(js, js.contains("apps['jml'] = 1;") && js.contains("apps['navi'] = 0;"));

        String secure = base.replace("http://", "https://");
        client.onPageFinished(view, secure + "?instructionToApp=requestXUUID");
        // Over https the page is reloaded with instructionToApp emptied, and the reload carries
        // the X-UUID and X-AppID headers.
        assertEquals(secure + "?instructionToApp=", shadowOf(view).getLastLoadedUrl());
        assertEquals(JmlUtil.getOrCreateUuid(host.app), shadowOf(view).getLastAdditionalHttpHeaders().get("X-UUID"));
        assertEquals("0000100", shadowOf(view).getLastAdditionalHttpHeaders().get("X-AppID"));

        client.onPageFinished(view, "https://example.com/news?instructionToApp=requestXUUID");
        // A page on another host is not reloaded, so the last loaded URL is still the one from the
        // https request above.
        assertEquals("another host's page gets no ids", secure + "?instructionToApp=", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void basicAuthAsksForCredentialsAndUsesThem() throws Exception {
        WebViewFragment page = openCampaignPage();
        String[] used = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                // Stores the credentials the dialog passes on, so the test can check them.
                used[0] = username + ":" + password;
            }
        };
        shadowOf(webView(page)).getWebViewClient().onReceivedHttpAuthRequest(webView(page), handler, "localhost", "members");
        host.step();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                page.getFragmentManager().findFragmentByTag("web_auth");
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.edit_user)).setText("taro");
        ((EditText) alert.findViewById(R.id.edit_pass)).setText("secret");
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("taro:secret", used[0]);
    }

    @Test
    public void showingTheNoticeMarksItRead() throws Exception {
        host = new AppStart().launch().agree();
        MainTabActivity main = (MainTabActivity) host.top();
        // The badge on the tab at index 4 must become visible, which shows there is an unread
        // notice.
        View badge = main.getTabHost().getTabWidget().getChildTabViewAt(4).findViewById(R.id.imageView_newicon);
        assertTrue(host.waitFor(() -> badge.getVisibility() == View.VISIBLE, 10000));
        // the start's notice alert: "表示" opens the notice page
        assertTrue(host.waitFor(() -> Screens.dialog(host, "歌詞の同期表示") != null, 10000));
        Screens.dialog(host, "歌詞の同期表示").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        WebViewFragment notice = Screens.waitTop(host, WebViewFragment.class);
        assertEquals(host.app.getString(R.string.url_help_notice), notice.getArguments().getString("KEY_URL"));
        assertTrue(host.waitFor(() -> badge.getVisibility() != View.VISIBLE, 5000));
        // Opening the notice must copy the latest info version into the shown version.
        assertEquals(AppPreferences.getLatestInfoVer(host.app), AppPreferences.getShownInfoVer(host.app));
    }
}

/*
 * Shows the bundled license text in an ad-free screen fragment. onCreate hides the ad and sets the
 * license title, and createContentView inflates a layout holding a WebView and loads the raw
 * license resource into it as HTML.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlApplication;

public class LicenseFragment extends BaseScreenFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdVisible(false);
        Context appContext = JmlApplication.getAppContext();
        setTitle(appContext.getString(R.string.title_license));
    }

    @Override
    public View createContentView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the root's own layout parameters are not applied here.
        View v = inflater.inflate(R.layout.web_only, null);

        WebView webView = (WebView)v.findViewById(R.id.mainView);

        Context appContext = JmlApplication.getAppContext();
        String data = AndroidUtil.readRawResource(appContext, R.raw.license);
        // The raw resource string goes to the WebView as UTF-8 HTML under an about:blank base URL,
        // with no history URL.
        webView.loadDataWithBaseURL(
                "about:blank",
                data,
                "text/html", "UTF-8", null);

        return v;
    }

}

/*
 * Builds a search URL from the url_google_search string resource followed by the UTF-8-encoded id,
 * a plus sign and the encoded keyword, then opens it with ACTION_VIEW. It shows a no-connection
 * toast instead when no network is available, and does nothing when any argument is null or empty.
 */
package jp.co.renbezo.jml.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.AndroidUtil;

public final class GoogleSearchLauncher {
	public static void searchInBrowser(Context c, String keyword, String KaId) {
		if (c == null || KaId == null || KaId.equals("")) return;
		if (keyword == null || keyword.equals("")) return;
		try {
			// URLEncoder turns spaces into "+", so id "a b" with keyword "c" appends "a+b+c" to
			// the resource prefix.
			String http = c.getString(R.string.url_google_search) + URLEncoder.encode(KaId, "UTF-8") + "+" + URLEncoder.encode(keyword, "UTF-8");
			openUrl(c, http);
		} catch (UnsupportedEncodingException e) {
			Log.d("WebBrowserAccesser", e.getMessage());
			e.printStackTrace();
		}
	}

	private static void openUrl(Context c, String url) {
		if (c != null && url != null && !url.equals("")) {
			if (AndroidUtil.isNetworkConnected(c, AndroidUtil.NetworkType.NETWORK_ALL)) {
				Uri uri = Uri.parse(url);
				c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				// ネットワークエラー
				Toast.makeText(c, c.getString(R.string.other_no_connect), Toast.LENGTH_LONG).show();
			}
		}
	}
}

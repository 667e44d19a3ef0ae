/*
 * Opens HttpURLConnections set up for sending a request body, and maps HTTP status codes to
 * message resource ids. openConnection reads app preferences through the application context. When
 * debug auth is on, it first installs a process-wide Authenticator that answers with a stored user
 * and password. Caches are disabled and automatic redirects turned off, so callers such as
 * HttpClient handle 302 themselves. getErrorMessageId is independent of any connection and turns a
 * status, or the values -3 and -4, into a string resource id.
 */
package jp.co.renbezo.jml.net;

import android.content.Context;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * HTTP通信コネクタークラス
 */
public class HttpConnector {

	/**
	 * コネクションを開く
	 *
	 * @param url
	 * @param method
	 * @return
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public static HttpURLConnection openConnection(URL url, String method)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {

		if (url == null) {
			throw new IllegalArgumentException("URLが指定されておりません。");
		}

		// Settings are read through the application context, so callers pass none.
		final Context context = JmlApplication.getAppContext();

		// Authenticator.setDefault is global to the process, so once installed it stays in effect
		// for later connections even after the setting is turned off.
		if (AppPreferences.getDebugAuth(context)) {
			installAuthenticator(context);
		}

		// 接続
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setUseCaches(false);
		// A null or empty method falls back to POST.
		con.setRequestMethod(method == null || method.isEmpty() ? "POST" : method);
		con.setInstanceFollowRedirects(false); // リダイレクトを自動で解釈する場合は true を指定
		con.setDoInput(true);
		con.setDoOutput(true); // POST を利用する場合 true を設定

		if (con instanceof HttpsURLConnection && AppPreferences.getDebugMode(context)) {
			// SSL通信

			((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
				// ホスト名の検証
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true; // 常にtrue
				}
			});

			TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}

				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}
			}};

			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustManagers, new SecureRandom());

			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			((HttpsURLConnection) con).setSSLSocketFactory(socketFactory);
		}
		return con;
	}

	/**
	 * HTTPエラーからエラーメッセージIDを取得
	 *
	 * @param statusCode
	 * @return
	 */
	public static int getErrorMessageId(int statusCode) {
		// Codes without a case fall back to the internal-error message; for example 504 yields
		// msg_http_app_internal_error.
		int messageId = R.string.msg_http_app_internal_error;
		switch (statusCode) {
			case 400:
				messageId = R.string.msg_http_status_code_400;
				break;

			case 401:
				messageId = R.string.msg_http_status_code_401;
				break;

			case 403:
				messageId = R.string.msg_http_status_code_403;
				break;

			case 404:
				messageId = R.string.msg_http_status_code_404;
				break;

			case 500:
				messageId = R.string.msg_http_status_code_500;
				break;

			case 502:
				messageId = R.string.msg_http_status_code_502;
				break;

			case 503:
				messageId = R.string.msg_http_status_code_503;
				break;

			case -3:
				messageId = R.string.msg_http_server_connection_error;
				break;

			case -4:
				messageId = R.string.msg_receive_data_err;
				break;

			default:
				break;
		}
		return messageId;
	}

	/**
	 * Basic認証オブジェクトをインストールする
	 *
	 * @param context
	 */
	private static void installAuthenticator(final Context context) {
		// User and password are read from preferences each time a server asks, so changed settings
		// apply without reinstalling.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				PasswordAuthentication passAuth;
				// With no context it defers to the base Authenticator, which supplies no
				// credentials.
				if (context != null) {
					final String debugAuthUser = AppPreferences.getDebugAuthUser(context);
					final String debugAuthPasswd = AppPreferences.getDebugAuthPasswd(context);
					passAuth = new PasswordAuthentication(debugAuthUser, debugAuthPasswd.toCharArray());
				} else {
					passAuth = super.getPasswordAuthentication();
				}
				return passAuth;
			}
		});
	}

}

/*
 * Builds and sends one POST request over an HttpURLConnection obtained from HttpConnector,
 * collecting headers and form parameters and writing the body only when execute runs. The
 * constructor already opens the connection, so setTimeouts, addHeader(s) and addParams configure
 * it in place and must come before execute, which connects, writes the body, then reads the
 * status. Parameters go URL-encoded unless any FileParam was added, in which case the whole body
 * is multipart. Headers, params, timeouts and the multipart flag are kept so redirect can open a
 * new connection to another URL, replay them and call execute again.
 */
package jp.co.renbezo.jml.net;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * HTTP通信クライアント
 *
 */
public class HttpClient {

	/**
	 * HTTPヘッダーリスト
	 */
	private final List<HttpHeader> headers = new ArrayList<HttpHeader>();

	/**
	 * HTTPエンティティリスト
	 */
	private final List<HttpParam> params = new ArrayList<HttpParam>();

	/**
	 * URL
	 */
	private String url = "";

	/**
	 * HTTPコネクション
	 */
	private HttpURLConnection connection = null;

	/**
	 * コネクションキープの待機時間(ミリ秒)
	 */
	private int connectTimeout = 300000;

	/**
	 * 通信時の入出力の待機時間(ミリ秒)
	 */
	private int readTimeout = 300000;

	/**
	 * マルチパートリクエストフラグ
	 */
	private boolean multipart = false;

	/**
	 * コンストラクタ
	 *
	 * @param url URL
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public HttpClient(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {

		// A null or empty URL is rejected before any connection is opened; a malformed one fails
		// when new URL is built, as an IOException.
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("URLが指定されておりません。");
		}

		DebugLog.logDebug(getClass().getSimpleName(), "URL : " + url);

		// URL設定
		this.url = url;

		// コネクションを接続
		this.connection = HttpConnector.openConnection(new URL(url), "POST");
	}

	/**
	 * タイムアウトを設定する
	 *
	 * @param connectTimeout コネクションキープの待機時間(ミリ秒)
	 * @param readTimeout 通信時の入出力の待機時間(ミリ秒)
	 */
	public void setTimeouts(int connectTimeout, int readTimeout) {

		// A negative value for either timeout ignores the whole call, leaving both the connection
		// and the stored values unchanged.
		if (connectTimeout < 0 || readTimeout < 0) {
			return;
		}

		if (connection != null) {
			// コネクションのタイムアウトを設定
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
		}

		// Stored as well so redirect can apply the same values to the new connection it opens.
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * ヘッダーリストを追加する
	 *
	 * @param headers HTTPヘッダーリスト
	 */
	public void addHeaders(List<HttpHeader> headers) {
		if (headers == null) {
			throw new IllegalArgumentException("HTTPヘッダーリストがNULLです。");
		}

		for (HttpHeader header : headers) {
			addHeader(header);
		}
	}

	/**
	 * ヘッダーを追加する
	 *
	 * @param header HTTPヘッダー
	 */
	public void addHeader(HttpHeader header) {

		if (header == null) {
			throw new IllegalArgumentException("HTTPヘッダーがNULLです。");
		}

		String key = header.getKey();
		String param = header.getValue();
		// A null header value is sent as an empty string.
		param = param == null ? "" : param;

		// Headers with no key are dropped without an error.
		if (key == null || key.isEmpty()) {
			return;
		}

		DebugLog.logDebug(getClass().getSimpleName(), "ヘッダー　Key : " + key + " - Param : " + param);

		// Content-Type is also left out of the saved list, so redirect never replays it as a
		// header.
		if (key.equals("Content-Type")) {
			// Content-TypeはaddParamsで設定するためここではセットしない
			return;
		}

		// ヘッダーをセット
		if (connection != null) {
			connection.setRequestProperty(key, param);
		}
		// Saved only after being applied, so redirect replays exactly the headers the first
		// request carried.
		this.headers.add(header);

		return;
	}

	/**
	 * パラメーターを追加する
	 *
	 * @param params パラメーターリスト
	 */
	public void addParams(List<HttpParam> params) {

		if (params == null) {
			throw new IllegalArgumentException("HTTPエンティティリストがNULLです。");
		}

		// Null entries are skipped; one FileParam anywhere in the list switches the whole request
		// to multipart, and the flag stays set for later calls and for redirect.
		for (HttpParam param : params) {

			if (param == null) {
				continue;
			}

			String key = param.getKey();

			if (key == null || key.isEmpty()) {
				return;
			}

			if (param instanceof FileParam) {
				// マルチパートフラグを立てる
				multipart = true;
			}

			// パラメータをセット
			this.params.add(param);
		}

		// Content-Type is chosen once all params are in; the boundary here must match the one
		// writeRequestBody and buildTextParts write into the body.
		if (multipart) {
			// マルチパートデータ
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---*#asdkfjaewaefa#");
		} else {
			// テキストデータのみ
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		}

		return;
	}

	/**
	 * 送信
	 *
	 * @return HTTPレスポンス
	 * @throws IOException
	 */
	public HttpResponse execute() throws IOException {

		// Returns null only when there is no connection; otherwise a response is always built,
		// with a body only for 200 and a Location only for 302.
		HttpResponse httpResponse = null;
		final int RETRY_COUNT = 1; // 試行回数
		final long RETRY_INTERVAL = 1000; // リトライ間隔(ミリ秒)

		if (connection != null) {

			// The body must be written before getResponseCode, since on HttpURLConnection reading
			// the response ends the request and the output stream can no longer be obtained.
			DebugLog.logVerbose(getClass().getSimpleName(), "HTTP通信開始");

			// コネクション接続
			connection.connect();

			// パラメーターを設定
			writeRequestBody();

			DebugLog.logVerbose(getClass().getSimpleName(), "HTTP通信終了");

			// ステータスコード
			int statusCode = 500;

			// 500エラー対策
			for (int retryCnt = 0; retryCnt < RETRY_COUNT; retryCnt++) {

				// ステータスコード取得
				statusCode = connection.getResponseCode();
				DebugLog.logDebug(getClass().getSimpleName(), "statusCode : " + statusCode);

				// With RETRY_COUNT at 1 the status is read once; a 500 only adds a one-second
				// wait, and the response is then built with that 500.
				if (statusCode != 500) {
					break;
				}

				DebugLog.logVerbose(getClass().getSimpleName(), "Internal Server Error");

				try {
					Thread.sleep(RETRY_INTERVAL); // 1秒待ち
				} catch (InterruptedException e1) {
					// An interrupt is logged and the method carries on with the status already
					// read.
					Log.e(getClass().getSimpleName(), String.valueOf(e1.getMessage()));
					e1.printStackTrace();
				}

				DebugLog.logVerbose(getClass().getSimpleName(), "HTTP通信リトライ");
			}
			DebugLog.logDebug(getClass().getSimpleName(), "URL : " + url);

			// 接続成功
			if (statusCode == 200 ) {

				DebugLog.logVerbose(getClass().getSimpleName(), "HTTP通信成功");

				// レスポンス
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined without their line breaks, so a body of "a\nb" comes back as
				// "ab".
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				String response = null;
				response = sb.toString();
				DebugLog.logDebug(getClass().getSimpleName(), "response : " + response);

				httpResponse = new HttpResponse.Builder(statusCode)
						.setBody(response)
						.build();

				return httpResponse;
			}

			// エラー
			Log.e(getClass().getSimpleName(), "HTTP通信失敗");

			// HttpConnector turns off automatic redirects, so a 302 reaches here and its Location
			// is handed back for the caller to pass to redirect.
			if (statusCode == 302 ) {
				// リダイレクトURL取得
				String redirectUrl = connection.getHeaderField("Location");
				DebugLog.logDebug(getClass().getSimpleName(), "redirectUrl : " + redirectUrl);

				httpResponse = new HttpResponse.Builder(statusCode)
						.setLocation(redirectUrl)
						.build();
				return httpResponse;
			}
			// Any other status, including 500 and other 3xx codes, yields a response carrying only
			// the code.
			httpResponse = new HttpResponse.Builder(statusCode).build();

		}

		return httpResponse;
	}

	/**
	 * リダイレクト処理を行う
	 *
	 * @param redirectUrl リダイレクトURL
	 */
	public HttpResponse redirect(String redirectUrl) throws IOException, KeyManagementException, NoSuchAlgorithmException {

		DebugLog.logVerbose(getClass().getSimpleName(), "リダイレクト");

		HttpResponse httpResponse = null;

		if (redirectUrl == null || redirectUrl.isEmpty()) {
			throw new IllegalArgumentException("URLが指定されておりません。");
		}

		DebugLog.logDebug(getClass().getSimpleName(), "URL : " + redirectUrl);

		// URL設定
		this.url = redirectUrl;

		// コネクションを接続
		this.connection = HttpConnector.openConnection(new URL(redirectUrl), "POST");

		// コネクションのタイムアウトを設定
		setTimeouts(this.connectTimeout, this.readTimeout);

		// Clearing before replaying keeps each header from appearing twice in the list.
		if (this.headers != null && this.headers.size() > 0) {
			// addHeaderがリストに再登録するため、コピーを走査する
			List<HttpHeader> savedHeaders = new ArrayList<HttpHeader>(this.headers);
			this.headers.clear();
			for (HttpHeader header : savedHeaders) {
				addHeader(header);
			}
		}

		// The new connection carries none of the old request properties, so Content-Type is set
		// again from the stored multipart flag; with no params none is set.
		if (this.params.size() > 0) {
			if (multipart) {
				// マルチパートデータ
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---*#asdkfjaewaefa#");
			} else {
				// テキストデータのみ
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			}
		}

		// execute writes the saved params again, so each FileParam's file is reopened and reread.
		httpResponse = execute();

		return httpResponse;
	}

	/**
	 * リクエストボディを設定する
	 *
	 * @throws IOException
	 */
	private void writeRequestBody() throws IOException {

		if (connection == null) {
			return;
		}

		// Keys go in as they are, while values are UTF-8 percent-encoded; for example key a with
		// value "x y" gives a=x+y, and pairs are joined with &.
		if (multipart == false) {
			OutputStreamWriter osw = null;
			StringBuilder paramSb = new StringBuilder();

			if (params != null && params.size() > 0) {
				for (int i = 0; i < params.size(); i++) {
					HttpParam param = params.get(i);
					if (param == null) {
						continue;
					}

					if (param instanceof FileParam) {
						// ファイルデータの場合はエンティティとして処理しない
						continue;
					}

					// Params that are not FileParam must be TextParam here.
					TextParam textParam = (TextParam) param;
					String key = textParam.getKey();
					String value = textParam.getValue();
					value = value == null ? "" : value;

					if (key == null || key.isEmpty()) {
						continue;
					}

					DebugLog.logDebug(getClass().getSimpleName(), "エンティティ　Key : " + key + " - Param : " + value);

					paramSb.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));

					if (i < params.size() - 1) {
						paramSb.append("&");
					}
				}
			}

			// Bodyにパラメーターを追加
			String postBody = paramSb.toString();
			// With no text pairs the output stream is never opened, so the POST goes out with an
			// empty body.
			if (postBody.isEmpty() == false) {
				osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				DebugLog.logDebug(getClass().getSimpleName(), "エンティティ : " + postBody);
				osw.write(postBody);
				osw.flush();
				osw.close();
			}

		} else {

			// Body layout is a leading CRLF, the text parts, each file part, then the closing
			// boundary; this boundary must match the Content-Type set in addParams and redirect.
			final String BOUNDARY = "---*#asdkfjaewaefa#"; // バウンダリ
			final String CRLF = "\r\n";
			final String PREFIX = "--";

			MultipartWriter mWriter = null;

			mWriter = new MultipartWriter(connection.getOutputStream());

			mWriter.writeText(CRLF);
			mWriter.flush();

			String textParts = buildTextParts(params);

			if (textParts.isEmpty() == false) {
				mWriter.writeText(textParts);
			}

			if (params != null && params.size() > 0) {
				FileInputStream iStream = null;
				FileParam fileParam = null;

				for (HttpParam param : params) {
					if (param == null) {
						continue;
					}

					if (param instanceof FileParam) {

						// Each file part after the first gets a CRLF before its boundary line; the
						// last one is ended by the CRLF written after the loop.
						if (fileParam != null) {
							// 前のファイルデータの終端
							mWriter.writeText(CRLF);
						}

						fileParam = (FileParam) param;

						// データ追加(バイナリデータ)
						mWriter.writeText(PREFIX + BOUNDARY + CRLF);
						mWriter.writeText("Content-Disposition: form-data; name=\"" + fileParam.getKey() + "\"; filename=\"" + fileParam.getFileName() + "\"" + CRLF);
						mWriter.writeText(CRLF);

						iStream = fileParam.openStream();

						byte[] data;
						if (iStream != null) {
							// The buffer is sized from available(); for an empty file it has
							// length zero, read returns 0 and no bytes are written for that part.
							data = new byte[iStream.available()];
							int length;
							while ((length = iStream.read(data)) > 0) {
								mWriter.write(data, 0, length);
							}
							iStream.close();
						}
					}
				}
			}

			// データ終端(バイナリデータ)
			mWriter.writeText(CRLF);
			// The boundary followed by an extra "--" is the closing delimiter that ends the
			// multipart body.
			mWriter.writeText(PREFIX + BOUNDARY + PREFIX + CRLF);

			mWriter.flush();
			mWriter.close();
		}
	}

	/**
	 * テキストパーツを構築する
	 * 
	 * @param params パラメータリスト
	 * @return テキストパーツ
	 */
	private String buildTextParts(List<HttpParam> params) {
		// Returns an empty string for a null or empty list; otherwise a leading CRLF and one part
		// per TextParam with a non-empty key, skipping FileParams. For key id and value 7 a part
		// is "--", the boundary, CRLF, the Content-Disposition line with name="id", CRLF, a blank
		// CRLF, then 7 and CRLF.
		StringBuilder sb = new StringBuilder();

		if (params == null || params.size() <= 0) {
			return sb.toString();
		}

		final String BOUNDARY = "---*#asdkfjaewaefa#";
		final String CRLF = "\r\n";
		final String PREFIX = "--";

		// リクエストボディ構築

		// 各項目のデータを連結
		sb.append(CRLF);
		TextParam textParam = null;
		for (HttpParam param : params) {

			if(param == null) {
				continue;
			}

			if (param instanceof TextParam == false) {
				continue;
			}

			textParam = (TextParam) param;

			String key = textParam.getKey();
			String value = textParam.getValue();
			value = value == null ? "" : value;

			if (key == null || key.isEmpty()) {
				continue;
			}

			DebugLog.logDebug(getClass().getSimpleName(), "エンティティ　Key : " + key + " - Param : " + value);

			// データ追加(テキストデータ)
			sb.append(PREFIX).append(BOUNDARY).append(CRLF);
			sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(CRLF);
			sb.append(CRLF);
			// Each value ends with CRLF, so the next boundary line, whether for text or a file,
			// follows directly.
			sb.append(value).append(CRLF);
		}

		return sb.toString();
	}

	/**
	 * Buffers the connection's output stream and adds writeText, so UTF-8 text and raw file bytes
	 * go through one stream in order.
	 */
	private class MultipartWriter extends BufferedOutputStream {

		private MultipartWriter(OutputStream os) {
			super(os);
		}

		private void writeText(String text) throws IOException {
			// Null or empty text writes nothing.
			if (text == null || text.isEmpty()) {
				return;
			}
			super.write(text.getBytes("UTF-8"));
		}

	}
}

/*
 * Runs one API request off the main thread as a support-library AsyncTaskLoader and delivers the
 * outcome as an ApiResult. The framework calls loadInBackground, which runs fetchResult.
 * fetchResult checks its inputs and the network, builds an HttpClient with the headers from
 * buildHeaders plus the caller's parameter list, retries once on status 500, and passes the body
 * to the ResponseParser. deliverResult routes to dispatchResult, which caches the result so
 * onStartLoading reloads only when nothing is cached or content changed; onReset cancels and drops
 * the cache. Local failures become negative codes: -1 for bad input or an unexpected error, -2 for
 * no network, -3 for an I/O failure.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.net.HttpClient;
import jp.co.renbezo.jml.net.HttpHeader;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.HttpResponse;

/**
 * API通信ローダ
 *
 */
public class ApiLoader<HTTP_RESULT_DATA_TYPE> extends AsyncTaskLoader {

    /**
     * 結果
     */
    private ApiResult<HTTP_RESULT_DATA_TYPE> result;
    /**
     * リクエスト先URL
     */
    private final String url;
    /**
     * コンテキスト
     */
    private final Context context;
    /**
     * パラメータ
     */
    private final List<HttpParam> headers;
    /**
     * レスポンスパーサー
     */
    private final ResponseParser<HTTP_RESULT_DATA_TYPE> parser;

    /**
     * The superclass is used raw, so the framework hands over an Object; it comes from
     * loadInBackground, which returns the ApiResult built by fetchResult, so the cast holds.
     */
    @Override
    public void deliverResult(Object data) {
        dispatchResult((ApiResult<HTTP_RESULT_DATA_TYPE>)data);
    }

    /**
     * Runs on the loader's worker thread, so the blocking network call and the one-second retry
     * wait both happen here.
     */
    @Override
    public Object loadInBackground() {
        return fetchResult();
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param url リクエストURL
     * @param headers パラメータ
     * @param parser レスポンスパーサー
     */
    public ApiLoader(Context context, String url, List<HttpParam> headers, ResponseParser<HTTP_RESULT_DATA_TYPE> parser) {
        super(context);

        // Nothing is checked here; a null context, an empty url or an empty parameter list is
        // caught later by fetchResult and becomes a -1 result.
        this.context = context;
        this.url = url;
        this.headers = headers;
        this.parser = parser;
    }

    /**
     * API通信を実行し、結果を取得します。
     *
     * @return 結果
     */
    public ApiResult<HTTP_RESULT_DATA_TYPE> fetchResult() {
        try {
            // The headers field is sent as request parameters through addParams, not as HTTP
            // headers. An empty list counts as invalid input, just like a null context or url, and
            // gives -1 without any network access.
            if ((this.context == null) || (this.url == null) || (this.url.isEmpty())
                    || (this.headers == null) || (this.headers.size() == 0)) {
                return new ApiResult<HTTP_RESULT_DATA_TYPE>(-1, null);
            }
            // An offline device gets -2 here, before any client is built or any request is sent.
            if (!AndroidUtil.isNetworkConnected(this.context, AndroidUtil.NetworkType.NETWORK_ALL)) {
                return new ApiResult<HTTP_RESULT_DATA_TYPE>(-2, null);
            }

            // Once a response arrives this holds the code of the latest attempt, and that code is
            // what the returned ApiResult carries.
            int statusCode = -1;

            HttpClient httpClient = new HttpClient(this.url);
            // ConnectionTimeout、ReadTimeoutを 300000 に設定
            httpClient.setTimeouts(300000, 300000);

            // buildHeaders()によってヘッダー情報をすべて取得しリクエストに追加
            List<HttpHeader> httpHeaders = buildHeaders(this.context);
            // buildHeaders as written never returns null, but a subclass may override it, and this
            // check lets such an override return null without breaking the request.
            if (httpHeaders != null) {
                httpClient.addHeaders(httpHeaders);
            }
            // ヘッダー情報の完成

            /* API通信の呼び出し */
            httpClient.addParams(this.headers);
            // Holds the last attempt's response. If the client ever hands back null, the
            // getStatusCode call below throws and the outer catch turns that into -1.
            HttpResponse response = null;
            // ステータスコードが500の場合、最大でもう1回リトライします。
            for (int i = 0; i <= 1; i++) {
                try {
                    // Attempt 0 sends the prepared request and attempt 1 resends it to the same
                    // url through redirect. Example: the first call returns 500, the loop waits
                    // one second and calls redirect(this.url); a 200 then breaks out with
                    // statusCode 200, while a second 500 ends the loop and that 500 response is
                    // still parsed.
                    response = (i == 0) ? httpClient.execute() : httpClient.redirect(this.url);
                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()));
                    e.printStackTrace();

                    // An IOException maps to -3 and ends the call at once, with no retry, on
                    // either attempt.
                    return new ApiResult<HTTP_RESULT_DATA_TYPE>(-3, null);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()));
                    e.printStackTrace();

                    // Any other exception thrown by the client maps to -1.
                    return new ApiResult<HTTP_RESULT_DATA_TYPE>(-1, null);
                }
                statusCode = response.getStatusCode();
                DebugLog.logDebug(getClass().getSimpleName(), "statusCode:" + statusCode);
                // Only exactly 500 triggers the retry; every other code, including other 5xx
                // values, is accepted as final.
                if (500 != statusCode) {
                    break;
                }
                // リトライ待ち
                DebugLog.logVerbose(getClass().getSimpleName(), "HTTP StatusCode is Internal Server Error.");
                try {
                    // An interrupt during this wait is only logged, and the loop still goes on to
                    // the second attempt.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
                // 500エラーの場合リトライする
                DebugLog.logVerbose(getClass().getSimpleName(), "Retry");
            }
            // 受け取ったレスポンスを parser を使って解析しています。
            HTTP_RESULT_DATA_TYPE result = null;
            // The parser gets the raw body whatever the status code, so it also sees error bodies.
            // With no parser the result keeps the status code but its body is null.
            if (this.parser != null) {
                result = this.parser.parse(response.getBody());
            }

            // 処理結果を返す
            return new ApiResult<HTTP_RESULT_DATA_TYPE>(statusCode, result);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        // Reached only when the outer catch fires, for example when the parser throws.
        return new ApiResult<HTTP_RESULT_DATA_TYPE>(-1, null);
    }

    /**
     * API通信した結果を通知します。
     *
     * @param result 結果
     */
    public void dispatchResult(ApiResult<HTTP_RESULT_DATA_TYPE> result) {
        DebugLog.logVerbose(getClass().getSimpleName(), "deliverResult");

        // After a reset the result is dropped and the cache stays empty, so a later start loads
        // again.
        if (isReset()) {
            return;
        }

        // The result is delivered first and then cached; the cached copy is what lets
        // onStartLoading skip a reload.
        super.deliverResult(result);

        this.result = result;
    }

    /**
     * 非同期でAPI通信を開始します。
     */
    @Override
    protected void onStartLoading() {
        DebugLog.logVerbose(getClass().getSimpleName(), "onStartLoading");

        // A cached result is reused on restart unless a content change was signalled. The first
        // start loads because result is still null.
        if (takeContentChanged() || (this.result == null)) {
            forceLoad();
        }
    }

    /**
     * API通信を停止します。
     */
    @Override
    protected void onStopLoading() {
        DebugLog.logVerbose(getClass().getSimpleName(), "onStopLoading");

        // Cancels a running load but keeps any cached result, so the next start reuses it.
        cancelLoad();
    }

    /**
     * 結果をリセットします。
     */
    @Override
    protected void onReset() {
        DebugLog.logVerbose(getClass().getSimpleName(), "onReset");

        // super.onReset marks the loader as reset, which makes dispatchResult drop any late
        // delivery. The running load is then cancelled and the cache cleared, so the next start
        // fetches again.
        super.onReset();

        onStopLoading();

        this.result = null;
    }

    /**
     * API通信で必要となるヘッダーを設定します。
     *
     * @param context コンテキスト
     */
    protected List<HttpHeader> buildHeaders(Context context) {
        // Builds the same header set as JmlUtil.postWithHeaders with no user id or password: the
        // id and password headers are blank and the auth flag is 0. With a null context the list
        // comes back empty and the request goes out without these headers. The method is protected
        // so that a subclass can supply other headers.
        List<HttpHeader> headers = new ArrayList<HttpHeader>();
        if (context != null) {
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_app_id), JmlUtil.getAppId()));
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_app_ver), AndroidUtil.getAppVersionName(context)));
            // getOrCreateUuid creates and stores a UUID on its first call, so later requests send
            // the same value.
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_uuid), JmlUtil.getOrCreateUuid(context)));
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_js_id), ""));
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_pwd), ""));
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_auth_flag), 0));
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_os_name), JmlUtil.getOsName()));
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_os_ver), AndroidUtil.getOsVersion()));
            headers.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_pre), AppPreferences.getDebugFutureService(context)));
        }
        return headers;
    }

    /**
     * レスポンスボディを結果データへ変換するパーサー
     *
     * @param <HTTP_RESULT_DATA_TYPE> 結果データの型
     */
    public interface ResponseParser<HTTP_RESULT_DATA_TYPE> {
        /**
         * Receives the raw body of the last attempt, whatever its status code, and returns the
         * typed value that is placed in the ApiResult.
         */
        HTTP_RESULT_DATA_TYPE parse(String body);
    }
}

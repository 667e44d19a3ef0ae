/*
 * Sends one POST request on a background thread. It reports the outcome to a listener during the
 * background work, or to a Handler afterwards on the UI thread. onPreExecute cancels the task when
 * no network is available, and otherwise may show a cancellable progress dialog. doInBackground
 * posts through JmlUtil.postForResponse, stores the body for status 200, calls the listener and
 * records the status in statusCode. onPostExecute then sends that recorded status to the Handler
 * and dismisses the dialog. Cancellation is checked between steps instead of interrupting the
 * request, and a cancelled task ends in onCancelled.
 */
package jp.co.renbezo.jml.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.HttpResponse;

import org.apache.http.ParseException;

/**
 * HttpRequest処理の共通処理クラス
 * コンストラクタにURLを設定しインスタンスの生成後、execute()を呼び出すことでHttpリクエストを行う。
 * 
 * 通信結果を取得するためには以下の方法がある。
 * 
 * [Handlerを使用する場合]
 * コンストラクタの第2引数にHandlerを指定する。
 * 通信完了時にHandlerへMessageが送られる。
 *   Bundle.STATUS_CODE:ステータスコード
 *   Bundle.HTTP_RESULT:通信結果のレスポンス(includeResultがtrueの場合のみ)
 * 
 * [リスナーを使用する場合]
 * setListener()からリスナーを登録する。
 * ステータスコード200の場合はResultCallbackのonResultReceived()、
 * それ以外の場合はonStatusCode()が呼び出される。
 */
public class HttpRequestTask extends AsyncTask<HttpParam, Void, Integer> {
    /** リクエスト先のURL */
    private final String url;
    
    private final Activity activity;
    private final Handler handler;
    /**
     * The constructor always sets this to false, so notifyStatus sends only STATUS_CODE.
     */
    private final boolean includeResult;
    private final boolean showProgress;
    
    /**
     * statusCode starts at 500 and is overwritten only when doInBackground reaches its end
     * uncancelled. Every early return of 0 leaves it at 500, and that is the value the Handler
     * then receives.
     */
    private int statusCode;
    private String result;
    private ProgressDialog progressDialog;
    private ResultCallback listener;
    
    private final Lock readLock;
    private final Lock writeLock;

    /**
     * コンストラクター
     * @param activity
     *   参照となるActivity(通信状況のダイアログを表示するActivity)
     * @param handler
     *   Handler(通信結果を受け取るHandler)
     * @param url
     *   リクエストするServerのURL。
     * @param showProgress
     *   trueの場合、通信状況のダイアログを表示する。
     */
    public HttpRequestTask(Activity activity, Handler handler, String url, boolean showProgress) {
        this.activity = activity;
        this.statusCode = 500;
        this.result = null;
        this.handler = handler;
        this.progressDialog = null;
        this.listener = null;
        
        // A null or empty URL fails here with IllegalArgumentException.
        if (null == url || url.isEmpty()) {
            throw new IllegalArgumentException("URLが指定されておりません。");
        }
        
        this.url = url;
        this.showProgress = showProgress;
        this.includeResult = false;

        DebugLog.logVerbose(this.getClass().getSimpleName(), "mUrl:" + this.url);
        
        final ReadWriteLock lock = new ReentrantReadWriteLock(true);
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }
    
    /**
     * リスナーを登録します。
     * @param listener
     */
    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onPreExecute() {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onPreExecute()");
        
        /* 通信が利用できない環境 */
        if (!AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
            // cancel(false) only marks the task as cancelled. doInBackground, if it runs at all,
            // returns 0 at its first check, and onCancelled runs instead of onPostExecute.
            this.cancel(false);
        } else {
            /* 通信状況ダイアログの表示 */
            if (this.showProgress && this.activity != null) {
                this.progressDialog = new ProgressDialog(this.activity);
                this.progressDialog.setTitle(activity.getString(R.string.dialog_text_communication_network));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(true);
                // Cancelling the dialog only flags the task. A request already in flight carries
                // on, but the later isCancelled checks skip the listener and leave statusCode
                // unchanged.
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        HttpRequestTask.this.cancel(false);
                    }
                });
                this.progressDialog.show();
            }
        }
    }

    @Override
    protected Integer doInBackground(HttpParam... params) {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "doInBackground()");
        
        if (isCancelled()) {
            return 0;
        }
        
        // A null response yields 0 without calling the listener.
        HttpResponse response = JmlUtil.postForResponse(JmlApplication.getAppContext(), this.url, Arrays.asList(params));
        if (null == response) {
            return 0;
        }
        
        int code = response.getStatusCode();
        
        if (HttpURLConnection.HTTP_OK == code) {
            // onResultReceived runs on this background thread while the write lock is held, so
            // listener code runs off the UI thread.
            this.writeLock.lock();
            try {
                this.result = response.getBody();
                
                if (isCancelled()) {
                    return 0;
                }
                
                /* リスナー通知 */
                if (listener != null) {
                    listener.onResultReceived(this, this.result);
                }
                
                DebugLog.logVerbose(this.getClass().getSimpleName(), "mResult:" + this.result);
            } catch (ParseException e) {
                Log.v(this.getClass().getSimpleName(), "EntityUtils.toString() ParseException throw");
                // A ParseException thrown while reading the body or by the listener turns the code
                // into -3, and that value is then recorded as statusCode.
                code = -3;
                e.printStackTrace();
            } finally {
                this.writeLock.unlock();
            }
        } else {
            
            if (isCancelled()) {
                return 0;
            }
            
            /* リスナー通知 */
            if (listener != null) {
                // Any code other than 200 goes to onStatusCode on this background thread, and the
                // body is never read.
                listener.onStatusCode(this, code);
            }
        }
        
        if (isCancelled()) {
            return 0;
        }
        
        /* サーバーからの通信結果としてのステータスコードを退避 */
        this.statusCode = code;

        return this.statusCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // onPostExecuteの時だけUIが更新可能
        notifyStatus(result);
    }
    
    /**
     * 通信状況の通知用。
     * @param result doInBackgroundの戻り値をそのまま格納。
     */
    protected void notifyStatus(Integer result) {
        // The message carries this.statusCode rather than the result argument, so a null response
        // that returned 0 is reported as the initial 500.
        if (this.handler != null) {
            /* Messageの生成 */
            Message message = new Message();
            /* Messageのデータ内容の編集 */
            Bundle extras = new Bundle();
            extras.putInt("STATUS_CODE", this.statusCode);
            if (this.includeResult) {
                extras.putString("HTTP_RESULT", this.result);
            }
            message.setData(extras);
            this.handler.sendMessage(message);
        }
        
        /* 通信状況ダイアログの消去 */
        if (this.showProgress && this.progressDialog != null) {
            // The dialog exists only when showProgress was true and an Activity was given, which
            // is why it is checked for null.
            this.progressDialog.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        /* 通信状況ダイアログの消去 */
        if (this.showProgress && this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        super.onCancelled();
    }
}

/*
 * Fetches a remote config list on a background thread, applies each entry to app preferences, and
 * then decides on the main thread whether to show a startup site-message alert. fetchConfig runs
 * inside doInBackground and either posts to the config URL or, when no fetch is due, only re-reads
 * the stored message record; it returns a status code that onPostExecute hands to onResult.
 * onResult checks the display conditions, builds the dialog and fires the callbacks. The stored
 * message record is a JSON string with date, msg, url and show fields, and it is shared by
 * fetchConfig, onResult and onButtonClicked; its show flag becomes "true" once a dialog button is
 * pressed. Callbacks must be registered before the task finishes, because onResult reads them only
 * at that point.
 */
package jp.co.renbezo.jml.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.StaffPickUpJson;
import jp.co.renbezo.jml.data.StaffPickUpJson2;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.LogUtil;
import jp.co.renbezo.jml.net.TextParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background result is an Integer status. 1 asks for the alert, 0 means nothing to show, -1
 * means no context, -2 means an empty response, -99 means an exception during fetching or parsing,
 * and 2 means the task was cancelled before returning. Only 1 makes onResult build a dialog; every
 * other value is logged and handled the same way.
 */
public class StartupMessageTask extends AsyncTask<String, Void, Integer> {
    
    /**
     * Called from onResult after the config callback, and only when callbacks are enabled and no
     * push notification is being shown.
     */
    public interface MessageCallback {
        void onMessageDone();
    }
    /**
     * Called from onResult in place of the other two callbacks when the push notification show
     * mode preference is nonzero at completion.
     */
    public interface ErrorCallback {
        void onError();
    }
    /**
     * Called from onResult just before the message callback, under the same conditions.
     */
    public interface ConfigCallback {
        void onConfigDone();
    }

    /**
     * Used for preferences, string resources and starting the tab activity from a button. A null
     * value makes fetchConfig return -1 without any network call.
     */
    private Context      context      = null;
    /**
     * Used only as the owner of the alert dialog. When null, no dialog is built, but preferences
     * and callbacks are still handled.
     */
    private Activity     activity     = null;
    /**
     * Holds the currently shown alert so dismissDialog can close it, and so a new alert replaces
     * an old one instead of stacking on it.
     */
    private AlertDialog  dialog       = null;
    /**
     * All three callbacks are optional. Each stays null until its setter runs and is skipped while
     * null.
     */
    private MessageCallback messageCallback = null;
    private ErrorCallback   errorCallback   = null;
    private ConfigCallback  configCallback  = null;
    /**
     * Written by fetchConfig on the background thread and read by onResult on the main thread. It
     * is false only when the show mode is zero and the config date is not yet due, and then it
     * suppresses the config and message callbacks.
     */
    private boolean      callbacksEnabled = true;
    
    
    //-----=====================================================-----
    //-----    非同期処理メソッド.
    //-----=====================================================-----
    @Override
    protected Integer doInBackground(String ... params) {
        // The varargs are passed through unchanged, but fetchConfig never reads them.
        return this.fetchConfig(params);
    }

    //-----=====================================================-----
    //-----    非同期処理実行前メソッド.
    //-----=====================================================-----
    @Override
    protected void onPreExecute() {

    }

    //-----=====================================================-----
    //-----    非同期処理完了メソッド.
    //-----=====================================================-----
    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread, which the dialog creation inside onResult requires.
        this.onResult(result);
    }

    //-----=====================================================-----
    //-----    コンストラクタ.
    //-----=====================================================-----
    public StartupMessageTask(Context context, Activity activity) {
        // Both references are kept for the task's lifetime. The context may be a non-Activity
        // context, because the button handler adds the NEW_TASK flag before starting an activity.
        this.context = context;
        this.activity = activity;
    }

    //-----=====================================================-----
    //-----    ログ表示
    //-----=====================================================-----
    private void log(String message) {
        // Debug helper that tags each message with the runtime class name, so a subclass logs
        // under its own name.
        DebugLog.logDebug(this.getClass().getSimpleName(), message);
    }
    
    //-----=====================================================-----
    //-----    汎用設定値取得＆返却結果読込
    //-----=====================================================-----
    protected Integer fetchConfig(String ... params) {
        // Starts at 0 (no alert). A null context sets -1, a WebViewInfo entry or the stored-record
        // branch may set 1, and the cancel check sets 2; an empty response or an exception returns
        // directly instead.
        Integer result = 0;
        if (null == this.context) {
            result = -1;
        } else {
            try {
                // A nonzero push notification show mode forces a fetch regardless of timing.
                // Otherwise the fetch happens only when isConfigDateDue says so, and that same
                // flag later decides whether callbacks fire.
                if (0 != AppPreferences.getPushNotificationShowMode(this.context)) {
                    // コールバック実行する.
                    this.callbacksEnabled = true;
                } else {
                    // コンフィグメッセージを取得しにいく日時かどうかチェックして判断
                    this.callbacksEnabled = AppPreferences.isConfigDateDue(this.context);
                }

                if (this.callbacksEnabled) {
                    LogUtil.log(this.getClass().getSimpleName(), "汎用設定値返却結果取得通信開始");
                    
                    // 送信情報作成
                    String strUrl = ApiUrls.getCdnUrl() + this.context.getString(R.string.url_get_config);
                    // The request carries text parameters, including the schema version as
                    // contents_type and api_ver fixed at 1.
                    List<HttpParam> objHttpParam = new ArrayList<HttpParam>();
                    objHttpParam.add(new TextParam("contents_type", Integer.valueOf(JmlUtil.getSchemaVersion())));
                    objHttpParam.add(new TextParam("api_ver", Integer.valueOf(1)));
                    objHttpParam.add(new TextParam("key", ""));

                    // 送信
                    String strResponce = JmlUtil.postForString(context, strUrl, objHttpParam);
                    LogUtil.log(this.getClass().getSimpleName(), "汎用設定値返却結果取得通信完了");

                    // 受信結果確認
                    LogUtil.log(this.getClass().getSimpleName(), "汎用設定値返却結果確認");
                    if (strResponce == null || strResponce.isEmpty()) {
                        LogUtil.log(this.getClass().getSimpleName(), "通信データ無し");
                        // A missing or empty response body counts as failure and changes no stored
                        // value, including the next fetch time.
                        return -2;
                    } else {
                        // Removes every literal two-character backslash-n sequence from the raw
                        // text before parsing, so escaped newlines inside string values disappear
                        // rather than becoming line breaks.
                        String strJson = strResponce.replace("\\n", "");
                        
                        // Json のデータ読込
                        JSONObject objJson = new JSONObject(strJson);
                        // The top-level object must hold the config array under the
                        // resource-defined key. If it does not, getJSONArray throws and the whole
                        // fetch ends with -99.
                        JSONArray arrConfig = objJson.getJSONArray(ResourceUtil.getString(R.string.api_response_key_get_config_config));

                        // 通知種別リスト.
                        HashMap<String, String> typeHashMap = new HashMap<String, String>();

                        // 通信受信数分ループ
                        for( int i = 0; i < arrConfig.length(); i++ ) {
                            // Keyを取得.
                            JSONObject objItem = arrConfig.getJSONObject(i);
                            // Each item must have a key field. getString throws when it is
                            // missing, which aborts the loop and skips the remaining items and
                            // every save that follows the loop.
                            String strConfigKey = objItem.getString(ResourceUtil.getString(R.string.api_response_key_get_config_key));

                            // Keyのチェック.
                            if ( strConfigKey == null || strConfigKey.isEmpty() ) {
                                // 何もせず処理をスキップ.
                                continue;
                            }

                            // 「通信タイミング」の処理.
                            if ( strConfigKey.equals("CommTiming") == true ) {
                                // 受信データを格納.
                                int intMin = 0;
                                // Missing, empty or non-numeric values all fall back to 0 minutes,
                                // which makes the next fetch time the current moment.
                                try {
                                    if (objItem.has(ResourceUtil.getString(R.string.api_response_key_get_config_value))) {
                                        String value = objItem.getString(ResourceUtil.getString(R.string.api_response_key_get_config_value));
                                        if (value != null && !value.isEmpty()) {
                                            // For example, "30" gives 30, so the stored time is
                                            // now plus 30 minutes. "-5" also parses and stores a
                                            // time five minutes in the past.
                                            intMin = Integer.parseInt(value);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(this.getClass().getSimpleName(), e.getMessage());
                                    e.printStackTrace();
                                    intMin = 0;
                                }
                                DebugLog.logDebug(this.getClass().getSimpleName(),
                                                  "通信タイミング（分） : " + intMin);
                                
                                // 現在時刻を取得し、値を足し合わせる.
                                Calendar objCal = Calendar.getInstance();
                                objCal.setTimeInMillis(System.currentTimeMillis());
                                objCal.add(Calendar.MINUTE, intMin);
                                // Stored as epoch milliseconds from the device clock at the moment
                                // this item is processed.
                                AppPreferences.setConfigDate(this.context, objCal.getTimeInMillis());
                            }
                            // 「トップページバナー」の処理.
                            else if ( strConfigKey.equals("InfoTopBanner") == true ) {
                                // 受信データを格納.
                                String strValue = objItem.getString(ResourceUtil.getString(R.string.api_response_key_get_config_value));
                                if ( strValue != null && !strValue.isEmpty() ) {
                                    // The value is itself a JSON document held as a string. Only
                                    // its list array is kept and written back as a JSON array
                                    // string. A value without that array throws and aborts the
                                    // fetch with -99.
                                    JSONObject objRegJson = new JSONObject(strValue);
                                    // List 以外のデータは無視.
                                    JSONArray objRegArray = objRegJson.getJSONArray(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_list));
                                    AppPreferences.setInfoTopBanner(this.context, objRegArray.toString());
                                }

                            }
                            // 「サイトメッセージ」の処理.
                            else if ( strConfigKey.equals("WebViewInfo") == true ) {
                                // 値の形式 : "表示日時,メッセージ,URL"
                                // アプリバージョンパラメータ.
                                String strAppVerFrom = objItem.optString("AppVer_from");
                                // optString yields an empty string for a missing field. An absent
                                // lower bound therefore becomes "0.0.0", and an absent upper bound
                                // becomes the running app's own version name.
                                if (strAppVerFrom == null || strAppVerFrom.length() <= 0) {
                                    strAppVerFrom = "0.0.0";
                                }
                                String strAppVerTo   = objItem.optString("AppVer_to");
                                if (strAppVerTo == null || strAppVerTo.length() <= 0) {
                                    strAppVerTo = AndroidUtil.getAppVersionName(this.context);
                                }
                                // If the app version name or the upper bound is null or empty, the
                                // comparison below is skipped and intAppVer stays 0, which rules
                                // out the alert for this entry.
                                String strAppVerNow = AndroidUtil.getAppVersionName(this.context);
                                
                                // アプリバージョンの状態.
                                int intAppVer = 0;      // 0:未確認、1:アプリバージョン範囲内、2:アプリバージョン範囲外
                                
                                // アプリバージョン確認.
                                if ((strAppVerFrom.length() > 0) && (strAppVerTo != null) && (strAppVerTo.length() > 0) && (strAppVerNow != null) && (strAppVerNow.length() > 0)) {
                                    // Only when both comparisons pass does intAppVer become 1. Any
                                    // other outcome of the two comparisons gives 2.
                                    log("#####    =========================================");
                                    log("#####    アプリバージョン確認");
                                    log("#####      AppVer From : [" + strAppVerFrom + "]");
                                    log("#####      AppVer      : [" + strAppVerNow  + "]");
                                    log("#####      AppVer To   : [" + strAppVerTo   + "]");
                                    log("#####      ----------------------------------");
                                    log("#####      [" + strAppVerFrom + "] >= [" + strAppVerNow + "] <= [" + strAppVerTo + "]");
                                    // With both bounds inclusive, a version equal to either
                                    // bound counts as in range.
                                    if ( JmlUtil.compareVersions(strAppVerFrom, strAppVerNow, "\\.") <= 0 && JmlUtil.compareVersions(strAppVerTo, strAppVerNow, "\\.") >= 0 ) {
                                        log("#####      ----------------------------------");
                                        log("#####      アプリバージョン【範囲内】");
                                        intAppVer = 1;
                                    } else {
                                        intAppVer = 2;
                                        log("#####      ----------------------------------");
                                        log("#####      アプリバージョン【範囲外】");
                                    }
                                }
                                
                                // 日時パラメータ.
                                SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);

                                // 開始日時.
                                String strStartDate = objItem.getString("start_date");
                                // parse throws for text not in the yyyy-MM-dd HH:mm:ss form, and
                                // getString throws when start_date or end_date is missing. Either
                                // case ends the entire fetch with -99 instead of skipping only
                                // this entry.
                                Date objStartDate = objSimpleDateFormat.parse(strStartDate);
                                // 終了日時.
                                String strEndDate = objItem.getString("end_date");
                                Date objEndDate = objSimpleDateFormat.parse(strEndDate);
                                // 現在日時.
                                Date objNowDate     = new Date();
                                // The formatted current time is used only for logging and a
                                // non-empty check; the range test compares Date objects.
                                String strNowDate = objSimpleDateFormat.format(objNowDate);

                                // 日時の状態.
                                int intDate = 0;        // 0:未確認、1:日時範囲内、2:日時範囲外

                                // 日時確認.
                                if ((strStartDate != null) && (strStartDate.length() > 0) && (objStartDate != null) && (strEndDate != null) && (strEndDate.length() > 0) && (objEndDate != null) && (strNowDate.length() > 0)) {
                                    log("#####    =========================================");
                                    log("#####    日時確認");
                                    log("#####      Start Date : [" + strStartDate + "]");
                                    log("#####      Now   Date : [" + strNowDate   + "]");
                                    log("#####      End   Date : [" + strEndDate   + "]");
                                    log("#####      ----------------------------------");
                                    log("#####     [" + strStartDate + "] >= [" + strNowDate + "] <= [" + strEndDate + "]");
                                    // Both ends are inclusive. A start equal to the current
                                    // instant already counts as in range, while an end that has
                                    // passed by any amount gives intDate 2.
                                    if ( objStartDate.compareTo(objNowDate) <= 0 && objEndDate.compareTo(objNowDate) >= 0 ) {
                                        log("#####      ----------------------------------");
                                        log("#####      日時【範囲内】");
                                        intDate = 1;
                                    } else {
                                        intDate = 2;
                                        log("#####      ----------------------------------");
                                        log("#####      日時【範囲外】");
                                    }
                                }
                                
                                // 値の状態.
                                int intValue = 0;       // 0:未確認、1:値同じ表示済み、2:値同じ未表示、3:値違う、4:データ無し

                                // 値のパラメータ.
                                String str1;
                                String str2;
                                String str3;
                                // Stays null unless the value splits into three non-empty parts.
                                // intValue can only become 1 to 4 inside that same block, so the
                                // later branches that use this object never see null.
                                JSONObject objReadJson = null;
                                
                                // 値を取得.
                                String strVal = objItem.getString("value");
                                
                                log("#####    =========================================");
                                log("#####    値確認");
                                log("#####      Value  : [" + (strVal == null ? "<null>" : strVal) + "]");

                                if ((strVal != null) && (strVal.length() > 0)) {
                                    // ","毎に配列へ格納.
                                    String[] arrValues = strVal.split(",", -1);
                                    // The split limit of -1 keeps trailing empty fields. "a,b,"
                                    // therefore yields three parts with an empty last part, which
                                    // the non-empty check then rejects. A message containing its
                                    // own comma yields more than three parts and leaves intValue
                                    // at 0.
                                    log("#####      ----------------------------------");
                                    log("#####      Values : [" + Arrays.toString(arrValues) + "]");
                                    if (arrValues.length == 3) {
                                        // 配列の内容を個別に取得.
                                        str1 = arrValues[0];
                                        str2 = arrValues[1];
                                        str3 = arrValues[2];
                                        
                                        log("#####        Date : [" + (str1 == null ? "<null>" : str1) + "]");
                                        log("#####        Msg  : [" + (str2 == null ? "<null>" : str2) + "]");
                                        log("#####        Url  : [" + (str3 == null ? "<null>" : str3) + "]");
                                        // 値パラメータ確認.
                                        if (str1 != null && str1.length() > 0 && str2 != null && str2.length() > 0 && str3 != null && str3.length() > 0) {
                                            // 保存データ生成.
                                            objReadJson = new JSONObject();
                                            // The whole raw config item is saved under result next
                                            // to the three parts. show starts as "false", so a
                                            // freshly written record counts as not yet shown.
                                            objReadJson.put("result",   objItem);
                                            objReadJson.put("date",     str1);
                                            objReadJson.put("msg",      str2);
                                            objReadJson.put("url",      str3);
                                            objReadJson.put("show",     "false");
                                            
                                            // 保存データ取得.
                                            String readStr = AppPreferences.getStartupMessageInformation(this.context);
                                            // The previously stored record decides whether this
                                            // message is new. It is compared on date, msg and url
                                            // only, not on the raw item.
                                            JSONObject objBeforeJson = null;
                                            if ((readStr != null) && (readStr.length() > 0)) {
                                                objBeforeJson = new JSONObject(readStr);
                                            }
                                            log("#####      ----------------------------------");
                                            log("#####      Read   : [" + (objBeforeJson == null ? "<null>" : objBeforeJson.toString()) + "]");
                                            // An existing record that lacks date, msg or url makes
                                            // getString throw, ending the fetch with -99. show is
                                            // read only when all three fields match.
                                            if ((objBeforeJson != null) && (objBeforeJson.length() > 0)) {
                                                String readDate     = objBeforeJson.getString("date");
                                                if (readDate == null) {
                                                    readDate = "";
                                                }
                                                String readMsg      = objBeforeJson.getString("msg");
                                                if (readMsg == null) {
                                                    readMsg = "";
                                                }
                                                String readUrl      = objBeforeJson.getString("url");
                                                if (readUrl == null) {
                                                    readUrl = "";
                                                }
                                                log("#####        Date : [" + readDate + "]");
                                                log("#####        Msg  : [" + readMsg + "]");
                                                log("#####        Url  : [" + readUrl + "]");
                                                // Stored parts equal to the new ones with show
                                                // "true" give 1 (already shown), and equal parts
                                                // with show "false" give 2. Any single differing
                                                // part gives 3, and no stored record at all gives 4.
                                                if (str1.equals(readDate) && str2.equals(readMsg) && str3.equals(readUrl)) {
                                                    String readShow     = objBeforeJson.getString("show");
                                                    log("#####        Show : [" + (readShow == null ? "<null>" : readShow) + "]");
                                                    log("#####      ----------------------------------");
                                                    log("#####      値が同じ");
                                                    if (readShow != null && readShow.equals("true")) {
                                                        // 表示済みの場合.
                                                        intValue = 1;
                                                        log("#####      表示した");
                                                    } else {
                                                        // 未表示の場合.
                                                        intValue = 2;
                                                        log("#####      表示していない");
                                                    }
                                                } else {
                                                    // 値が違う場合.
                                                    intValue = 3;
                                                    log("#####      ----------------------------------");
                                                    log("#####      値が違う");
                                                }
                                            } else {
                                                // 初回の場合.
                                                intValue = 4;
                                                log("#####      ----------------------------------");
                                                log("#####      データ無し");
                                            }
                                        }
                                    }
                                }

                                // ＜サイトメッセージ アラート表示確認＞
                                //  アプリバージョン(A)状態 、 日時(B)状態 、 値(C)状態 ごとの処理
                                //    A1:アプリバージョン範囲内 、 A2:アプリバージョン範囲外
                                //    B1:日時範囲内       、 B2:日時範囲外
                                //    C1:値同じ表示済み   、 C2:値同じ未表示
                                //     C3:値違う         、 C4:データ無し
                                //
                                //  A1 B1  C1       値同じ表示済み   → 処理無し
                                //  A1 B2  C1       値同じ表示済み   → 処理無し
                                //  A2 ..  C1       値同じ表示済み   → 処理無し
                                //  -- -- ---- ----------------- ----------------
                                //  A1 B1  C2       値同じ未表示   → アラート表示
                                //  A1 B2  C2       値同じ未表示   → 処理無し
                                //  A2 ..  C2       値同じ未表示   → 処理無し
                                //  -- -- ---- ----------------- ----------------
                                //  A1 B1  C3       値違う       → データ書込み、アラート表示
                                //  A1 B2  C3       値違う       → 処理無し
                                //  A2 ..  C3       値違う       → 処理無し
                                //  -- -- ---- ----------------- ----------------
                                //  A1 B1  C4       データ無し    → データ書込み、アラート表示
                                //  A1 B2  C4       データ無し    → 処理無し
                                //  A2 ..  C4       データ無し    → 処理無し

                                log("#####    =========================================");
                                // Only intValue 2, 3 or 4 together with intAppVer 1 and intDate 1
                                // produce result 1. States 3 and 4 also overwrite the stored
                                // record, which resets show to "false" for the new message, while
                                // state 2 leaves the record untouched. result is never reset
                                // inside the loop, so one qualifying WebViewInfo entry is enough
                                // for an alert even if later entries do not qualify.
                                log("#####    アラート表示確認");
                                log("#####      アプリバージョン : [" + intAppVer + "]");
                                log("#####      日時\u3000\u3000\u3000\u3000\u3000\u3000 : [" + intDate + "]");
                                log("#####      値\u3000\u3000\u3000\u3000\u3000\u3000\u3000 : [" + intValue + "]");
                                // 値の状態で処理分け.
                                if (intValue == 1) {
                                    // 値同じ表示済みの場合.
                                    if (intAppVer == 1 && intDate == 1) {
                                        log("#####      ----------------------------------");
                                        log("#####      値同じ表示済み【範囲内】: 処理無し");
                                    } else {
                                        log("#####      ----------------------------------");
                                        log("#####      値同じ表示済み【範囲外】: 処理無し");
                                    }
                                } else if (intValue == 2) {
                                    // 値同じ未表示の場合.
                                    if (intAppVer == 1 && intDate == 1) {
                                        // アラート表示.
                                        result = 1;
                                        log("#####      ----------------------------------");
                                        log("#####      値同じ未表示【範囲内】: アラート表示");
                                    } else {
                                        log("#####      ----------------------------------");
                                        log("#####      値同じ未表示【範囲外】: 処理無し");
                                    }
                                } else if (intValue == 3) {
                                    // 値違うの場合.
                                    if (intAppVer == 1 && intDate == 1) {
                                        if (objReadJson.length() > 0) {
                                            // データ書込み.
                                            AppPreferences.setStartupMessageInformation(this.context, objReadJson.toString());
                                            // アラート表示.
                                            result = 1;
                                            log("#####      ----------------------------------");
                                            log("#####      値違う【範囲内】: データ書込み、アラート表示");
                                        }
                                    } else {
                                        log("#####      ----------------------------------");
                                        log("#####      値違う【範囲外】: 処理無し");
                                    }
                                } else if (intValue == 4) {
                                    // データ無しの場合.
                                    if (intAppVer == 1 && intDate == 1) {
                                        if (objReadJson.length() > 0) {
                                            // データ書込み.
                                            AppPreferences.setStartupMessageInformation(this.context, objReadJson.toString());
                                            // アラート表示.
                                            result = 1;
                                            log("#####      ----------------------------------");
                                            log("#####      値無い【範囲内】: データ書込み、アラート表示");
                                        }
                                    } else {
                                        log("#####      ----------------------------------");
                                        log("#####      値無い【範囲外】: 処理無し");
                                    }
                                } else {
                                    log("#####      ----------------------------------");
                                    log("#####      エラー : 処理無し");
                                }
                            }
                            else if (strConfigKey.startsWith("PushNotification_") == true) {
                                // プッシュ通知設定値取得.
                                String strValue = objItem.getString(ResourceUtil.getString(R.string.api_response_key_get_config_value));

                                // 値の存在確認.
                                if (strValue == null || strValue.isEmpty()) {
                                    // This continue skips only the current item; the remaining
                                    // entries are still processed.
                                    continue;
                                }
                                
                                DebugLog.logDebug(this.getClass().getSimpleName(), "PushNotification key   : " + strConfigKey);
                                DebugLog.logDebug(this.getClass().getSimpleName(), "PushNotification value : " + strValue);

                                // 送信されたKeyの期間を判断する為の文字列.
                                String     dateStr;
                                // Unlike the WebViewInfo entry, unparseable dates here are caught
                                // and treated as open bounds. A missing start_date or end_date
                                // field still throws from getString outside the try and aborts the
                                // fetch.
                                SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);

                                // 開始日時.
                                dateStr = objItem.getString("start_date");
                                Date objStartDate = null;
                                try {
                                    objStartDate = objSimpleDateFormat.parse(dateStr);
                                } catch (Exception e) {
                                    Log.e(this.getClass().getSimpleName(), e.getMessage());
                                    e.printStackTrace();
                                    objStartDate = null;
                                }

                                // 終了日時.
                                dateStr = objItem.getString("end_date");
                                Date objEndDate = null;
                                try {
                                    objEndDate = objSimpleDateFormat.parse(dateStr);
                                } catch (Exception e) {
                                    Log.e(this.getClass().getSimpleName(), e.getMessage());
                                    e.printStackTrace();
                                    objEndDate = null;
                                }
                                
                                // 現在日時.
                                Date     objNowDate     = new Date();
                                
                                // 開始日時チェック.
                                boolean bStartDateVal = false;
                                // A null bound counts as satisfied. An entry with an unparseable
                                // start is therefore active at any time, and one with an
                                // unparseable end never expires.
                                if ( objStartDate == null ) {
                                    bStartDateVal = true;
                                } else if ( objStartDate.compareTo(objNowDate) <= 0 ) {
                                    bStartDateVal = true;
                                }

                                // 終了日時チェック.
                                boolean bEndDateVal = false;
                                if ( objEndDate == null ) {
                                    bEndDateVal = true;
                                } else if ( objEndDate.compareTo(objNowDate) >= 0 ) {
                                    bEndDateVal = true;
                                }
                                
                                // チェック確認.
                                if ( bStartDateVal && bEndDateVal ) {
                                    // For example, key "PushNotification_news" yields type "news".
                                    // A key that is exactly the prefix yields an empty type and is
                                    // skipped. A later entry with the same type replaces the
                                    // earlier value in the map.
                                    String strType = strConfigKey.substring("PushNotification_".length(), strConfigKey.length());
                                    // 通知種別のチェック.
                                    if ( strType == null || strType.isEmpty() == true ) {
                                        // 何もせず処理をスキップ.
                                        continue;
                                    }
                                    
                                    // 通知種別を登録.
                                    typeHashMap.put(strType, strValue);
                                }
                            }
                        }
                        
                        // 共通設定の保存を行う.
                        this.saveCommonSettings(strJson);

                        // 利用規約 URL 取得
                        this.saveLicenseText(strJson);
                        
                        // 通知種別を文字列に変換.
                        JSONObject obj = new JSONObject(typeHashMap);
                        // Both save helpers run only after the whole loop finishes without an
                        // exception, and each receives the full cleaned response text rather than
                        // the config array. With no active push entries, the map becomes "{}".
                        String typeStr = obj.toString();

                        // The preference is written only when the serialized map differs from the
                        // stored string, so "{}" still replaces a previously non-empty value.
                        if (false == typeStr.equals(AppPreferences.getPushNotification(this.context))) {
                            // Preferenceへ保存.
                            AppPreferences.setPushNotification(this.context, typeStr);
                        }
                    }
                } else {
                    // No fetch was due, so no network call is made and the decision rests entirely
                    // on the stored record. The result is 1 whenever its show flag is anything
                    // other than "true", so an unanswered message is requested again on every run
                    // of this branch until a button is pressed.
                    JSONObject objReadJson = null;
                    String strJson = AppPreferences.getStartupMessageInformation(context);
                    if (strJson != null && strJson.length() > 0) {
                        objReadJson = new JSONObject(strJson);
                    }
                    // サイトメッセージ既読以外の場合、アラート表示.
                    if (objReadJson != null && objReadJson.length() > 0) {
                        // getString throws if show is absent, and the run then returns -99.
                        String readShow = objReadJson.getString("show");
                        
                        DebugLog.logDebug(this.getClass().getSimpleName(), "readShow : " + readShow);

                        if (null == readShow || false == readShow.equals("true")) {
                            result = 1;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from network, JSON or preference access lands here. Entries
                // already applied earlier in the loop, such as a CommTiming time or a banner list,
                // stay written.
                DebugLog.logError(this.getClass().getSimpleName(), e.toString());
                e.printStackTrace();
                log("########################################################");
                return -99;
            }
            log("#####    =========================================");
            log("########################################################");
            
            // A cancel request overrides every earlier status, including 1.
            if (isCancelled()) {
                log("########################################################");
                log("#####  汎用設定値返却結果確認【キャンセル】");
                log("########################################################");
                result = 2;
            }
        }

        return result;
    }


    //-----=====================================================-----
    //-----    結果取得.
    //-----=====================================================-----
    protected void onResult(Integer result) {
        // Stays null when the stored record cannot be read, and the dialog is then built with a
        // null message.
        String strMessage = null;
        // プッシュ通知表示設定をチェック.
        if (AppPreferences.getPushNotificationShowMode(context) != 0) {
            // プッシュ通知表示中なのでコールバック実行.
            if (this.errorCallback != null) {
                // While a push notification is being shown, only the error callback runs. There is
                // no dialog, no reset of the show mode, and no config or message callback.
                this.errorCallback.onError();
            }
        } else {
            if (result == 1) {
                // サイトメッセージを表示する
                log("########################################################");
                log("#####  起動時メッセージアラート【表示する】");
                // A failed display gate resets the show mode to 0 and returns early, so neither
                // the config callback nor the message callback fires.
                if (this.canShowStartupMessage() != true) {
                    AppPreferences.setPushNotificationShowMode(JmlApplication.getAppContext(), 0);
                    log("#####    表示不可能");
                    log("########################################################");
                    return;
                }
                try {
                    // メッセージ取得.
                    JSONObject objReadJson = null;
                    // The message text comes from the stored record, which fetchConfig wrote or
                    // confirmed before returning 1.
                    String strReadJson = AppPreferences.getStartupMessageInformation(this.context);
                    if (strReadJson != null && strReadJson.length() > 0) {
                        objReadJson = new JSONObject(strReadJson);
                    }
                    if (objReadJson != null && objReadJson.length() > 0) {
                        strMessage = objReadJson.getString("msg");
                    }
                } catch (Exception e) {
                    DebugLog.logError(this.getClass().getSimpleName(), e.toString());
                    e.printStackTrace();
                }

                // アラートを表示する
                this.dismissDialog();
                
                // Any dialog from an earlier call was closed just before this, so at most one
                // alert from this task is open.
                String strTitle = context.getString(R.string.dialog_text_startup_message_title);
                if ( activity != null ) {
                    // Built as not cancelable, so the user must pick a button. Each button goes
                    // through onButtonClicked, with 1 for show and 0 for close.
                    this.dialog = new AlertDialog.Builder(activity)
                          .setTitle(strTitle)
                          .setMessage(strMessage)
                          .setCancelable(false)
                          .setPositiveButton(
                              "表示", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // 表示ボタン押下時の処理.
                                      onButtonClicked(1);
                                  }
                              }
                          )
                          .setNegativeButton(
                              "閉じる", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // 閉じるボタン押下時の処理.
                                      onButtonClicked(0);
                                      // The close button also cancels the dialog explicitly after
                                      // its click is recorded.
                                      dialog.cancel();
                                  }
                              }
                          )
                          .create();
                    // show() returns immediately, so the callbacks below run while the alert is
                    // still on screen, not after the user answers.
                    this.dialog.show();
                }
                log("########################################################");
            } else {
                log("########################################################");
                log("#####  起動時メッセージアラート【表示しない】: [" + result + "]");
                log("########################################################");
            }
            // Every path through this branch except the failed display gate reaches this reset,
            // and that gate had already reset the mode itself.
            AppPreferences.setPushNotificationShowMode(JmlApplication.getAppContext(), 0);

            // callbacksEnabled comes from fetchConfig. When no fetch was due, callbacks are
            // suppressed even though an alert for an unread stored message may have been shown.
            if (this.callbacksEnabled) {
                // 終了を通知.
                if (configCallback != null) {
                    configCallback.onConfigDone();
                }
                if (messageCallback != null) {
                    messageCallback.onMessageDone();
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Only defers to the base class. AsyncTask does not call onPostExecute for a cancelled
        // task, so neither the dialog nor the callbacks appear.
        super.onCancelled();
    }

    // サイトメッセージ表示可能チェック.
    private boolean canShowStartupMessage() {
        // Four checks run in order, and the first failure is logged and leaves result false. The
        // agreed license URL must equal the bundled license_url string. The setting-value and
        // privacy policy checks must both pass. The usage deadline must not have passed unless
        // both OS and app versions are current. Finally, the push notification show mode must be
        // 0.
        boolean result = false;
        // 利用規約のURLが変更されている場合、アラートは未表示のまま.
        if (!this.context.getString(R.string.license_url).equals(AppPreferences.getAgreedLicenseUrl(this.context))) {
            log("#####    利用規約URLが違う");
        } else {
            if (!JmlUtil.isSameSettingValue(this.context)
                || !JmlUtil.hasAcceptedPrivacyPolicy(this.context)) {
                // 利用規約に同意されていない場合、アラートは未表示のまま.
                log("#####    利用規約同意していない");
            } else {
                // For example, a passed deadline with a current OS but an outdated app version
                // fails here. A deadline that has not passed succeeds whatever the versions are.
                if (!JmlUtil.hasPassedDeadline(this.context)
                    || (JmlUtil.isOsVersionCurrent(this.context) && JmlUtil.isAppVersionCurrent(this.context))) {
                    // プッシュ通知表示設定を確認
                    if (0 == AppPreferences.getPushNotificationShowMode(this.context)) {
                        result = true;
                    } else {
                        // プッシュ通知表示を行う設定になっている為、サイトメッセージは出さない.
                        log("#####    プッシュ通知表示中");
                    }
                } else {
                    // 利用期限を過ぎていて、かつ動作保証バージョン未満の場合、アラートは未表示のまま.
                    log("#####    動作保証バージョン未満");
                }
            }
        }
        return result;
    }

    private void onButtonClicked(int result) {
        log("########################################################");
        log("#####  ボタンクリック確認 : [" + result + "]");
        JSONObject objReadJson = null;
        try {
            // The record is re-read from preferences rather than taken from the dialog, so the
            // button acts on whatever record is stored when it is pressed.
            String readStr = AppPreferences.getStartupMessageInformation(this.context);
            if (readStr != null && readStr.length() > 0) {
                objReadJson = new JSONObject(readStr);
            }
            if (objReadJson != null && objReadJson.length() > 0) {
                String readUrl  = objReadJson.getString("url");
                String readShow = objReadJson.getString("show");
                // Acts only while the stored show flag is "false" and a url is present. The flag
                // is set to "true" and saved before any navigation, so later fetches classify this
                // message as already shown (state 1).
                if ((readUrl != null) && (readUrl.length() > 0) && readShow.equals("false")) {
                    objReadJson.put("show", "true");
                    AppPreferences.setStartupMessageInformation(this.context, objReadJson.toString());
                    if (result == 1) {
                        // Only the show button navigates. It stores the URL with setOptionNotice
                        // on the application context and then opens MainTabActivity; the close
                        // button only marks the message as shown.
                        log("#####    表示ボタン押下時");
                        // 表示ボタン押下時の処理.
                        // 選択URL設定.
                        AppPreferences.setOptionNotice(JmlApplication.getAppContext(), readUrl);
                        // オプションタブをサイトメッセージからの遷移であることを通知.
                        Intent intent = new Intent(this.context, MainTabActivity.class);
                        // The flag lets startActivity work from a non-Activity context. The extras
                        // select the option tab and pass the message URL.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("InitialTabNumber", "option");
                        intent.putExtra("WatchUrl", readUrl);
                        this.context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            // Errors while reading or writing the record are only logged and never reach the
            // callbacks or the caller.
            DebugLog.logError(this.getClass().getSimpleName(), e.toString());
            e.printStackTrace();
        }
        log("########################################################");
    }
    
    /**
     * メッセージダイアログを閉じる
     */
    public void dismissDialog() {
        // Public so the host can close the alert itself. Clearing the field makes repeated calls
        // do nothing.
        if ( this.dialog != null ) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }
    
    //-----=====================================================-----
    //-----    利用規約の保存.
    //-----=====================================================-----
    private void saveLicenseText( String strJson ) {
        // Stores the output of StaffPickUpJson2.buildStaffPickUpJson with setInfoTopStaffPickup. A
        // null result or a JSONException calls resetConfigDate instead of saving. The error is
        // contained here, so fetchConfig's status is unaffected.
        try {
            // 利用規約URLを取得.
            String licenseText = StaffPickUpJson2.buildStaffPickUpJson(strJson);
            if ( licenseText != null ) {
                // 利用規約URLをPreferenceへ保存.
                AppPreferences.setInfoTopStaffPickup(this.context, licenseText);
            } else {
                // 取得できなかった場合、通信日時をリセット.
                AppPreferences.resetConfigDate(this.context);
            }
        } catch (JSONException e) {               
            // 取得できなかった場合、通信日時をリセット.
            AppPreferences.resetConfigDate(this.context);
            
            DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
    }

    //-----=====================================================-----
    //-----    共通設定の保存を行う.
    //-----=====================================================-----
    private void saveCommonSettings( String strJson ) {
        // Follows the same pattern using StaffPickUpJson and setStaffPickup. This save runs first,
        // so a failure here resets the config date even if the second save then succeeds.
        try {
            // 共通設定をJsonに変換.
            String staffPickup = StaffPickUpJson.buildStaffPickUpJson(strJson);
            if ( staffPickup != null ) {
                // 共通設定をPreferenceへ保存.
                AppPreferences.setStaffPickup(this.context, staffPickup);
            } else {
                // 変換できなかった場合、通信日時をリセット.
                AppPreferences.resetConfigDate(this.context);
            }
        } catch (JSONException e) {               
            // 変換できなかった場合、通信日時をリセット.
            AppPreferences.resetConfigDate(this.context);
            
            DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
    }
    
    //-----=====================================================-----
    //-----    コールバックの設定.
    //-----=====================================================-----
    public void setMessageCallback(MessageCallback callback) {
        // Each setter only stores the reference. Set it before the task completes, because
        // onResult reads these fields once at that point; a null value leaves that notification
        // out.
        messageCallback = callback;
    }
    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }
    public void setConfigCallback(ConfigCallback callback) {
        configCallback = callback;
    }
}

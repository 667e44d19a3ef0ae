/*
 * Static helpers shared across the app: fixed identifiers, key assembly, POST helpers, log and
 * file-name helpers, version comparison, installed-app checks, and license and privacy-policy
 * acceptance checks. requestWithApiVersion builds parameters and calls postForString, which
 * unwraps a 200 body from postForResponse. uploadFile calls postForResponse directly, and
 * postForResponse delegates to postWithHeaders, which adds the app headers and follows one 302.
 * postForText and postWithAppHeaders form a separate pair with a different header set. Each layer
 * repeats the argument and network checks, so each one can be called on its own.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.container.ContentTabFragment;
import jp.co.renbezo.jml.container.InfoFragment;
import jp.co.renbezo.jml.container.LyricsDisplayFragment;
import jp.co.renbezo.jml.container.MusicSelectFragment;
import jp.co.renbezo.jml.container.PlaylistTopFragment;
import jp.co.renbezo.jml.container.SubListFragment;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.db.LogHistoryStore;
import jp.co.renbezo.jml.net.FileParam;
import jp.co.renbezo.jml.net.HttpClient;
import jp.co.renbezo.jml.net.HttpHeader;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.HttpResponse;
import jp.co.renbezo.jml.net.TextParam;

/**
 * JMLユーティリティクラス
 */
public final class JmlUtil {
    public static String getOsName() {
        return "Android OS";
    }
    /**
     * These ids are fixed literals. getAppId is sent as a request header and also starts every
     * name made by buildZipName.
     */
    public static String getAppId() {
        return "0000100";
    }
    public static String getSubAppIdA() {
        return "0000200";
    }
    public static String getSubAppIdB() {
        return "0000300";
    }
    public static String getSubAppIdC() {
        return "0000600";
    }
    public static int getSchemaVersion() {
        return 3;
    }

    /**
     * Indices into the switch in buildKeyA; the order of this array fixes the order in which the
     * fragments are joined.
     */
    private static final int[] keyOrderA = new int[]{1, 4, 7, 5, 2};

    /**
     * For each index in keyOrderA in turn, appends the four-character fragment chosen by the
     * switch, then adds a one-character suffix. Changing the array or any case changes the result.
     */
    public static String buildKeyA() {
        String result = "";
        for (int i : keyOrderA) {
            switch (i) {
                case 0:
                    result += "yPum";
                    break;
                case 1:
                    result += "Lyjq";
                    break;
                case 2:
                    result += "MMDr";
                    break;
                case 3:
                    result += "TuFp";
                    break;
                case 4:
                    result += "AXME";
                    break;
                case 5:
                    result += "xdYT";
                    break;
                case 6:
                    result += "1SeK";
                    break;
                case 7:
                    result += "UUHm";
                    break;
            }
        }
        result += "g";
        return result;
    }

    private static final int[] keyOrderB = new int[]{7, 0, 6, 3, 2, 5, 1};

    /**
     * Same scheme as buildKeyA, with six-character fragments chosen in keyOrderB order and no
     * suffix.
     */
    public static String buildKeyB() {
        String result = "";
        for (int i : keyOrderB) {
            switch (i) {
                case 0:
                    result += "sLPXhh";
                    break;
                case 1:
                    result += "BmsGGU";
                    break;
                case 2:
                    result += "Tzej1z";
                    break;
                case 3:
                    result += "gBe5wD";
                    break;
                case 4:
                    result += "J3KB6m";
                    break;
                case 5:
                    result += "EOb3QK";
                    break;
                case 6:
                    result += "ZIbV6y";
                    break;
                case 7:
                    result += "J4ZD8n";
                    break;
            }
        }
        return result;
    }

    /**
     * JMLへリクエストを送信します。
     *
     * @param context  Context
     * @param url      リクエスト先
     * @param apiName  API名
     * @param apiValue API値
     * @param apiVer   APIバージョン
     * @return レスポンス
     */
    public static String requestWithApiVersion(Context context, String url, String apiName, String apiValue, int apiVer) {
        // A missing or empty argument, or no network, returns an empty string, the same value a
        // failed request returns.
        if ((context == null) || (url == null) || (url.isEmpty())
                || (apiName == null) || (apiName.isEmpty())
                || (apiValue == null) || (apiValue.isEmpty())) {
            return "";
        }

        if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            return "";
        }

        // 旧パラメータ
        List<HttpParam> params = new ArrayList<HttpParam>();
        // The version goes in under the old version key, followed by the single name/value pair,
        // and both are passed as parameters to postForString.
        params.add(new TextParam(context.getString(R.string.api_request_key_api_ver_old), apiVer));
        params.add(new TextParam(apiName, apiValue));

        return postForString(context, url, params);
    }

    /**
     * JMLへリクエストを送信します。
     *
     * @param context Context
     * @param url     リクエスト先
     * @param params  パラメータ
     * @return レスポンス
     */
    public static String postForString(Context context, String url, List<HttpParam> params) {
        // Unlike postForResponse, this method rejects an empty parameter list.
        if ((context == null) || (url == null) || (url.isEmpty())
                || (params == null) || (params.size() == 0)) {
            return "";
        }

        if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            return "";
        }

        HttpResponse httpResponse = postForResponse(context, url, params);
        if (httpResponse != null) {
            // Only status 200 returns the body. Any other code is logged and, like a null
            // response, gives an empty string.
            if (httpResponse.getStatusCode() == 200) {
                return httpResponse.getBody();
            } else {
                Log.e("JmlUtil", "statusCode = " + httpResponse.getStatusCode());
            }
        }
        return "";
    }

    /**
     * ファイルのアップロードを行います。
     *
     * @param context  Context
     * @param url      リクエスト先
     * @param apiName  API名
     * @param fileName ファイル名
     * @param apiVer   APIバージョン
     * @return true:成功,false:失敗
     */
    public static boolean uploadFile(Context context, String url, String apiName, String fileName, int apiVer) {
        if ((context == null) || (url == null) || (url.isEmpty())
                || (apiName == null) || (apiName.isEmpty())
                || (fileName == null) || (fileName.isEmpty())) {
            return false;
        }

        if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            return false;
        }

        // The file name is appended to the returned path with no separator added.
        String path = AndroidUtil.getFilesDirPath(context);
        if (path == null) {
            return false;
        }
        path += fileName;
        File file = new File(path);
        // A missing file is reported as a failure before any request is sent.
        if (!file.exists()) {
            Log.e("JmlUtil", "ファイルが存在しません。[ファイルパス : " + path + "]");
            return false;
        }

        try {
            List<HttpParam> params = new ArrayList<HttpParam>();
            // 旧パラメータ
            params.add(new TextParam(context.getString(R.string.api_request_key_api_ver_old), apiVer));
            // The file is attached under the apiName key, after the version parameter.
            params.add(new FileParam(apiName, file));
            HttpResponse response = postForResponse(context, url, params);
            if (response != null) {
                // Success means exactly status 200, after at most one 302 redirect inside
                // postWithHeaders; a null response or any exception counts as failure.
                if (response.getStatusCode() == 200) {
                    return true;
                } else {
                    Log.e("JmlUtil", "statusCode = " + response.getStatusCode());
                }
            }
        } catch (Exception e) {
            Log.e("JmlUtil", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        return false;
    }

    /**
     * JMLへリクエストを送信します。
     * そのレスポンスを返します。
     *
     * @param context Context
     * @param url     リクエスト先
     * @param params  パラメータ
     * @return HttpResponse
     */
    public static HttpResponse postForResponse(Context context, String url, List<HttpParam> params) {
        // Unlike postForString, this method allows an empty parameter list and rejects only null.
        if ((context == null) || (url == null) || (url.isEmpty())
                || (params == null)) {
            return null;
        }

        if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            return null;
        }

        // Blank user id and password mean the auth-flag header is sent as 0.
        return postWithHeaders(context, url, "", "", params);
    }

    /**
     * JMLへリクエストを送信します。
     *
     * @param context Context
     * @param url     リクエスト先
     * @param userId  ユーザID
     * @param pass    パスワード
     * @param params  パラメータ
     * @return レスポンス
     */
    public static HttpResponse postWithHeaders(
            Context context,
            String url, String userId,
            String pass,
            List<HttpParam> params
    ) {
        if ((context == null) || (url == null) || (url.isEmpty())
                || (params == null)) {
            return null;
        }

        if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            return null;
        }

        HttpResponse response = null;
        try {
            HttpClient httpClient = new HttpClient(url);
            // These timeouts are 30000, a tenth of the 300000 used by ApiLoader and
            // postWithAppHeaders.
            httpClient.setTimeouts(30000, 30000);

            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_app_id), JmlUtil.getAppId()));
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_app_ver), AndroidUtil.getAppVersionName(context)));
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_uuid), JmlUtil.getOrCreateUuid(context)));
            // Null credentials are sent as empty header values rather than left out.
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_js_id), (userId != null) ? userId : ""));
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_pwd), (pass != null) ? pass : ""));
            // ユーザIDとパスワードが両方ある場合は認証フラグを1にする
            boolean authFlag = (userId != null) && !userId.isEmpty() && (pass != null) && !pass.isEmpty();
            // Example: userId "u1" with pass "" gives flag 0; the flag is 1 only when both values
            // are non-empty.
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_auth_flag),
                    (authFlag) ? 1 : 0));

            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_os_name), JmlUtil.getOsName()));
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_os_ver), AndroidUtil.getOsVersion()));
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_pre), AppPreferences.getDebugFutureService(context)));

            httpClient.addParams(params);
            response = httpClient.execute();
            if (response == null) {
                return null;
            }

            // ステータスコードが302で、Locationヘッダがある場合はリダイレクトを行います。
            int statusCode = response.getStatusCode();
            DebugLog.logDebug("JmlUtil", "statusCode : " + statusCode);
            String location = response.getLocation();
            // Only one 302 hop is followed; if the redirected response is itself a 302, it is
            // returned as is. Any exception while building, sending or redirecting yields null.
            if ((statusCode == 302) && (location != null) && (!location.isEmpty())) {
                response = httpClient.redirect(location);
                if (response == null) {
                    return response;
                }
                DebugLog.logDebug("JmlUtil", "statusCode : " + response.getStatusCode());
            }
        } catch (Exception e) {
            Log.e("JmlUtil", String.valueOf(e.getMessage()));
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * JMLへリクエストを送信します。
     *
     * @param context Context
     * @param url     リクエスト先
     * @param params  パラメータ
     * @return レスポンス
     */
    public static String postForText(Context context, String url, List<HttpParam> params) {
        // Same contract as postForString, but it goes through postWithAppHeaders, so the request
        // carries the other header set and the longer timeouts.
        if ((context == null) || (url == null) || (url.isEmpty())
                || (params == null) || (params.size() == 0)) {
            return "";
        }

        if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            return "";
        }

        HttpResponse httpResponse = postWithAppHeaders(context, url, params);
        if (httpResponse != null) {
            if (httpResponse.getStatusCode() == 200) {
                return httpResponse.getBody();
            } else {
                Log.e("JmlUtil", "statusCode = " + httpResponse.getStatusCode());
            }
        }
        return "";
    }

    /**
     * JMLへリクエストを送信します。
     * そのレスポンスを返します。
     *
     * @param context Context
     * @param url     リクエスト先
     * @param params  パラメータ
     * @return HttpResponse
     */
    public static HttpResponse postWithAppHeaders(Context context, String url, List<HttpParam> params) {
        // Returns null for bad arguments, for no network or for any exception. No redirect is
        // followed, so a 302 reaches the caller unchanged.
        HttpResponse response = null;
        if ((context == null) || (url == null) || (url.isEmpty())
                || (params == null) || (params.size() == 0)) {
            return response;
        }

        if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            return response;
        }

        try {
            HttpClient httpClient = new HttpClient(url);
            httpClient.setTimeouts(300000, 300000);

            /* JML-API用ヘッダを付加する処理。 */

            // アプリID
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_jsp_app_name), JmlUtil.getAppId()));
            // Unlike postWithHeaders, this set sends the app id under a different header key and
            // adds carrier and device model. It has no app version, credential or auth-flag
            // headers.
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_os_name), JmlUtil.getOsName()));
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_os_ver), AndroidUtil.getOsVersion()));
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_carrier), AndroidUtil.getCarrierName(context)));
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_device), AndroidUtil.getDeviceModel()));
            //端末ID
            httpClient.addHeader(new HttpHeader(context.getString(R.string.api_request_key_header_x_uuid), JmlUtil.getOrCreateUuid(context)));

            httpClient.addParams(params);

            response = httpClient.execute();

        } catch (Exception e) { //例外が起きたときもLogは出しておく。
            DebugLog.logError("JmlUtil", e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    /**
     * TabFragmentのログタイプを分別する。（引数：clazz）
     *
     * @param clazz fragment
     * @return ログtype定義　0:いずれにも一致しない場合 1:楽曲選択 2:楽曲詳細 3:お知らせ 4:パーソナルC 5:プレイリスト 7:ハイライト
     */
    public static int classifyLogType(TabFragment clazz) {
        // The checks run in this order and the first match wins; null, or any other fragment type,
        // gives 0.
        int type = 0;//デフォルト（else）

        if (clazz instanceof MusicSelectFragment) {
            type = 1;//楽曲選択
        } else if (clazz instanceof SubListFragment) {
            type = 2;//楽曲詳細
        } else if (clazz instanceof InfoFragment) {
            type = 3;//お知らせ
        } else if (clazz instanceof ContentTabFragment) {
            type = 4;//パーソナルC
        } else if (clazz instanceof PlaylistTopFragment) {
            type = 5;//プレイリスト
        } else if (clazz instanceof LyricsDisplayFragment) {
            type = 7;//ハイライト
        }

        return type;
    }

    /**
     * ライフログへ書き込みます。
     *
     * @param context    Context
     * @param apiRequest リクエストパラメータ
     */
    public static void writeLifeLog(Context context, ApiRequest apiRequest) {
        // apiRequest must not be null, because its class name and JSON are read for the log line
        // before the insert.
        DebugLog.logInfo("LifeLogWrite(" + apiRequest.getClass().getSimpleName() + ")", apiRequest.toJson().toString());

        // A new LogHistoryStore is created on every call; the request is stored locally, not sent.
        LogHistoryStore store = new LogHistoryStore(context);
        store.insert(apiRequest);
    }

    /**
     * ZIPファイルのファイル名を作成します。
     * ZIPファイル名は：　appID_uuid_yyyyMMddkkmm.zip
     *
     * @param context Context
     * @return zipファイル名
     */
    public static String buildZipName(Context context) {
        // The name is the app id, an underscore, the device UUID, an underscore, then the current
        // time down to the minute, then .zip. Two calls within the same minute give the same name.
        StringBuilder filename = new StringBuilder();
        filename.append(JmlUtil.getAppId());
        filename.append("_").append(JmlUtil.getOrCreateUuid(context));
        filename
                .append("_")
                .append(DateFormat.format("yyyyMMddkkmm", Calendar.getInstance()))
                .append(".zip");
        return filename.toString();
    }

    /**
     * uuidの取得用ラッパーメソッド
     *
     * @param context Context
     * @return UUIDをセッティグより取得
     */
    public static String getUuid(Context context) {
        // Delegates to getOrCreateUuid, so reading the UUID also creates and stores one when none
        // exists.
        return getOrCreateUuid(context);
    }

    public static boolean isKaraokePlusInstalled(Context context) {
        boolean isInstalled = false;
        //インストールされている「カラオケプラス」のバージョンを取得する。
        String mCheckningVersion = AndroidUtil.getLauncherVersionName(context, "jp.co.renbezo.karaokeplus");
        // A missing or empty installed version is treated as the app being absent.
        if ((mCheckningVersion == null) || (mCheckningVersion.length() == 0)) {
            //バージョンが取れない場合は対応していないアプリと判断する。
            return false; //対応していないアプリとして処理を終了する。
        }

        // The minimum required version comes from preferences; if none is stored, the app counts
        // as unsupported.
        String mVersion = AppPreferences.getInteractionKaraokeVer(context);

        if ((mVersion == null) || (mVersion.length() == 0)) {
            //連携バージョンが保存されていない場合は対応していないと判断する。
            return false; // 無効バージョン
        }

        //カラオケプラスのバージョンが設定されている値以上の場合はtrue（未満の場合はfalse）を返す。
        isInstalled = compareVersions(mCheckningVersion, mVersion, "\\.") >= 0;

        // Example: installed 2.1.0 against stored 2.1 compares 2 with 2 and 1 with 1, then the
        // longer installed version wins, giving 1 and so true.
        return isInstalled;
    }

    /**
     * Same rule as isKaraokePlusInstalled, using the other package and the minimum version stored
     * by getInteractionKyokunaviVer.
     */
    public static boolean isSpnaviInstalled(Context context) {
        boolean isInstalled = false;
        //インストールされている「spnavi」のバージョンを取得する。
        String mCheckningVersion = AndroidUtil.getLauncherVersionName(context, "jp.co.renbezo.spnavi");
        if ((mCheckningVersion == null) || (mCheckningVersion.length() == 0)) {
            //バージョンが取れない場合は対応していないアプリと判断する。
            return false; //対応していないアプリとして処理を終了する。
        }

        String mVersion = AppPreferences.getInteractionKyokunaviVer(context);

        if ((mVersion == null) || (mVersion.length() == 0)) {
            //連携バージョンが保存されていない場合は対応していないと判断する。
            return false; // 無効バージョン
        }

        //spnaviのバージョンが設定されている値以上の場合はtrue（未満の場合はfalse）を返す。
        isInstalled = compareVersions(mCheckningVersion, mVersion, "\\.") >= 0;

        return isInstalled;
    }

    /**
     * アプリバージョンの比較を行う
     *
     * @param ver1          バージョン1
     * @param ver2          バージョン2
     * @param splitStrRegex 分割文字（正規表現）
     * @return 0:同じバージョン、正:ver1がver2より大きい、負:ver1がver2より小さい
     */
    public static int compareVersions(String ver1, String ver2, String splitStrRegex) {

        //バージョン1を「半角スペース」で分解し、以降の部分は切り捨てる。
        String[] ver1Str = ver1.split(" ");
        // Anything after the first space is ignored, so "1.2.3 beta" is compared as "1.2.3".
        // Neither argument may be null, because split is called on it directly.
        String cv = ver1Str[0];

        //バージョン2を「半角スペース」で分解し、以降の部分は切り捨てる。
        String[] ver2Str = ver2.split(" ");
        String sv = ver2Str[0];

        //バージョン1を分割文字で分解
        String[] cvArray = cv.split(splitStrRegex);

        //バージョン2を分割文字で分解
        String[] svArray = sv.split(splitStrRegex);

        int length; // 比較の回数判定用カウンター
        int temp; // 比較結果

        // 比較用のループ判定準備
        if (cvArray.length < svArray.length) {
            length = cvArray.length;
            temp = -1;
        } else if (cvArray.length > svArray.length) {
            length = svArray.length;
            temp = 1;
        } else {
            length = cvArray.length;
            temp = 0;
        }

        // 比較ループ
        for (int i = 0; i < length; i++) {
            // A part that is not a plain integer counts as -1, which is below any numeric part,
            // and is logged; for example, 1.a against 1.0 gives -1.
            int value1 = -1;
            int value2 = -1;
            try {
                value1 = Integer.parseInt(cvArray[i]);
            } catch (NumberFormatException e) {
                value1 = -1;
                DebugLog.logError("compareVersion", "ver1 parse error[" + cv + "]");
            }
            try {
                value2 = Integer.parseInt(svArray[i]);
            } catch (NumberFormatException e) {
                value2 = -1;
                DebugLog.logError("compareVersion", "ver2 parse error[" + sv + "]");
            }
            // Parts compare as numbers, not text, and the first differing part decides: 1.10
            // against 1.9 gives 10-9 > 0, so 1.
            int result = value1 - value2;
            if (result > 0) {
                temp = 1;
                break;
            } else if (result < 0) {
                temp = -1;
                break;
            }
        }

        /*　【例】
        * cv : 1.0.1
        * sv : 0.9.2
        * 　 cvArray[0] = 1, svArray[0] = 0 > temp=1
        */
        return temp;
    }

    /**
     * packageName must not be null. The app's own package always returns true, and the two known
     * packages must also meet a stored minimum version. Any other package counts as installed
     * whenever a launcher version name can be read.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isInstalled = true;//インストールされている場合はtrue.
        //自アプリの場合はすぐリターン
        if (packageName.equals("jp.co.renbezo.jml")) {
            return true;
        } else if (packageName.equals("jp.co.renbezo.karaokeplus")) {
            return isKaraokePlusInstalled(context);
        } else if (packageName.equals("jp.co.renbezo.spnavi")) {
            return isSpnaviInstalled(context);
        } else {
            //それ以外はバージョン名が取得できるかどうかで判断する。
            String version = AndroidUtil.getLauncherVersionName(context, packageName);
            if ((version == null) || (version.length() == 0)) {
                isInstalled = false;
            }
        }
        return isInstalled;
    }

    public static boolean isSameSettingValue(Context context) {
        // Only exact equality counts, so an agreed version higher than the latest still returns
        // false.
        long latestVer = AppPreferences.getLatestLicenseVer(context);
        long agreedVer = AppPreferences.getAgreedLicenseVer(context);

        if (latestVer == agreedVer) {
            return true;
        }
        return false;
    }

    public static boolean hasPassedDeadline(Context context) {
        long announceDate = AppPreferences.getUnsupportAnnounceDate(context);
        // A stored 0 means no deadline is set.
        if (announceDate == 0) {
            //期限が0の場合、期限を迎えていないと判断する。
            return false;
        }

        // The stored value is compared with System.currentTimeMillis, so it is held in epoch
        // milliseconds, and the deadline counts as passed from that instant on.
        if (announceDate <= System.currentTimeMillis()) {
            return true; //期限を迎える。
        }
        return false;
    }

    public static boolean isOsVersionCurrent(Context context) {
        String targetVer = AppPreferences.getSupportOsVersion(context);
        String appVer = AndroidUtil.getOsVersion();
        // compareVersions(target, device) <= 0 means the device is at least the target. Example:
        // target 5.0 against device 7.1.1 compares 5 with 7, giving -1 and so true.
        if (compareVersions(targetVer, appVer, "\\.") <= 0) { //ターゲットが端末と同じか端末が大きい場合
            return true;
        }
        return false;
    }

    public static boolean isAppVersionCurrent(Context context) {
        String targetVer = AppPreferences.getSupportAppVersion(context);
        String appVer = AndroidUtil.getAppVersionName(context);
        // Same rule as isOsVersionCurrent, comparing the stored minimum app version with the
        // installed version name.
        int result = compareVersions(targetVer, appVer, "\\.");
        if (result <= 0) { //ターゲットが端末と同じか端末が大きい場合
            return true;
        }
        return false;
    }

    /**
     * UUIDを取得します。未保存の場合は作成して保存します。
     *
     * @param context Context
     * @return UUID
     */
    public static String getOrCreateUuid(Context context) {
        String uuid = AppPreferences.getUuid(context);
        // Only null triggers creation. The new UUID is stored at once, so later calls and request
        // headers reuse it.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            AppPreferences.setUuid(context, uuid);
        }
        return uuid;
    }

    public static String getPrivacyPolicyUrl(Context context) {
        // A null context gives an empty string instead of a resource lookup.
        return (context == null) ? "" : context.getString(R.string.url_privacypolicy);
    }

    public static boolean hasAcceptedPrivacyPolicy(Context context) {
        boolean hasAccepted = false;
        String latestUrl = getPrivacyPolicyUrl(context);
        String usedUrl = AppPreferences.getAgreedPrivacyPolicyUrl(context);
        if(latestUrl.equals(usedUrl)) { //前回利用時と同じプライバシーポリシーURLの場合
            long latestPolVer = AppPreferences.getPrivacyPolicyVer(context);
            long aggreedPolVer = AppPreferences.getAgreedPrivacyPolicyVer(context);
            // The policy counts as accepted when the agreed version is at least the latest: latest
            // 3 with agreed 3 gives true, and latest 4 with agreed 3 gives false.
            if(latestPolVer <= aggreedPolVer) {
                //プライバシーポリシーに同意済だと判定する。
                hasAccepted = true;
            }
        } else {
            //利用時と違うURLを表示する場合は全て無効とする（同意してないと判定する）
            AppPreferences.setPrivacyPolicyVer(context, 0);
            // A changed policy URL makes this check write preferences, setting latest to 0 and
            // agreed to -1. Because 0 <= -1 fails, acceptance stays false until an agreed version
            // at least as high as the latest is stored again.
            AppPreferences.setAgreedPrivacyPolicyVer(context, -1);
        }
        return hasAccepted;
    }
}

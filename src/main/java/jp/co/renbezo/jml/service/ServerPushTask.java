/*
 * Fetches the app's config list from the CDN on a background thread and stores each recognised
 * key/value pair in AppPreferences, then tells the UI whether a newer notice version exists.
 * doInBackground posts the request, walks the config array and returns null on any failure.
 * onPostExecute broadcasts only a non-null result. The static licenseChanged flag is shared with
 * other screens and is only ever set to true here.
 */
package jp.co.renbezo.jml.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlUtil;

/**
 * サーバ情報の定期取得タスク.
 * <p>汎用設定値(config)から利用規約・お知らせの最新版、サポートOS/アプリバージョン、
 * 非サポートアナウンス日とメッセージを保存し、
 * "PeriodicServerPushAction" でお知らせの新着有無を通知する。
 * <p>config の項目: LicenseVer, InfoVer(数値), SupportOsVersion, SupportAppVersion(文字列),
 * UnsupportAnnounceDate("yyyy-MM-dd HH:mm:ss"、空なら期限なし), OsUnsupportMessage(文字列),
 * AppUpdateUrl(バージョンアップ画面のストアURL),
 * InteractionKyokunaviVer/Url, InteractionKaraokeVer/Url(連携アプリの対応バージョンとストアURL)。
 */
public class ServerPushTask extends AsyncTask<Void, Void, Boolean> {

    /** 取得した利用規約の版が前回と変わったか(AppLicenseFragmentActivity が参照) */
    public static boolean licenseChanged = false;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Context context;

    public ServerPushTask(Context context) {
        // Keeps the application context so a queued task holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = ApiUrls.getCdnUrl() + context.getString(R.string.url_get_config);
        List<HttpParam> httpParams = new ArrayList<HttpParam>();
        httpParams.add(new TextParam("contents_type", Integer.valueOf(JmlUtil.getSchemaVersion())));
        httpParams.add(new TextParam("api_ver", Integer.valueOf(1)));
        httpParams.add(new TextParam("key", ""));
        String response = JmlUtil.postForString(context, url, httpParams);
        // A null or empty response ends with null, which onPostExecute treats as no result, so
        // nothing is sent.
        if (response == null || response.isEmpty()) {
            return null;
        }
        try {
            // The two-character text backslash-n is removed from the raw response before it is
            // parsed as JSON.
            JSONArray config = new JSONObject(response.replace("\\n", ""))
                    .getJSONArray(context.getString(R.string.api_response_key_get_config_config));
            String keyName = context.getString(R.string.api_response_key_get_config_key);
            String valueName = context.getString(R.string.api_response_key_get_config_value);
            for (int i = 0; i < config.length(); i++) {
                JSONObject item = config.getJSONObject(i);
                // optString yields an empty string for a missing field, so an item without a key
                // matches no branch and is ignored.
                String key = item.optString(keyName);
                String value = item.optString(valueName);
                if ("LicenseVer".equals(key)) {
                    long ver = Long.parseLong(value);
                    // The stored version is read before it is overwritten, so the flag reflects
                    // this fetch against the previous one.
                    if (ver != AppPreferences.getLatestLicenseVer(context)) {
                        licenseChanged = true;
                    }
                    AppPreferences.setLatestLicenseVer(context, ver);
                } else if ("InfoVer".equals(key)) {
                    AppPreferences.setLatestInfoVer(context, Long.parseLong(value));
                } else if ("SupportOsVersion".equals(key)) {
                    AppPreferences.setSupportOsVersion(context, value);
                } else if ("SupportAppVersion".equals(key)) {
                    AppPreferences.setSupportAppVersion(context, value);
                } else if ("UnsupportAnnounceDate".equals(key)) {
                    // An empty date is stored as 0; any other value is converted to epoch
                    // milliseconds.
                    AppPreferences.setUnsupportAnnounceDate(context, value.isEmpty() ? 0 : parseDate(value));
                } else if ("OsUnsupportMessage".equals(key)) {
                    AppPreferences.setOsUnsupportMessage(context, value);
                } else if ("AppUpdateUrl".equals(key)) {
                    AppPreferences.setAppUpdateUrl(context, value);
                } else if ("InteractionKyokunaviVer".equals(key)) {
                    AppPreferences.setInteractionKyokunaviVer(context, value);
                } else if ("InteractionKyokunaviUrl".equals(key)) {
                    AppPreferences.setInteractionKyokunaviUrl(context, value);
                } else if ("InteractionKaraokeVer".equals(key)) {
                    AppPreferences.setInteractionKaraokeVer(context, value);
                } else if ("InteractionKaraokeUrl".equals(key)) {
                    AppPreferences.setInteractionKaraokeUrl(context, value);
                }
            }
        } catch (JSONException | NumberFormatException | ParseException e) {
            // A bad number or date aborts the loop. Items already handled stay saved, later ones
            // are skipped, and no broadcast is sent.
            Log.e(getClass().getSimpleName(), e.toString());
            return null;
        }
        // お知らせの新着: 最新版を未表示
        return AppPreferences.getLatestInfoVer(context) != AppPreferences.getShownInfoVer(context);
    }

    @Override
    protected void onPostExecute(Boolean isNew) {
        DebugLog.logDebug(getClass().getSimpleName(), "result:" + isNew);
        if (isNew != null) {
            Intent intent = new Intent("PeriodicServerPushAction");
            // Receivers read the new-notice flag from the PeriodicServerPushNew extra.
            intent.putExtra("PeriodicServerPushNew", isNew.booleanValue());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Creates a new SimpleDateFormat on each call and, since no time zone is set, parses in the
     * device's default zone.
     */
    private static long parseDate(String value) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT, Locale.JAPANESE).parse(value).getTime();
    }
}

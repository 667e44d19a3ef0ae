/*
 * Base for API request bodies. At construction it captures the account ID, app version, schema
 * number, device UUID, model, OS name and version, carrier and group ID from utility calls, and
 * fixes a timestamp. Subclasses implement toJson, and buildRequestJson wraps a payload together
 * with these common fields into one JSONObject. Every field is final, so the metadata reflects the
 * moment the request was built, not the moment it is sent.
 */
package jp.co.renbezo.jml.data;

import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;

import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

import org.json.JSONObject;

/**
 * API v2のリクエストクラス
 */
public abstract class ApiRequest {

    /** API：バージョン */
    private final int apiVersion = 2;

    /** API：JSID */
    private final String jsid;

    /** API：アプリ：バージョン */
    private final String appVersion;

    /** API：端末：機種名 */
    private final String deviceName;

    /** API：アプリ：ID */
    private final int appId;

    /** API：端末：ID */
    private final String uuid;

    /** API：端末：OS名 */
    private final String osName;

    /** API：端末：OS Version */
    private final String osVersion;

    /** API：キャリア名 */
    private final String carrier;

    /** API：グループID */
    private final String groupId;

    /**
     * Epoch milliseconds of the request. After construction it is never 0, because the constructor
     * replaces 0 with the current time.
     */
    private final long timestamp;

    /**
     * コンストラクタ（protected）
     * 
     * @param groupId グループID
     */
    protected ApiRequest(final String groupId) {
        // A null version and a 0 timestamp are sentinels that tell the full constructor to read
        // the installed app version and the current clock.
        this(groupId, null, 0);
    }

    /**
     * コンストラクタ（protected）
     * 
     * @param groupId グループID
     * @param applVersion アプリケーションバージョン
     * @param timestamp 日時
     */
    protected ApiRequest(final String groupId, final String applVersion, final long timestamp) {

        this.jsid = AppPreferences.getJoysoundId(JmlApplication.getAppContext());
        // A null applVersion falls back to AndroidUtil.getAppVersionName. A non-null value is used
        // as given, even when it is empty.
        if (applVersion == null) {
            this.appVersion = AndroidUtil.getAppVersionName(JmlApplication.getAppContext());
        }
        else {
            this.appVersion = applVersion;
        }
        this.appId = JmlUtil.getSchemaVersion();
        this.uuid = JmlUtil.getOrCreateUuid(JmlApplication.getAppContext());
        this.deviceName = AndroidUtil.getDeviceModel();
        this.osName = JmlUtil.getOsName();
        this.osVersion = AndroidUtil.getOsVersion();
        this.carrier = AndroidUtil.getCarrierName(JmlApplication.getAppContext());
        this.groupId = groupId;

        // Zero means now. For example, two requests each built with 0 a few seconds apart carry
        // different clock values taken at their own construction.
        if (timestamp == 0) {
            this.timestamp = System.currentTimeMillis();
        }
        else {
            this.timestamp = timestamp;
        }
    }

    /**
     * アプリケーションバージョン
     * 
     * @return appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * 日時
     * 
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * APIリクエストのタイムスタンプを文字列化します。
     * 
     * @return 日時文字列
     */
    public String getDateTime() {
        // Formats the stored instant with Android's DateFormat, which renders it in the device's
        // default time zone.
        final String dateTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", timestamp).toString();
        return dateTime;
    }

    /**
     * JSONを作成する
     * 
     * @return {@link JSONObject} インスタンス
     */
    protected JSONObject buildRequestJson(final Object data) {
        // api_ver and apl_id are sent as strings through "" + number concatenation, so an appId of
        // 5 becomes "5". The data argument is inserted as the object it is.
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("api_ver", "" + apiVersion);
        map.put("jsid", jsid);
        map.put("apl_ver", appVersion);
        map.put("apl_id", "" + appId);
        map.put("uuid", uuid);
        map.put("os_name", osName);
        map.put("os_ver", osVersion);
        map.put("device_name", deviceName);
        map.put("carrier", carrier);
        map.put("group_id", groupId);
        map.put("data", data);
        map.put("date_time", getDateTime());
        // The map is a HashMap, so key order in the output is not fixed and readers must look
        // fields up by name.
        final JSONObject json = new JSONObject(map);
        return json;
    }

    /**
     * Each subclass returns its complete request body here, usually by passing its payload to
     * buildRequestJson.
     */
    public abstract JSONObject toJson();

}

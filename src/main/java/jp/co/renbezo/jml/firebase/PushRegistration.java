/*
 * Handles push registration and notification display. register gates on canRegister, then compares
 * the given registration ID and the device UUID with the pair last saved in AppPreferences, and
 * runs a RegistrationTask only when either differs. The pair is saved only after the server
 * reports code 0, so a failed send is retried on the next call. The static sending flag stops
 * overlapping sends and is cleared in the task callback or when no send is needed.
 * showNotification posts a local notification whose tap opens MainTabActivity with the given
 * extras, and parseRankingList reads one ranking entry out of the stored push JSON.
 */
package jp.co.renbezo.jml.firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.RankingListData;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushRegistration {

    /**
     * True while a registration round is in progress; a register call during that time returns at
     * once and its ID is not queued. It is cleared only in the task callback or in the no-send
     * branch.
     */
    private static boolean sending = false;

    private static void log(String msg) {
        DebugLog.logDebug("Firebase", msg);
    }

    public static void register(final Context context, final String registrationId) {
        log("################################################");
        log("#####  Registration ID登録");

        if (canRegister(context)) {

            // The flag is checked only after canRegister passes, so a call that fails the gates
            // leaves it untouched.
            if (sending) {
                log("#####  送信中");
                log("################################################");
                return;
            } else {
                sending = true;
            }

            // 登録キー
            String uuid = JmlUtil.getOrCreateUuid(context);

            // Registration IDを保存しているか
            String savedId = AppPreferences.getRegistrationId(context);
            // UUIDを保存しているか
            String savedUuid = AppPreferences.getRegistrationIdRegisterUuid(context);

            log("#####  ---");
            log("#####  Get  Registration ID : [" + registrationId + "]");
            log("#####  Read Registration ID : [" + savedId + "]");
            log("#####  ---");
            log("#####  Get  UUID            : [" + uuid + "]");
            log("#####  Read UUID            : [" + savedUuid + "]");
            log("#####  ---");

            // Registration IDを登録するか判定する
            boolean canRegistration = false;
            // A null or empty registrationId never registers. Example: saved ID X, new ID X, saved
            // UUID U1, current UUID U2 gives matching IDs, so the UUID check sets canRegistration
            // to true; with both pairs equal nothing is sent. An empty current UUID skips the UUID
            // check.
            if (registrationId != null && !registrationId.isEmpty()) {
                // Registration IDを保存しているか判定する
                if (savedId != null && !savedId.isEmpty()) {
                    if (!registrationId.equals(savedId)) {
                        // 保存している値が違うので登録する
                        canRegistration = true;
                    }
                } else {
                    // Registration IDを保存していないので登録する
                    canRegistration = true;
                }
                if (!canRegistration) {
                    // Registration IDを保存しているようなのでUUIDも判定する
                    if (uuid != null && !uuid.isEmpty()) {
                        if (savedUuid != null && !savedUuid.isEmpty()) {
                            if (!uuid.equals(savedUuid)) {
                                // 保存している値が違うので登録する
                                canRegistration = true;
                            }
                        } else {
                            // UUIDを保存していないので登録する
                            canRegistration = true;
                        }
                    }
                }
            }

            // On this branch sending stays true until the callback fires, and the closing log
            // below is written before any network result.
            if (canRegistration) {
                log("#####  登録する");
                log("#####  ---");
                log("#####  Registration ID : [" + registrationId + "]");
                log("#####  UUID            : [" + uuid + "]");
                log("#####  ---");

                log("#####  Registration ID登録通信開始");
                RegistrationTask task = new RegistrationTask();
                task.setListener(new RegistrationTask.Callback() {
                    @Override
                    public void onRegistrationComplete(Integer result, boolean isCancelled) {
                        log("################################################");
                        log("#####  Registration ID登録通信完了");
                        if (!isCancelled) {
                            // Only a result of exactly 0 counts as success; null, which covers no
                            // network, a bad response or an exception, leaves the saved pair
                            // unchanged, so the next call sends again.
                            if (result != null && result == 0) {
                                // Registration IDを保存する
                                log("#####  Registration ID書込み");

                                // ID and UUID are written together, and only on success, because
                                // the comparison above treats them as one registered pair.
                                AppPreferences.setRegistrationId(
                                        context,
                                        registrationId
                                );

                                // UUIDを保存する
                                AppPreferences.setRegistrationIdRegisterUuid(
                                        context,
                                        uuid
                                );
                            } else {
                                log("#####  Registration ID登録通信エラー");
                            }
                        } else {
                            log("#####  Registration ID登録通信キャンセル");
                        }

                        // Reset on every outcome (success, error or cancel) so a later register
                        // can send again.
                        sending = false;
                        log("################################################");
                    }
                });
                // The order matters: RegistrationTask.register casts params[0] to Context and
                // params[1] to String. AsyncTask runs the post off the calling thread and delivers
                // the result to the listener afterwards.
                task.execute(context, registrationId);
            } else {
                log("#####  登録しない");
                // Needed because the flag was set to true before the decision was made.
                sending = false;
            }
            log("################################################");
        } else {
            log("#####  利用規約同意前 or 動作保証バージョン未満");
            log("################################################");
        }
    }

    // 登録可能チェック
    private static boolean canRegister(Context context) {

        boolean result = false;
        // Returns true only when the context is non-null, the stored agreed license URL equals the
        // license_url resource, isSameSettingValue and hasAcceptedPrivacyPolicy both pass, and
        // either hasPassedDeadline is false or both the OS and app versions are current. Once the
        // deadline check reports true, an OS or app version that is not current blocks
        // registration.
        if (context != null) {
            // 利用規約 OK
            if (context.getString(R.string.license_url).equals(AppPreferences.getAgreedLicenseUrl(context))) {
                // 設定 OK
                if (JmlUtil.isSameSettingValue(context) && JmlUtil.hasAcceptedPrivacyPolicy(context)) {
                    // 動作保証 OK
                    if (!JmlUtil.hasPassedDeadline(context)
                            || (JmlUtil.isOsVersionCurrent(context) && JmlUtil.isAppVersionCurrent(context)))
                    {
                        result = true;
                    } else {
                        log("#####    動作保証バージョン未満");
                    }
                } else {
                    log("#####    利用規約同意していない");
                }
            } else {
                log("#####    利用規約URLが違う");
            }
        } else {
            log("#####    コンテキスト無し");
        }
        return result;
    }

    public static RankingListData parseRankingList(Context context, String key) {

        // Returns null on every failure: no stored JSON or JSON that does not parse, key absent,
        // null or empty title, an empty list, or a RankingListData with no entries. Exceptions are
        // logged, not thrown.
        RankingListData extras = null;

        try {
            String json = AppPreferences.getPushNotification(context);
            JSONObject rootObject = new JSONObject(json);

            // The value under key is read as a string and parsed a second time, so the stored push
            // JSON nests this object as text.
            String obj = rootObject.getString(key);
            JSONObject object = new JSONObject(obj);

            String title = "";
            if (!object.isNull("title")) { title = object.getString("title"); }

            if (!title.isEmpty()) {
                // getJSONArray throws when list is missing or is not an array, which lands in the
                // catch and returns null.
                JSONArray list = object.getJSONArray("list");

                if(list != null && list.length() > 0) {

                    String subTitle = "";
                    if (!object.isNull("listTitle")) { subTitle = object.getString("listTitle"); }

                    String memo = "";
                    if (!object.isNull("listMessage")) { memo = object.getString("listMessage"); }

                    // Ranking data built from push JSON always carries an empty image URL.
                    String imageUrl = "";

                    extras = new RankingListData(
                            title,
                            subTitle,
                            memo,
                            imageUrl,
                            list
                    );
                    // The entries are built by RankingListData from list; a null or empty entry
                    // list discards the whole result.
                    List<RankingListData.RankingEntry> entries = extras.getEntries();
                    if (entries == null) {
                        extras = null;
                    } else if (entries.size() <= 0) {
                        extras = null;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logError("Firebase", e.toString());
        }

        return extras;
    }

    public static void showNotification(final String title, final String body, final String sound, final long when, final Bundle data) {

        log("ローカルプッシュ通知送信");

        // Uses the application context rather than a caller's; when it is null nothing is posted.
        Context context = JmlApplication.getAppContext();
        if (context != null) {

            // ビルダー
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // スモールアイコン
            builder.setSmallIcon(R.drawable.icon_notification);

            // カラー
            builder.setColor(context.getResources().getColor(R.color.colorAccent));

            // タイトル
            if (title != null && !title.isEmpty()) {
                builder.setContentTitle(title);
            }

            // テキスト
            if (body != null && !body.isEmpty()) {
                builder.setContentText(body);
            }

            // サウンド
            if (sound != null && !sound.isEmpty()) {
                // A sound of "default" in any letter case picks the system default notification
                // sound; any other non-empty value is parsed as a URI as given, and a null or
                // empty value leaves the sound unset.
                Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                if (!sound.equalsIgnoreCase("default")) {
                    // URI
                    soundUri = Uri.parse(sound);
                }
                builder.setSound(soundUri);
            }

            // 送信時間
            builder.setWhen(when);

            // 選択時に消えるか
            builder.setAutoCancel(true);

            // タップ時の処理
            Intent intent = new Intent(context, MainTabActivity.class);
            // These extras are what MainTabActivity receives when the notification is tapped.
            intent.putExtras(data);

            // The id is the time of day as HHmmssSSS, so 14:05:09.123 gives 140509123, which fits
            // in an int because the maximum is 235959999. Two notifications in the same
            // millisecond, or at the same clock time on different days, share an id, and notifying
            // with an id that is still shown replaces that notification. If formatting or parsing
            // fails, the id stays 1.
            int notificationId = 1;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS", Locale.JAPAN);
                notificationId = Integer.parseInt(sdf.format(new Date()));
            } catch (Exception e) {  }

            // The request code is the notification id, so each notification keeps its own
            // PendingIntent and extras.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            log("通知ID     : [" + notificationId + "]");

            // プッシュ通知実行
            NotificationManagerCompat
                    .from(context)
                    .notify(notificationId, builder.build());
        }
    }
}

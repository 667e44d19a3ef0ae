package jp.co.renbezo.jml.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.db.LogHistoryStore;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * バックグラウンドログアップロード用サービス.<br>
 */
public class BackgroundLogupService extends IntentService
{
    /** コンテキスト */
    private Context          context        = null;

    private static final String TAG = "BackgroundLogupService";
    /**
     * コンストラクタ
     */
    public BackgroundLogupService()
    {
        super("BackgroundLogupService");
    }

    /* (非 Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on one worker thread, one intent at a time, so runs never
        // overlap within this service.
        DebugLog.logDebug(TAG, "----------------------------------");
        DebugLog.logDebug(TAG, "バックグラウンドログ送信【開始】");
        // コンテキストを取得
        context = getApplicationContext();
        // ネットワークチェック
        if (!AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL))
        {
            DebugLog.logDebug(TAG, "ネットワーク未接続");
            DebugLog.logDebug(TAG, "バックグラウンドログ送信【中止】");
            DebugLog.logDebug(TAG, "----------------------------------");
            return;
        }
        LogHistoryStore logHistoryStore = new LogHistoryStore(context);
        List<ApiRequest> apiRequestList = logHistoryStore.loadBackgroundLog();
        // 他のライフログ(操作・再生・歌詞ログ等)も同じアップロードで送る
        apiRequestList.addAll(logHistoryStore.loadHistory());
        if (apiRequestList == null || apiRequestList.size() == 0)
        {
            DebugLog.logDebug(TAG, "バックグラウンド送信ログが無い");
            DebugLog.logDebug(TAG, "バックグラウンドログ送信【中止】");
            DebugLog.logDebug(TAG, "----------------------------------");
            return;
        }
        // 前回のログ送信時間を調べる
        long lastSendTime = AppPreferences.getBackgroundLogSendTime(context);
        // 現在時間
        long currentTime = System.currentTimeMillis();
        // ログ送信間隔(10秒に決めうち)
        int interval = 10000;
        // Equality also skips; with last send 1000, now 11000 skips and 11001 proceeds.
        if (lastSendTime + interval >= currentTime)
        {
            DebugLog.logDebug(TAG, "バックグラウンドログ送信時間以内（" + (lastSendTime + interval - currentTime) + " ミリ秒）");
            DebugLog.logDebug(TAG, "バックグラウンドログ送信【中止】");
            DebugLog.logDebug(TAG, "----------------------------------");
            return;
        }
        // ライフログ送信中は絶対にログ送信を行わない
        if (AppPreferences.getLifelogSendState(context) == 1)
        {
            DebugLog.logDebug(TAG, "ライフログ送信中");
            DebugLog.logDebug(TAG, "バックグラウンドログ送信【中止】");
            DebugLog.logDebug(TAG, "----------------------------------");
            return;
        }
        // ログ送信中に設定
        AppPreferences.setLifelogSendState(context, 2);
        // 前回送信時間を保存
        AppPreferences.setBackgroundLogSendTime(context, currentTime);
        // 取得したログを消去
        logHistoryStore.clearBackgroundLog();
        logHistoryStore.clearHistory();
        // zipファイルの削除
        deleteZipFiles();
        JSONArray jsonArray = new JSONArray();
        int tmpCount = 0;
        int limit = AppPreferences.getLifelogUlLimit(context);
        // Only negative values fall back to 1000; a limit of 0 stays and gives one-entry batches.
        if(limit < 0)
        {
            limit = 1000;
        }
        for(ApiRequest request : apiRequestList)
        {
            jsonArray.put(request.toJson());
            tmpCount++;
            // Flushes once the count passes the limit, so a batch holds limit + 1 entries; limit
            // 1000 and 2500 logs give batches of 1001, 1001 and 498.
            if(limit < tmpCount)
            {
                sendBatch(jsonArray);
                tmpCount = 0;
                jsonArray = new JSONArray();
            }
        }
        // Sends the remainder; when the count is an exact multiple of limit + 1, the array is
        // empty and only "no log." is logged.
        sendBatch(jsonArray);
        // ログ送信状態を解除
        AppPreferences.setLifelogSendState(context, 0);
        DebugLog.logDebug(TAG, "ログ送信");
        DebugLog.logDebug(TAG, "バックグラウンドログ送信【終了】");
        DebugLog.logDebug(TAG, "----------------------------------");
    }

    /**
     * ログを送信する
     * @param jsonArray 送信するログ
     */
    private void sendBatch(JSONArray jsonArray)
    {
        if(jsonArray.length() > 0)
        {
            String jsonFileName = String.format("%1$s-%2$s-logfile.json", JmlUtil.getOrCreateUuid(context), DateFormat
                    .format("yyyyMMddkkmmss", Calendar.getInstance()));
            Map<String, JSONArray> logMap = new HashMap<String, JSONArray>();
            logMap.put("log", jsonArray);
            JSONObject jsonObject = new JSONObject(logMap);
            String zipFileName = JmlUtil.buildZipName(context);
            // On a failed write the batch is dropped without upload.
            boolean writeResult = writeJsonFile(jsonObject, jsonFileName);
            if(writeResult)
            {
                try
                {
                    DebugLog.logVerbose(TAG, "JSON Log:" + jsonObject.toString());
                    List<String> list = new ArrayList<String>();
                    list.add(jsonFileName);
                    // zip作成
                    AndroidUtil.zipFiles(context,list, zipFileName);
                    String logUrl = ApiUrls.getLogUrl();
                    DebugLog.logVerbose(TAG, logUrl);
                    // ログアップロード
                    JmlUtil.uploadFile(context, logUrl, "log", zipFileName, 2);
                    DebugLog.logVerbose(TAG,"log upload(" + zipFileName + ")");
                } catch (IllegalStateException e)
                {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } catch (IOException e)
                {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } finally
                {
                    // Both files are removed whether or not the upload succeeded.
                    AndroidUtil.deleteFile(context, jsonFileName);
                    AndroidUtil.deleteFile(context, zipFileName);
                }
            }
        } else
        {
            DebugLog.logError(TAG, "no log.");
        }
    }

    /**
     * JSONファイルを作成する
     * @param jsonObject json resource
     * @param jsonFileName 作成するファイル名
     * @return true 成功 false 失敗
     */
    private boolean writeJsonFile(JSONObject jsonObject, String jsonFileName)
    {
        // True only means the file was opened; PrintWriter reports write errors through
        // checkError, not by throwing.
        String jsonStr = jsonObject.toString();
        FileOutputStream fos;
        PrintWriter printWriter = null;
        try
        {
            // MODE_PRIVATE replaces any existing file of the same name.
            fos = context.openFileOutput(jsonFileName, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            printWriter = new PrintWriter(osw);
            printWriter.append(jsonStr);
            return true;
        } catch (IOException e)
        {
        } finally
        {
            if (printWriter != null)
            {
                // Closing flushes the text to the file, and it runs after the return value is
                // already set.
                printWriter.close();
            }
        }
        return false;
    }

    /**
     * zipファイルを消す
     */
    private void deleteZipFiles()
    {
        String filePath = AndroidUtil.getFilesDirPath(context);
        if(filePath != null)
        {
            File file = new File(filePath);
            File[] files = file.listFiles();
            // listFiles returns null when the path is not a directory or an I/O error occurs.
            if(files == null || files.length == 0) return;
            int length = files.length;
            for(int i = 0;i < length;i++)
            {
                DebugLog.logDebug(TAG, "file list:" + files[i].getAbsolutePath());
            }
            length = files.length;
            for(int j = 0;j < length;j++)
            {
                File deleteFile = files[j];
                if(!deleteFile.isDirectory())
                {
                    // Only top-level files ending in ".zip" are deleted; subdirectories are not
                    // entered.
                    if(deleteFile.getAbsolutePath().endsWith(".zip"))
                    {
                        DebugLog.logDebug(TAG, "delete -> " + deleteFile.getAbsolutePath());
                        deleteFile.delete();
                    }
                }
            }
        }
    }
}

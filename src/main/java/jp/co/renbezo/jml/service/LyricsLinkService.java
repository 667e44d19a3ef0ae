/*
 * Runs background matching of local music entries against a lyrics server on the single
 * IntentService worker thread. onStart runs on the main thread and uses the current run's linkMode
 * and startedByUser to decide whether each new intent may run. It marks the intent with KEY_RUN
 * and may raise stopRequested to end the current run early. onHandleIntent then calls
 * linkAllMusics (mode 1) or linkNewMusics (mode 2), which read rows through MusicDao, post batches
 * of up to 50 items to the server and pass each reply to applyLinkResponse, which writes lyric and
 * link rows. Progress and completion go out as broadcasts, and bound clients read the counters
 * through LocalBinder.
 */
package jp.co.renbezo.jml.service;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.db.LinkInfoDBManager;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.TextNormalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌詞リンク処理Service.
 */
public class LyricsLinkService extends IntentService {

    /** ローカルバインダ */
    private final IBinder binder = new LocalBinder();

    /** 処理中フラグ ユーザの操作で処理を開始したか */
    private AtomicBoolean startedByUser = new AtomicBoolean(false);

    /** リンクモード 0:停止中（処理していない） 1:全歌詞整合 2:差分整合 */
    private int linkMode = 0;

    /** 歌詞リンク総件数 */
    private int totalCount = 0;

    /** 歌詞リンク進捗件数 */
    private int completeCount = 0;

    /** サービス停止フラグ true:停止要求 */
    private AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * コンストラクタ.
     */
    public LyricsLinkService() {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // at a time in arrival order, so two runs of onHandleIntent never overlap.
        super("LyricsLinkThread");
    }

    @Override
    public void onCreate() {
        // Only logs; the base call that follows sets up the worker thread and its queue.
        DebugLog.logVerbose(
                this.getClass().getSimpleName(), "onCreate[" + this + "]");
        super.onCreate();
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // IntentService.onStartCommand calls this method for each delivered intent, and the base
        // onStart at the end of this method queues the intent for onHandleIntent, so every
        // decision made here comes before the intent reaches the worker.
        DebugLog.logVerbose(
                this.getClass().getSimpleName(),
                "onStart intent:" + intent + " startId:" + startId + "[" + this
                        + "]");

        // 開始時インテントパラメータの取得
        int inRequestedMode = intent.getIntExtra(
                "KEY_LINK_MODE", 2);
        // Missing extras default to differential mode 2 and a non-user start, so an intent with no
        // extras counts as the lowest-priority request.
        boolean inStartedByUser = intent.getBooleanExtra(
                "KEY_IS_START_USER", false);

        // linkMode and startedByUser describe the run the worker is in, not this intent.
        // This method runs on the main thread while the worker may still be busy. So it only marks
        // the new intent with KEY_RUN. When the new request outranks the current run, it also
        // raises stopRequested, so the running loop returns and the queued intent runs next.
        switch (linkMode) {
            // No run is in progress, so every request is accepted.
            case 0:
                // 処理中でない場合は実行する
                intent.putExtra("KEY_RUN", true);
                // While idle nothing is stopped, so several intents that arrive before the worker
                // sets linkMode are all marked to run, and they run one after another.
                break;

            // A full run is in progress. A background full run yields to any user request. A
            // user-started full run yields only to another user-started full run, so a user
            // request for mode 2 is dropped.
            case 1:
                if (!startedByUser.get()) {
                    // 「前回処理がユーザ操作以外で実施中」場合

                    if (inStartedByUser) {
                        // ユーザの操作で処理を開始する場合

                        // 処理を開始するintentフラグを立てる
                        intent.putExtra("KEY_RUN", true);

                        // 既存スレッドの停止フラグを立てる
                        synchronized (this) {
                            // Setting the flag and notifying under the same monitor the worker
                            // waits on means a worker sleeping between batches wakes at once, and
                            // it sees the flag at its next stopRequested check.
                            stopRequested.set(true);
                            this.notify();
                        }

                    } else {
                        // ユーザ操作以外で処理を開始する場合は処理を行わない
                        intent.putExtra("KEY_RUN", false);
                    }
                } else {
                    // 「前回処理がユーザ操作で実施中」の場合

                    if (inStartedByUser && (inRequestedMode == 1)) {
                        // ユーザの操作で全歌詞整合を開始する場合

                        // 処理を開始するintentフラグを立てる
                        intent.putExtra("KEY_RUN", true);

                        // 既存スレッドの停止フラグを立てる
                        synchronized (this) {
                            stopRequested.set(true);
                            this.notify();
                        }

                    } else {
                        // ユーザ操作以外の場合、又は差分整合の場合
                        // 処理を行わない
                        intent.putExtra("KEY_RUN", false);
                    }
                }
                break;

            // A differential run is in progress. A background run yields to any user request and
            // to a background request for any mode other than 2, for example a background full
            // run. A user-started run yields only to user requests, of either mode.
            case 2:
                if (!startedByUser.get()) {
                    // 「前回処理がユーザ操作以外で実施中」場合

                    if (inStartedByUser || (inRequestedMode != 2)) {
                        // ユーザの操作、又は差分整合以外で処理を開始する場合

                        // 処理を開始するintentフラグを立てる
                        intent.putExtra("KEY_RUN", true);

                        // 既存スレッドの停止フラグを立てる
                        synchronized (this) {
                            stopRequested.set(true);
                            this.notify();
                        }

                    } else {
                        // ユーザ操作以外の差分整合は処理を行わない
                        intent.putExtra("KEY_RUN", false);
                    }
                } else {
                    // 「前回処理がユーザ操作で実施中」の場合

                    if (inStartedByUser) {
                        // ユーザの操作で処理を開始する場合

                        // 処理を開始するintentフラグを立てる
                        intent.putExtra("KEY_RUN", true);

                        // 既存スレッドの停止フラグを立てる
                        synchronized (this) {
                            stopRequested.set(true);
                            this.notify();
                        }

                    } else {
                        // ユーザ操作以外で処理を開始する場合は処理を行わない
                        intent.putExtra("KEY_RUN", false);
                    }
                }
                break;

            // linkMode holds another value only while an intent with an unknown KEY_LINK_MODE is
            // being handled, and any request that arrives during that time is dropped.
            default:
                intent.putExtra("KEY_RUN", false);
                break;
        } // switch

        // The base call queues the intent whether KEY_RUN is true or false, so a rejected intent
        // still reaches onHandleIntent and returns there at once.
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        DebugLog.logVerbose(getClass().getSimpleName(), "onStartCommand"
                + " intent:" + intent
                + " flags: " + flags
                + " startId:" + startId
                + "[" + this + "]");
        // The base method calls the onStart above with this intent. Its return value is replaced
        // so the system does not recreate the service after killing it unless intents are still
        // pending delivery.
        super.onStartCommand(intent, flags, startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        DebugLog.logVerbose(
                this.getClass().getSimpleName(), "onDestroy[" + this + "]");
        super.onDestroy();

        // 歌詞リンク終了のブロードキャスト送信
        Intent finishedIntent = new Intent(
                "jp.co.renbezo.jml.ACTION_LYRICS_LINK_FINISHED");
        // An IntentService stops itself once its queue is empty, so this broadcast marks the end
        // of all queued work, not the end of each run.
        sendBroadcast(finishedIntent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        DebugLog.logInfo(this.getClass().getSimpleName(),
                "onHandleIntent intent:" + intent + " start[" + this + "]");

        // 実行フラグの確認
        if (!intent.getBooleanExtra("KEY_RUN", false)) {
            // 実行しない場合は抜ける
            return;
        }


        // 開始時インテントパラメータの取得
        linkMode = intent.getIntExtra(
                "KEY_LINK_MODE", 2);
        // The flags are taken from the intent only after KEY_RUN passes, so a rejected intent
        // leaves the state of the run before it untouched. startedByUser is not reset at the end
        // and keeps the last run's value while linkMode is 0.
        startedByUser.set(intent.getBooleanExtra("KEY_IS_START_USER", false));


        // 歌詞リンク処理
        switch (linkMode) {

            // Mode 1 handles existing files whose link is not manual or is missing, then the
            // manually linked rows. Mode 2 only handles rows that have no link_id yet.
            case 1:
                linkAllMusics(startedByUser.get());
                break;

            case 2:
                linkNewMusics(startedByUser.get());
                break;

            // Other mode values do nothing, and linkMode is still reset to 0 below.
            default:
                break;
        }

        // 処理終了のため停止中に戻す
        linkMode = 0;

        // Reached after the link methods return, including their early returns on stop, empty
        // input or a failed request.
        DebugLog.logDebug(
                this.getClass().getSimpleName(), "onHandleIntent end[" + this + "]");

    }

    /**
     * 全歌詞整合.
     *
     * @param isUserOperation   ユーザ操作フラグ
     */
    private void linkAllMusics(final boolean isUserOperation) {

        // Phase A sends the title and artist of matching files to the lyric-link API, and phase B
        // sends the lyric ids of manually linked rows to the sel-song-no API. Each phase posts up
        // to 50 items per request, applies each reply before building the next batch and checks
        // stopRequested after every full batch. The last-search timestamps are written only when
        // both phases end without an early return.
        MusicDao dao = new MusicDao(getApplicationContext());

        //
        // リンク処理(A)
        //   １．MUSICFILE_EXISTエリアがTRUEで、LINK_MANUALエリアがTRUE以外のものを取得する。
        //

        // 処理対象件数の取得
        totalCount = dao.getExistCount();
        // completeCount is reset before the first progress broadcast, so that broadcast reports 0
        // of totalCount.
        completeCount = 0;

        if (totalCount == 0) {
            // The method returns before phase B and before the timestamps, but stopRequested is
            // still cleared so that a stop aimed at this run does not end the next one.
            stopRequested.set(false);
            return;
        }

        // 進捗ブロードキャスト送信
        sendProgress(isUserOperation, 1);

        // 取得対象
        final String[] LYRIC_SEL_SONG_NO_LINK_CURSOR = new String[] {
                "musicfile_path",
                "title_org",
                "artist_org"
        };
        // 取得条件
        String lyricLinkQuery = "(link_manual != ? or link_id is null) and"
                + " musicfile_exist = ? and"
                + " title_org != ? and"
                + " artist_org != ? and"
                + " artist_org != ?";
        // With these values bound, the filter reads: link_manual not 1 or no link_id,
        // musicfile_exist 1, and title and artist neither empty nor "<unknown>". Under SQL
        // comparison rules a NULL title or artist makes != yield NULL, so such rows are excluded,
        // and a NULL link_manual passes only through link_id is null.
        String[] lyricLinkArgs = new String[] {
                String.valueOf(1),
                String.valueOf(1),
                "",
                "",
                "<unknown>"
        };
        // Ordering by path gives the rows, and so the batches, a fixed order across runs.
        String lyricLinkSortOrder = "musicfile_path";
        // 歌詞リンク対象の取得(DBから取得する)
        Cursor cursor = dao.queryMusicContent(
                LYRIC_SEL_SONG_NO_LINK_CURSOR,
                lyricLinkQuery,
                lyricLinkArgs,
                lyricLinkSortOrder,
                null,
                null,
                null); // 整合処理A
        // A null cursor ends the whole run here, which skips phase B and the timestamp update.
        if (cursor == null) {
            stopRequested.set(false);
            return;
        }

        // completeCount starts at the number of existing rows outside the filter, which count as
        // already done. For example, 120 existing files with 30 matching rows give a start value
        // of 90. Only rows that are actually sent add to it later, so rows that isValidText
        // rejects never count.
        try {
            // 歌詞リンク進捗件数の初期値セット
            completeCount = totalCount - cursor.getCount();

            // 停止要求があるか確認
            if (stopRequested.get()) {
                // A stop raised while the query ran ends the run here, and the finally block still
                // closes the cursor.
                stopRequested.set(false);
                return;
            }

            // 進捗ブロードキャスト送信
            sendProgress(isUserOperation, 1);

            // 対象あり？
            if (cursor.moveToFirst()) {
                // 対象あり

                // リクエスト連番
                int lRequestSeq = 1;
                // JSON(request)オブジェクト作成(リクエストリストがオブジェクトの配列)
                JSONArray requestList = new JSONArray();
                // 対象ファイルパスリストの作成
                List<String> listPaths = new ArrayList<String>(
                        50);

                // カラムインデックスの取得
                int idxPath    = cursor.getColumnIndex("musicfile_path");
                int idxTitle   = cursor.getColumnIndex("title_org");
                int idxArtist  = cursor.getColumnIndex("artist_org");

                // Each kept row adds one path to listPaths and one JSON item to requestList at the
                // same position, and its seq is that position plus one within the batch.
                // applyLinkResponse relies on this pairing to map each reply item back to its
                // file.
                do {
                    String title  = TextNormalizer.nullToEmpty(cursor.getString(idxTitle));
                    String artist = TextNormalizer.nullToEmpty(cursor.getString(idxArtist));

                    // タイトル、アーティストが共に対象外の文字列でない場合のみリクエスト対象とする
                    if (!isValidText(title) && !isValidText(artist)) {

                        // ファイルパスの追加
                        String path = cursor.getString(idxPath);
                        // A row is kept only when isValidText returns false for both fields, that
                        // is, when each is non-empty, is not made of spaces only and is unchanged
                        // by removeControlChars. See isValidText for worked cases.
                        listPaths.add(path);

                        // リクエストリストアイテムの作成
                        // リストアイテム作成(JSONオブジェクト)
                        Map<String, String> item = new HashMap<String, String>();
                        // The JSON field names come from string resources, so changing the API
                        // keys means changing those resources, not this code.
                        Context context = JmlApplication.getAppContext();

                        // 歌詞リンク連番取得
                        String seqKey = context.getString(R.string.api_request_key_lyric_link_seq);
                        // The post-increment stores the current number and then advances it,
                        // giving 1, 2, ... 50 within one batch.
                        item.put(seqKey, String.valueOf(lRequestSeq++));

                        // 曲名取得
                        String nameKey = context.getString(R.string.api_request_key_lyric_link_song_name);
                        item.put(nameKey, title);

                        // アーティスト名取得
                        String artKey = context.getString(R.string.api_request_key_lyric_link_artist_name);
                        item.put(artKey, artist);

                        // JSONArrayに作成したリストアイテム追加
                        requestList.put(new JSONObject(item));

                        // 最大リクエスト件数が登録されている場合は歌詞リンクHTTPを発行
                        if (listPaths.size() >= 50) {
                            // 次回リクエスト作成のためリクエスト連番を戻す
                            lRequestSeq = 1;

                            // JSON(request)オブジェクト作成(リクエストオブジェクトはリクエストリストを持つ)
                            Map<String, JSONArray> map = new HashMap<String, JSONArray>();
                            // The whole batch goes out as one object whose single entry maps the
                            // request-list key to the item array.
                            String reqListKey = context.getString(R.string.api_request_key_lyric_link_req_list);
                            map.put(reqListKey, requestList);

                            // JSONオブジェクト作成(リクエストオブジェクト)
                            JSONObject postJson = new JSONObject(map);

                            // 歌詞リンク発行
                            String strResult = requestLyricLink(postJson);
                            // A null reply, which requestLyricLink also returns when no network is
                            // connected, ends the entire run. The items of this batch are not
                            // applied, phase B and the timestamps are skipped, and the finally
                            // block closes the cursor.
                            if ((strResult == null) || strResult.isEmpty()) {
                                Log.e(this.getClass().getSimpleName(), "server error.");

                                // 停止フラグの初期化
                                stopRequested.set(false);
                                return;
                            }
                            DebugLog.logDebug(this.getClass().getSimpleName(), "HTTP end");

                            // リクエストリストを初期化
                            requestList = new JSONArray();

                            // 歌詞リンクレスポンス処理
                            applyLinkResponse(strResult, listPaths);

                            // 歌詞リンク進捗件数を更新する。
                            completeCount += listPaths.size();

                            // The path list is cleared only after applyLinkResponse has used it to
                            // map reply seq values. requestList was already replaced and
                            // lRequestSeq reset to 1, so the next batch starts empty and numbered
                            // from 1.
                            listPaths.clear();

                            // 進捗ブロードキャスト送信
                            sendProgress(isUserOperation, 1);

                            // ユーザの操作で処理を開始している場合は、次のリクエストを発行する
                            // 以外は、インターバル時間待つ。
                            if (!isUserOperation) {
                                // インターバル(分)
                                long interval = AppPreferences.getDivAllLyricsCheckInterval(getApplicationContext());

                                // 負数の場合は異常のため3分固定とする。
                                if (interval < 0) {
                                    // Only negative values fall back to 3. The preference is read
                                    // again for every batch, so a changed setting takes effect at
                                    // the next pause.
                                    interval = 3;
                                }

                                synchronized (this) {
                                    try {
                                        // The worker sleeps on this service's monitor. onStart
                                        // calls notify() on the same monitor after raising
                                        // stopRequested, which ends this wait early. The interval
                                        // is in minutes and is multiplied in long arithmetic: the
                                        // fallback 3 gives 3 * 60 * 1000 = 180000 ms. A stored
                                        // interval of 0 means no wait, as wait(0) would only
                                        // return on notify() or an interrupt.
                                        if (interval > 0) {
                                            this.wait(interval * 60 * 1000);
                                        }
                                    } catch (InterruptedException e) {
                                        // An interrupt is only logged. The loop goes on to the
                                        // stop check and the next batch as if the wait had ended
                                        // normally.
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // 停止要求があるか確認
                            if (stopRequested.get()) {
                                // Checked after each full batch whether or not a wait ran, so a
                                // stop raised during an HTTP request takes effect once that batch
                                // has been applied.
                                stopRequested.set(false);
                                return;
                            }
                        }
                    }

                    // 次のカーソルへ
                } while (cursor.moveToNext());

                // 最後のリクエストを実行する。
                // リクエストを発行してくる曲があるか確認
                if (requestList.length() != 0) {
                    // リクエストを発行してくる曲あり

                    // JSON(request)オブジェクト作成(リクエストオブジェクトはリクエストリストを持つ)
                    Map<String, JSONArray> map = new HashMap<String, JSONArray>();
                    // After the loop, requestList holds the final partial batch of 0 to 49 items.
                    // For example, 120 kept rows are sent as 50 and 50 inside the loop and 20
                    // here, with no wait afterwards.
                    String reqListKey = JmlApplication.getAppContext().getString(
                            R.string.api_request_key_lyric_link_req_list);
                    map.put(reqListKey, requestList);

                    // JSONオブジェクト作成(リクエストオブジェクト)
                    JSONObject postJson = new JSONObject(map);

                    // 歌詞リンク発行
                    String strResult = requestLyricLink(postJson);
                    // A failure on the last batch also returns before phase B and the timestamps.
                    if ((strResult == null) || strResult.isEmpty()) {
                        Log.d(this.getClass().getSimpleName(), "server error.");

                        // 停止フラグの初期化
                        stopRequested.set(false);
                        return;

                    }
                    DebugLog.logDebug(this.getClass().getSimpleName(), "HTTP end");

                    // 歌詞リンクレスポンス処理
                    applyLinkResponse(strResult, listPaths);

                    // 歌詞リンク進捗件数を更新する。
                    completeCount += listPaths.size();

                    // 進捗ブロードキャスト送信
                    sendProgress(isUserOperation, 1);
                }
            }

            // 作成したCursorを閉じる
        } finally {
            // Runs on every exit from the try block, including the early returns for a stop
            // request or a failed request.
            cursor.close();
        }


        //
        // リンク処理(B)
        //   ２．LINK_MANUAL箇所がTRUEのものを取得する。
        //

        // 取得対象
        final String[] LYRIC_SEL_SONG_NO_LINK_MANUAL_CURSOR = new String[] {
                "musicfile_path",
                "lyric_id"
        };
        // 取得条件
        String lyricLinkManualQuery = "link_manual = ?";
        // Phase B selects every row with link_manual 1, without the musicfile_exist and title
        // filters of phase A, and sends the row's lyric_id instead of its title and artist.
        String[] lyricLinkManualArgs = new String[] {
                String.valueOf(1)
        };
        String lyricLinkManualSortOrder = "musicfile_path";
        // 歌詞リンク項目のみをCursorに設定する。
        Cursor manualCursor = dao.queryMusicContent(
                LYRIC_SEL_SONG_NO_LINK_MANUAL_CURSOR,
                lyricLinkManualQuery,
                lyricLinkManualArgs,
                lyricLinkManualSortOrder,
                null,
                null,
                null); // 整合処理B
        // A null cursor here also skips the timestamp update, even though phase A has finished.
        if (manualCursor == null) {
            stopRequested.set(false);
            return;
        }

        // Phase B does not reset totalCount or completeCount, so its batches add to the count that
        // phase A left.
        try {
            // 停止要求があるか確認
            if (stopRequested.get()) {
                stopRequested.set(false);
                return;
            }

            // 進捗ブロードキャスト送信
            sendProgress(isUserOperation, 1);

            // 対象あり？
            if (manualCursor.moveToFirst()) {
                // 対象あり

                // リクエスト連番
                int lRequestSeq = 1;
                // JSON(request)オブジェクト作成(リクエストリストがオブジェクトの配列)
                JSONArray requestList = new JSONArray();
                // 対象ファイルパスリストの作成
                List<String> listPaths = new ArrayList<String>(
                        50);

                // カラムインデックスの取得
                int idxPath    = manualCursor.getColumnIndex("musicfile_path");
                int idxLyricId = manualCursor.getColumnIndex("lyric_id");

                do {
                    String lyricId = manualCursor.getString(idxLyricId);

                    // Rows with a null or empty lyric_id add nothing to listPaths, so seq numbers
                    // stay contiguous over the rows that are actually sent.
                    if ((lyricId != null) && (!lyricId.isEmpty())) {
                        // 歌詞ID情報あり

                        // 歌詞IDの数値変換
                        long llyricId = Long.valueOf(lyricId);

                        // Text that is not a decimal integer makes Long.valueOf throw
                        // NumberFormatException, which leaves this method. Ids of 0 and above are
                        // sent, and negative ones are only logged.
                        if (0 <= llyricId) {
                            // 歌詞IDが0以上の場合は
                            // リクエスト対象としてリストに登録する。

                            // ファイルパスの追加
                            String path = manualCursor.getString(idxPath);
                            listPaths.add(path);

                            // リクエストリストアイテムの作成
                            // リストアイテム作成(JSONオブジェクト)
                            Map<String, String> item = new HashMap<String, String>();
                            Context context = JmlApplication.getAppContext();

                            // 歌詞リンク連番取得
                            String seqKey = context.getString(R.string.api_request_key_sel_song_no_link_seq);
                            item.put(seqKey, String.valueOf(lRequestSeq++));

                            // 歌詞ID取得
                            String idKey = context.getString(R.string.api_request_key_sel_song_no_link_sel_song_no);
                            // The item carries lyricId as read from the cursor, not the parsed
                            // number, so a value such as "007" is sent unchanged.
                            item.put(idKey, lyricId);

                            // JSONArrayに作成したリストアイテム追加
                            requestList.put(new JSONObject(item));

                            // 最大リクエスト件数が登録されている場合は歌詞リンク変更HTTPを発行
                            if (listPaths.size() >= 50) {
                                // 次回リクエスト作成のためリクエスト連番を戻す
                                lRequestSeq = 1;

                                // JSON(request)オブジェクト作成(リクエストオブジェクトはリクエストリストを持つ)
                                Map<String, JSONArray> map = new HashMap<String, JSONArray>();
                                // Only the keys, the endpoint and the extra kind field differ from
                                // phase A, and the reply goes through the same applyLinkResponse.
                                String reqListKey = context.getString(R.string.api_request_key_sel_song_no_link_req_list);
                                map.put(reqListKey, requestList);

                                // JSONオブジェクト作成(リクエストオブジェクト)
                                JSONObject postJson = new JSONObject(map);

                                // 歌詞リンク変更
                                String strResult = requestSelSongNoLink(postJson);
                                // A failure here returns after phase A has already been applied,
                                // and the timestamps stay unchanged.
                                if ((strResult == null) || strResult.isEmpty()) {
                                    Log.d(this.getClass().getSimpleName(), "server error.");

                                    // 停止フラグの初期化
                                    stopRequested.set(false);
                                    return;
                                }
                                DebugLog.logDebug(this.getClass().getSimpleName(), "HTTP end");

                                // リクエストリストを初期化
                                requestList = new JSONArray();

                                // 歌詞リンクレスポンス処理
                                applyLinkResponse(strResult, listPaths);

                                // 歌詞リンク進捗件数を更新する。
                                completeCount += listPaths.size();

                                listPaths.clear();

                                // 進捗ブロードキャスト送信
                                sendProgress(isUserOperation, 1);

                                // ユーザの操作で処理を開始している場合は、次のリクエストを発行する。
                                // 以外は、インターバル時間待つ。
                                if (!isUserOperation) {
                                    // インターバル(分)
                                    long interval = AppPreferences.getDivAllLyricsCheckInterval(getApplicationContext());

                                    // 負数の場合は異常のため3分固定とする。
                                    if (interval < 0) {
                                        interval = 3;
                                    }

                                    synchronized (this) {
                                        try {
                                            if (interval > 0) {
                                                this.wait(interval * 60 * 1000);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // 停止要求があるか確認
                                if (stopRequested.get()) {
                                    stopRequested.set(false);
                                    return;
                                }
                            }
                        } else {
                            // 歌詞IDが負数の場合はリクエストに追加しない。
                            DebugLog.logDebug(getClass().getSimpleName(), "lyricId : " + lyricId);
                        }
                    }

                    // 次のカーソルへ
                } while (manualCursor.moveToNext());

                // 最後のリクエストを実行する。
                // リクエストを発行してくる曲があるか確認
                if (requestList.length() != 0) {
                    // リクエストを発行してくる曲あり

                    // JSON(request)オブジェクト作成(リクエストオブジェクトはリクエストリストを持つ)
                    Map<String, JSONArray> map = new HashMap<String, JSONArray>();
                    String reqListKey = JmlApplication.getAppContext().getString(
                            R.string.api_request_key_sel_song_no_link_req_list);
                    map.put(reqListKey, requestList);

                    // JSONオブジェクト作成(リクエストオブジェクト)
                    JSONObject postJson = new JSONObject(map);

                    // 歌詞リンク変更
                    String strResult = requestSelSongNoLink(postJson);
                    if ((strResult == null) || strResult.isEmpty()) {
                        Log.d(this.getClass().getSimpleName(), "server error.");

                        // 停止フラグの初期化
                        stopRequested.set(false);
                        return;

                    }
                    DebugLog.logDebug(this.getClass().getSimpleName(), "HTTP end");

                    // 歌詞リンクレスポンス処理
                    applyLinkResponse(strResult, listPaths);

                    // 歌詞リンク進捗件数を更新する。
                    completeCount += listPaths.size();

                    // 進捗ブロードキャスト送信
                    sendProgress(isUserOperation, 1);
                } // last request.
            }

            // 作成したCursorを閉じる
        } finally {
            // Both preferences below receive the same now value, and they are set only here, after
            // both phases end without an early return.
            manualCursor.close();
        }

        //
        // 全歌詞リンク処理最終自動検索日時の更新する。（差分整合と共通）
        //

        long now = System.currentTimeMillis();

        // 環境設定情報の自動検索処理実行日時を更新する。
        AppPreferences.setAppLastAutosearchTime(getApplicationContext(), now);

        // 自動整合(全曲整合)の最終実行日時を更新する。
        AppPreferences.setAppAllLastAutosearchTime(getApplicationContext(), now);

        // 停止フラグの初期化
        stopRequested.set(false);

    }

    /**
     * 差分整合.
     *
     * @param isUserOperation    ユーザ操作フラグ
     */
    private void linkNewMusics(final boolean isUserOperation) {
        // Runs a single phase: rows with no link_id are sent as title and artist pairs to the
        // lyric-link API in batches of 50. Unlike linkAllMusics, totalCount is the size of this
        // query, the filter has no musicfile_exist or link_manual condition, and only the general
        // last-search time is updated.
        MusicDao dao = new MusicDao(getApplicationContext());

        //
        // リンク処理(A)
        //   １．歌詞リンクのないものを取得する。
        //

        // 取得対象
        final String[] LYRIC_SEL_SONG_NO_LINK_CURSOR = new String[] {
            "musicfile_path",
            "title_org",
            "artist_org"
        };
        // 取得条件
        String lyricLinkQuery = "link_id is null and"
                + " title_org != ? and"
                + " artist_org != ? and"
                + " artist_org != ?";
        // A NULL title or artist makes != yield NULL under SQL rules, so those rows are never
        // selected.
        String[] lyricLinkArgs = new String[] {
            "",
            "",
            "<unknown>"
        };
        String lyricLinkSortOrder = "musicfile_path";
        // 歌詞リンク項目のみをCursorに設定する。
        Cursor cursor = dao.queryMusicContent(
                LYRIC_SEL_SONG_NO_LINK_CURSOR,
                lyricLinkQuery,
                lyricLinkArgs,
                lyricLinkSortOrder,
                null,
                null,
                null); // 整合処理A

        // A null cursor ends the run before totalCount is set and before any progress broadcast is
        // sent.
        if (cursor == null) {
            stopRequested.set(false);
            return;
        }

        // 処理対象件数の取得
        totalCount = cursor.getCount();
        completeCount = 0;

        if (totalCount == 0) {
            stopRequested.set(false);
            // The cursor is closed by hand here because the try and finally that close it start
            // further down.
            cursor.close();
            return;
        }

        // 進捗ブロードキャスト送信
        sendProgress(isUserOperation, 2);

        // completeCount counts only rows that are sent. For example, 80 selected rows of which 5
        // fail isValidText end at 75 of 80.
        try {
            // 停止要求があるか確認
            if (stopRequested.get()) {
                stopRequested.set(false);
                return;
            }

            // 対象あり？
            if (cursor.moveToFirst()) {
                // 対象あり

                // リクエスト連番
                int lRequestSeq = 1;
                // JSON(request)オブジェクト作成(リクエストリストがオブジェクトの配列)
                JSONArray requestList = new JSONArray();
                // 対象ファイルパスリストの作成
                List<String> listPaths = new ArrayList<String>(
                        50);

                // カラムインデックスの取得
                int idxPath    = cursor.getColumnIndex("musicfile_path");
                int idxTitle   = cursor.getColumnIndex("title_org");
                int idxArtist  = cursor.getColumnIndex("artist_org");

                do {
                    String title  = TextNormalizer.nullToEmpty(cursor.getString(idxTitle));
                    String artist = TextNormalizer.nullToEmpty(cursor.getString(idxArtist));

                    // タイトル、アーティストが共に対象外の文字列でない場合のみリクエスト対象とする
                    if (!isValidText(title) && !isValidText(artist)) {

                        // ファイルパスの追加
                        String path = cursor.getString(idxPath);
                        // This pairs listPaths and requestList the same way as in linkAllMusics:
                        // the item at position i of a batch has seq i + 1.
                        listPaths.add(path);

                        // リクエストリストアイテムの作成
                        // リストアイテム作成(JSONオブジェクト)
                        Map<String, String> item = new HashMap<String, String>();
                        Context context = JmlApplication.getAppContext();

                        // 歌詞リンク連番取得
                        String seqKey = context.getString(
                                R.string.api_request_key_lyric_link_seq);
                        item.put(seqKey, String.valueOf(lRequestSeq++));

                        // 曲名取得
                        String nameKey = context.getString(
                                R.string.api_request_key_lyric_link_song_name);
                        item.put(nameKey, title);

                        // アーティスト名取得
                        String artKey = context.getString(
                                R.string.api_request_key_lyric_link_artist_name);
                        item.put(artKey, artist);

                        // JSONArrayに作成したリストアイテム追加
                        requestList.put(new JSONObject(item));

                        // 最大リクエスト件数が登録されている場合は歌詞リンクHTTPを発行
                        if (listPaths.size() >= 50) {
                            // 次回リクエスト作成のためリクエスト連番を戻す
                            lRequestSeq = 1;

                            // JSON(request)オブジェクト作成
                            // (リクエストオブジェクトはリクエストリストを持つ)
                            Map<String, JSONArray> map = new HashMap<String, JSONArray>();
                            String reqListKey = context.getString(
                                    R.string.api_request_key_lyric_link_req_list);
                            map.put(reqListKey, requestList);

                            // JSONオブジェクト作成(リクエストオブジェクト)
                            JSONObject postJson = new JSONObject(map);

                            // 歌詞リンク発行
                            String strResult = requestLyricLink(postJson);
                            // A failure returns without the final progress broadcast and without
                            // the timestamp update, and the finally block still closes the cursor.
                            if ((strResult == null) || strResult.isEmpty()) {
                                Log.d(this.getClass().getSimpleName(), "server error.");

                                // 停止フラグの初期化
                                stopRequested.set(false);
                                return;
                            }
                            DebugLog.logDebug(this.getClass().getSimpleName(), "HTTP end");

                            // リクエストリストを初期化
                            requestList = new JSONArray();

                            // 歌詞リンクレスポンス処理
                            applyLinkResponse(strResult, listPaths);

                            // 歌詞リンク進捗件数を更新する。
                            completeCount += listPaths.size();

                            listPaths.clear();

                            // 進捗ブロードキャスト送信
                            sendProgress(isUserOperation, 2);

                            // ユーザの操作で処理を開始している場合は、次のリクエストを発行する
                            // 以外は、インターバル時間待つ。
                            if (!isUserOperation) {
                                // インターバル(分)
                                long interval = AppPreferences.getDivAllLyricsCheckInterval(
                                        getApplicationContext());

                                // 負数の場合は異常のため3分固定とする。
                                if (interval < 0) {
                                    interval = 3;
                                }

                                synchronized (this) {
                                    try {
                                        if (interval > 0) {
                                            this.wait(interval * 60 * 1000);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // 停止要求があるか確認
                            if (stopRequested.get()) {
                                stopRequested.set(false);
                                return;
                            }
                        }
                    }

                    // 次のカーソルへ
                } while (cursor.moveToNext());

                // 最後のリクエストを実行する。
                // リクエストを発行してくる曲があるか確認
                if (requestList.length() != 0) {
                    // リクエストを発行してくる曲あり

                    // JSON(request)オブジェクト作成(リクエストオブジェクトはリクエストリストを持つ)
                    Map<String, JSONArray> map = new HashMap<String, JSONArray>();
                    // The last partial batch sends no progress broadcast of its own; the broadcast
                    // after the finally block reports it.
                    Context context = JmlApplication.getAppContext();
                    String reqListKey = context.getString(
                            R.string.api_request_key_lyric_link_req_list);
                    map.put(reqListKey, requestList);

                    // JSONオブジェクト作成(リクエストオブジェクト)
                    JSONObject postJson = new JSONObject(map);

                    // 歌詞リンク発行
                    String strResult = requestLyricLink(postJson);
                    if ((strResult == null) || strResult.isEmpty()) {
                        Log.d(this.getClass().getSimpleName(), "server error.");

                        // 停止フラグの初期化
                        stopRequested.set(false);
                        return;
                    }
                    DebugLog.logDebug(this.getClass().getSimpleName(), "HTTP end");

                    // 歌詞リンクレスポンス処理
                    applyLinkResponse(strResult, listPaths);

                    // 歌詞リンク進捗件数を更新する。
                    completeCount += listPaths.size();
                } // last request.
            }

            // 作成したCursorを閉じる
        } finally {
            // The progress broadcast and timestamp update that follow run only when no return
            // happened inside the try block.
            cursor.close();
        }

        // 進捗ブロードキャスト送信
        sendProgress(isUserOperation, 2);

        //
        // 環境設定情報の自動検索処理実行日時を更新する。（全歌詞整合と共通）
        //
        AppPreferences.setAppLastAutosearchTime(getApplicationContext(), System.currentTimeMillis());

        // 停止フラグの初期化
        stopRequested.set(false);

    }

    /**
     * 歌詞リンクの実行.
     *
     * @param rootobj           リクエスト情報
     * @return                   レスポンス情報（ネットワーク未接続時はnull）
     */
    private String requestLyricLink(final JSONObject rootobj) {
        // With no network the method returns null and clears stopRequested itself. Callers treat
        // null like a server error and end the run, so a run started offline ends at its first
        // batch.
        if (!AndroidUtil.isNetworkConnected(
                getApplicationContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
            // ネットワーク接続なし
            stopRequested.set(false);
            return null;

        }

        DebugLog.logDebug(this.getClass().getSimpleName(), "HTTP start");

        // POSTパラメータ作成
        List<HttpParam> posts = new ArrayList<HttpParam>();
        Context context = JmlApplication.getAppContext();

        // 歌詞リンクリクエスト
        String keyRequest = context.getString(R.string.api_request_key_lyric_link_req);
        // The whole batch JSON travels as one form text field. The other fields are fixed values
        // plus the debug future-service preference turned into a string.
        posts.add(new TextParam(keyRequest, rootobj.toString()));

        // APIバージョン
        String keyApi = context.getString(R.string.api_request_key_api_ver);
        posts.add(new TextParam(keyApi, "1.0"));

        // インタラクションフラグ
        String keyFlg = context.getString(R.string.api_request_key_lyric_link_interaction_flg);
        posts.add(new TextParam(keyFlg, "0"));

        // フューチャーサービス
        String keyFuture = context.getString(R.string.api_request_key_lyric_link_pre);
        posts.add(new TextParam(keyFuture,
                String.valueOf(AppPreferences.getDebugFutureService(
                        JmlApplication.getAppContext()))));

        // 歌詞リンクURL
        String baseUrl = ApiUrls.getMatchUrl();
        // The endpoint is the match base URL with the lyric-link path resource appended.
        baseUrl += getApplicationContext().getString(R.string.api_url_lyric_link);

        // The result of postForText is returned unchanged, and callers test it only for null or
        // empty.
        return JmlUtil.postForText(getApplicationContext(), baseUrl, posts);
    }

    /**
     * 歌詞リンク変更の実行.
     *
     * @param rootobj           リクエスト情報
     * @return                   レスポンス情報（ネットワーク未接続時はnull）
     */
    private String requestSelSongNoLink(final JSONObject rootobj) {
        // Uses the same network check and null result as requestLyricLink, including clearing
        // stopRequested.
        if (!AndroidUtil.isNetworkConnected(
                getApplicationContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
            // ネットワーク接続なし
            stopRequested.set(false);
            return null;

        }

        DebugLog.logDebug(this.getClass().getSimpleName(), "HTTP start");

        // POSTパラメータ作成
        List<HttpParam> posts = new ArrayList<HttpParam>();
        Context context = JmlApplication.getAppContext();

        // 種別
        String keyKind = context.getString(R.string.api_request_key_sel_song_no_link_kind);
        // Differs from requestLyricLink in this extra kind field with the fixed value selSongNo,
        // in its own key resources and in the sel-song-no URL path.
        posts.add(new TextParam(keyKind, "selSongNo"));

        // 歌詞リンクリクエスト
        String keyRequest = context.getString(R.string.api_request_key_sel_song_no_link_lyric_link_req);
        posts.add(new TextParam(keyRequest, rootobj.toString()));

        // APIバージョン
        String keyApi = context.getString(R.string.api_request_key_api_ver);
        posts.add(new TextParam(keyApi, "1.0"));

        // インタラクションフラグ
        String keyFlg = context.getString(R.string.api_request_key_sel_song_no_link_interaction_flg);
        posts.add(new TextParam(keyFlg, "0"));

        // フューチャーサービス
        String keyFuture = context.getString(R.string.api_request_key_sel_song_no_link_pre);
        posts.add(new TextParam(keyFuture,
                String.valueOf(AppPreferences.getDebugFutureService(
                        JmlApplication.getAppContext()))));

        // 歌詞リンク変更URL
        String baseUrl = ApiUrls.getMatchUrl();
        baseUrl += getApplicationContext().getString(R.string.api_url_sel_song_no_link);

        return JmlUtil.postForText(getApplicationContext(), baseUrl, posts);
    }

    /**
     * レスポンスを解析し、リンク情報をDBに反映する.
     *
     * @param response          取得JSON情報
     * @param listPaths         リクエスト時のパスリスト
     * @return                  responseがnullの場合false、以外はtrue
     */
    private boolean applyLinkResponse(
            final String response, final List<String> listPaths) {

        // Both link methods pass only non-null replies and ignore the result, and true is returned
        // even when the reply could not be parsed.
        if (response == null) {
            return false;
        }

        // ローカルファイル情報とリンク情報
        List<Pair<String, List<Long>>> localFilesList = new ArrayList<Pair<String, List<Long>>>();

        // 曲リンク情報
        List<LyricSegment> lyricSegmentsList = new ArrayList<LyricSegment>();

        // Parsing collects everything first and writes to the databases only after the catch. A
        // JSONException, such as a missing key or a value of the wrong type, stops parsing at that
        // point but still writes the entries gathered before it.
        try {
            JSONObject rootobj = new JSONObject(response);
            Context context = JmlApplication.getAppContext();

            // RES_LISTを取得し、検索結果の集合を抽出する.
            JSONArray resList = rootobj.getJSONArray(
                    context.getString(R.string.api_response_key_lyric_link_res_list));

            // Each element of the result list answers one request item and is matched by its seq
            // value, not by its position in the array.
            for (int i = 0; i < resList.length(); i++) {
                JSONObject obj = resList.getJSONObject(i);

                // レスポンス連番の取得
                int seq = obj.getInt(
                        context.getString(R.string.api_response_key_lyric_link_seq));

                // 曲リンク情報の取得
                JSONArray listSelSongNo = obj.getJSONArray(
                        context.getString(R.string.api_response_key_lyric_link_sel_song_no_list));

                // リンク先リスト
                List<Long> listLink = new ArrayList<Long>(listSelSongNo.length());

                // ローカルファイルリンク情報のループ
                for (int j = 0; j < listSelSongNo.length(); j++) {
                    JSONObject objLink = listSelSongNo.getJSONObject(j);

                    // 曲リンク情報の取得
                    long songno = objLink.getLong(
                            context.getString(R.string.api_response_key_lyric_link_sel_song_no));
                    // An entry with a negative song number is left out of both listLink and the
                    // lyric segments. If every entry is negative, the file is still paired below
                    // with an empty link list.
                    if (0 <= songno) {
                        // 曲リンク情報あり

                        String songName = objLink.getString(
                                context.getString(R.string.api_response_key_lyric_link_song_name));
                        String songYomi = objLink.getString(
                                context.getString(R.string.api_response_key_lyric_link_song_name_ruby_sort));
                        String artistName = objLink.getString(
                                context.getString(R.string.api_response_key_lyric_link_artist_name));
                        String artistYomi = objLink.getString(
                                context.getString(
                                        R.string.api_response_key_lyric_link_artist_name_ruby_sort));
                        // The three flags start false and are set by matching service type
                        // strings. Unknown values leave them unchanged, and a type that is listed
                        // twice has the same effect as once.
                        boolean bTeiki = false;
                        boolean bSeigyo = false;
                        boolean bFull = false;

                        // サービスタイプリストの取得
                        JSONArray listServ = objLink.getJSONArray(
                                context.getString(
                                        R.string.api_response_key_lyric_link_service_type_list));

                        // サービスタイプの判別
                        for (int k = 0; k < listServ.length(); k++) {
                            JSONObject objServ = listServ.getJSONObject(k);
                            String value = objServ.getString(
                                    context.getString(
                                            R.string.api_response_key_lyric_link_service_type));
                            // Two of the codes set bTeiki, one sets bSeigyo and one sets bFull,
                            // and the flags go to setHasRuby, setHasTrans and setHasSync in that
                            // order.
                            switch (value) {
                            case "003000902":
                            case "003000905":
                                bTeiki = true;
                                break;

                            case "003000903":
                                bSeigyo = true;
                                break;

                            case "003000904":
                                bFull = true;
                                break;

                            default:
                                break;
                            }
                        }

                        // リンク情報の追加
                        listLink.add(Long.valueOf(songno));

                        // 曲リンク情報を作る。
                        LyricSegment.LyricSongBuilder songBuilder =
                                new LyricSegment.LyricSongBuilder(songno)
                                .setTitle(songName).setTitleKana(songYomi)
                                .setArtist(artistName).setArtistKana(artistYomi)
                                .setHasRuby(bTeiki).setHasTrans(bSeigyo).setHasSync(bFull);
                        // A song number that appears for several files yields one segment per
                        // occurrence, and updateLyrics writes each of them in turn.
                        lyricSegmentsList.add(songBuilder.build());
                    }
                }

                if (listPaths != null) {
                    // seq selects listPaths.get(seq - 1): for example, seq 3 maps to the third
                    // path of the batch. A seq of 0, a negative seq or a seq above the batch size
                    // is ignored, and so are null or empty paths.
                    if ((0 < seq) && (seq <= listPaths.size())) {
                        // ファイルパスがあるか？評価
                        String path = listPaths.get(seq - 1);

                        if ((path != null) && (0 != path.length())) {
                            localFilesList.add(Pair.create(path, listLink));
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }

        // 曲リンク情報をアップデートする。
        if (lyricSegmentsList.size() > 0) {
            // Segments are written one by one before the file links, which then go to
            // LinkInfoDBManager in a single replaceAutoLinks call.
            LyricsDBManager lyricsdb = new LyricsDBManager(getApplicationContext());

            for (LyricSegment segment : lyricSegmentsList) {
                lyricsdb.updateLyrics(segment);
            }
        }

        // ローカルファイルリンク情報のアップデート
        if (localFilesList.size() > 0) {
            LinkInfoDBManager linkdb = new LinkInfoDBManager(getApplicationContext());
            linkdb.replaceAutoLinks(localFilesList);
        }

        return true;
    }

    /**
     * 進捗状況のブロードキャスト送信.
     *
     * @param isUserOperation   ユーザ操作フラグ
     * @param linkmode          リンクモード
     */
    private void sendProgress(final boolean isUserOperation, final int linkmode) {
        // 進捗のBroadcast送信
        Intent progressIntent = new Intent("jp.co.renbezo.jml.ACTION_MUSICINFO_UPDATE_PROGRESS");

        // 全体件数
        progressIntent.putExtra("PROGRESS_TOTAL_COUNT", totalCount);

        // 進捗件数
        progressIntent.putExtra("PROGRESS_COMPLETE_COUNT", getCompleteCount());

        // 処理モード：外部ユーザ操作有無による区分
        progressIntent.putExtra("KEY_IS_START_USER", isUserOperation);

        // リンクモード：全歌詞処理なのか否かの区分
        progressIntent.putExtra("KEY_LINK_MODE", linkmode);

        // getCompleteCount is used instead of the field, so the count is forced to 0 while
        // linkMode is 0, but totalCount is sent as stored. The mode sent is the linkmode argument,
        // not the field.
        sendBroadcast(progressIntent);
    }

    /**
     * サービスにバインドします.
     *
     * @param intent インテント
     * @return バインダオブジェクト
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients reach the getters below through LocalBinder.getService. Binding starts no
        // link run, because runs come only from started intents.
        return binder;
    }

    /**
     * サービスからのアンバインドが通知されます.<br>
     *
     * @param intent アンバインドするインテント
     * @return 常にtrue
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onRebind(final Intent intent) {
        DebugLog.logDebug(getClass().getSimpleName(), "onRebind");
    }

    /**
     * 歌詞リンクモードを取得する.
     *
     * @return リンクモード
     */
    public int getLinkMode() {
        // The worker thread writes this value and the caller's thread reads it here; it is 0
        // between runs.
        return linkMode;
    }

    /**
     * ユーザ操作による開始フラグを取得する.
     *
     * @return ユーザ操作による開始フラグ
     */
    public boolean isStartedByUser() {
        return startedByUser.get();
    }

    /**
     * 歌詞リンク総件数を取得する.
     *
     * @return 歌詞リンク総件数（処理していない場合は0）
     */
    public int getTotalCount() {
        // Both counters read 0 while no run is in progress, whatever the fields hold.
        return (linkMode == 0) ? 0 : totalCount;
    }

    /**
     * 歌詞リンク進捗件数を取得する.
     *
     * @return 歌詞リンク進捗件数（処理していない場合は0）
     */
    public int getCompleteCount() {
        return (linkMode == 0) ? 0 : completeCount;
    }

    /**
     * 曲名、アーティスト名の文字列を評価する.
     *
     * @param     str    入力文字列
     * @return    空白のみ、又は正規化で変化する文字を含む場合true、
     *            null・空文字及びそれ以外の場合false
     */
    private boolean isValidText(final String str) {
        // Worked cases: null or "" gives false. A string of ASCII spaces or of U+3000 ideographic
        // spaces only gives true, because each U+3000 becomes an ASCII space before trim, which
        // also strips ASCII control characters at both ends. "Song" gives false when
        // removeControlChars returns it unchanged, and any string that removeControlChars alters
        // gives true. Callers send a row only when both title and artist give false.
        boolean ret = true;
        if ((str == null) || str.isEmpty()) {
            ret = false;
        } else {
            // 空白のみでなく、正規化で変化しない場合はfalse
            if ((str.replace(Character.toString((char) 0x3000), " ").trim().length() != 0)
                    && str.equals(TextNormalizer.removeControlChars(str))) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * サービスバインダークラス.
     */
    public class LocalBinder extends Binder {
        /**
         * LyricsLinkServiceを返します.
         *
         * @return LyricsLinkService
         */
        public LyricsLinkService getService() {
            // Returns the outer service instance itself, so a client reads the live field values
            // through the getters, not a snapshot.
            return LyricsLinkService.this;
        }
    }

}

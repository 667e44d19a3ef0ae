/*
 * Loads and updates per-song lyric timing offsets for a LyricsPlayerFragment. Loader ids 2 and 3
 * fetch sync data and id 4 posts an updated offset. getUrl, buildParams and decodeSyncResult each
 * switch on these same ids, and any other id yields no URL and therefore no loader.
 * parseFetchResponse appends fetched entries to syncItems. getSyncCount then chooses among the
 * remote value, the local database value and those stored entries, depending on whether the owner
 * is in YouTube mode.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.LyricLine;
import jp.co.renbezo.jml.data.LyricList;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.LyricsFunctionsFragment;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.PlayerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌詞の同期情報を読み込む
 */
public final class LyricSyncLoader extends AbstractApiLoader<Boolean> {

    /**
     * JSONで返ってきた場合は保存していく
     */
    private final LyricList syncItems;

    /**
     * インターフェイス
     * @param loaderId
     * @param args
     * @param result
     * @return 処理結果
     */
    @Override
    public Boolean decodeResult(int loaderId, Bundle args, String result) {
        return decodeSyncResult(loaderId, args, result);
    }

    public LyricSyncLoader(LyricsPlayerFragment f) {
        super(f);
        this.owner = f;
        // syncItems starts empty and grows only through parseFetchResponse until clearItems
        // empties it.
        this.syncItems = new LyricList(f);

    }

    @Override
    public String getUrl(int id) {
        String ret = null;
        // Fetch ids 2 and 3 share one endpoint; any other id returns null, which makes
        // createLoader return null.
        switch (id) {
            case 2: // 通信
            case 3: // 終了
                ret = ApiUrls.getApiUrl() + super.getString(R.string.api_url_lyric_get_lyric_sync);
                break;

            case 4: // API をコールして同期情報を更新
                ret = ApiUrls.getApiUrl() + super.getString(R.string.api_url_lyric_update_lyric_sync);
                break;
        }
        return ret;
    }

    @Override
    public List<HttpParam> buildParams(int id, Bundle args) {
        List<HttpParam> params = null;
        switch (id) {
            case 2: // 通信
            case 3: // 終了
                params = buildFetchParams(args);
                break;

            case 4: // 更新
                params = buildUpdateParams(args);
                break;
        }
        return params;
    }

    /**
     * Id 4 reports true without reading the body; fetch ids return the parse outcome, and any
     * other id gives false.
     */
    public Boolean decodeSyncResult(int loaderId, Bundle args, String result) {
        Boolean ret = false;
        switch (loaderId) {
            case 2: // 取得中
            case 3: // 取得完了
                ret = parseFetchResponse(args, result);
                break;

            case 4:
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * クリアする
     */
    public void clearItems() {
        if (syncItems != null) {
            syncItems.clear();
        }
    }

    /**
     * サーバーから歌詞同期情報を取得
     * @param loaderId
     */
    public void fetchSync(int loaderId, long slc, int dv) {
        // Requests are silently dropped for a negative id or slc, or for a dv other than 1 or 2.
        // For example, fetchSync(2, 1234, 1) starts loader 2 with dv 1 and slc 1234 in the Bundle.
        if ((loaderId >= 0) && (slc >= 0) &&
                ((dv == 1) || (dv == 2))) {
            Bundle args = new Bundle();
            args.putInt("KEY_ARGUMENT_SONG_DV", dv);
            args.putLong("KEY_ARGUMENT_SLC", slc);
            super.startLoader(loaderId, args);
        }
    }

    /**
     * サーバーと再生基準位置を同期
     * @param slc 更新先 SLC
     * @param offset 補正時間
     */
    public void startSyncUpdate(long slc, int offset) {
        if ((owner != null) && (slc >=0 )) {
            Bundle args = new Bundle();
            // dv is 1 when the owner is not in YouTube mode and 2 when it is, the same two values
            // that fetchSync accepts; the update always runs on loader id 4.
            int dv = !owner.isYouTubeMode() ? 1 : 2;
            args.putInt("KEY_ARGUMENT_SONG_DV", dv);
            args.putLong("KEY_ARGUMENT_SLC", slc);
            args.putString("KEY_ARGUMENT_KEY", PlayerInfo.getInfoText(owner, dv));
            // The int offset is stored as a long because buildUpdateParams reads it back with
            // getLong.
            args.putLong("KEY_ARGUMENT_LYRICSYNC_SHIFT_TIME", offset);
            super.startLoader(4, args);
        }
    }

    /**
     * 再生位置を補正した数値を返す <br/>
     * 取得の途中の場合は補正されていない可能性がある
     * @return
     */
    public int getSyncCount() {
        // A value of 0 counts as no data and triggers the fallback. In YouTube mode with no remote
        // value, the count comes from stored entries with dv 2. Without an owner the result is 0.
        int cnt = 0;
        if (owner != null) {
            if (owner.isYouTubeMode()) {
                cnt = getRemoteCount();
                // リモートのデータがない場合は取得済みの同期情報を利用
                if (cnt == 0) {
                    cnt = getItemCountFor(2);
                }
            } else {
                cnt = getLocalCount();
                if (cnt == 0) {
                    cnt = getItemCountFor(1);
                }
            }
        }
        return cnt;
    }

    /**
     * 格納されている同期オフセット情報の数を取得
     * @param dv songDv
     * @return
     */
    public int getItemCountFor(int dv) {
        // lookup runs only when entries exist; an empty list gives 0 without consulting the song
        // id.
        return syncItems.size() > 0 ?
                syncItems.lookup(dv, getSongId()) : 0;
    }

    /**
     * ローカルに保存されている再生位置の補正量を返す
     * @return
     */
    public int getLocalCount() {
        if (owner != null) {
            // Reads the stored offset for the current file through MusicDao; with no file path the
            // result is 0.
            String filePath = owner.getCurrentPlayItemPath();
            if (filePath != null) {
                return new MusicDao(super.getContext())
                        .getOffset(filePath);
            }
        }
        return 0;
    }

    /**
     * サーバー側の再生位置補正量を取得
     * @return
     */
    public int getRemoteCount() {
        int cnt = 0;
        if (owner != null) {
            final long songId = getSongId();
            final LyricsFunctionsFragment flf = owner.getFunctionsPanel();
            // Needs a non-negative song id and an available functions panel; otherwise the count
            // stays 0.
            if ((songId >= 0) && (flf != null)) {
                cnt = flf.getPlaybackPosition(songId);
            }
        }
        return cnt;
    }

    /**
     * 歌詞同期情報の取得に使用するリクエストパラメータを構築
     * @param args
     * @return
     */
    private List<HttpParam> buildFetchParams(Bundle args) {
        List<HttpParam> params = null;
        // Returns null when args is missing or slc is negative, so no parameter list is built; dv
        // defaults to 1 when absent.
        if (args != null) {
            params = new ArrayList<>();
            params.add(new TextParam(super.getString(R.string.api_request_key_api_ver_old), "1"));
            // 補正対象の区分
            final int dv = args.getInt("KEY_ARGUMENT_SONG_DV", 1);
            params.add(new TextParam(super.getString(R.string.api_request_key_lyric_get_lyric_sync_song_dv), dv));
            // 曲特定キーとなる SLC
            long slc = args.getLong("KEY_ARGUMENT_SLC", -1);
            if (slc >= 0) {
                params.add(new TextParam(super.getString(R.string.api_request_key_lyric_get_lyric_sync_slc), slc));
                params.add(new TextParam(super.getString(R.string.api_request_key_lyric_get_lyric_sync_count), 10));
                params.add(new TextParam(super.getString(R.string.api_request_key_lyric_get_lyric_sync_contents_type), JmlUtil.getSchemaVersion()));
            } else {
                params = null;
            }
        }
        return params;
    }

    /**
     * Mirrors buildFetchParams with the update keys and adds the key text and the shift time; a
     * missing key is sent as an empty string and a missing shift time as -1.
     */
    private List<HttpParam> buildUpdateParams(Bundle args) {
        List<HttpParam> params = null;
        if (args != null) {
            params = new ArrayList<>();
            params.add(new TextParam(getString(R.string.api_request_key_api_ver_old), "1"));
            // 補正対象の区分
            final int dv = args.getInt("KEY_ARGUMENT_SONG_DV", 1);
            params.add(new TextParam(getString(R.string.api_request_key_lyric_update_lyric_sync_song_dv), dv));
            // 曲特定キーとなる SLC
            final long slc = args.getLong("KEY_ARGUMENT_SLC", -1);
            if (slc >= 0) {
                params.add(new TextParam(getString(R.string.api_request_key_lyric_update_lyric_sync_slc), slc));

                String key = args.getString("KEY_ARGUMENT_KEY", "");
                params.add(new TextParam(getString(R.string.api_request_key_lyric_update_lyric_sync_key), key));

                long syncTime = args.getLong("KEY_ARGUMENT_LYRICSYNC_SHIFT_TIME", -1);
                // 再生位置の補正量を設定
                params.add(new TextParam(getString(R.string.api_request_key_lyric_update_lyric_sync_lyricsync_shift_time), syncTime));

                params.add(new TextParam(getString(R.string.api_request_key_lyric_update_lyric_sync_contents_type), JmlUtil.getSchemaVersion()));
            } else {
                params = null;
            }
        }
        return params;
    }

    /**
     * サーバーから歌詞同期情報を解析
     * @param args
     * @param jsonStr
     * @return 解析に失敗した場合は false
     */
    private synchronized boolean parseFetchResponse(Bundle args, final String jsonStr) {
        // dv comes from the request args, not the response, so every entry in one reply gets the
        // dv that was requested.
        final int dv = args.getInt("KEY_ARGUMENT_SONG_DV", 1);

        // A null or empty body counts as success with nothing added. Only a JSONException returns
        // false, and entries added before the failure stay in syncItems.
        if (jsonStr != null) {
            try {
                if (!jsonStr.isEmpty()) {
                    JSONObject json = new JSONObject(jsonStr);

                    // 曲特定キー
                    long slc = json.getLong(super.getString(R.string.api_response_key_lyric_get_lyric_sync_slc));

                    if (json.has(super.getString(R.string.api_response_key_lyric_get_lyric_sync_lyricsync_shift_time_list))) {
                        JSONArray list = json.getJSONArray(
                                super.getString(R.string.api_response_key_lyric_get_lyric_sync_lyricsync_shift_time_list));
                        if (list.length() > 0) {
                            // New entries continue numbering from the current size, so with 3
                            // stored items and a list of 2 they get positions 3 and 4. The
                            // synchronized method keeps two parses from numbering at the same
                            // time.
                            int pos = syncItems.size();
                            for (int i = 0; i < list.length(); ++i) {
                                JSONObject item = list.getJSONObject(i);
                                String key = item.getString(super.getString(R.string.api_response_key_lyric_get_lyric_sync_key));
                                int offset = item.getInt(super.getString(R.string.api_response_key_lyric_get_lyric_sync_lyricsync_shift_time));

                                syncItems.add(new LyricLine(pos, owner, dv, slc, key, offset));
                                pos++;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    private long getSongId() {
        // Returns 0 without an owner and the owner's lyrics id otherwise.
        return (owner != null) ? owner.getLyricsId() : 0;
    }


    /**
     * Player fragment that supplies the mode, song id, file path and functions panel used above,
     * and that is passed into each LyricLine.
     */
    private final LyricsPlayerFragment owner;
}

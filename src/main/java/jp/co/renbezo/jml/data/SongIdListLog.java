/*
 * Carries the favorite song IDs for recommendation. The constructor reads them from
 * LyricsDBManager at once, so the list is fixed at construction. toJson emits them as a JSON array
 * of decimal strings wrapped by buildRequestJson.
 */
package jp.co.renbezo.jml.data;

import java.util.List;

import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.util.JmlApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * レコメンド用のお気に入り口グを表現するクラス。
 * 
 * 
 */
public class SongIdListLog extends ApiRequest {

    /** 楽曲Idのリスト */
    private List<Long> songIds;

    /**
     * <pre>
     * コンストラクタ。
     * DBから楽曲IDデータを取得します。
     * </pre>
     */
    public SongIdListLog() {
        super("10400");
        LyricsDBManager dbManager = new LyricsDBManager(JmlApplication.getAppContext());
        this.songIds = dbManager.getFavoriteIds();
    }

    /**
     * ログ送信要JSONを生成します。
     * 
     * @return ログ送信要JSON
     */
    @Override
    public JSONObject toJson() {
        JSONArray array = new JSONArray();
        
        for (Long id : songIds) {
            // For example, IDs 12 and 345 become ["12","345"].
            array.put(id + "");
        }
        return this.buildRequestJson(array);
    }

}

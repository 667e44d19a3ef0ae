/*
 * Requests link information for a tie-up song's lyrics from the match API and parses the reply
 * with LyricUtil into a pair of an integer and a list of LyricSegment. The file path, title and
 * artist in the Bundle passed to startLoader feed the request JSON built by RequestJsonFactory.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.RequestJsonFactory;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.LyricUtil;

import org.json.JSONObject;

/**
 * タイアップ楽曲の歌詞リンク情報読み込み
 */
public class LyricLinkLoader extends ApiLoader {

    /**
     * タイアップ歌詞のリンク情報を解析する
     * @param loaderId
     * @param args
     * @param result
     * @return
     */
    @Override
    public Object decodeResult(int loaderId, Bundle args, String result) {
        // The class extends the raw ApiLoader, so the decoded value is returned as Object and
        // callers must cast it to the Pair produced by parseLinkResponse.
        return parseLinkResponse(loaderId, args, result);
    }

    public LyricLinkLoader(Fragment f, LoadListener cb) {
        super(f, cb);
    }

    /**
     * タイアップ歌詞の URL を取得
     * @param id
     * @return
     */
    @Override
    public String getUrl(int id) {
        // Every loader id gets the same URL.
        return ApiUrls.getMatchUrl() + super.getString(R.string.api_url_lyric_link);
    }


    @Override
    public List<HttpParam> buildParams(int id, Bundle args) {
        List<HttpParam> params = new ArrayList<>();
        params.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
        // リクエスト生成
        final String PATH = args.getString("FILE_PATH");
        JSONObject json = RequestJsonFactory.buildLyricLinkRequest(
                PATH == null ? 0 : PATH.hashCode(), args.getString("TITLE"),
                args.getString("ARTIST"));
        params.add(new TextParam(super.getString(R.string.api_request_key_lyric_link_req), json.toString()));
        params.add(new TextParam(super.getString(R.string.api_request_key_lyric_link_interaction_flg), "0"));
        // The preview flag is the debug preference from AppPreferences, converted with
        // String.valueOf.
        params.add(new TextParam(super.getString(R.string.api_request_key_lyric_link_pre), String.valueOf(AppPreferences.getDebugFutureService(super.getContext()))));
        return params;
    }


    /**
     * サーバーから送られてくるJSONデータをパースする
     * @param args
     * @param jsonStr
     * @return
     */
    public Pair<Integer, List<LyricSegment>> parseLinkResponse(int loaderId, Bundle args, final String jsonStr) {
        return LyricUtil.parseTieupResponse(super.getContext(), jsonStr);
    }

}

/*
 * Calls the hot trends API for 15 entries and parses the response into a list of trend words in
 * response order. decodeResult passes the text to parseWords through parseHotTrends.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ホットトレンドのAPIを呼び出すローダー
 *
 */
public class HotTrendsLoader extends ApiLoader {

    public HotTrendsLoader(final BaseScreenFragment fr) {
        super(fr);
    }

    @Override
    public String getUrl(int id) {
        return ApiUrls.getProxyUrl() + super.getString(R.string.api_url_hot_trends);
    }

    @Override
    public List<HttpParam> buildParams(final int id, final Bundle args) {
        // 以下のパラメータを付加する.
        // ・API バージョン
        final List<HttpParam> httpParams = new ArrayList<>();
        httpParams.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
        // ・取得データ件数　固定値として15件を取得
        httpParams.add(new TextParam(super.getString(R.string.api_request_key_hot_trends_count), 15));

        return httpParams;
    }

    @Override
    public Object decodeResult(int id, Bundle args, String result) {
        return parseHotTrends(id, args, result);
    }

    /**
     * ホットトレンドを取得する.<BR>
     * @param id ローダーID
     * @return ホットトレンドのワード一覧
     */
    public List<String> parseHotTrends(final int id, final Bundle args, final String data) {
        // The ID and arguments are not used; only the response text matters.
        return parseWords(data);
    }

    private List<String> parseWords(final String data) {
        // Stays null unless the whole response parses, so a JSON error at any element discards the
        // words already read; null input also gives null.
        List<String> res = null;
        if (data != null) {
            try {
                final List<String> words = new ArrayList<>();

                // レスポンステキストを JSON オブジェクトとして評価する
                final JSONObject jo = new JSONObject(data);

                // ホットトレンド一覧取得
                final JSONArray jsonList = jo.getJSONArray(getString(R.string.api_response_key_hot_trends_hot_trend_list));
                // The key names are resource strings looked up once, before the loop.
                final String searchWordKey = getString(R.string.api_response_key_hot_trends_word);
                int jsonLen = jsonList.length();

                // An empty trend array gives an empty list, not null; an element without the word
                // key throws, and the result is then null.
                for (int i = 0; i < jsonLen; i++) {
                    JSONObject j0 = jsonList.getJSONObject(i);
                    String word = j0.getString(searchWordKey);
                    words.add(word);
                }
                res = words;
            } catch (JSONException e) {
                DebugLog.logError(getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
        }
        return res;
    }
}

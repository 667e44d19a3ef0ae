/*
 * Calls the genre list API with only an API version parameter and passes the raw response text
 * through unchanged, handing it to the listener when that listener is a GenreListFragment.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.fragment.GenreListFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;

/**
 * ジャンルのAPIを呼び出すローダー
 *
 */
public class GenreLoader extends ApiLoader {

    public GenreLoader(final BaseScreenFragment fr) {
        super(fr);
    }

    @Override
    public String getUrl(int id) {
        return ApiUrls.getProxyUrl() + super.getString(R.string.api_url_genre_list);
    }

    @Override
    public List<HttpParam> buildParams(final int id, final Bundle args) {
        // 以下のパラメータを付加する.
        // ・API バージョン
        final List<HttpParam> httpParams = new ArrayList<>();
        httpParams.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
        return httpParams;
    }

    @Override
    public Object decodeResult(int id, Bundle args, String result) {
        return saveGenre(id, args, result);
    }

    /**
     * ジャンルを取得する.<BR>
     * @param id ローダーID
     * @return レスポンステキスト
     */
    public String saveGenre(final int id, final Bundle args, final String data) {
        // The text, possibly null, goes to setSearchKeyword as-is; no JSON parsing happens here,
        // and with any other listener type the text is only returned as the load result.
        final BaseScreenFragment fr = super.getListener();
        if (fr != null) {
            if (fr instanceof GenreListFragment) {
                ((GenreListFragment) fr).setSearchKeyword(data);
            }
        }

        return data;
    }
}

/*
 * Adds no behaviour of its own: the constructor hands context, URL, parameters and parser
 * unchanged to ApiLoader, so loading and parsing follow ApiLoader exactly.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;

import java.util.List;

import jp.co.renbezo.jml.net.HttpParam;

/**
 * API通信ローダ（旧ヘッダ）。ApiLoader の旧名で、パーサーは ApiLoader.ResponseParser を共有する。
 */
public class HttpRequestLoader<HTTP_RESULT_DATA_TYPE> extends ApiLoader<HTTP_RESULT_DATA_TYPE> {

    public HttpRequestLoader(Context context, String url, List<HttpParam> params, ResponseParser<HTTP_RESULT_DATA_TYPE> parser) {
        super(context, url, params, parser);
    }
}

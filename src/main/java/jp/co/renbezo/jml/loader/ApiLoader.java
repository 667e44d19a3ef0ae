/*
 * Serves as the concrete base for API loaders and replaces the HTTP loader with an ApiRequest
 * built from the same context, URL, parameters and parser; its constructors only forward to
 * AbstractApiLoader.
 */
package jp.co.renbezo.jml.loader;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.List;

import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.util.ApiRequest;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.HttpRequestLoader;

public abstract class ApiLoader<HTTP_RESULT_DATA_TYPE>
        extends AbstractApiLoader<HTTP_RESULT_DATA_TYPE> {

    public ApiLoader(BaseScreenFragment f) {
        super(f);
    }

    public ApiLoader(Fragment f, LoadListener cb) {
        super(f, cb);
    }

    public ApiLoader(LoaderManager m, LoadListener cb) {
        super(m, cb);
    }

    @Override
    protected Loader<ApiResult<HTTP_RESULT_DATA_TYPE>> createLoader(
            Context context, String urlStr, List<HttpParam> params, HttpRequestLoader.ResponseParser<HTTP_RESULT_DATA_TYPE> responseParser) {
        // The fallback to super runs only when an input is missing, and super checks the same
        // conditions, so the result is always either an ApiRequest or null.
        return ((context != null) && (urlStr != null) && !urlStr.isEmpty() && (responseParser != null)) ?
                new ApiRequest<HTTP_RESULT_DATA_TYPE>(
                        context, urlStr, params, responseParser) :
                super.createLoader(context, urlStr, params, responseParser);
    }
}

/*
 * Supplies the common request headers for API calls by overriding the header hook of ApiLoader;
 * the URL, parameters and response parser pass unchanged to the parent constructor.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.net.HttpHeader;
import jp.co.renbezo.jml.net.HttpParam;

/**
 * 共通のリクエストヘッダを付与するAPIリクエスト。
 */
public class ApiRequest<HTTP_RESULT_DATA_TYPE> extends ApiLoader<HTTP_RESULT_DATA_TYPE> {

    public ApiRequest(Context context, String url, List<HttpParam> params,
                      ApiLoader.ResponseParser<HTTP_RESULT_DATA_TYPE> responseParser) {
        super(context, url, params, responseParser);
    }

    @Override
    protected List<HttpHeader> buildHeaders(final Context context) {
        List<HttpHeader> list = new ArrayList<>();

        // With a null context no header name can be read from resources, so the list comes back
        // empty rather than partial. Otherwise six headers are added in this order, each name from
        // a string resource and each value from JmlUtil or AndroidUtil.
        if (context != null) {
            list.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_jsp_app_name), JmlUtil.getAppId()));
            list.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_os_name), JmlUtil.getOsName()));
            list.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_os_ver), AndroidUtil.getOsVersion()));
            list.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_carrier), AndroidUtil.getCarrierName(context)));
            list.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_device), AndroidUtil.getDeviceModel()));
            list.add(new HttpHeader(context.getString(R.string.api_request_key_header_x_uuid), JmlUtil.getOrCreateUuid(context)));
        }

        return list;
    }
}

/*
 * Posts a registration ID to the push server in an AsyncTask and reports the outcome to one
 * Callback. doInBackground does the network work in register, and onPostExecute or onCancelled
 * then calls the listener. The result is 0 only when the response JSON has error.code equal to
 * "0"; every other path, including bad arguments, no network and exceptions, yields null.
 * setListener must be called before execute, because the listener is used without a null check.
 */
package jp.co.renbezo.jml.firebase;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlUtil;

import org.json.JSONObject;

class RegistrationTask extends AsyncTask<Object, Object, Integer> {

    /**
     * A class with an empty default method rather than an interface, so an instance whose method
     * is not overridden simply ignores the result.
     */
    static class Callback {
        void onRegistrationComplete(Integer result, boolean isCancelled) {

        }
    }

    private Callback listener = null;

    @Override
    protected Integer doInBackground(Object... params) {
        return register(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        deliverResult(result);
    }

    protected Integer register(Object... params) {

        Integer result = null;
        try {
            // Expects exactly two params, a Context and then a non-empty String; any other shape
            // returns null without touching the network, and a wrong type throws
            // ClassCastException into the catch.
            if (params != null && params.length == 2) {
                // Context
                Context context = (Context)params[0];
                if (context != null) {
                    // Registration ID
                    String registrationId = (String)params[1];
                    if (registrationId != null && !registrationId.isEmpty()) {

                        // With no connection of any kind the method returns null without logging
                        // an error.
                        if (AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
                            List nameValuePairs = new ArrayList<>();

                            // APIバージョン
                            nameValuePairs.add(new TextParam("apiVer", "1"));

                            // Registration ID
                            nameValuePairs.add(new TextParam("registrationID", registrationId));

                            // APIから送信
                            String urlStr = ApiUrls.getPushUrl()
                                    + context.getString(R.string.url_registration_id);
                            // The URL is the push base from ApiUrls plus the url_registration_id
                            // resource; the form posted carries apiVer 1 and registrationID.
                            String str = JmlUtil.postForString(context, urlStr, nameValuePairs);

                            // 成功判定
                            if (str != null && !str.isEmpty()) {
                                JSONObject object = new JSONObject(str);
                                // getJSONObject and getString throw when error or code is missing,
                                // and the catch turns that into a null result.
                                JSONObject jsonObject = object.getJSONObject("error");
                                String code = jsonObject.getString("code");
                                if (code != null && code.equals("0")) {
                                    // コードが0のときは成功
                                    result = 0;
                                } else {
                                    DebugLog.logError("Firebase", "Error Code : [" + code + "]");
                                }
                            } else {
                                DebugLog.logError("Firebase", "Error Result : [データ無し]");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logError("Firebase", e.toString());
        }

        return result;
    }

    protected void deliverResult(Integer result) {
        if (isCancelled()) {
            result = null;
        }
        listener.onRegistrationComplete(result, isCancelled());
    }

    @Override
    protected void onCancelled() {

        // Passes null and true, which PushRegistration treats as a cancel and clears its sending
        // flag.
        listener.onRegistrationComplete(null, isCancelled());
    }

    void setListener(final Callback l) {

        listener = l;
    }
}

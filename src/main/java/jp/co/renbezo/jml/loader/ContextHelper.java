/*
 * Gives subclasses the application-wide Context and resource string lookup, returning null instead
 * of querying resources for a negative ID.
 */
package jp.co.renbezo.jml.loader;

import android.content.Context;

import jp.co.renbezo.jml.util.JmlApplication;

public class ContextHelper {

    protected Context getContext() {
        return JmlApplication.getAppContext();
    }

    /**
     * リソースIDから文字列を取得する.<BR>
     *
     * @param id
     * @return
     */
    protected String getString(int id) {
        if (id >= 0) {
            return getContext().getString(id);
        } else {
            return null;
        }
    }
}

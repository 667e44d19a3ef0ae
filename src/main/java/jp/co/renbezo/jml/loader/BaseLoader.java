/*
 * Base for loaders run through the support LoaderManager. A subclass supplies the Loader via
 * createLoader, and load or loadWithArgs checks the preconditions, restarts the loader under the
 * given ID and passes its result, together with the URL, to a ResultCallback. When the load
 * finishes, the loader is destroyed before the callback runs.
 */
package jp.co.renbezo.jml.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.TermsChecker;

/**
 * ローダーの基底クラス.<BR>
 * @param <RESULT_TYPE> ロード結果の型
 */
public abstract class BaseLoader<RESULT_TYPE> {

    /** Context */
    private final Context context;
    /** LoaderManager */
    private final LoaderManager loaderManager;

    protected BaseLoader(final Context context, LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
    }

    /** ロード結果を処理するコールバック */
    protected interface ResultCallback<RESULT_TYPE> {
        /**
         * ロード終了時に呼び出される.<BR>
         * @param url
         * @param result
         */
        void onLoaded(String url, RESULT_TYPE result);
    }

    /**
     * ローダーを作成する.<BR>
     * @param context
     * @param id
     * @param url
     * @param args
     * @return
     */
    protected abstract Loader<RESULT_TYPE> createLoader(final Context context, final int id, final String url, final Bundle args);

    /**
     * ロードを開始する.<BR>
     * @param id
     * @param url
     * @param callback
     * @return true:ネットワークに接続して問題なくロードを開始した
     */
    protected boolean load(final int id, final String url, final ResultCallback<RESULT_TYPE> callback) {
        return loadWithArgs(id, url, null, callback);
    }

    /**
     * ロードを開始する.<BR>
     * @param id
     * @param url
     * @param args
     * @param callback
     * @return true:ネットワークに接続して問題なくロードを開始した
     */
    protected boolean loadWithArgs(final int id, final String url, final Bundle args, final ResultCallback<RESULT_TYPE> callback) {

        // 利用条件の確認が必要な場合やネットワークに接続できない場合は処理しない
        if (TermsChecker.needsAcceptance(context) || !AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            // Returns false without starting anything, so the caller must handle the refused case
            // itself; DrawableLoader does this by calling back with null.
            return false;
        }

        // IDかURLが不正な場合は処理しない
        if (id < 0 || url.isEmpty()) {
            // A negative ID or an empty URL is refused the same way.
            return false;
        }

        // restartLoader discards any running loader with the same ID, so only the latest request
        // for an ID delivers a result.
        loaderManager.restartLoader(id, args, new LoaderManager.LoaderCallbacks<RESULT_TYPE>() {
            @Override
            public Loader<RESULT_TYPE> onCreateLoader(final int id, final Bundle args) {
                DebugLog.logVerbose(getClass().getSimpleName(), "onCreateLoader（ローダーID : " + id + "）");
                return createLoader(context, id, url, args);
            }

            @Override
            public void onLoadFinished(final Loader<RESULT_TYPE> loader, final RESULT_TYPE data) {
                DebugLog.logVerbose(getClass().getSimpleName(), "onLoadFinished（ローダーID : " + loader.getId() + "）");
                // The loader is removed from the LoaderManager before the callback runs, so the
                // callback may start a new load with the same ID.
                BaseLoader.this.destroy(loader.getId());
                callback.onLoaded(url, data);
            }

            @Override
            public void onLoaderReset(final Loader<RESULT_TYPE> loader) {
                DebugLog.logVerbose(getClass().getSimpleName(), "onLoaderReset（ローダーID : " + loader.getId() + "）");
                // A reset reports null, so callers must accept a null result.
                callback.onLoaded(url, null);
            }
        });

        return true;
    }

    // ローダーを削除する.
    protected void destroy(final int id) {
        loaderManager.destroyLoader(id);
    }
}

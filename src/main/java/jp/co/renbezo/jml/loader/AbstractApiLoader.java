/*
 * Runs HTTP API requests through an Android support LoaderManager and keeps each response by
 * loader id. A caller starts a request with start or startLoader. The LoaderManager then calls
 * onCreateLoader, which takes getUrl and buildParams from the subclass and wraps decodeResult as
 * the response parser of the loader that createLoader builds. When loading ends,
 * handleLoadFinished stores the ApiResult and notifies either the BaseScreenFragment or the
 * LoadListener, while onLoaderReset notifies with reset set to true instead. requestedIds and
 * loadingStates are shared by these paths so that destroyLoaders can stop requests still marked as
 * loading.
 */
package jp.co.renbezo.jml.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.HttpRequestLoader;

public abstract class AbstractApiLoader <HTTP_RESULT_DATA_TYPE>
        extends ContextHelper
        implements LoaderManager.LoaderCallbacks<ApiResult<HTTP_RESULT_DATA_TYPE>> {

    /**
     * コールバックインターフェイス
     */
    public interface LoadListener {
        /**
         * Called with the loader id when loading ends; reset is false after a finished load and
         * true when the loader was reset without a result.
         */
        void onLoadDone(int loaderId, boolean reset);
    }

    /**
     * Lets the anonymous parser built in onCreateLoader reach this loader's decodeResult.
     */
    protected final AbstractApiLoader<HTTP_RESULT_DATA_TYPE> self = this;
    /**
     * At most one of listener and callback is non-null after construction, so each finished or
     * reset load is reported to a single receiver.
     */
    private final BaseScreenFragment listener;
    /**
     * Null when a plain Fragment comes without a LoadListener or when a null manager is passed
     * directly; startLoader then does nothing and returns false.
     */
    private final LoaderManager loaderManager;
    private final LoadListener callback;

    /**
     * 読み込んだ情報を保持するためのオブジェクト
     */
    private final List<Integer> requestedIds = new ArrayList<>();
    /**
     * Holds the latest ApiResult for each loader id; a later load with the same id overwrites the
     * earlier one.
     */
    private final HashMap<Integer, ApiResult<HTTP_RESULT_DATA_TYPE>> results = new HashMap<>();
    /**
     * True from onCreateLoader until the load finishes or resets; destroyLoaders acts only on ids
     * whose entry is true.
     */
    private final HashMap<Integer, Boolean> loadingStates = new HashMap<>();
    /**
     * 読み込み結果をパースする際のヘルパー
     */
    abstract public HTTP_RESULT_DATA_TYPE decodeResult(int loaderId, Bundle args, String result);

    /**
     * APIのURLを返す
     */
    abstract public String getUrl(int id);

    /**
     * パラメータの追加
     */
    abstract public List<HttpParam> buildParams(int id, Bundle args);

    /**
     * 通信が完了した際に呼ばれる
     * @param loader
     * @param data
     */
    @Override
    public void onLoadFinished(Loader<ApiResult<HTTP_RESULT_DATA_TYPE>> loader,
                               ApiResult<HTTP_RESULT_DATA_TYPE> data) {
        // 読み込み結果を受け取った後の共通処理をここに実装
        handleLoadFinished(loader, data);
    }

    /**
     * Picks the receiver and the LoaderManager. A BaseScreenFragment becomes the listener and
     * supplies its own LoaderManager unless m is given. Any other Fragment is used only together
     * with a LoadListener, and without one nothing is set. With no Fragment, m and cb are taken as
     * given.
     */
    private AbstractApiLoader(Fragment f, LoaderManager m, LoadListener cb) {
        if (f != null) {
            // 優先的に LoaderManager が指定されていない場合にのみフラグメントを利用
            if (f instanceof BaseScreenFragment) {
                listener = (BaseScreenFragment) f;
                if (m == null || m == null) {
                    loaderManager =  f.getLoaderManager();
                } else {
                    loaderManager = m;
                }
                callback = null;
            } else {
                listener = null;
                if (cb != null) {
                    if (m == null || m == null) {
                        loaderManager = f.getLoaderManager();
                    } else {
                        loaderManager = m;
                    }
                    callback = cb;
                } else {
                    loaderManager = null;
                    callback = null;
                }
            }
        } else {
            listener = null;
            loaderManager = m;
            callback = cb;
        }
    }

    /**
     * Resolves to the Fragment and LoadListener constructor with a null listener, which is enough
     * because the BaseScreenFragment branch ignores cb.
     */
    public AbstractApiLoader(BaseScreenFragment f) {
        this(f, null);
    }

    public AbstractApiLoader(Fragment f, LoadListener cb) {
        this(f, null, cb);
    }

    public AbstractApiLoader(LoaderManager m, LoadListener cb) {
        this(null, m, cb);
    }

    /**
     * Marks the id as loading, then builds the loader from the subclass URL and parameters. The id
     * and args are captured so that the parser can hand them to decodeResult. When getUrl returns
     * null or an empty string, createLoader gives null instead of a loader.
     */
    @Override
    public Loader<ApiResult<HTTP_RESULT_DATA_TYPE>> onCreateLoader(final int id, final Bundle args) {

        DebugLog.logVerbose(AbstractApiLoader.class.getSimpleName(), "onCreateLoader");
        loadingStates.put(id, true);
        return self == null ? null :
                self.createLoader(
                    self.getContext(), self.getUrl(id), self.buildParams(id, args), new HttpRequestLoader.ResponseParser<HTTP_RESULT_DATA_TYPE>() {

                        /**
                         * レスポンスを処理する場合はここで行う
                         */
                        @Override
                        public HTTP_RESULT_DATA_TYPE parse(String result) {
                            DebugLog.logVerbose(AbstractApiLoader.class.getSimpleName(), "decode");
                            return self.decodeResult(id, args, result);
                        }
                    });
    }

    /**
     * API からの読み込みを終了した後に行う共通の処理を実装
     * ロード完了した ID を listener に通知する
     * デフォルトの処理では Loader を破棄
     * @param loader
     * @param data
     */
    public void handleLoadFinished(Loader<ApiResult<HTTP_RESULT_DATA_TYPE>> loader,
                                            ApiResult<HTTP_RESULT_DATA_TYPE> data) {
        DebugLog.logVerbose(AbstractApiLoader.class.getSimpleName(), "onLoadFinished");
        // Clearing the flag first keeps destroyLoaders from targeting a loader that is destroyed
        // right below.
        loadingStates.put(loader.getId(), false);
        if (loaderManager != null) {
            // ロード完了した ID の Loader を破棄
            loaderManager.destroyLoader(loader.getId());
        }
        // The result is stored before any notification so that a receiver can read it through
        // getResult inside its callback, as LyricsDetailLoader.onLoadDone does.
        if (results != null) {
            results.put(loader.getId(), data);
        }
        // The listener is checked first; onVisibilityEvent gets the id and false, the same flag
        // that onLoadDone receives as reset.
        if (listener != null) {
            listener.onVisibilityEvent(loader.getId(), false);
        } else
        if (callback != null) {
            callback.onLoadDone(loader.getId(), false);
        }
    }

    /**
     * Loader をリセットする際に行う共通の処理を実装
     * ロードが完了しなかった ID を listener に通知する
     * デフォルトの処理では ロード中の状態を解除し、 Loader自身も破棄
     * @param loader
     */
    @Override
    public void onLoaderReset(Loader<ApiResult<HTTP_RESULT_DATA_TYPE>> loader) {
        DebugLog.logVerbose(AbstractApiLoader.class.getSimpleName(), "onLoaderReset");
        // Unlike a finished load, a reset stores no result, so getResult keeps any earlier value
        // for this id.
        loadingStates.put(loader.getId(), false);
        if (loaderManager != null) {
            // 未実行のタスクをキャンセル
            loaderManager.destroyLoader(loader.getId());
        }
        if (listener != null) {
            listener.onVisibilityEvent(loader.getId(), true);
        } else
        if (callback != null) {
            callback.onLoadDone(loader.getId(), true);
        }
    }

    /**
     * Passes null args, so subclasses that build parameters from args receive null.
     */
    public boolean start(int loaderId) {
        return startLoader(loaderId, null);
    }

    /**
     * ロードを開始
     * @param id   識別子（ロード完了するなどの時を受け取りたい場合に独自で定義して利用）
     * @return
     */
    public boolean startLoader(final int id, Bundle args) {
        boolean ret = false;
        // Negative ids and a missing LoaderManager are rejected with false. restartLoader discards
        // any existing loader with the same id, so repeated calls restart the load rather than
        // queue another one.
        if ((loaderManager != null) && (id >= 0)) {
            loaderManager.restartLoader(id, args, this);
            loadingStates.put(id, false);
            requestedIds.add(id);
            ret = true;
        }
        return ret;
    }

    /**
     * 実行中のすべての Loader を destroy
     */
    public void destroyLoaders() {
        // Walks every requested id, duplicates included, and destroys only those still flagged as
        // loading; finished ones were already destroyed in handleLoadFinished.
        if ((loaderManager != null) &&
                (requestedIds != null) && (requestedIds.size() != 0) &&
                (loadingStates != null) && (loadingStates.size() != 0))
        {
            for (Integer id : requestedIds) {
                if ((id != null) && (id >= 0)) {
                    Boolean state = loadingStates.get(id);
                    if ((state != null) && state) {
                        loaderManager.destroyLoader(id);
                    }
                }
            }
        }
    }

    /**
     * ロードした結果を取得
     * @param loaderId
     * @return
     */
    public ApiResult<HTTP_RESULT_DATA_TYPE> getResult(int loaderId) {
        // Returns null for a negative id, before any result has arrived, or for an id that was
        // never loaded.
        return ((results != null) && (results.size() > 0) && (loaderId >= 0)) ?
                results.get(loaderId) : null;
    }


    /**
     * @return Loader を実行したフラグメント
     */
    protected BaseScreenFragment getListener() {
        return listener;
    }

    /**
     * 指定されたパラメータを使って API にリクエストするための Loader を作成
     * @param context
     * @param urlStr
     * @param params
     * @return
     */
    protected Loader<ApiResult<HTTP_RESULT_DATA_TYPE>> createLoader(
            Context context, String urlStr, List<HttpParam> params,
            HttpRequestLoader.ResponseParser<HTTP_RESULT_DATA_TYPE> responseParser) {
        // Returns null unless a context, a non-empty URL and a parser are all present; subclasses
        // override this to build a different loader type.
        return ((context != null) && (urlStr != null) && !urlStr.isEmpty() && (responseParser != null)) ?
                new HttpRequestLoader<HTTP_RESULT_DATA_TYPE>(context, urlStr, params, responseParser) : null;
    }
}

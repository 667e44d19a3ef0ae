/*
 * Fetches content details (loader id 0) and lyrics (id 1) for a song through an inner ApiLoader
 * that returns each raw response body as a string. This class registers itself as that loader's
 * LoadListener, so onLoadDone runs after every finish or reset and collects successful bodies into
 * a LoadStatus. createResult must be called before loadData, because bodies are stored, and
 * onResult reached on success, only while loadedData exists. A non-200 status discards the
 * collected data, cancels running loaders, hides the player's progress indicator, shows the server
 * message and reports error code -3.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.LoadStatus;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.ApiResult;

public class LyricsDetailLoader
        extends ContextHelper
        implements AbstractApiLoader.LoadListener {

    public interface LyricsDetailCallback {
        void onResult(LoadStatus result);
        void onError(int errCode);
    }
    /**
     * 排他制御用ロックオブジェクト
     */
    final private Object lock = new Object();

    private final LyricsDetailCallback callback;
    private final ApiLoader<String> loader;
    /**
     * Used only to find a parent LyricsPlayerFragment whose progress indicator is hidden on error;
     * it is null when the two-argument constructor is used.
     */
    private final Fragment fragment;

    /**
     * Loaderが読み込んだデータ
     */
    private LoadStatus loadedData = null;

    public LyricsDetailLoader(LoaderManager m, LyricsDetailCallback cb) {
        this(null,m,cb);
    }

    public LyricsDetailLoader(Fragment f, LoaderManager m, LyricsDetailCallback cb) {
        this.fragment = f;
        this.callback = cb;
        // Built with the LoaderManager constructor, so AbstractApiLoader keeps m and uses this
        // object as its callback.
        this.loader = new ApiLoader<String>(m, this) {
            @Override
            public String decodeResult(int loaderId, Bundle args, String result) {
                return decodeResponse(loaderId, args, result);
            }

            @Override
            public String getUrl(int id) {
                String ret = null;
                switch (id) {
                    case 0: { // コンテンツ詳細
                        ret = ApiUrls.getProxyUrl() + super.getString(R.string.api_url_contents_detail);
                        break;
                    }
                    case 1: { // 歌詞
                        ret = ApiUrls.getProxyUrl() + super.getString(R.string.api_url_lyric);
                        break;
                    }
                }
                return ret;
            }

            @Override
            public List<HttpParam> buildParams(int id, Bundle args) {
                List<HttpParam> params = null;
                // Both ids need args holding a non-negative KEY_ARGUMENT_LYRICS_ID; otherwise null
                // is returned in place of a parameter list.
                if (args != null) {
                    switch (id) {
                        case 0: {
                            params = new ArrayList<>();
                            params.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
                            params.add(new TextParam(super.getString(R.string.api_request_key_contents_detail_kind), "selSongNo"));
                            long song_no = args.getLong("KEY_ARGUMENT_LYRICS_ID", -1);
                            if (song_no >= 0) {
                                params.add(new TextParam(super.getString(R.string.api_request_key_contents_detail_sel_song_no), song_no));
                                params.add(new TextParam(super.getString(R.string.api_request_key_contents_detail_interaction_flg), "1"));
                                params.add(new TextParam(super.getString(R.string.api_request_key_contents_detail_pre), String.valueOf(AppPreferences.getDebugFutureService(super.getContext()))));
                            } else {
                                params = null;
                            }
                            break;
                        }
                        case 1: {
                            params = new ArrayList<>();
                            params.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
                            params.add(new TextParam(super.getString(R.string.api_request_key_lyric_kind), "selSongNo"));
                            long song_no = args.getLong("KEY_ARGUMENT_LYRICS_ID", -1);
                            if (song_no >= 0) {
                                params.add(new TextParam(super.getString(R.string.api_request_key_lyric_sel_song_no), song_no));
                                params.add(new TextParam(super.getString(R.string.api_request_key_lyric_pre), String.valueOf(AppPreferences.getDebugFutureService(super.getContext()))));
                            } else {
                                params = null;
                            }
                            break;
                        }
                    }
                }
                return params;
            }

            // Returns the body unchanged, so getResult yields the raw response text.
            public String decodeResponse(int loaderId, Bundle args, String result) {
                return result;
            }
        };
    }



    @Override // AbstractApiLoader.LoadListener
    public void onLoadDone(int loaderId, boolean reset) {
        // A reset is handled first: it drops the collected data and returns without calling
        // onResult.
        synchronized (lock) {
            if (reset) {
                // ロード処理中のデータリストを破棄
                if (loadedData != null) {
                    loadedData.reset();
                    loadedData = null;
                }
                return;
            }

            // リクエストに成功した場合のみバッファ
            ApiResult<String> r = null;
            switch (loaderId) {
                case 0:
                case 1: {
                    if (loader != null) {
                        r = loader.getResult(loaderId);
                    }
                    break;
                }
            }
            // When a result exists, success stores its body under the id and failure tears
            // everything down. When no result exists, collected data is discarded and onResult is
            // then called with null.
            if (r != null) {
                if (r.getStatusCode() == 200) {
                    if (loadedData != null) {
                        loadedData.put(loaderId, r.getBody());
                    }
                } else {
                    // ステータスコードがエラーの場合は全て破棄してエラー報告
                    if (loadedData != null) {
                        loadedData.reset();
                        loadedData = null;
                    }
                    // ロードキャンセル
                    cancelLoaders();
                    // ローディングアイコンを非表示にする
                    if (fragment != null) {
                        Fragment tf = fragment.getParentFragment();
                        if ((tf != null) && (tf instanceof LyricsPlayerFragment)) {
                            ((LyricsPlayerFragment)tf).setProgressVisible(false);
                        }
                    }
                    // エラー通知
                    String msg = r.getMessage();
                    if ((msg != null) && !msg.isEmpty()) {
                        Toast.makeText(super.getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                    // エラーコードを通知
                    if (callback != null) {
                        // -3 is the fixed code this class reports for any non-200 status.
                        callback.onError(-3);
                    }
                }
                // After an error loadedData is null here, so this return also keeps onResult from
                // firing; on success it waits until LoadStatus reports ready.
                if ((loadedData == null) || !loadedData.isReady()) {
                    return; // リクエストが実行中の場合は完了を待つ
                }
            } else {
                // 何らかのエラーが発生した場合は読み込んだ項目をすべて破棄
                if (loadedData != null) {
                    loadedData.reset();
                    loadedData = null;
                }
            }
        }
        // Runs after leaving the lock and reads loadedData at that point.
        if (callback != null) {
            callback.onResult(loadedData);
        }
    }


    /**
     * Call before loadData; it starts a fresh LoadStatus for onLoadDone to fill.
     */
    public void createResult() {
        loadedData = new LoadStatus();
    }


    public void cancelLoaders() {
        if (loader != null) {
            loader.destroyLoaders();
        }
    }

    /**
     * Requires that createResult has run, because loadedData is dereferenced without a null check.
     */
    public void releaseResult() {
        loadedData.reset();
        loadedData = null;
    }

    /**
     * 歌詞詳細情報の読み込みを開始
     * @param loaderId
     * @param args
     */
    public boolean loadData(int loaderId, Bundle args) {
        // Only ids 0 and 1 are accepted; the result is false for any other id or when the inner
        // startLoader rejects the request.
        boolean ret = false;
        switch(loaderId) {
            case 0:
            case 1: {
                if (loader != null) {
                    ret = loader.startLoader(loaderId, args);
                }
                break;
            }
        }
        return ret;
    }


}

/*
 * Loads a Drawable from a URL through BaseLoader, using UrlDrawableLoader as the Loader, and
 * forwards the result to a DrawableCallback.
 */
package jp.co.renbezo.jml.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import jp.co.renbezo.jml.image.UrlDrawableLoader;

/**
 * Drawableをロードするローダーのクラス.<BR>
 */
public class DrawableLoader extends BaseLoader<Drawable> {
    public DrawableLoader(final Fragment fragment) {
        super(fragment.getContext(), fragment.getLoaderManager());
    }

    /**
     * Drawableロード結果を処理するコールバック
     */
    public interface DrawableCallback {
        /**
         * ロード終了時に呼び出される.
         * @param url
         * @param drawable
         */
        void onLoaded(String url, Drawable drawable);
    }

    /**
     * ローダマネージャにローダを登録する.<BR>
     * @param id
     * @param url 取得するDrawableのURL
     * @param callback Drawableを受け取るコールバック
     */
    public void load(final int id, final String url, final DrawableCallback callback) {
        // The base refuses to start when terms need acceptance, there is no network, the ID is
        // negative or the URL is empty. In that case the callback runs at once with a null
        // drawable, so a refused load is still reported to the caller.
        if (!super.load(id, url, new ResultCallback<Drawable>() {
            @Override
            public void onLoaded(final String url, final Drawable result) {
                callback.onLoaded(url, result);
            }
        })) {
            callback.onLoaded(url, null);
        }
    }

    @Override
    protected Loader<Drawable> createLoader(final Context context, int id, final String url, final Bundle args) {
        return new UrlDrawableLoader(context, url);
    }
}

/*
 * Background image loader: subclasses supply loadObject for the key, and loadInBackground casts
 * its result to Drawable.
 */
package jp.co.renbezo.jml.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.AsyncTaskLoader;

/**
 * <p>キーから画像を読み込むローダーの基底クラス</p>
 */
public abstract class ImageLoaderBase extends AsyncTaskLoader<Drawable> {

    /** 読み込む画像のキー */
    private final String key;

    public ImageLoaderBase(Context context, String key) {
        super(context);
        this.key = key;
    }

    /**
     * キーから画像を読み込む
     */
    public abstract Object loadObject(String key);

    @Override
    public Drawable loadInBackground() {
        // A non-Drawable result throws ClassCastException; null passes through unchanged.
        return (Drawable) loadObject(key);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start loads again.
        forceLoad();
    }
}

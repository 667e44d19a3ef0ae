/*
 * Turns an image URL into a Drawable, falling back to the no_image resource when the URL is empty,
 * malformed or cannot be opened. loadObject is the entry point called with a key and delegates to
 * loadDrawable, which checks the string and hands a parsed URL to readDrawable for the network
 * read. The constructor passes the context and key to ImageLoaderBase and logs the key.
 */
package jp.co.renbezo.jml.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.ResourceUtil;

/**
 * <p>URLから画像を読み込むローダー</p>
 * 
 */
public class UrlDrawableLoader extends ImageLoaderBase {

    @Override
    public Object loadObject(final String key) {
        return loadDrawable(key);
    }
    

    public UrlDrawableLoader(Context context, String key) {
        super(context, key);

        DebugLog.logDebug(this.getClass().getSimpleName(), "画像URL : " + key);
    }

    /**
     * <p>画像を読み込む</p>
     * 
     * @param url 画像URL
     * @return 読み込んだ画像データ ※エラーが発生した場合はno_image画像
     */
    public Drawable loadDrawable(String url) {

        Drawable drawable = null;

        // A null url throws NullPointerException here; an empty string goes straight to no_image
        // without touching the network.
        if (url.isEmpty() == true) {
            /** 画像URLが空文字の場合、no_image画像を返却 */
            drawable = ResourceUtil.getDrawable(R.drawable.no_image);
        } else {
            try {
                /** 画像URLから画像を読み込む */
                drawable = readDrawable(new URL(url));
            } catch (MalformedURLException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();

                // A string that is not a valid URL gets the same no_image result as an empty one.
                drawable = ResourceUtil.getDrawable(R.drawable.no_image);
            }
        }
        
        return drawable;
    }

    /**
     * <p>URLから画像を読み込む</p>
     * 
     * @param url 画像URL
     * @return 読み込んだ画像
     */
    private Drawable readDrawable(URL url) {

        // If the stream opens but does not decode, createFromStream's null is returned as it is,
        // not replaced by no_image.
        Drawable drawable = null;

        InputStream input = null;

        try {
            /** 通信を行うので例外対策 */
            try {
                // openStream reads from the network, so this method has to run off the UI thread.
                input = url.openStream();

                /** URLから画像を作成 */
                drawable = Drawable.createFromStream(input, "");
            } catch (IOException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();

                drawable = ResourceUtil.getDrawable(R.drawable.no_image);
            }
        } finally {
            /**
             * 最後にクローズ処理
             */
            if (input != null) {
                try {
                    input.close();
                    
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), e.getMessage());
                    e.printStackTrace();
                    
                }
            }
        }

        return drawable;
    }
}

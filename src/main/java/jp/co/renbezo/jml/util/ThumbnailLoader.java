/*
 * Downloads an image from a URL string on a background thread and delivers it as a Drawable.
 * loadInBackground goes through loadDrawable to downloadImage, and a bad URL or an I/O failure is
 * logged and yields null instead of throwing. onStartLoading always forces a fresh download,
 * because no earlier result is kept.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ThumbnailLoader extends AsyncTaskLoader<Drawable> {

    private String url = null;

    public ThumbnailLoader(Context context, String url) {
        super(context);
        DebugLog.logVerbose(getClass().getSimpleName(), "ThumbnailLoader url:"
                + url);
        this.url = url;
    }

    public Drawable loadDrawable() {
        DebugLog.logVerbose(getClass().getSimpleName(),
                "loadInBackground url:" + url);
        Drawable execResult = null;
        URL imgUrl = null;

        try {
            // A string that does not parse as a URL lands in the catch below, and the method
            // returns null.
            imgUrl = new URL(url);
            execResult = downloadImage(imgUrl);
        } catch (MalformedURLException unused) {
            DebugLog.logError(getClass().getSimpleName(), unused.toString());
        }

        return execResult;
    }

    @Override
    public Drawable loadInBackground() {
        return loadDrawable();
    }

    private Drawable downloadImage(URL url) {
        DebugLog.logVerbose(getClass().getSimpleName(), "downloadImage url:"
                + url);
        InputStream iStream = null;
        Drawable result = null;
        try {
            if (url != null) {
                iStream = url.openStream();
                // Whatever createFromStream returns is passed through, and the stream is closed in
                // the finally block whether decoding succeeds or throws.
                result = Drawable.createFromStream(iStream, "");
            }

        } catch (IOException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException unused) {
                    DebugLog.logError(getClass().getSimpleName(),
                            unused.toString());
                }
            }
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Calls onStopLoading after the base reset so that a download still running is cancelled
        // as well.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
}

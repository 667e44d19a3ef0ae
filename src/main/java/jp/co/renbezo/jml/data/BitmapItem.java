/*
 * ImageItem variant that exposes its image as a Bitmap. getBitmap returns null whenever the stored
 * Drawable is not a BitmapDrawable, which includes a null Drawable. The inherited getImage is
 * marked deprecated in favour of getBitmap.
 */
package jp.co.renbezo.jml.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapItem extends ImageItem {

    public BitmapItem(final String url, final Drawable image) {
        super(url, image);
    }

    public Bitmap getBitmap() {
        Drawable image = super.getImage();
        Bitmap bitmap = null;
        if (image instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) image).getBitmap();
        }
        return bitmap;
    }

    @Deprecated
    @Override
    public Drawable getImage() {
        return super.getImage();
    }

}

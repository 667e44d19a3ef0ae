/*
 * Decodes images from a byte array, an app resource or a file at a reduced sample size so that
 * they fit a requested size, or a size based on the screen when the request is very small. Each
 * public method works in three steps. First it decodes only the bounds into a
 * BitmapFactory.Options. Then it passes those bounds to calculateInSampleSize. Finally it decodes
 * again with the sample size that method returns. Only the file path also reads the EXIF
 * orientation through readExifRotation and rotates the decoded bitmap to match it.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.IOException;

public class BitmapUtils {
    private static final String logTag = BitmapUtils.class.getSimpleName();
    /**
     * If either requested dimension is below this many pixels, calculateInSampleSize ignores the
     * request and sizes the image against the screen instead.
     */
    private static final int MIN_IMAGE_LENGTH = 50;


    public static Bitmap decodeByteArrayScaled(Context context, byte[] data, int offset, int length, int imageHeight, int imageWidth) {
        final BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this first decode only fills outWidth and outHeight in the
        // options. The second decode, after the flag is cleared, produces the pixels. Unlike
        // decodeFileScaled, this method applies no EXIF rotation.
        bitmapOption.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, bitmapOption);

        // スケーリングの計算
        bitmapOption.inSampleSize = calculateInSampleSize(context, bitmapOption, imageHeight, imageWidth);

        bitmapOption.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, offset, length, bitmapOption);
    }

    /**
     * 指定した解像度以下になるようにリサンプルされたBitmapを返却します.
     * @param context
     * @param resId
     * @param imageHeight 目標とする高さ
     * @param imageWidth 目標とする幅
     * @return Bitmap
     */
    public static Bitmap decodeResourceScaled(Context context, int resId, int imageHeight, int imageWidth) {
        // スケーリングの計算
        final BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        // The same Options object carries the measured bounds into calculateInSampleSize and then
        // carries the sample size into the real decode, so both decodes must read the same
        // resource.
        bitmapOption.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, bitmapOption);

        // スケーリングの計算
        bitmapOption.inSampleSize = calculateInSampleSize(context, bitmapOption, imageHeight, imageWidth);

        bitmapOption.inJustDecodeBounds = false;
        // BitmapFactoryの引数をオプションを追加する
        return BitmapFactory.decodeResource(context.getResources(), resId, bitmapOption);
    }

    /**
     * 指定した解像度以下になるようにリサンプルされたBitmapを返却します.
     * @param context
     * @param filePath
     * @param imageHeight 目標とする高さ
     * @param imageWidth 目標とする幅
     * @return Bitmap
     */
    public static Bitmap decodeFileScaled(Context context, String filePath, int imageHeight, int imageWidth) {
        // スケーリングの計算
        final BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        bitmapOption.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bitmapOption);

        // スケーリングの計算
        bitmapOption.inSampleSize = calculateInSampleSize(context, bitmapOption, imageHeight, imageWidth);

        bitmapOption.inJustDecodeBounds = false;
        DebugLog.logVerbose(logTag,"bitmapOption inSampleSize[" + bitmapOption.inSampleSize + "]");

        // BitmapFactoryの引数をオプションを追加する
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bitmapOption);

        // The rotation is read after decoding, from the same path. A non-zero angle replaces the
        // decoded bitmap with a rotated one, so a 90 or 270 degree result has its width and height
        // swapped. If decoding failed, bitmap stays null and null is returned.
        int orientation = readExifRotation(filePath);
        if (orientation != 0) {
            if (bitmap != null) {
                // 回転用のMatrixを作成
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                // Bitmapを回転させる
                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                DebugLog.logVerbose(logTag, "bitmap height[" + imageHeight + "] width[" + w + "]");

                // Passing true as the filter argument smooths the rotated pixels. The source is
                // recycled right after this call, so only bitmapRotate may be used from here on.
                final Bitmap bitmapRotate = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                // 回転前のBitmapを破棄
                bitmap.recycle();

                bitmap = bitmapRotate;
            }
        }

        return bitmap;
    }

    /**
     * 画像を丁度良いサイズに縮小するためのinSampleSizeを算出する
     * @param context
     * @param options
     * @param imageHeight
     * @param imageWidth
     * @return inSampleSize
     */
    private static int calculateInSampleSize(Context context, BitmapFactory.Options options, int imageHeight, int imageWidth) {
        // The method starts from the requested size. It swaps in the screen metrics when either
        // requested side is under MIN_IMAGE_LENGTH. It returns 1 unless the image is larger than
        // the target in at least one dimension.
        int imageReqHeight = imageHeight;
        int imageReqWidth = imageWidth;

        DebugLog.logVerbose(logTag, "calculateInSampleSize imageHeight["+imageHeight+"] imageWidth["+imageWidth+"] optionHeight["+ options.outHeight+"] optionWidth["+options.outWidth+"]");
        // 指定サイズが小さすぎる場合は画面サイズを基準にする
        if (MIN_IMAGE_LENGTH > imageHeight
         || MIN_IMAGE_LENGTH > imageWidth ) {
            // In landscape the target is the full screen. In portrait it is the full width and
            // half the height; for example, a 1080x1920 portrait screen gives a target 1080 wide
            // by 960 high.
            if( Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation ) {
                // ランドスケープ
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                imageReqWidth = metrics.widthPixels;
                imageReqHeight = metrics.heightPixels;
            } else {
                // ポートレート
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                imageReqWidth = metrics.widthPixels;
                imageReqHeight = metrics.heightPixels / 2;
            }
        }

        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;
        int inSampleSize = 1;

        // When either side exceeds the target, the factor comes only from the image's shorter
        // side: ceil(shorter side / matching target side). Example: a 4000x3000 image against a
        // 1080x960 target is wider than tall, so the factor is ceil(3000/960) = ceil(3.125) = 4.
        // Because the division is done in float and rounded up, any overshoot at all, such as a
        // ratio of 1.01, gives 2.
        if (originalHeight > imageReqHeight ||
            originalWidth > imageReqWidth) {

            //  SAMPLESIZE 算出用縦、横の長い方
            int sampleLength;

            // 横が長いとき
            if(originalWidth > originalHeight) {
                sampleLength = (int)Math.ceil((float)originalHeight/(float)imageReqHeight);
                // 縦が長い or 縦横が同じとき
            }else {
                sampleLength = (int)Math.ceil((float)originalWidth/(float)imageReqWidth);
            }
            inSampleSize = sampleLength;
        }

        DebugLog.logVerbose(logTag, "calculateInSampleSize inSampleSize[" + inSampleSize + "]");
        return inSampleSize;
    }

    /**
     * 画像の回転情報を取得
     * @param filePath
     * @return 回転角度（0,90,180,270のいずれか）
     */
    private static int readExifRotation(String filePath) {
        // Maps the EXIF orientation tag to a rotation angle. Any other tag value, including
        // mirrored orientations and a missing tag (ORIENTATION_UNDEFINED), gives 0, and the bitmap
        // is then left as decoded.
        int orientation = 0;
        try {
            // ファイルからExif情報を取得
            ExifInterface exifInterface = new ExifInterface(filePath);
            int attribute = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (attribute) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // 90度回転(右方向へ)
                    orientation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    // 180度回転
                    orientation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    // 270度回転(左方向へ)
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
            }

            // 回転がある場合はExif情報を保存し直す
            if (orientation != 0) {
                // saveAttributes writes to the file at filePath. If the file cannot be written,
                // this raises IOException, the method returns 0 and the image stays unrotated.
                exifInterface.saveAttributes();
            }
        } catch (IOException e) {
            e.printStackTrace();
            orientation = 0;
        }

        return orientation;
    }

}

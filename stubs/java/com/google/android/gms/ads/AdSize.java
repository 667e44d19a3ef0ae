// Stand-in for the Google Mobile Ads AdSize (Play services ads are not available here).
package com.google.android.gms.ads;

/**
 * No getters here, unlike the real AdSize's getWidth and getHeight.
 */
public final class AdSize {
    /** 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

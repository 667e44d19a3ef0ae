// Stand-in for the Google Mobile Ads AdListener (Play services ads are not available here).
package com.google.android.gms.ads;

/**
 * Only two callbacks here; the real AdListener also has onAdOpened and onAdClosed.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

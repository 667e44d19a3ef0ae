// Stand-in for Google Analytics v4 (Play services analytics are not available here).
// Keeps the opt-out / dry-run / dispatch settings; trackers it makes keep the hits they are sent
// while neither opt-out nor dry run is set, and drop them otherwise. Nothing leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private boolean appOptOut;
    private boolean dryRun;
    private int localDispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // Only stored; the real GoogleAnalytics uses it to schedule hit dispatch.
        localDispatchPeriod = seconds;
    }

    /** 設定XMLのリソースIDからトラッカーを作る. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    boolean isSending() {
        return !appOptOut && !dryRun;
    }
}

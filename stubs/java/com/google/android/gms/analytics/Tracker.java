// Stand-in for the Google Analytics v4 Tracker (Play services analytics are not available here).
// Keeps each hit it is sent while its GoogleAnalytics neither opts out nor dry-runs.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final int configResId;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public synchronized void send(Map<String, String> hit) {
        if (analytics.isSending()) {
            // Unlike the real tracker, nothing here is ever dispatched over the network.
            hits.add(new HashMap<>(hit));
        }
    }
}

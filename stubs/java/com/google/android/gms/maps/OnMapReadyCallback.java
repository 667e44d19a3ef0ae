// Stand-in for the Google Maps Android API (Play services maps are not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}

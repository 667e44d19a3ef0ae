// Stand-in for the Google Maps Android API (Play services maps are not available here).
// A camera move: a new target, a new zoom, or both.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** このカメラ移動を position に当てた結果. */
    CameraPosition applyTo(CameraPosition position) {
        return new CameraPosition(target != null ? target : position.target,
                Float.isNaN(zoom) ? position.zoom : zoom);
    }
}

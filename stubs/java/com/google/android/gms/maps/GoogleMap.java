// Stand-in for the Google Maps Android API (Play services maps are not available here).
// A map that keeps its markers and camera and draws nothing. moveCamera applies at once;
// animateCamera applies on the next main-loop turn (stopAnimation cancels one not yet applied).
// Either way the camera-change listener hears the new position on a later main-loop turn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private Runnable pendingAnimation;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        camera = update.applyTo(camera);
        notifyCameraChange(camera);
    }

    public void animateCamera(final CameraUpdate update) {
        stopAnimation();
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                pendingAnimation = null;
                camera = update.applyTo(camera);
                notifyCameraChange(camera);
            }
        };
        handler.post(pendingAnimation);
    }

    public void stopAnimation() {
        if (pendingAnimation != null) {
            handler.removeCallbacks(pendingAnimation);
            pendingAnimation = null;
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    private void notifyCameraChange(final CameraPosition position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = cameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(position);
                }
            }
        });
    }
}

// Stand-in for Google's map renderer (not rebuilt here): keeps the camera's target and the
// markers, and writes them as text in the fragment's plain map area.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final TextView mapArea;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;

    GoogleMap(TextView mapArea) {
        this.mapArea = mapArea;
    }

    public void clear() {
        markers.clear();
        show();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        show();
    }

    /** The plain map area draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    private void show() {
        StringBuilder text = new StringBuilder("camera " + cameraTarget);
        for (Marker marker : markers) {
            text.append("\nmarker ").append(marker.describe(mapArea.getResources()));
        }
        mapArea.setText(text);
    }
}

// Stand-in for Google's map renderer (not rebuilt here): its view is a plain map area where the
// GoogleMap stand-in writes its camera and markers.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain TextView stands in for the map here, unlike the real fragment, which shows a
        // rendered Google map.
        TextView mapArea = new TextView(inflater.getContext());
        mapArea.setBackgroundColor(Color.rgb(200, 230, 201));
        mapArea.setTextColor(Color.rgb(33, 33, 33));
        map = new GoogleMap(mapArea);
        return mapArea;
    }

    /** Hands the map to the callback later on the main thread, once the view exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                } else {
                    getMapAsync(callback);
                }
            }
        });
    }
}

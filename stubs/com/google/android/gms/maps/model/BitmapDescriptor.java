// Stand-in for Google's map renderer (not rebuilt here): a marker's icon, kept as its resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

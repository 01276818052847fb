// Stand-in for Google's map renderer (not rebuilt here): a marker on the plain map area.
package com.google.android.gms.maps.model;

import android.content.res.Resources;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    /** The position, the icon (the default pin when none is given) and the anchor, as text. */
    public String describe(Resources resources) {
        String icon = options.icon == null ? "pin" : resources.getResourceEntryName(options.icon.resourceId);
        return options.position + " " + icon + " anchor " + options.anchorU + "," + options.anchorV;
    }
}

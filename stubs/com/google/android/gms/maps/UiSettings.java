// Stand-in for Google's map renderer (not rebuilt here): the plain map area has no toolbar.
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * Ignored here, unlike Google Maps, which shows or hides the toolbar.
     */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}

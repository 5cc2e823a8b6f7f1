// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps SDK). The stand-in
// map draws no controls and takes no gestures, so these settings change nothing.
package com.google.android.gms.maps;

/**
 * Unlike the real UiSettings, this stub has no getters, so settings can't be read back.
 */
public final class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}

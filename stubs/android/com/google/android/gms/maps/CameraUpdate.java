// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps SDK): a change
// of the camera, applied by the stand-in GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this change, from the current one, for a map whose padded view is area. */
    abstract CameraPosition apply(CameraPosition current, Rect area);
}

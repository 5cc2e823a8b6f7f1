// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps SDK):
// the image of a marker, drawn by the stand-in map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /**
     * The Bitmap itself, which the real class never exposes.
     */
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

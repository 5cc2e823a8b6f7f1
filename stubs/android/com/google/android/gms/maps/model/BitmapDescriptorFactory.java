// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services
// maps SDK).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no maps initialization here, while the real factory throws until the maps SDK is
     * initialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}

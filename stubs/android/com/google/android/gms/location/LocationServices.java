// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location).
// The fused location provider lives in the Play services app; the stand-in client reads Android's
// LocationManager instead.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}

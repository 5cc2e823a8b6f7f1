// Stand-in for com.google.android.gms.location.SettingsClient (Google Play services location). The
// code reads no outcome of the check, and the stand-in location needs no settings change.
package com.google.android.gms.location;

public class SettingsClient {

    SettingsClient() {
    }

    /**
     * Returns no Task, unlike the library.
     */
    public void checkLocationSettings(LocationSettingsRequest request) {
    }
}

// Stand-in for com.google.android.gms.location.LocationAvailability (Google Play services
// location); the stand-in client sends none.
package com.google.android.gms.location;

public final class LocationAvailability {

    private LocationAvailability() {
    }
}

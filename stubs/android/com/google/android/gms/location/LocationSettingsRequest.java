// Stand-in for com.google.android.gms.location.LocationSettingsRequest (Google Play services
// location).
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        /**
         * The request is dropped; the built request holds nothing.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

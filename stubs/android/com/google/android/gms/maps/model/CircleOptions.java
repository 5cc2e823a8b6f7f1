// Stand-in for com.google.android.gms.maps.model.CircleOptions (Google Play services maps SDK).
package com.google.android.gms.maps.model;

public final class CircleOptions extends ShapeOptions<CircleOptions> {

    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** The stand-in draws circles above polygons and polylines (where a z-index of 1 puts them). */
    public CircleOptions zIndex(float zIndex) {
        return this;
    }
}

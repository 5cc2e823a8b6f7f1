// Stand-in for com.google.android.gms.maps.model.Circle (Google Play services maps SDK): keeps what
// the code sets; the stand-in GoogleMap draws it.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/**
 * Unlike the real Circle, center and radius can't be changed once added.
 */
public final class Circle extends FilledShape {

    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options, List<Circle> owner, View view) {
        super(options, owner, view);
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }
}

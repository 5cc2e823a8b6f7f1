// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps SDK): keeps what
// the code sets; the stand-in GoogleMap draws it.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends MapObject {

    /**
     * Points, width and colour are fixed here, unlike the real Polyline, which has setters.
     */
    private final List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(PolylineOptions options, List<Polyline> owner, View view) {
        super(owner, view);
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}

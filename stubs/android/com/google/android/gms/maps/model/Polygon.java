// Stand-in for com.google.android.gms.maps.model.Polygon (Google Play services maps SDK): keeps what
// the code sets; the stand-in GoogleMap draws it.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends FilledShape {

    private final List<LatLng> points;
    private boolean clickable;

    public Polygon(PolygonOptions options, List<Polygon> owner, View view) {
        super(options, owner, view);
        // Points are fixed here, while the real Polygon can change them through setPoints.
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }
}

// Stand-in for the Google Play services maps SDK (com.google.android.gms.maps.model): the outline
// and fill that Polygon and Circle share, as the stand-in GoogleMap draws them.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public abstract class FilledShape extends MapObject {

    /**
     * Fixed once added, though the real Polygon and Circle also have setters for these.
     */
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;

    FilledShape(ShapeOptions<?> options, List<? extends MapObject> owner, View view) {
        super(owner, view);
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        fillColor = options.fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }
}

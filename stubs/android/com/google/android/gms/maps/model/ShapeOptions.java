// Stand-in for the Google Play services maps SDK (com.google.android.gms.maps.model): the outline
// and fill settings that PolygonOptions and CircleOptions share.
package com.google.android.gms.maps.model;

public abstract class ShapeOptions<T extends ShapeOptions<T>> {

    int strokeColor = 0xff000000;
    float strokeWidth = 10;
    int fillColor;

    ShapeOptions() {
    }

    public T strokeColor(int color) {
        strokeColor = color;
        return self();
    }

    public T strokeWidth(float width) {
        strokeWidth = width;
        return self();
    }

    public T fillColor(int color) {
        fillColor = color;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}

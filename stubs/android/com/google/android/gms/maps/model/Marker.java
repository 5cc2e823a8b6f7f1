// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps SDK): keeps what
// the code sets; the stand-in GoogleMap draws it (icon or dot, and title).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

public final class Marker extends MapObject {

    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float anchorU, anchorV;
    private final boolean draggable;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        super(owner, view);
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    /** The icon's image, null for the default marker (drawn as a dot). */
    public Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        changed();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * Ignored here, though the real marker places its info window by this anchor.
     */
    public void setInfoWindowAnchor(float u, float v) {
    }

    /**
     * Leaves other markers still marked shown, while the real map shows only one info window at a
     * time.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        changed();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}

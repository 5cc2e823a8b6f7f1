// Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Play services maps SDK): keeps
// its provider. The stand-in map draws no tiles (the real renderer asks the provider
// for them from its own threads); a run can ask the provider itself through getTileProvider().
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class TileOverlay extends MapObject {

    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner, View view) {
        super(owner, view);
        tileProvider = options.tileProvider;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    /**
     * Ignored here, unlike the real overlay, which restacks by this value.
     */
    public void setZIndex(float zIndex) {
    }

    public void clearTileCache() {
    }
}

// Stand-in for com.google.android.gms.maps.model.TileProvider (Google Play services maps SDK).
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile getTile(int x, int y, int zoom);
}

/*
 * Map clustering item with a fixed position, a bitmap and a position string. Title and snippet are
 * always null.
 */
package fr.elnobex.naturapass.bean;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class DistribItem implements ClusterItem {
    private final LatLng mPosition;

    private final Bitmap bmp;

    private final String pos;

    public DistribItem(double lat, double lng, Bitmap bmp, String pos) {
        // LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so out-of-range
        // input is moved, not rejected.
        mPosition = new LatLng(lat, lng);

        this.bmp = bmp;

        this.pos = pos;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public String getPos() {
        return pos;
    }
}

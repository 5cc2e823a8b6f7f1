// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps SDK).
package com.google.android.gms.maps;

import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, Rect area) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return move(target, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return move(target, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return move(null, zoom);
    }

    /** Centres the bounds, at the highest zoom that shows them whole inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, Rect area) {
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                if (east < west)
                    east += 256;
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                LatLng center = Projection.fromWorld((west + east) / 2, (north + south) / 2);
                double fit = Math.min((area.width() - 2.0 * padding) / Math.max(east - west, 1e-9),
                        (area.height() - 2.0 * padding) / Math.max(south - north, 1e-9));
                // When the padded area leaves no room (fit 0 or less, as for a view not laid out
                // yet), the zoom stays, where the library throws IllegalStateException for a map
                // of size 0.
                float zoom = fit > 0 ? (float) (Math.log(fit) / Math.log(2)) : current.zoom;
                return new CameraPosition(center, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** target null or zoom NaN: that part of the camera stays. */
    private static CameraUpdate move(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, Rect area) {
                return new CameraPosition(target != null ? target : current.target,
                        Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
            }
        };
    }
}

// Stand-in for com.google.android.gms.maps.Projection (Google Play services maps SDK): a plain
// Web-Mercator mapping (256 px world at zoom 0, no tilt or bearing) between the stand-in map's view
// and the earth, for the camera it had when asked.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double centerX, centerY, scale;
    private final int width, height;

    /** area: the part of the view the camera target is centred in (the view less its padding). */
    Projection(CameraPosition camera, Rect area, int width, int height) {
        scale = Math.pow(2, camera.zoom);
        centerX = worldX(camera.target.longitude) * scale - area.exactCenterX();
        centerY = worldY(camera.target.latitude) * scale - area.exactCenterY();
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) * scale - centerX),
                (int) Math.round(worldY(location.latitude) * scale - centerY));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld((point.x + centerX) / scale, (point.y + centerY) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, fromScreenLocation(new Point(width, height)),
                fromScreenLocation(new Point(0, 0)), farRight, new LatLngBounds(nearLeft, farRight));
    }

    /** Position on the 256 px world at zoom 0. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - y / 128)))), x / 256 * 360 - 180);
    }
}

/*
 * A marker item for the Google Maps clustering utility, with a position, id and picto fixed at
 * construction and a bitmap that can be replaced later. Publications serializes lists of
 * ShareUser, the type above.
 */
package fr.elnobex.naturapass.bean;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class SimpleItem implements ClusterItem {

    private final LatLng mPosition;

    private final String id;

    private Bitmap bitmap;

    private final String picto;

    /**
     * The position is built once from the coordinates; only the bitmap can change afterwards,
     * through setBitmap.
     */
    public SimpleItem(double lat, double lng, String id, Bitmap bitmp, String picto) {
        mPosition = new LatLng(lat, lng);
        this.id = id;
        this.bitmap = bitmp;
        this.picto = picto;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * Returns null title and snippet, so the clustering library gets no text for this item.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public String getId() {
        return id;
    }

    public String getPicto() {
        return picto;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

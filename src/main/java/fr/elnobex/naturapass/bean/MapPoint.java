/*
 * A mutable latitude/longitude pair of doubles; both default to 0.0, so an unset point sits at
 * 0,0.
 */
package fr.elnobex.naturapass.bean;

/**
 * One latitude/longitude point of a shape's geometry.
 */
public class MapPoint {

    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}

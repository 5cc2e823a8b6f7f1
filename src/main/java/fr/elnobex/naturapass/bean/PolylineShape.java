/*
 * A map polyline: the constructor tags the shape with Shape.TYPE_POLYLINE and paths holds its
 * points.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class PolylineShape extends Shape {

    /**
     * Null until setPaths is called; the list is stored by reference.
     */
    private ArrayList<MapPoint> paths;

    public PolylineShape() {
        this.setType(Shape.TYPE_POLYLINE);
    }

    public ArrayList<MapPoint> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<MapPoint> paths) {
        this.paths = paths;
    }
}

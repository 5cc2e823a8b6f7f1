/*
 * A map polygon: the constructor tags the shape with Shape.TYPE_POLYGON and paths holds its
 * points.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class PolygonShape extends Shape {

    /**
     * Null until setPaths is called; the list is stored by reference.
     */
    private ArrayList<MapPoint> paths;

    public PolygonShape() {
        this.setType(Shape.TYPE_POLYGON);
    }

    public ArrayList<MapPoint> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<MapPoint> paths) {
        this.paths = paths;
    }

}

/*
 * A Shape whose constructor marks it as a rectangle and which keeps its outline as map points set
 * after construction.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class RectangleShape extends Shape {

    private ArrayList<MapPoint> bounds;

    public RectangleShape() {
        super();
        setType(Shape.TYPE_RECTANGLE);
    }

    public ArrayList<MapPoint> getBounds() {
        return bounds;
    }

    public void setBounds(ArrayList<MapPoint> bounds) {
        this.bounds = bounds;
    }

}

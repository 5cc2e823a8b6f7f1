/*
 * A map shape made of one centre point and a radius, on top of the type that Shape holds.
 */
package fr.elnobex.naturapass.bean;

/**
 * The type is fixed to TYPE_CIRCLE in the constructor. center starts as null until it is set.
 */
public class CircleShape extends Shape {

    private MapPoint center;
    /**
     * The radius stays 0.0 until setRadius is called.
     */
    private double radius;

    public CircleShape() {
        setType(Shape.TYPE_CIRCLE);
    }

    public MapPoint getCenter() {
        return center;
    }

    public void setCenter(MapPoint center) {
        this.center = center;
    }

    /**
     * Radius in metres, as the map's circle takes it.
     */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}

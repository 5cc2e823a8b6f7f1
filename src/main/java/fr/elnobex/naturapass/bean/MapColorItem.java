/*
 * Public-field holder for a map shape's text, color, share value and shape type, which starts as
 * an empty polygon.
 */
package fr.elnobex.naturapass.bean;

public class MapColorItem {

    public String title = "";
    public String description = "";
    public ColorItem colorItem = new ColorItem();
    public int share = 0;
    public String type = Shape.TYPE_POLYGON;
    public String userIds,huntIds,groupIds;
}

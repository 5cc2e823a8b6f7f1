/*
 * Serializable selectable colour entry; the colour defaults to "000000" and selection to false.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class ColorItem implements Serializable {
    public int id;

    public String name;

    public String color = "000000";

    public boolean selected = false;
}

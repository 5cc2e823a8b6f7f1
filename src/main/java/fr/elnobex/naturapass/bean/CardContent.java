/*
 * Serializable id and name entry with a selection flag. The flag starts false with either
 * constructor.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class CardContent implements Serializable {

    public int id;

    public String name;

    public boolean selected;

    public CardContent() {}

    public CardContent(int id, String name) {

        this.id = id;

        this.name = name;

    }
}

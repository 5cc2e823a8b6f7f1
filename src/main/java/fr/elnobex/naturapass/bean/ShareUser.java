/*
 * A serializable share target with id, name and a selection flag.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class ShareUser implements Serializable {
    public String id, name;
    public boolean selected;
}

/*
 * Serializable id with a text label.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class Group implements Serializable {

    public int id;

    public String text;
}

/*
 * A serializable id and name pair, carried in PublicationFavorite's receivers list.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class Receiver implements Serializable {
    public int id;
    public String name;
}

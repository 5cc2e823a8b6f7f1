/*
 * Serializable id and name, written into Dog's parcel with writeSerializable.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class BreedDog implements Serializable {

    public int id;

    public String name;
}

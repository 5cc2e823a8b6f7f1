/*
 * Serializable id and name pair, storable in Bundles or Parcels.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class Brand implements Serializable {

    public int id;

    public String name;
}

/*
 * Serializable country entry of a profile: id, name and an added value.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class ProfileCountry implements Serializable {
	public int id;
	public String name;
	public int added;
}

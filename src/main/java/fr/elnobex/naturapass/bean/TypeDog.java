/*
 * Serializable dog type record: a numeric id and a name, both public fields.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

public class TypeDog implements Serializable{
	public int id;
	public String name;
}

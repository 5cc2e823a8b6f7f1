/*
 * Lets entries in mixed lists report an integer type for choosing their view.
 */
package fr.elnobex.naturapass.bean;

public interface Item {

    public int getItemType();

}

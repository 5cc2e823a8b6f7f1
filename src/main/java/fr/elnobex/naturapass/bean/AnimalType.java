/*
 * Animal type with id, name, icon resource and card id. Note the constructor takes cardId before
 * icon, and cardId stays -1 otherwise.
 */
package fr.elnobex.naturapass.bean;

public class AnimalType {

    public int id;

    public String name;

    public int icon;

    public int cardId = -1;

    public AnimalType() {}

    public AnimalType(int id, String name, int cardId, int icon) {

        this.id = id;

        this.name = name;

        this.icon = icon;

        this.cardId = cardId;

    }
}

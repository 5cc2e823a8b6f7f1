/*
 * Groups a card's id and name with its list of label details.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class ObservationCard {

    public int id;
    public String name;
    public ArrayList<ObservationCardDetail> labels;

}

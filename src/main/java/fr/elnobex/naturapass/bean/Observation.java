/*
 * Describes one observation entry as a Serializable tree: childs nests further observations, and
 * the lists hold its trees, attachments, groups and receivers.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Observation implements Serializable {
    public int id;
    public String name;
    public int category_id;
    public ArrayList<Observation> childs;
    /**
     * Default icon used until a caller assigns another path.
     */
    public String iconPath = "assets://samples/img_your_ob2.png";
    /**
     * Starts at -1 until a caller sets a card.
     */
    public int cardId = -1;
    public int search;
    public int animalId = -1;
    public ArrayList<String> trees = new ArrayList<String>();
    /**
     * LinkedHashMap keeps attachments in insertion order when iterated.
     */
    public Map<String, String> attachments = new LinkedHashMap<String, String>();

    public boolean isSelected = false;
    public boolean everybody;

    /**
     * For Java serialization of a filled list to succeed, the element types must themselves be
     * Serializable.
     */
    public ArrayList<Group> listGroups = new ArrayList<Group>();
    public ArrayList<Receiver> listReceiver = new ArrayList<Receiver>();
}

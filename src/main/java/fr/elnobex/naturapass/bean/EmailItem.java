/*
 * Toggle entry pairing an int value with a label, inactive by default.
 */
package fr.elnobex.naturapass.bean;

public class EmailItem {

    /**
     * active state
     */
    public boolean active = false;

    public int val;

    public String label;
}

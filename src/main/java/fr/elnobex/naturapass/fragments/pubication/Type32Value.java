/*
 * Holds one option's name, which is fixed at construction, and a picked flag that starts false and
 * changes only through setIsSeleced.
 */
package fr.elnobex.naturapass.fragments.pubication;

/**
 * One option of a type 32 card field (several values picked with a token completion view): its
 * name, and whether it is picked already (then the suggestions leave it out).
 */
public class Type32Value {

    private final String name;
    private boolean isSeleced;

    public Type32Value(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSeleced() {
        return isSeleced;
    }

    public void setIsSeleced(boolean isSeleced) {
        this.isSeleced = isSeleced;
    }
}

/*
 * Holds one phone contact for the invitation list. The name, email and photo are fixed when the
 * object is built, and only the selection flag changes afterwards.
 */
package fr.elnobex.naturapass.bean;

import android.net.Uri;

/**
 * A contact of the phone offered for an email invitation; photo is the contact's picture, or
 * null.
 */
public class Person {

    private String name;
    private String email;
    private Uri photo;
    /**
     * Starts false, and only setSelected changes it.
     */
    private boolean selected;

    public Person(String name, String email, Uri photo) {
        this.name = name;
        this.email = email;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhoto() {
        return photo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

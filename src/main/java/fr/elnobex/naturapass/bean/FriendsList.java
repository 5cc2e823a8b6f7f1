/*
 * Holds one person for friend lists and conversation participants, as a plain mutable holder
 * filled through setters. It carries both first and last name and a full name, which are set
 * separately and not derived from each other here.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A friend or conversation participant. Serializable because Conversation, which holds its
 * participants in this type, is passed in a Bundle with putSerializable.
 */
public class FriendsList implements Serializable {

    private String id;
    private String firstName;
    private String lastName;
    private String fullname;
    private String profilepicture;
    private String userTag;
    /**
     * The mutual friend count has a setter but no getter.
     */
    private int mutualFriends;
    /**
     * The friendship flag is read through isfriendship() and written through setIsfriendship.
     */
    private boolean isfriendship;
    /**
     * The on-screen selection state is kept in the bean itself, so it is serialized along with the
     * person.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getProfilepicture() {
        return profilepicture;
    }

    public void setProfilepicture(String profilepicture) {
        this.profilepicture = profilepicture;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public void setMutualFriends(int mutualFriends) {
        this.mutualFriends = mutualFriends;
    }

    /**
     * The getter is named isfriendship, matching the field.
     */
    public boolean isfriendship() {
        return isfriendship;
    }

    public void setIsfriendship(boolean isfriendship) {
        this.isfriendship = isfriendship;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

/*
 * Holds one item that is either a publication or a discussion, as chosen by its int type, with its
 * author, content, creation date and attached observations. The constructor fills the public
 * fields. The linked Publications or Discussion object, the shared groups, hunts and users, and
 * the share name are attached afterwards through setters. The lists start empty, so their getters
 * return a usable list until a setter replaces it.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class MapItem {

    /**
     * Values for the type field; the constructor takes one of these, but nothing checks the int it
     * receives.
     */
    public static final  int TYPE_PUBLICATION = 0;
    public static final  int TYPE_DISCUSSION = 1;
    public ArrayList<Observation> observation = new ArrayList<Observation>();
    public String id;
    public String userName;
    public String profileImage;
    public String content;
    public String createDate;
    public int type = 0; // 0 == publications , 1 = discussions
    /**
     * Only one of publications and discussion is expected to be set, matching type; both stay null
     * until their setter runs.
     */
    private Publications publications;
    private Discussion discussion;
    /**
     * Starts empty so getGroupes works before setGroupes; the setter stores the given reference
     * rather than copying it, and the same holds for hunts and users.
     */
    private ArrayList<MesGroupItem> groupes = new ArrayList<MesGroupItem>();
    private ArrayList<MesLounges> hunts = new ArrayList<MesLounges>();
    private ArrayList<ShareUser> users = new ArrayList<ShareUser>();
    private String ShareName = "";
    public boolean isSelected = false;
    public int position = 0;

    public MapItem(String id, String userName, String profileImage, String content, String createDate, int type, boolean isSelected,ArrayList<Observation> observation) {
        this.id = id;
        this.userName = userName;
        this.profileImage = profileImage;
        this.content = content;
        this.createDate = createDate;
        this.type = type;
        this.isSelected = isSelected;
        // The argument replaces the empty default list, so passing null leaves observation null.
        this.observation = observation;
    }

    public Publications getPublications() {
        return publications;
    }

    public void setPublications(Publications publications) {
        this.publications = publications;
    }

    public Discussion getDiscussion() {
        return discussion;
    }

    public void setDiscussion(Discussion discussion) {
        this.discussion = discussion;
    }

    public ArrayList<MesGroupItem> getGroupes() {
        return groupes;
    }

    public void setGroupes(ArrayList<MesGroupItem> groupes) {
        this.groupes = groupes;
    }

    public ArrayList<MesLounges> getHunts() {
        return hunts;
    }

    public void setHunts(ArrayList<MesLounges> hunts) {
        this.hunts = hunts;
    }

    public ArrayList<ShareUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<ShareUser> users) {
        this.users = users;
    }

    /**
     * Returns the value stored by setShareName; the getter and setter names differ, and the value
     * starts as an empty string rather than null.
     */
    public String getShare() {
        return ShareName;
    }

    public void setShareName(String shareName) {
        this.ShareName = shareName;
    }
}

/*
 * Mutable record of one member of a hunt or group, filled field by field through its setters;
 * nothing is computed or checked. The private comment and the created and updated times can be set
 * but have no getter. isFriend and selected are two flags kept beside the subscription data.
 */
package fr.elnobex.naturapass.bean;

/**
 * A member of a hunt or group with their subscription: access 3 is an admin, participation -1
 * when the server gives none. Ids are kept as text.
 */
public class TousLesMembers {

    private String userId;
    private String userFullName;
    private String userTag;
    private String userPhoto;
    /**
     * 0 until setAccess is called, so a member never given an access level reads as 0, not as an
     * admin.
     */
    private int access;
    private String geolocation;
    /**
     * Like every int field, this starts at 0, so -1 appears only when setParticipation is called
     * with it.
     */
    private int participation;
    /**
     * Write-only: setPrivateComment fills it, but unlike publicComment no getter returns it.
     */
    private String privateComment;
    private String publicComment;
    private String created;
    private String updated;
    private boolean isFriend;
    /**
     * Starts false, and only setSelected changes it.
     */
    private boolean selected;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public int getParticipation() {
        return participation;
    }

    public void setParticipation(int participation) {
        this.participation = participation;
    }

    public void setPrivateComment(String privateComment) {
        this.privateComment = privateComment;
    }

    public String getPublicComment() {
        return publicComment;
    }

    public void setPublicComment(String publicComment) {
        this.publicComment = publicComment;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

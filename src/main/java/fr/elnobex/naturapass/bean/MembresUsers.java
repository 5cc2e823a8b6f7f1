/*
 * Getter-and-setter holder for one subscriber entry: a participation int, an access string,
 * created and updated strings, the subscriber's photo, tag, full name and id, public comments and
 * a geolocation flag. There is no constructor and no validation, so every value is whatever the
 * last setter, or code in the same package, stored.
 */
package fr.elnobex.naturapass.bean;

public class MembresUsers {

     /**
      * The fields are package-private, so classes in this package can write them without the
      * setters; until then they hold 0, null or false.
      */
     int participation;
     /**
      * Access is kept as a String here, unlike the int access codes of MesGroupItem.
      */
     String access;
     String created;
     String updated;
     String suscribersPhoto;
     String suscribersUserTag;
     String suscribersFullName;
     String suscribersId;
     String publicComments;
     boolean geolocation;

    public String getPublicComments() {
        return publicComments;
    }

    public void setPublicComments(String publicComments) {
        this.publicComments = publicComments;
    }

    public String getSuscribersId() {
        return suscribersId;
    }

    public void setSuscribersId(String suscribersId) {
        this.suscribersId = suscribersId;
    }

    public String getSuscribersFullName() {
        return suscribersFullName;
    }

    public void setSuscribersFullName(String suscribersFullName) {
        this.suscribersFullName = suscribersFullName;
    }

    public String getSuscribersUserTag() {
        return suscribersUserTag;
    }

    public void setSuscribersUserTag(String suscribersUserTag) {
        this.suscribersUserTag = suscribersUserTag;
    }

    public String getSuscribersPhoto() {
        return suscribersPhoto;
    }

    public void setSuscribersPhoto(String suscribersPhoto) {
        this.suscribersPhoto = suscribersPhoto;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    /**
     * Stays false when setGeolocation is never called.
     */
    public boolean isGeolocation() {
        return geolocation;
    }

    public void setGeolocation(boolean geolocation) {
        this.geolocation = geolocation;
    }

    public int getParticipation() {
        return participation;
    }

    public void setParticipation(int participation) {
        this.participation = participation;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}

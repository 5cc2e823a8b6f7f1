/*
 * Holds one subscriber of a lounge as plain text values with getters and setters. Every field,
 * including access, geolocation and participation, is kept as a String, so callers must convert it
 * themselves when they need a number or a flag.
 */
package fr.elnobex.naturapass.bean;

public class MesLoungesSubscribers {

    /**
     * Fields have no access modifier, so classes in this package can set them without the setters.
     */
    String subscriberId;
    String subscriberfirstName;
    String subscriberlastName;
    String subscriberuserTag;
    /**
     * Stored as text as received; no parsing or validation happens in this class.
     */
    String subscriberaccess ;
    String subscribergeoLocation ;
    String subscriberparticipation;
    /**
     * Created and updated times are kept as unparsed text.
     */
    String subscribercreated;
    String subscriberupdated;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberfirstName() {
        return subscriberfirstName;
    }

    public void setSubscriberfirstName(String subscriberfirstName) {
        this.subscriberfirstName = subscriberfirstName;
    }

    public String getSubscriberlastName() {
        return subscriberlastName;
    }

    public void setSubscriberlastName(String subscriberlastName) {
        this.subscriberlastName = subscriberlastName;
    }

    public String getSubscriberuserTag() {
        return subscriberuserTag;
    }

    public void setSubscriberuserTag(String subscriberuserTag) {
        this.subscriberuserTag = subscriberuserTag;
    }

    public String getSubscriberaccess() {
        return subscriberaccess;
    }

    public void setSubscriberaccess(String subscriberaccess) {
        this.subscriberaccess = subscriberaccess;
    }

    public String getSubscribergeoLocation() {
        return subscribergeoLocation;
    }

    public void setSubscribergeoLocation(String subscribergeoLocation) {
        this.subscribergeoLocation = subscribergeoLocation;
    }

    public String getSubscriberparticipation() {
        return subscriberparticipation;
    }

    public void setSubscriberparticipation(String subscriberparticipation) {
        this.subscriberparticipation = subscriberparticipation;
    }

    public String getSubscribercreated() {
        return subscribercreated;
    }

    public void setSubscribercreated(String subscribercreated) {
        this.subscribercreated = subscribercreated;
    }

    public String getSubscriberupdated() {
        return subscriberupdated;
    }

    public void setSubscriberupdated(String subscriberupdated) {
        this.subscriberupdated = subscriberupdated;
    }
    
    
}

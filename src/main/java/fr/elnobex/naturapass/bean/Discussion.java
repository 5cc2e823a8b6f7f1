/*
 * Holds one discussion message as a plain mutable holder, filled through setters and read back
 * through getters.
 */
package fr.elnobex.naturapass.bean;

/**
 * One message of a hunt or group discussion with its owner. Ids are kept as text, as the server
 * and the chat events give them.
 */
public class Discussion {

    /**
     * The message id is kept as text and is never parsed here.
     */
    private String messageId;
    private String content;
    private String created;
    /**
     * The admin flag has a setter but no getter, so nothing shown reads it.
     */
    private boolean isUserAdmin;
    private String ownerId;
    private String ownerFullName;
    private String ownerProfilePicture;
    /**
     * The owner's user tag is text kept alongside the full name and the picture.
     */
    private String ownerUserTag;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUserAdmin(boolean isUserAdmin) {
        this.isUserAdmin = isUserAdmin;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    public String getOwnerProfilePicture() {
        return ownerProfilePicture;
    }

    public void setOwnerProfilePicture(String ownerProfilePicture) {
        this.ownerProfilePicture = ownerProfilePicture;
    }

    public String getOwnerUserTag() {
        return ownerUserTag;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        this.ownerUserTag = ownerUserTag;
    }
}

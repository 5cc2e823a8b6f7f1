/*
 * Holds one notification or invitation with its sender, built from the server, the cache or a
 * push's extras. It goes through a Bundle whole, so every field must stay Serializable.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A notification or invitation with its sender. Serializable because the dashboard receives it in
 * a Bundle with putSerializable. readed is stored as the server and the cache give it, 1 for
 * read.
 */
public class Notifications implements Serializable {

    /**
     * A push without a "notificationID" extra leaves this at 0, the default that
     * MainActivity.showDashboard passes.
     */
    private int id;
    /**
     * The read state is stored as an int and exposed as a boolean through getReaded.
     */
    private int readed;
    private String content;
    private String link;
    private String updated;
    private String type;
    /**
     * The post id is text, as both the push extras and MainActivity pass it.
     */
    private String postId;
    private String senderId;
    private String senderFirstName;
    /**
     * The last name field keeps the name sendLastName, and its getter and setter use the same
     * spelling.
     */
    private String sendLastName;
    private String senderUserTag;
    private String senderProfilePicture;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * True only when readed is 1.
     */
    public boolean getReaded() {
        // For example, 1 gives true, while 0 or 2 gives false.
        return readed == 1;
    }

    public void setReaded(int readed) {
        this.readed = readed;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * When built from a tapped push, this holds the push's "userInfo" extra.
     */
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    public String getSendLastName() {
        return sendLastName;
    }

    public void setSendLastName(String sendLastName) {
        this.sendLastName = sendLastName;
    }

    public String getSenderUserTag() {
        return senderUserTag;
    }

    public void setSenderUserTag(String senderUserTag) {
        this.senderUserTag = senderUserTag;
    }

    public String getSenderProfilePicture() {
        return senderProfilePicture;
    }

    public void setSenderProfilePicture(String senderProfilePicture) {
        this.senderProfilePicture = senderProfilePicture;
    }
}

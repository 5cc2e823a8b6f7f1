/*
 * Ties a conversation id and member id to the last message text and a current id. Filled directly
 * or through the constructor.
 */
package fr.elnobex.naturapass.bean;

public class ChatItem {

    public int conversationId;

    public int memberId;

    // Last message
    public String messages;

    public int currentId;

    public ChatItem() {}

    public ChatItem(int conversationId, int memberId, String messages, int currentId) {

        this.conversationId = conversationId;

        this.memberId = memberId;

        this.messages = messages;

        this.currentId = currentId;
    }
}

/*
 * Holds a conversation that has a list of users instead of one user, along with notes and the last
 * message's text and time. It sorts newest first by lastMessageTime. Every field comes from the
 * constructor, and the setters replace the user list, the text or the time separately.
 */
package cn.ixtelix.niuniu.content.model;

import java.util.ArrayList;

public class NewConversationModel implements Comparable<NewConversationModel> {
    private String conversationId;
    /**
     * Stored by reference, so changes to the list passed in or returned by getUsers show up in
     * this model.
     */
    private ArrayList<UserModel> users;
    private String notes;
    private long message_from_time;
    private String lastMessage;
    private long lastMessageTime;

    public void setUsers(ArrayList<UserModel> users) {
        this.users = users;
    }

    /**
     * Leaves the time unchanged, so sorting still uses the previous lastMessageTime until
     * setLastMessageTime is called.
     */
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public NewConversationModel(String conversationId, ArrayList<UserModel> users, String notes, long message_from_time, String lastMessage, long lastMessageTime) {
        this.conversationId = conversationId;
        this.users = users;
        this.notes = notes;
        this.message_from_time = message_from_time;
        this.lastMessage = lastMessage;
        this.lastMessageTime = lastMessageTime;
    }

    public String getConversationId() {
        return conversationId;
    }

    public ArrayList<UserModel> getUsers() {
        return users;
    }

    public String getNotes() {
        return notes;
    }

    public long getMessage_from_time() {
        return message_from_time;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    @Override
    public int compareTo(NewConversationModel another) {
        // Example: this at 1000 and another at 2000 gives a positive value, so this sorts after
        // the newer one.
        return Long.compare(another.getLastMessageTime(), getLastMessageTime());
    }
}

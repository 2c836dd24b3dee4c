/*
 * Holds one conversation's id, its user, its last message text and time, and orders conversations
 * newest first. The first two constructors build it from an optional message:
 * AVIMMessageHelper.toSimpleMessage turns the message into text, and the message's timestamp is
 * taken as the time. The six-argument constructor restores every field as stored.
 */
package cn.ixtelix.niuniu.content.model;

import cn.ixtelix.niuniu.utils.leancloud.AVIMMessageHelper;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;

public class ConversationModel implements Comparable<ConversationModel> {
    private String conversationId;
    private UserModel user;
    private String notes;
    private long message_from_time;
    private String lastMessage;
    private long lastMessageTime;

    /**
     * notes and message_from_time are left null and 0 by both message-based constructors.
     */
    public ConversationModel(AVIMConversation conversation, AVIMMessage message, UserModel user) {
        conversationId = conversation.getConversationId();

        setUser(user);
        // With a null message, lastMessage stays null and lastMessageTime stays 0, so compareTo
        // places this conversation after any with a later time.
        if (message != null) {
            setLastMessage(message);
        }

    }

    public ConversationModel(String conversationId, AVIMMessage message, UserModel user) {
        this.conversationId = conversationId;

        setUser(user);
        if (message != null) {
            setLastMessage(message);
        }

    }

    /**
     * The message must be non-null. Text and time are updated together from the same message.
     */
    public void setLastMessage(AVIMMessage lastMessage) {
        this.lastMessage = AVIMMessageHelper.toSimpleMessage(lastMessage);
        this.lastMessageTime = lastMessage.getTimestamp();
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    /**
     * Changes only the text. Call setLastMessageTime as well, or the sort order keeps using the
     * old time.
     */
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public ConversationModel(String conversationId, UserModel userModel, String notes, long message_from_time, String lastMessage, long lastMessageTime) {
        this.conversationId = conversationId;
        this.user = userModel;
        this.notes = notes;
        this.message_from_time = message_from_time;
        this.lastMessage = lastMessage;
        this.lastMessageTime = lastMessageTime;
    }

    public String getConversationId() {
        return conversationId;
    }

    public UserModel getUser() {
        return user;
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
    public int compareTo(ConversationModel another) {
        // Example: this at 1000 and another at 2000 gives a positive value, so this sorts after
        // the newer one.
        return Long.compare(another.getLastMessageTime(), getLastMessageTime());
    }
}

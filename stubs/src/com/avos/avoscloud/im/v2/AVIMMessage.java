// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMMessage: an IM message with what the relay of the
// replacement server stamps on it (id, sender, time in ms) and its sending state.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {

    public enum AVIMMessageStatus {
        AVIMMessageStatusNone, AVIMMessageStatusSending, AVIMMessageStatusSent, AVIMMessageStatusFailed
    }

    String conversationId;
    String from;
    String messageId;
    long timestamp;
    private AVIMMessageStatus messageStatus = AVIMMessageStatus.AVIMMessageStatusNone;

    public String getConversationId() {
        return conversationId;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public AVIMMessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(AVIMMessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }
}

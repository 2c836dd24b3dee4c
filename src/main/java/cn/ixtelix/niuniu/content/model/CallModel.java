/*
 * Holds a call's user, conversation id and call time behind getters. Nothing here assigns these
 * fields, so a fresh instance reads null and 0.
 */
package cn.ixtelix.niuniu.content.model;

public class CallModel {
    private AccountModel user;
    private String conversationId;
    private long callTime;
    public AccountModel getUser() {
        return user;
    }

    public long getCallTime() {
        return callTime;
    }

    public String getConversationId() {
        return conversationId;
    }
}

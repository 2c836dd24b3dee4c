/*
 * Holds a group's members as one String plus an optional conversation id. The one-argument
 * constructor leaves conversationId null.
 */
package cn.ixtelix.niuniu.content.model;

public class GroupMembersModel {

    private String members;
    private String conversationId;

    public GroupMembersModel(String members) {
        this.members = members;
    }

    public GroupMembersModel(String members, String conversationId) {
        this.members = members;
        this.conversationId = conversationId;
    }

    public String getMembers() {
        return members;
    }

    public String getConversationId() {
        return conversationId;
    }
}

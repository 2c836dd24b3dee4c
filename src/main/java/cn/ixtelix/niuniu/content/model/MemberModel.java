/*
 * Pairs a conversation id with one member's AccountModel. getUserModel returns that AccountModel,
 * not a UserModel.
 */
package cn.ixtelix.niuniu.content.model;

public class MemberModel {
    private String conversationId;
    private AccountModel userModel;

    public MemberModel(String pConversationId, AccountModel pUserModel) {
        conversationId = pConversationId;
        userModel = pUserModel;
    }

    public String getConversationId() {
        return conversationId;
    }

    public AccountModel getUserModel() {
        return userModel;
    }


}

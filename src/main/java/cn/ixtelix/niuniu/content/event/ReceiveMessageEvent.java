package cn.ixtelix.niuniu.content.event;

/**
 * A message arrived in the conversation with this id.
 */
public class ReceiveMessageEvent {
    private String conversationId;

    public ReceiveMessageEvent(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }
}

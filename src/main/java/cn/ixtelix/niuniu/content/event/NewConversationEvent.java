/*
 * Holds no data, so only the event's type carries meaning.
 */
package cn.ixtelix.niuniu.content.event;

@SuppressWarnings("unused")
public class NewConversationEvent {
}

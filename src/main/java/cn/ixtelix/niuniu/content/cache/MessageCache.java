/*
 * Holds messages in memory, one ordered list per conversation id, oldest first. The list for a
 * conversation is created empty the first time any accessor asks for it, so reads never return a
 * null list. History pages are prepended with addFirst, new messages are appended with addLast,
 * and receiveMessage also posts a ReceiveMessageEvent.
 */
package cn.ixtelix.niuniu.content.cache;

import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.ReceiveMessageEvent;

import com.avos.avoscloud.im.v2.AVIMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCache {

    private static Map<String, List<AVIMMessage>> messageMap;

    public static void reset(String conversationId, List<AVIMMessage> messages) {
        // Stores the given list under the id, so later addFirst and addLast calls change that same
        // list object.
        getContent().put(conversationId, messages);
    }

    public static void receiveMessage(String conversationId, AVIMMessage message) {
        // The message is appended before the event is posted, so listeners already find it in the
        // cache.
        MessageCache.addLast(conversationId, message);
        EventManager.post(new ReceiveMessageEvent(conversationId));
    }

    public static void addFirst(String conversationId, List<AVIMMessage> messages) {
        // Inserts the batch at the head in the batch's own order, so a batch of older history must
        // itself be oldest first.
        getList(conversationId).addAll(0, messages);
    }

    public static void addLast(String conversationId, AVIMMessage message) {
        getList(conversationId).add(message);
    }

    private static List<AVIMMessage> getList(String conversationId) {
        List<AVIMMessage> result = getContent().get(conversationId);
        if (result == null) {
            result = new ArrayList<>();
            getContent().put(conversationId, result);
        }
        return result;
    }

    public static AVIMMessage get(String conversationId, int location) {
        return getList(conversationId).get(location);
    }

    public static int size(String conversationId) {
        return getList(conversationId).size();
    }

    public static AVIMMessage getFirst(String conversationId) {
        // Returns null for an empty or unknown conversation, though the call still creates an
        // empty list for it.
        return getList(conversationId).isEmpty() ? null : getList(conversationId).get(0);
    }

    public static AVIMMessage getLast(String conversationId) {
        return getList(conversationId).isEmpty() ? null : getList(conversationId).get(getList(conversationId).size() - 1);
    }

    public static void removeFirst(String conversationId, int count) {
        // Trims from the head until at most count messages are left, keeping the newest. Example:
        // with 25 messages and count 20, the first 5 are removed. count must be zero or more,
        // because a negative count eventually calls remove(0) on an empty list, which throws.
        while (size(conversationId) > count) {
            getList(conversationId).remove(0);
        }
    }

    public static void clear() {
        // Swaps in a new empty map, which drops every conversation's list.
        messageMap = new HashMap<>();
    }

    private static Map<String, List<AVIMMessage>> getContent() {
        if (messageMap == null) {
            messageMap = new HashMap<>();
        }
        return messageMap;
    }
}

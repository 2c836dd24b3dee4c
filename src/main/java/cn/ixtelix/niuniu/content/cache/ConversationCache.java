/*
 * Keeps an in-memory, sorted list of conversations loaded from the database, plus per-conversation
 * unread counts and the id of the conversation now on screen. The list is loaded from
 * ConversationManager on first access. add and removeById change the list and re-sort it, then
 * write the same change through to the database. Unread counts live only in memory; every change
 * to them posts an UpdateNoticeEvent carrying the new total. clear drops all three fields, so the
 * next access reloads the list from the database.
 */
package cn.ixtelix.niuniu.content.cache;

import android.content.Context;
import android.text.TextUtils;

import cn.ixtelix.niuniu.content.database.ConversationManager;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.UpdateNoticeEvent;
import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.utils.NotificationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationCache {

    private static List<ConversationModel> conversations;
    private static Map<String, Integer> noticeMap;
    /**
     * Null and "" both mean no conversation is on screen; the getter turns null into "".
     */
    private static String activeConversation;

    public static void add(Context context, ConversationModel conversation) {
        // Replacing at the found index, rather than appending, keeps one entry per conversation
        // id.
        int index = indexOf(context, conversation.getConversationId());
        if (index != -1) {
            getConversations(context).set(index, conversation);
        } else {
            getConversations(context).add(conversation);
        }
        // Re-sorts using ConversationModel's natural order, since a replaced or appended entry may
        // now be out of place.
        sort(context);
        ConversationManager.createInstance().add(context, conversation);
    }

    public static int indexOf(Context context, String convId) {
        for (int i = 0; i < size(context); i++) {
            ConversationModel conversation = get(context, i);
            // Calls equals on the stored id, so every cached conversation must have a non-null id.
            if (conversation.getConversationId().equals(convId)) {
                return i;
            }
        }
        return -1;
    }

    public static ConversationModel findById(Context context, String convId) {
        for (int i = 0; i < size(context); i++) {
            ConversationModel conversation = get(context, i);
            if (conversation.getConversationId().equals(convId)) {
                return conversation;
            }
        }
        return null;
    }

    public static ConversationModel findByUser(Context context, String uid) {
        for (ConversationModel conversation : getConversations(context)) {
            // TextUtils.equals treats two nulls as equal, so a null uid matches the first
            // conversation whose user has a null uid.
            if (TextUtils.equals(conversation.getUser().getUid(), uid)) {
                return conversation;
            }
        }
        return null;
    }

    public static List<ConversationModel> getConversations(Context context) {
        if (conversations == null) {
            // The field is set before sort runs, so the getConversations call inside sort returns
            // this list instead of loading it again.
            conversations = ConversationManager.createInstance().getConversations(context);
            sort(context);
        }
        return conversations;
    }

    public static int size(Context context) {
        return getConversations(context).size();
    }

    public static void sort(Context context) {
        Collections.sort(getConversations(context));
    }

    public static void removeById(Context context, String convId) {
        int i = 0;
        // Removes every entry with the id, not just the first, then also deletes the row, the
        // unread count and any shown notification.
        while (i < size(context)) {
            if (get(context, i).getConversationId().equals(convId)) {
                // the next element moves into this index, so it is checked again
                getConversations(context).remove(i);
                continue;
            }
            i++;
        }
        sort(context);
        ConversationManager.createInstance().remove(context, convId);
        clearNotice(convId);
        NotificationUtils.clearNotification(context, convId);
    }

    public static void clear() {
        // The next call to getConversations reloads from the database; unread counts restart at
        // zero.
        conversations = null;
        noticeMap = null;
        activeConversation = null;
    }

    public static ConversationModel get(Context context, int location) {
        return getConversations(context).get(location);
    }

    public static String getActiveConversation() {
        if (activeConversation == null) {
            activeConversation = "";
        }
        return activeConversation;
    }

    public static void setActiveConversation(String activeConversation) {
        ConversationCache.activeConversation = activeConversation;
    }

    public static void clearActiveConversation() {
        setActiveConversation("");
    }

    public static void addNotice(String conversationId) {
        // Messages for the conversation on screen add no unread count. Example: with an active id
        // of "c1", a notice for "c2" raises its count from 0 to 1 and posts a total of 1.
        if (!getActiveConversation().equals(conversationId)) {
            Integer count = getNotice(conversationId);
            getNoticeMap().put(conversationId, count + 1);
            EventManager.post(new UpdateNoticeEvent(getNoticeCount()));
        }
    }

    public static int getNotice(String conversationId) {
        Integer count = getNoticeMap().get(conversationId);
        // Reading an unknown id stores a 0 entry, so the map gains keys just from being read.
        if (count == null) {
            count = 0;
            getNoticeMap().put(conversationId, count);
        }
        return count;
    }

    public static int getNoticeCount() {
        int count = 0;
        // Sums every stored count; for example, counts of 2 and 3 give 5.
        for (String convId : getNoticeMap().keySet()) {
            count += getNotice(convId);
        }
        return count;
    }

    public static void clearNotice(String conversationId) {
        // Posts the new total even when the id had no entry, so listeners still get an event.
        getNoticeMap().remove(conversationId);
        EventManager.post(new UpdateNoticeEvent(getNoticeCount()));
    }

    private static Map<String, Integer> getNoticeMap() {
        if (noticeMap == null) {
            noticeMap = new HashMap<>();
        }
        return noticeMap;
    }
}

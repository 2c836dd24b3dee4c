/*
 * Exercises NotificationUtils together with the unread counter in ConversationCache. There is one
 * notification per conversation, posted under the conversation id's hashCode, with a text that
 * gains an unread-count prefix and an intent that opens ChatActivity for that conversation.
 * received repeats the app's order of counting and then notifying, so each call raises the count
 * by one. Random UUIDs keep these conversations apart from anything already held in the caches.
 */
package cn.ixtelix.niuniu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.database.NewConversationManager;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.MemberModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.ui.activity.ChatActivity;

import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The sender of every message; its nickname becomes the title and the peer in the chat intent.
     */
    private final UserModel amy = new UserModel(null, "100001", "amy", "");

    @Test
    public void oneNotificationPerConversationWithTheUnreadCount() {
        String chat = UUID.randomUUID().toString();
        // With a count of 1, the text has no count prefix.
        Notification first = received(chat, "hi");
        assertEquals("amy", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hi", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ArrayList<AccountModel> peer = intent(first).getParcelableArrayListExtra(ChatActivity.CHAT_REMOTE_USER);
        assertEquals("amy", peer.get(0).getNickname());

        Notification second = received(chat, "again");
        // From the second message on, the text gains a count prefix, and the ticker joins the
        // sender's nickname and the text with a colon.
        assertEquals("[2条]again", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("amy:again", second.tickerText.toString());
        // 2 counted so far, plus 97 here, plus 1 in received makes 100, which is shown capped as
        // 99+.
        for (int i = 0; i < 97; i++) {
            ConversationCache.addNotice(chat);
        }
        assertEquals("[99+条]more", received(chat, "more").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        String group = UUID.randomUUID().toString();
        // Three members stored for the id make this conversation a group, so its intent sets
        // CHAT_IS_GROUP.
        for (String uid : new String[]{"100001", "100002", "100003"}) {
            NewConversationManager.createInstance().add(app, new MemberModel(group, new AccountModel(uid, uid, "")));
        }
        assertTrue(intent(received(group, "all")).getBooleanExtra(ChatActivity.CHAT_IS_GROUP, false));
        // Each notification opens its own conversation.
        assertEquals(chat, intent(shadowOf(manager).getNotification(chat.hashCode())).getStringExtra(ChatActivity.CHAT_CONVERSATION_ID));
        // Two conversation ids give exactly two notifications.
        assertEquals(2, shadowOf(manager).size());
        // Clearing by conversation id removes only that conversation's notification.
        NotificationUtils.clearNotification(app, chat);
        assertEquals(1, shadowOf(manager).size());
    }

    /** A message of amy's, counted and notified as BaseApplication does it: the conversation's notification. */
    private Notification received(String conversationId, String text) {
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        ConversationCache.addNotice(conversationId);
        NotificationUtils.notifyUserConversation(app, conversationId, amy, message);
        // Posting under the id's hashCode means a later message replaces the earlier notification
        // rather than adding one.
        return shadowOf(manager).getNotification(conversationId.hashCode());
    }

    /**
     * Reads the intent saved in the notification's PendingIntent through its Robolectric shadow.
     */
    private static Intent intent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}

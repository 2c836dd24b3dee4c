/*
 * Checks the IM layer against a live service: two accounts are signed up through the REST
 * services, the chat service gives their shared conversation id, and bob's client is opened
 * directly while alice's goes through AVIMHelper. The first test has alice send a plain text and a
 * text with attributes, then checks what bob's default handler receives and what his history
 * queries return. Callbacks fill plain lists, and waitFor polls those lists, so every assertion
 * runs only after the asynchronous results have arrived. The second test checks the one-line
 * summaries that AVIMMessageHelper gives for a text message and for an image message.
 */
package cn.ixtelix.niuniu.utils.leancloud;

import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.ixtelix.niuniu.content.model.MembersModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AVIMHelperTest {

    @Test
    public void textWithAttrsReachesTheOtherMemberAndHistoryIsOldestFirst() throws Exception {
        // Each run signs up two accounts. Their uids then serve as IM client ids, as conversation
        // members and as the expected sender.
        UserModel alice = RestClient.createAccountService().signup("im-test-a", "alice", "");
        UserModel bob = RestClient.createAccountService().signup("im-test-b", "bob", "");
        MembersModel members = new MembersModel();
        members.addMember(bob.getUid());
        members.addMember(alice.getUid());
        // The chat service is authorised with "token " followed by alice's token. It is given both
        // uids and answers with the id of the conversation used by every later step.
        String conversationId = RestClient.createChatService()
                .getConversationId("token " + alice.getToken(), members).getConversationId();

        final List<AVIMMessage> received = new ArrayList<>();
        final List<AVIMClient> receivers = new ArrayList<>();
        // The default handler records each incoming message together with the client it arrived
        // on, in order of arrival. Index 1 below is therefore the second message received, which
        // is the one carrying attributes.
        AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
            @Override
            public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
                received.add(message);
                receivers.add(client);
            }
        });
        final AVIMClient bobClient = AVIMClient.getInstance(bob.getUid());
        final List<AVIMException> opened = new ArrayList<>();
        // Bob's client is opened first, and the test waits for its callback so that he is online
        // before anything is sent. A null exception in the callback means the open succeeded.
        bobClient.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                opened.add(e);
            }
        });
        waitFor(() -> !opened.isEmpty());
        assertNull(opened.get(0));

        // Alice's side goes through AVIMHelper, the code under test. The client that getClient
        // returns is the one that open set up.
        AVIMHelper.open(alice.getUid());
        AVIMConversation conversation = AVIMHelper.getClient().getConversation(conversationId);
        AVIMTextMessage text = new AVIMTextMessage();
        text.setText("hello");
        AVIMTextMessage call = new AVIMTextMessage();
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("action", 7);
        attrs.put("isGroup", true);
        attrs.put("uid", alice.getUid());
        call.setAttrs(attrs);
        final List<AVIMException> sent = new ArrayList<>();
        AVIMConversationCallback callback = new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                sent.add(e);
            }
        };
        conversation.sendMessage(text, callback);
        // The attribute message uses the three-argument send with 0. Both sends share one
        // callback, so sent ends up with one entry per message, and each entry is null on success.
        conversation.sendMessage(call, 0, callback);
        waitFor(() -> sent.size() == 2 && received.size() == 2);

        // Once both sends have called back, the message object that was sent holds the sent
        // status, the id and the timestamp that the later checks and the second query use.
        assertEquals(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent, call.getMessageStatus());
        AVIMTextMessage got = (AVIMTextMessage) received.get(1);
        assertSame(bobClient, receivers.get(1));
        assertEquals(alice.getUid(), got.getFrom());
        assertEquals(conversationId, got.getConversationId());
        assertEquals(call.getMessageId(), got.getMessageId());
        // The attributes survive the round trip with their types. The 7 comes back as an Integer
        // and true comes back as a Boolean, so assertEquals with these boxed values matches.
        assertEquals(Integer.valueOf(7), got.getAttrs().get("action"));
        assertEquals(Boolean.TRUE, got.getAttrs().get("isGroup"));
        assertEquals(alice.getUid(), got.getAttrs().get("uid"));

        final List<List<AVIMMessage>> pages = new ArrayList<>();
        AVIMMessagesQueryCallback query = new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                pages.add(messages);
            }
        };
        AVIMConversation bobConversation = bobClient.getConversation(conversationId);
        // The first query asks for the latest ten messages and gets both, oldest first ("hello" at
        // 0). The second asks for those before the attribute message's id and timestamp, so it
        // gets only the text.
        bobConversation.queryMessages(10, query);
        bobConversation.queryMessages(call.getMessageId(), call.getTimestamp(), 10, query);
        waitFor(() -> pages.size() == 2);
        assertEquals(2, pages.get(0).size());
        assertEquals("hello", ((AVIMTextMessage) pages.get(0).get(0)).getText());
        assertEquals(call.getMessageId(), pages.get(0).get(1).getMessageId());
        assertEquals(1, pages.get(1).size());
        assertEquals(text.getMessageId(), pages.get(1).get(0).getMessageId());
        // Both clients are closed so that no connection is left open for later tests. Bob's close
        // callback ignores its result.
        AVIMHelper.close();
        bobClient.close(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
            }
        });
    }

    @Test
    public void simpleMessageIsTheTextOrTheImageLabel() throws Exception {
        AVIMTextMessage text = new AVIMTextMessage();
        text.setText("hi");
        // The image message is built from a file path, so a real file with a few bytes is written
        // first. Only the label is checked, so its content doesn't matter.
        File image = File.createTempFile("image", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals("hi", AVIMMessageHelper.toSimpleMessage(text));
        assertEquals("[图片]", AVIMMessageHelper.toSimpleMessage(new AVIMImageMessage(image.getPath())));
    }
}

// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMConversation: a conversation of the replacement
// server, its messages sent through "POST /im/send" and its history read from "GET /im/history".
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AVIMConversation {

    private final AVIMClient client;
    private final String conversationId;

    AVIMConversation(AVIMClient client, String conversationId) {
        this.client = client;
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void sendMessage(AVIMMessage message, AVIMConversationCallback callback) {
        sendMessage(message, 0, callback);
    }

    /**
     * messageFlag is ignored in this stub, unlike LeanCloud, which uses it to mark a message as
     * transient or as wanting a receipt.
     */
    public void sendMessage(final AVIMMessage message, int messageFlag, final AVIMConversationCallback callback) {
        message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending);
        client.worker.execute(() -> {
            JSONObject answer = null;
            AVIMException error = null;
            try {
                JSONObject body = new JSONObject();
                body.put("conversationId", conversationId);
                body.put("from", client.getClientId());
                // Only typed messages can be sent here: a plain AVIMMessage fails this cast and
                // ends up failed, while LeanCloud sends its content too.
                body.put("content", ((AVIMTypedMessage) message).encode());
                answer = new JSONObject(new String(AVOSCloud.request("POST", "/im/send", "application/json",
                        body.toString().getBytes("UTF-8")), "UTF-8"));
            } catch (Exception e) {
                error = new AVIMException(e);
            }
            final JSONObject sent = answer;
            final AVIMException e = error;
            AVOSCloud.runOnMainThread(() -> {
                if (e == null) {
                    message.conversationId = conversationId;
                    message.from = client.getClientId();
                    message.messageId = sent.optString("messageId");
                    message.timestamp = sent.optLong("timestamp");
                    message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent);
                } else {
                    message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                }
                callback.done(e);
            });
        });
    }

    /** The latest messages, oldest first. */
    public void queryMessages(int limit, AVIMMessagesQueryCallback callback) {
        queryMessages(null, 0, limit, callback);
    }

    /** The messages before the given one (the relay places it by its id), oldest first. */
    public void queryMessages(final String beforeMessageId, long beforeTimestamp, final int limit,
                              final AVIMMessagesQueryCallback callback) {
        client.worker.execute(() -> {
            List<AVIMMessage> messages = new ArrayList<>();
            AVIMException error = null;
            try {
                String path = "/im/history?conversationId=" + URLEncoder.encode(conversationId, "UTF-8") + "&limit=" + limit;
                // beforeTimestamp is never read in this stub, unlike LeanCloud, whose query uses
                // it together with the message id.
                if (beforeMessageId != null) {
                    path += "&before=" + URLEncoder.encode(beforeMessageId, "UTF-8");
                }
                JSONArray list = new JSONArray(new String(AVOSCloud.request("GET", path, null, null), "UTF-8"));
                for (int i = 0; i < list.length(); i++) {
                    messages.add(toMessage(list.getJSONObject(i)));
                }
            } catch (Exception e) {
                messages = null;
                error = new AVIMException(e);
            }
            final List<AVIMMessage> result = messages;
            final AVIMException e = error;
            AVOSCloud.runOnMainThread(() -> callback.done(result, e));
        });
    }

    /** A message M of the relay. */
    static AVIMMessage toMessage(JSONObject json) throws Exception {
        AVIMMessage message = AVIMTypedMessage.decode(json.getString("content"));
        message.conversationId = json.getString("conversationId");
        message.from = json.getString("from");
        message.messageId = json.getString("messageId");
        message.timestamp = json.getLong("timestamp");
        message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent);
        return message;
    }
}

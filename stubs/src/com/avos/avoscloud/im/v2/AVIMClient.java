// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMClient: one IM user's session, through the IM relay of
// the replacement server (server.ReplacementServer). open() starts a long-poll loop ("/im/poll", from now on) that
// hands the other members' messages to the registered AVIMMessageHandler on the main thread; close() stops it.
// Sends and history queries of a client run one after another on its worker thread, behind its opening.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Caches one client per id, each with its own conversation cache, and carries IM traffic as HTTP
 * long polls rather than the LeanCloud SDK's persistent realtime connection.
 */
public class AVIMClient {

    private static final Map<String, AVIMClient> clients = new HashMap<>();

    private final String clientId;
    private final Map<String, AVIMConversation> conversations = new HashMap<>();
    private volatile Thread pollThread;
    final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AVIMClient");
        thread.setDaemon(true);
        return thread;
    });

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = clients.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            clients.put(clientId, client);
        }
        return client;
    }

    public String getClientId() {
        return clientId;
    }

    public synchronized AVIMConversation getConversation(String conversationId) {
        AVIMConversation conversation = conversations.get(conversationId);
        if (conversation == null) {
            conversation = new AVIMConversation(this, conversationId);
            conversations.put(conversationId, conversation);
        }
        return conversation;
    }

    public void open(final AVIMClientCallback callback) {
        worker.execute(() -> {
            AVIMException error = null;
            try {
                final long seq = poll(-1).getLong("seq");
                Thread thread = new Thread(() -> pollLoop(seq), "AVIMClient-poll");
                thread.setDaemon(true);
                pollThread = thread;
                thread.start();
            } catch (Exception e) {
                error = new AVIMException(e);
            }
            final AVIMException e = error;
            AVOSCloud.runOnMainThread(() -> callback.done(this, e));
        });
    }

    /**
     * Unlike the LeanCloud SDK, close contacts no server and always reports success at once; it
     * only clears pollThread, so the loop stops after its current poll or retry sleep ends.
     */
    public void close(final AVIMClientCallback callback) {
        pollThread = null;
        AVOSCloud.runOnMainThread(() -> callback.done(this, null));
    }

    private JSONObject poll(long after) throws Exception {
        String path = "/im/poll?client=" + URLEncoder.encode(clientId, "UTF-8") + "&after=" + after;
        return new JSONObject(new String(AVOSCloud.request("GET", path, null, null), "UTF-8"));
    }

    private void pollLoop(long after) {
        while (pollThread == Thread.currentThread()) {
            try {
                JSONObject answer = poll(after);
                if (pollThread != Thread.currentThread()) {
                    return;
                }
                JSONArray messages = answer.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    try {
                        deliver(AVIMConversation.toMessage(messages.getJSONObject(i)));
                    } catch (Exception e) {
                        AVOSCloud.log("unreadable message dropped", e);
                    }
                }
                after = answer.getLong("seq");
            } catch (Exception e) {
                AVOSCloud.log("poll failed, retrying", e);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private void deliver(final AVIMMessage message) {
        AVOSCloud.runOnMainThread(() -> {
            AVIMMessageHandler handler = AVIMMessageManager.getDefaultHandler();
            if (handler != null) {
                handler.onMessage(message, getConversation(message.getConversationId()), this);
            }
        });
    }
}

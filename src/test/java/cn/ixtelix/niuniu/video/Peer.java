package cn.ixtelix.niuniu.video;

import static cn.ixtelix.niuniu.TestSupport.waitFor;

import android.content.Context;

import cn.ixtelix.niuniu.content.model.UserModel;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The other user of a one-to-one call: IM actions through a second client of the LeanCloud stand-in (not
 * opened, so the app's handler never gets its inbox), channel presence through a second engine.
 */
class Peer extends IRtcEngineEventHandler {

    final UserModel user;
    final RtcEngine engine;
    /** Who joined and who went offline in this peer's channel. */
    final List<Integer> joined = Collections.synchronizedList(new ArrayList<Integer>());
    final List<Integer> offline = Collections.synchronizedList(new ArrayList<Integer>());
    private final AVIMConversation conversation;

    Peer(Context context, UserModel user, String conversationId) {
        this.user = user;
        engine = RtcEngine.create(context, "", this);
        conversation = AVIMClient.getInstance(user.getUid()).getConversation(conversationId);
    }

    void join(String channel) {
        engine.joinChannel("", channel, "", Integer.parseInt(user.getUid()));
    }

    /** Sends an IM text with the attributes (key, value, ...), as the app's call screens do. */
    void send(Object... keysAndValues) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            attrs.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        AVIMTextMessage message = new AVIMTextMessage();
        message.setAttrs(attrs);
        final List<AVIMException> done = new ArrayList<>();
        final boolean[] sent = new boolean[1];
        conversation.sendMessage(message, 0, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                done.add(e);
                sent[0] = true;
            }
        });
        waitFor(() -> sent[0]);
        if (done.get(0) != null) {
            throw done.get(0);
        }
    }

    /** The attributes of the app's latest message with this action, or null. */
    Map<String, Object> received(int action) throws Exception {
        final List<List<AVIMMessage>> answer = new ArrayList<>();
        conversation.queryMessages(100, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                answer.add(messages);
            }
        });
        waitFor(() -> !answer.isEmpty());
        Map<String, Object> last = null;
        for (AVIMMessage m : answer.get(0)) {
            if (!user.getUid().equals(m.getFrom()) && m instanceof AVIMTextMessage) {
                Map<String, Object> attrs = ((AVIMTextMessage) m).getAttrs();
                if (attrs != null && Integer.valueOf(action).equals(attrs.get("action"))) {
                    last = attrs;
                }
            }
        }
        return last;
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        joined.add(uid);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        offline.add(uid);
    }
}

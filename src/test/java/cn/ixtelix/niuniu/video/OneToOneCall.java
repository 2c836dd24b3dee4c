package cn.ixtelix.niuniu.video;

import static cn.ixtelix.niuniu.TestSupport.conversation;
import static cn.ixtelix.niuniu.TestSupport.signin;
import static cn.ixtelix.niuniu.TestSupport.signup;
import static cn.ixtelix.niuniu.TestSupport.token;
import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.ChatActivity;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A one-to-one call between the app's user ("me", signed in) and another user played here: the other's IM
 * actions through a second client of the LeanCloud stand-in (never opened, so the app's handler never gets
 * the other's inbox) and the other's channel presence through a second engine. A test's rule: the app's
 * screens it opens are closed after the test, as Screens closes them.
 */
class OneToOneCall extends Screens {

    final Application app = RuntimeEnvironment.getApplication();
    final UserModel me = signup("me");
    final UserModel other = signup("other");
    final String conv;
    /** Who joined and who went offline in the other's channel. */
    final List<Integer> joined = Collections.synchronizedList(new ArrayList<Integer>());
    final List<Integer> offline = Collections.synchronizedList(new ArrayList<Integer>());
    final RtcEngine otherEngine = RtcEngine.create(app, "", new IRtcEngineEventHandler() {
        @Override
        public void onUserJoined(int uid, int elapsed) {
            joined.add(uid);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            offline.add(uid);
        }
    });
    private ActivityController<ChannelActivity> channel;

    OneToOneCall() {
        signin(app, me);
        conv = conversation(me, other);
    }

    /**
     * The app's screens are destroyed (they leave the event bus) and the app signs out (the account's
     * preferences outlive the test in AccountManager, and the next application's start would look for this
     * user's pending calls); then the other leaves the channel.
     */
    @Override
    protected void after() {
        super.after();
        otherEngine.leaveChannel();
    }

    /** A one-to-one chat's video button. */
    ChannelActivity placeCall() {
        ArrayList<AccountModel> users = new ArrayList<>();
        users.add(new AccountModel(other.getUid(), other.getNickname(), other.getPhotoUrl()));
        ChatActivity chat = open(ChatActivity.class,
                new ChatActivity.Builder(app, conv, users, false).create()).get();
        icon(chat.getWindow().getDecorView(), R.mipmap.ic_videochat).performClick();
        return open(shadowOf(chat).getNextStartedActivity());
    }

    /** The app's call, answered by the other joining the channel. */
    ChannelActivity answeredCall() throws Exception {
        final ChannelActivity call = placeCall();
        waitFor(() -> received(1) != null);
        otherEngine.joinChannel("", me.getUid(), "", Integer.parseInt(other.getUid()));
        waitFor(() -> ((ViewGroup) call.findViewById(R.id.user_remote_views)).getChildCount() == 1);
        assertEquals(View.VISIBLE, call.findViewById(R.id.switch_container).getVisibility());
        return call;
    }

    /** The other calls (joins the channel named after them, sends the invitation); the app rings. */
    ChannelActivity ring() throws Exception {
        openIm();
        otherEngine.joinChannel("", other.getUid(), "", Integer.parseInt(other.getUid()));
        send(other, conv, "action", 1, "uid", other.getUid(), "nickname", other.getNickname(),
                "photoUrl", other.getPhotoUrl(), "conversationId", conv, "isGroup", false);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ChannelActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(other.getUid(), started[0].getStringExtra(ChannelActivity.EXTRA_CHANNEL_ID));
        return open(started[0]);
    }

    /** The app's IM client, open and polling, as MainActivity opens it. */
    void openIm() throws Exception {
        AVIMHelper.open(me.getUid());
        final List<List<AVIMMessage>> opened = new ArrayList<>();
        AVIMHelper.getClient().getConversation(conv).queryMessages(1, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                opened.add(messages);
            }
        });
        waitFor(() -> !opened.isEmpty()); // a query waits for the opening
    }

    /** Turns the device (a qualifier such as "+land"); the screen handles the change itself. */
    void rotate(ChannelActivity screen, String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        if (channel.get() == screen) {
            channel.configurationChange();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    ChannelActivity open(Intent intent) {
        channel = open(ChannelActivity.class, intent);
        return channel.get();
    }

    /** Sends an IM text with the attributes (key, value, ...) from the user into the conversation. */
    void send(UserModel from, String conversationId, Object... keysAndValues) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            attrs.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        AVIMTextMessage message = new AVIMTextMessage();
        message.setAttrs(attrs);
        send(from, conversationId, message);
    }

    void send(UserModel from, String conversationId, AVIMMessage message) throws Exception {
        final List<AVIMException> done = new ArrayList<>();
        final boolean[] sent = new boolean[1];
        AVIMClient.getInstance(from.getUid()).getConversation(conversationId).sendMessage(message, 0,
                new AVIMConversationCallback() {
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

    /** The app's messages in the call's conversation, oldest first. */
    List<AVIMMessage> fromApp() throws Exception {
        final List<List<AVIMMessage>> answer = new ArrayList<>();
        AVIMConversation conversation = AVIMClient.getInstance(other.getUid()).getConversation(conv);
        conversation.queryMessages(100, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                answer.add(messages);
            }
        });
        waitFor(() -> !answer.isEmpty());
        List<AVIMMessage> mine = new ArrayList<>();
        for (AVIMMessage m : answer.get(0)) {
            if (me.getUid().equals(m.getFrom())) {
                mine.add(m);
            }
        }
        return mine;
    }

    /** The attributes of the app's latest message with this action, or null. */
    Map<String, Object> received(int action) throws Exception {
        Map<String, Object> last = null;
        for (AVIMMessage m : fromApp()) {
            Map<String, Object> attrs = m instanceof AVIMTextMessage ? ((AVIMTextMessage) m).getAttrs() : null;
            if (attrs != null && Integer.valueOf(action).equals(attrs.get("action"))) {
                last = attrs;
            }
        }
        return last;
    }

    /**
     * A PDF of the user's on the server (the object upload OSSHelper makes: PUT with the file's metadata),
     * its pages of the given size; returns its id.
     */
    static String upload(UserModel owner, String name, int pages, int width, int height) throws Exception {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < pages; i++) {
            pdf.append(i + 1).append(" 0 obj << /Type /Page /MediaBox [0 0 ").append(width).append(' ')
                    .append(height).append("] >> endobj\n");
        }
        byte[] bytes = pdf.append("%%EOF\n").toString().getBytes("ISO-8859-1");
        HttpURLConnection put = (HttpURLConnection) new URL(System.getProperty("niuniu.server") + "/niuniu/pdf/"
                + owner.getUid() + "/" + name).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("x-oss-meta-uid", owner.getUid());
        put.setRequestProperty("x-oss-meta-name", name);
        put.setRequestProperty("x-oss-meta-size", String.valueOf(bytes.length));
        put.getOutputStream().write(bytes);
        assertEquals(200, put.getResponseCode());
        for (FileModel file : RestClient.createFileService().getFileList(token(owner))) {
            if (file.getName().equals(name)) {
                return file.getId();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Butterknife's click listeners take one click per frame. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The image button showing the icon (the title bar's buttons). */
    static View icon(View root, final int iconRes) {
        return find(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == iconRes);
    }

    /** The first view of the tree that passes the test. */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

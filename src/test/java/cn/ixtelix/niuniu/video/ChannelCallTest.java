package cn.ixtelix.niuniu.video;

import static cn.ixtelix.niuniu.TestSupport.conversation;
import static cn.ixtelix.niuniu.TestSupport.signin;
import static cn.ixtelix.niuniu.TestSupport.signup;
import static cn.ixtelix.niuniu.TestSupport.token;
import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.ChatActivity;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;

import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The one-to-one call between the app's user and another user played through a second IM client and a
 * second engine: placing, ringing, answering, declining, cancelling, hanging up.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelCallTest {

    private Application app;
    private UserModel me;
    private UserModel other;
    private String conv;
    private Peer peer;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        me = signup("me");
        other = signup("other");
        signin(app, me);
        conv = conversation(me, other);
        peer = new Peer(app, other, conv);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        peer.engine.leaveChannel();
    }

    @Test
    public void placeCallRingsTheOtherUser() throws Exception {
        ChannelActivity call = placeCall();
        assertEquals("连接中...", text(call, R.id.remote_wait_message));
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.user_local_view)).getChildCount());
        waitFor(() -> peer.received(1) != null);
        Map<String, Object> invitation = peer.received(1);
        assertEquals(me.getUid(), invitation.get("uid"));
        assertEquals(me.getNickname(), invitation.get("nickname"));
        assertEquals(conv, invitation.get("conversationId"));
        assertEquals(false, invitation.get("isGroup"));
        assertEquals(me.getUid(), RestClient.createAgoraService().getCall(token(other)).get(0).getUser().getUid());
    }

    @Test
    public void busyCalleeClosesTheScreen() throws Exception {
        UserModel third = signup("third");
        RestClient.createAgoraService().startCall(token(third), other.getUid());
        ChannelActivity call = placeCall();
        waitFor(call::isFinishing);
        assertEquals("对方在忙，请稍后再拨", ShadowToast.getTextOfLatestToast());
        assertNull(peer.received(1));
    }

    @Test
    public void noAnswerIn60sCancels() throws Exception {
        ChannelActivity call = placeCall();
        waitFor(() -> peer.received(1) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(call.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("对方不在线", ShadowToast.getTextOfLatestToast());
        waitFor(call::isFinishing);
        assertEquals(conv, peer.received(2).get("conversationId"));
    }

    @Test
    public void invitationOpensCalleeScreenAndNotification() throws Exception {
        ChannelActivity call = ring();
        assertEquals("other邀请你进行通话...", text(call, R.id.remote_wait_message));
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_btn_container).getVisibility());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void answerJoinsBothSides() throws Exception {
        ChannelActivity call = ring();
        call.findViewById(R.id.action_ok).performClick();
        waitFor(() -> ((ViewGroup) call.findViewById(R.id.user_remote_views)).getChildCount() == 1);
        assertEquals(View.VISIBLE, call.findViewById(R.id.switch_container).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.wait_container).getVisibility());
        waitFor(() -> peer.joined.contains(Integer.valueOf(me.getUid())));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        icon(call.getWindow().getDecorView(), R.mipmap.ic_white_turncam).performClick();
    }

    @Test
    public void declineTellsTheCaller() throws Exception {
        ChannelActivity call = ring();
        call.findViewById(R.id.action_cancel).performClick();
        waitFor(call::isFinishing);
        assertEquals(conv, peer.received(2).get("conversationId"));
    }

    @Test
    public void callerCancelClosesTheCallee() throws Exception {
        ChannelActivity call = ring();
        peer.send("action", 2, "conversationId", conv);
        waitFor(() -> "对方取消了通话".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(call::isFinishing);
    }

    @Test
    public void calleeDeclineClosesTheCaller() throws Exception {
        ChannelActivity call = placeCall();
        waitFor(() -> peer.received(1) != null);
        peer.send("action", 2, "conversationId", conv);
        waitFor(() -> "对方取消了通话".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(call::isFinishing);
    }

    @Test
    public void hangUpFromTitleBar() throws Exception {
        ChannelActivity call = inCall();
        icon(call.getWindow().getDecorView(), R.drawable.btn_hung_up1).performClick();
        assertHungUp(call);
    }

    @Test
    public void hangUpWithBackKey() throws Exception {
        ChannelActivity call = inCall();
        call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertHungUp(call);
    }

    @Test
    public void hangUpWithLeaveButton() throws Exception {
        ChannelActivity call = inCall();
        call.findViewById(R.id.btn_pic_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // Butterknife takes one click per frame
        call.findViewById(R.id.btn_sign_out).performClick();
        assertHungUp(call);
    }

    @Test
    public void otherHangsUp() throws Exception {
        ChannelActivity call = inCall();
        peer.engine.leaveChannel();
        waitFor(call::isFinishing);
    }

    private void assertHungUp(ChannelActivity call) throws Exception {
        waitFor(call::isFinishing);
        waitFor(() -> peer.offline.contains(Integer.valueOf(me.getUid())));
        waitFor(() -> RestClient.createAgoraService().getCall(token(other)).isEmpty());
    }

    /** The app's call, answered by the other side joining the channel. */
    private ChannelActivity inCall() throws Exception {
        ChannelActivity call = placeCall();
        waitFor(() -> peer.received(1) != null);
        peer.join(me.getUid());
        waitFor(() -> ((ViewGroup) call.findViewById(R.id.user_remote_views)).getChildCount() == 1);
        assertEquals(View.VISIBLE, call.findViewById(R.id.switch_container).getVisibility());
        return call;
    }

    /** A one-to-one chat's video button. */
    private ChannelActivity placeCall() {
        ArrayList<AccountModel> users = new ArrayList<>();
        users.add(new AccountModel(other.getUid(), other.getNickname(), other.getPhotoUrl()));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new ChatActivity.Builder(app, conv, users, false).create()).setup();
        screens.add(chat);
        icon(chat.get().getWindow().getDecorView(), R.mipmap.ic_videochat).performClick();
        return open(shadowOf(chat.get()).getNextStartedActivity());
    }

    /** The other user calls: joins the channel named after them and sends the invitation. */
    private ChannelActivity ring() throws Exception {
        AVIMHelper.open(me.getUid());
        final List<List<AVIMMessage>> opened = new ArrayList<>();
        AVIMHelper.getClient().getConversation(conv).queryMessages(1, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                opened.add(messages);
            }
        });
        waitFor(() -> !opened.isEmpty());
        peer.join(other.getUid());
        peer.send("action", 1, "uid", other.getUid(), "nickname", other.getNickname(),
                "photoUrl", other.getPhotoUrl(), "conversationId", conv, "isGroup", false);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ChannelActivity.class.getName(), started[0].getComponent().getClassName());
        return open(started[0]);
    }

    private ChannelActivity open(Intent intent) {
        ActivityController<ChannelActivity> call = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        screens.add(call);
        return call.get();
    }

    private static String text(ChannelActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    /** The image button showing the icon. */
    static View icon(View view, int iconRes) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == iconRes) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = icon(((ViewGroup) view).getChildAt(i), iconRes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

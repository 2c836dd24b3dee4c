/*
 * Drives the one-to-one video call end to end under Robolectric. The OneToOneCall rule signs up
 * both users, plays the other user, and gives the screen from each entry point (placeCall, ring,
 * answeredCall). The tests then act on the screen and read the effects from four places: the IM
 * messages the other receives, keyed by their "action" attribute; toasts; channel join and leave
 * events; and the call record that the video service keeps. Timers on the screen run only when the
 * main looper is idled, so the tests pair waitFor on real IM traffic with idleFor to move the
 * screen's own delays forward in virtual time.
 */
package cn.ixtelix.niuniu.video;

import static cn.ixtelix.niuniu.TestSupport.conversation;
import static cn.ixtelix.niuniu.TestSupport.signup;
import static cn.ixtelix.niuniu.TestSupport.token;
import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static cn.ixtelix.niuniu.video.OneToOneCall.click;
import static cn.ixtelix.niuniu.video.OneToOneCall.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.ChatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/**
 * The one-to-one call's set-up and ends (ChannelActivity, BaseApplication's IM handler), the other user
 * played by OneToOneCall: placing (busy, no answer), ringing, answering, declining, cancelling, hanging up.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelCallTest {

    @Rule
    public final OneToOneCall call = new OneToOneCall();

    @Test
    public void placeCallRingsTheOtherUser() throws Exception {
        // Right after placing the call, the screen shows its waiting text and has one local video
        // view attached. This holds before any answer.
        ChannelActivity screen = call.placeCall();
        assertEquals("连接中...", text(screen, R.id.remote_wait_message));
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.user_local_view)).getChildCount());
        // Action 1 carries the invitation. It has the caller's uid and nickname, the conversation
        // id, and isGroup false for a one-to-one call.
        waitFor(() -> call.received(1) != null);
        Map<String, Object> invitation = call.received(1);
        assertEquals(call.me.getUid(), invitation.get("uid"));
        assertEquals("me", invitation.get("nickname"));
        assertEquals(call.conv, invitation.get("conversationId"));
        assertEquals(false, invitation.get("isGroup"));
        // The service also records the pending call: the other user's call list has this user as
        // its first entry.
        assertEquals(call.me.getUid(),
                RestClient.createAgoraService().getCall(token(call.other)).get(0).getUser().getUid());
    }

    @Test
    public void busyCalleeClosesTheScreen() throws Exception {
        // A third user calls the other first, so the other is already in a call when this one is
        // placed.
        RestClient.createAgoraService().startCall(token(signup("third")), call.other.getUid());
        ChannelActivity screen = call.placeCall();
        waitFor(() -> ShadowToast.showedToast("对方在忙，请稍后再拨"));
        // The real sleep lets the busy answer arrive and be handled. Idling the looper then runs
        // what is due now, and the screen is still open because it closes only after a delay.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing()); // the toast has its second first
        // One virtual second later the delayed close runs. No invitation (action 1) ever reached
        // the other user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(screen::isFinishing);
        assertNull(call.received(1));
    }

    @Test
    public void noAnswerIn60sCancels() throws Exception {
        ChannelActivity screen = call.placeCall();
        waitFor(() -> call.received(1) != null);
        // Virtual time reaches 59 seconds with the screen still open. The 60th second brings the
        // offline toast, the close, and an action 2 for the conversation sent to the other user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowToast.showedToast("对方不在线"));
        waitFor(screen::isFinishing);
        assertEquals(call.conv, call.received(2).get("conversationId"));
    }

    /** The hang-up's message can't be sent (the relay's address answers an error): the call ends all the same. */
    @Test
    public void hangUpWhoseMessageFailsStillEnds() throws Exception {
        ChannelActivity screen = call.placeCall();
        waitFor(() -> call.received(1) != null);
        TestSupport.clickWithServerMoved(screen.findViewById(R.id.action_hung_up), screen::isFinishing);
    }

    @Test
    public void invitationOpensCalleeScreenAndNotification() throws Exception {
        ChannelActivity screen = call.ring();
        // The callee screen names the caller in its waiting text and shows the answer and decline
        // buttons. One notification is posted for the call.
        assertEquals("other邀请你进行通话...", text(screen, R.id.remote_wait_message));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_btn_container).getVisibility());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        // No members are stored for the conversation here: the notification opens the chat with the caller.
        Intent tapped = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("other", text(call.open(ChatActivity.class, tapped).get(), R.id.title_bar_title));
    }

    /**
     * BaseApplication's gates: the inviter must be the sender, one call at a time, actions of this call
     * only. The other's last message (a file that does not exist: "下载失败") shows the others were read.
     */
    @Test
    public void invitationsAndActionsOutsideTheCallAreIgnored() throws Exception {
        UserModel third = signup("third");
        String thirdConv = conversation(call.me, third);
        // The IM connection is opened before the stray invitation is sent, so that the invitation
        // is actually delivered and then refused. Its uid names the other user while the sender is
        // the third user.
        call.openIm();
        call.send(third, thirdConv, "action", 1, "uid", call.other.getUid(), "nickname", "other",
                "photoUrl", "", "conversationId", thirdConv, "isGroup", false);
        ChannelActivity screen = call.ring();
        // This arrives while the call is ringing. Any second invitation has to be refused, even
        // one whose uid matches its sender.
        call.send(third, thirdConv, "action", 1, "uid", third.getUid(), "nickname", "third",
                "photoUrl", "", "conversationId", thirdConv, "isGroup", false);
        // The cancel names the third user's conversation, not this call's, so it must not end the
        // call.
        call.send(third, thirdConv, "action", 2, "conversationId", thirdConv);
        call.send(call.other, call.conv, "action", 9, "pdfId", "none");
        waitFor(() -> ShadowToast.showedToast("下载失败"));
        // Two virtual seconds give any delayed reaction time to run. After that, no screen has
        // been started, no cancel toast has been shown and the call screen is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(call.app).getNextStartedActivity());
        assertFalse(ShadowToast.showedToast("对方取消了通话"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void answerJoinsBothSidesAndSwitchesCamera() throws Exception {
        ChannelActivity screen = call.ring();
        click(screen.findViewById(R.id.action_ok));
        // Answering brings the remote video view into the screen, swaps the waiting controls for
        // the in-call ones and clears the call notification.
        waitFor(() -> ((ViewGroup) screen.findViewById(R.id.user_remote_views)).getChildCount() == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.switch_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.wait_container).getVisibility());
        // The channel reports uids as integers, so this user's string uid is parsed to compare.
        waitFor(() -> call.joined.contains(Integer.valueOf(call.me.getUid())));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        // The camera-switch icon is found by its image. Clicking it must leave the call running.
        icon(screen.getWindow().getDecorView(), R.mipmap.ic_white_turncam).performClick();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void declineTellsTheCaller() throws Exception {
        ChannelActivity screen = call.ring();
        // Declining closes the screen and sends the caller an action 2 that names the
        // conversation.
        click(screen.findViewById(R.id.action_cancel));
        waitFor(screen::isFinishing);
        assertEquals(call.conv, call.received(2).get("conversationId"));
    }

    @Test
    public void callerCancelClosesTheCallee() throws Exception {
        ChannelActivity screen = call.ring();
        call.send(call.other, call.conv, "action", 2, "conversationId", call.conv);
        waitFor(() -> ShadowToast.showedToast("对方取消了通话"));
        // The cancel toast comes first, and the screen closes about a second later. The idle moves
        // that delay forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(screen::isFinishing);
    }

    /**
     * The caller's cancel crosses the answer (its own leave comes later): the callee, whose call had
     * connected, is told it ended, and leaves the channel.
     */
    @Test
    public void cancelCrossingTheAnswerLeavesTheChannel() throws Exception {
        ChannelActivity screen = call.ring();
        click(screen.findViewById(R.id.action_ok));
        waitFor(() -> call.joined.contains(Integer.valueOf(call.me.getUid())));
        waitFor(() -> ((ViewGroup) screen.findViewById(R.id.user_remote_views)).getChildCount() == 1);
        call.send(call.other, call.conv, "action", 2, "conversationId", call.conv);
        // Once the call is connected, the same action 2 gives the "ended" toast instead of the
        // "cancelled" one. After the delayed close, the channel reports this user as gone.
        waitFor(() -> ShadowToast.showedToast("对方结束了通话"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(screen::isFinishing);
        waitFor(() -> call.offline.contains(Integer.valueOf(call.me.getUid())));
    }

    @Test
    public void calleeDeclineClosesTheCaller() throws Exception {
        ChannelActivity screen = call.placeCall();
        waitFor(() -> call.received(1) != null);
        // On the caller's side, an action 2 from the callee gives the cancel toast and then the
        // delayed close.
        call.send(call.other, call.conv, "action", 2, "conversationId", call.conv);
        waitFor(() -> ShadowToast.showedToast("对方取消了通话"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(screen::isFinishing);
    }

    @Test
    public void hangUpFromTitleBar() throws Exception {
        ChannelActivity screen = call.answeredCall();
        icon(screen.getWindow().getDecorView(), R.drawable.btn_hung_up1).performClick();
        assertHungUp(screen);
    }

    @Test
    public void hangUpWithBackKey() throws Exception {
        ChannelActivity screen = call.answeredCall();
        // The back key is sent straight to onKeyDown. It ends an answered call like the title
        // bar's hang-up icon does.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertHungUp(screen);
    }

    @Test
    public void hangUpWithLeaveButton() throws Exception {
        ChannelActivity screen = call.answeredCall();
        // The leave button sits in the whiteboard view, so that view is switched to first.
        click(screen.findViewById(R.id.btn_pic_switch));
        click(screen.findViewById(R.id.btn_sign_out));
        assertHungUp(screen);
    }

    @Test
    public void otherHangsUp() throws Exception {
        ChannelActivity screen = call.answeredCall();
        // The other user leaving the channel is enough, with no IM message, to close this screen.
        call.otherEngine.leaveChannel();
        waitFor(screen::isFinishing);
    }

    /**
     * A finished hang-up means three things: the screen closed, the channel saw this user leave,
     * and the service's call record for the other user is empty. Each check is polled because each
     * one arrives on its own path.
     */
    private void assertHungUp(ChannelActivity screen) throws Exception {
        waitFor(screen::isFinishing);
        waitFor(() -> call.offline.contains(Integer.valueOf(call.me.getUid())));
        waitFor(() -> RestClient.createAgoraService().getCall(token(call.other)).isEmpty());
    }

    private NotificationManager notifications() {
        return (NotificationManager) call.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads a TextView's text as a plain String so it can be compared with assertEquals.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

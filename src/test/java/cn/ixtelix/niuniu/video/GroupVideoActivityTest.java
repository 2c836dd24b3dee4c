/*
 * Drives GroupVideoActivity through group calls between the app's signed-in user and two other
 * members whom the test plays itself. The others act in two ways: they send IM text messages whose
 * attributes carry a numeric action, and they join the RTC channel with engines of their own. As
 * these tests use them, 1 invites, 2 refuses or ends, 9 shares a PDF, 14 turns a page and 15 adds
 * one. The app's replies are read back from the group's message history, and every asynchronous
 * result is polled through waitFor. setUp must run first: it creates the group and fills members,
 * which startCall hands to the chat screen.
 */
package cn.ixtelix.niuniu.video;

import static cn.ixtelix.niuniu.TestSupport.signin;
import static cn.ixtelix.niuniu.TestSupport.signup;
import static cn.ixtelix.niuniu.TestSupport.token;
import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.VideoChatManager;
import cn.ixtelix.niuniu.content.database.NewConversationManager;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.content.model.GroupCallModel;
import cn.ixtelix.niuniu.content.model.GroupMembersModel;
import cn.ixtelix.niuniu.content.model.MemberModel;
import cn.ixtelix.niuniu.content.model.NewConversationModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.ChatActivity;
import cn.ixtelix.niuniu.ui.activity.FileSelectActivity;
import cn.ixtelix.niuniu.ui.activity.VideoMemberActivity;
import cn.ixtelix.niuniu.ui.fragment.PdfFragment;
import cn.ixtelix.niuniu.ui.fragment.WhiteBoardFragment;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;

import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The group call among three users: the app signed in as "me", bob and carol played through the
 * replacement server, their own IM clients and their own engines in the channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupVideoActivityTest {

    private Application app;
    private UserModel me;
    private UserModel bob;
    private UserModel carol;
    private String group;
    /**
     * Accounts of the group as the server returned them. group() fills this list, and startCall
     * passes it to the chat screen.
     */
    private final ArrayList<AccountModel> members = new ArrayList<>();
    /**
     * Uids that bob's engine saw go offline. A copy-on-write list lets the engine's callback add
     * while waitFor reads, without locks.
     */
    private final List<String> bobHears = new CopyOnWriteArrayList<>();
    /** Ends the screens as the system does: the call state and the engine link go with them. */
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As on a fresh install: no call state left by a screen another test never closed.
        VideoChatManager.outCall(app);
        me = signup("me");
        bob = signup("bob");
        carol = signup("carol");
        signin(app, me);
        // The group holds me, bob and carol. Its id is what every helper below sends to and
        // queries.
        group = group(me, bob, carol);
    }

    // ---------------------------------------------------------------- starting a call

    @Test
    public void startingCallInvitesEveryMember() throws Exception {
        GroupVideoActivity screen = startCall();
        // Before anyone answers, the caller's screen shows the connecting message.
        assertEquals("连接中...", text(screen, R.id.remote_wait_message));
        // bob's history must hold an invitation from me marking the call as a group call of this
        // conversation.
        Map<String, Object> invite = waitForAction(bob, me, 1);
        assertEquals(true, invite.get("isGroup"));
        assertEquals(me.getUid(), invite.get("uid"));
        assertEquals(group, invite.get("conversationId"));
        // The members string named both others: the server now has both in this call.
        for (GroupCallModel member : askGroupCall(signup("dave"), bob, carol)) {
            assertTrue(member.isBusy());
        }
    }

    @Test
    public void busyMemberEndsTheCall() throws Exception {
        // dave's call to carol makes her busy on the server before me places the group call.
        RestClient.createAgoraService().startCall(token(signup("dave")), carol.getUid());
        GroupVideoActivity screen = startCall();
        waitFor(() -> "成员在忙，请稍后再拨".equals(ShadowToast.getTextOfLatestToast()));
        // Moves the main looper's clock one second on, which the screen needs before it finishes
        // after the busy toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(screen::isFinishing);
    }

    @Test
    public void noAnswerIn60sEndsTheCall() throws Exception {
        GroupVideoActivity screen = startCall();
        waitForAction(bob, me, 1);
        // At 59 seconds the screen is still open. The next second reaches the 60 second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("群组成员不在线", ShadowToast.getTextOfLatestToast());
        waitFor(screen::isFinishing);
        // On timeout me also sends action 2 into the group.
        assertEquals(group, waitForAction(bob, me, 2).get("conversationId"));
    }

    @Test
    public void callerIsToldWhoDeclined() throws Exception {
        startCall();
        waitForAction(bob, me, 1);
        // bob's refusal carries action 2 and the group's id. The toast names the refuser by
        // nickname.
        Map<String, Object> refusal = new HashMap<>();
        refusal.put("action", 2);
        refusal.put("conversationId", group);
        send(bob, refusal);
        waitFor(() -> "bob拒绝了通话".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---------------------------------------------------------------- receiving a call

    @Test
    public void invitationOpensTheReceiverScreenAndNotifies() throws Exception {
        GroupVideoActivity screen = invited();
        assertEquals("bob邀请你进行群聊...", text(screen, R.id.remote_wait_message));
        // The receiver's screen shows the accept and decline buttons.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.okContainer).getVisibility());
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The first posted notification carries the call text.
        assertEquals("向你发起了通话", notes.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void decliningSendsRefusalAndCloses() throws Exception {
        GroupVideoActivity screen = invited();
        click(screen.findViewById(R.id.action_cancel));
        waitFor(screen::isFinishing);
        // Declining sends action 2 into the group before the screen closes.
        assertEquals(group, waitForAction(bob, me, 2).get("conversationId"));
    }

    /** The refusal can't be sent (the relay's address answers an error): the screen closes all the same. */
    @Test
    public void decliningWhoseMessageFailsStillCloses() throws Exception {
        GroupVideoActivity screen = invited();
        TestSupport.clickWithServerMoved(screen.findViewById(R.id.action_cancel), screen::isFinishing);
    }

    // ---------------------------------------------------------------- joining and leaving

    @Test
    public void acceptingShowsMembersWhoComeAndGoAndHangingUpLeaves() throws Exception {
        GroupVideoActivity screen = invited();
        click(screen.findViewById(R.id.action_ok));
        // Accepting joins bob's channel. bob's tile appears in the grid, and its voice-only
        // container is hidden once his video is in.
        waitFor(() -> tile(screen, bob) != null
                && tile(screen, bob).findViewById(R.id.remote_user_voice_container).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.wait_container).getVisibility());
        // Two tiles, one for me and one for bob.
        assertEquals(2, grid(screen).getChildCount());

        // carol joins the channel named after bob, the caller. Her tile then comes and goes with
        // her engine.
        RtcEngine carolEngine = join(carol, bob.getUid(), null);
        waitFor(() -> tile(screen, carol) != null);
        carolEngine.leaveChannel();
        waitFor(() -> tile(screen, carol) == null);
        assertEquals("carol结束了通话", ShadowToast.getTextOfLatestToast());

        // The right title button hangs up. Leaving the channel reaches bob's engine as my uid
        // going offline.
        titleButton(screen, R.id.title_bar_right).performClick();
        waitFor(screen::isFinishing);
        waitFor(() -> bobHears.contains("offline " + me.getUid()));
        // DELETE /api/group_agora took me out of bob's call
        UserModel dave = signup("dave");
        // dave is a fresh user whose question reports me free again.
        waitFor(() -> !askGroupCall(dave, me).get(0).isBusy());
    }

    // ---------------------------------------------------------------- during the call

    @Test
    public void chatInTheCallAndSwitchCamera() throws Exception {
        GroupVideoActivity screen = startCall();
        waitForAction(bob, me, 1);
        // bob answers by joining the channel named after me, the caller.
        join(bob, me.getUid(), null);
        waitFor(() -> tile(screen, bob) != null);
        titleButton(screen, R.id.title_bar_left).performClick();

        // The message switch shows the input row. Sending puts the text into the group, where bob
        // reads it.
        click(screen.findViewById(R.id.btn_message_switch));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vg_inputGroup).getVisibility());
        ((EditText) screen.findViewById(R.id.et_message)).setText("hello group");
        click(screen.findViewById(R.id.txt_btn_send));
        waitFor(() -> texts(history(bob), me).contains("hello group"));

        AVIMTextMessage text = new AVIMTextMessage();
        text.setText("hi from carol");
        // carol's plain text arrives through the app's IM client. It must show somewhere in the
        // call's message list.
        send(carol, text);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_message);
        waitFor(() -> shows(list, "hi from carol"));
    }

    @Test
    public void callerSharesWhiteboardBrushAndPdfWithTheGroup() throws Exception {
        GroupVideoActivity screen = startCall();
        waitForAction(bob, me, 1);
        // The picture switch opens the tabs on the whiteboard. Adding a page sends action 15 with
        // the new page count, 1, which carol reads.
        click(screen.findViewById(R.id.btn_pic_switch));
        TabHost tabs = (TabHost) screen.findViewById(R.id.tabHost);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("whiteboard", tabs.getCurrentTabTag());
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("whiteboard") instanceof WhiteBoardFragment);
        click(screen.findViewById(R.id.btn_add));
        assertEquals(1, waitForAction(carol, me, 15).get("count"));

        click(screen.findViewById(R.id.btn_brush));
        // The brush opens a popup of colors. Choosing blue paints the brush swatch in that color.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_blue).performClick();
        assertEquals(screen.getResources().getColor(R.color.paint_blue),
                ((ColorDrawable) screen.findViewById(R.id.brush_color).getBackground()).getColor());

        // The file is put on the server first, so the picker's result can name a real id.
        FileModel pdf = upload(me, "notes.pdf");
        click(screen.findViewById(R.id.btn_add_pdf));
        // Adding a PDF starts the file picker. Its result, carrying pdfId and pdfName, makes the
        // caller send action 9 with that id.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(FileSelectActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("pdfId", pdf.getId()).putExtra("pdfName", pdf.getName()));
        assertEquals(pdf.getId(), waitForAction(bob, me, 9).get("pdfId"));
        // Runs the pending main-thread work so the tab change to the PDF is applied before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pdf", tabs.getCurrentTabTag());
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("pdf") instanceof PdfFragment);
    }

    @Test
    public void whiteboardPagesGoFromTheCallerToTheGroup() throws Exception {
        GroupVideoActivity screen = invited();
        click(screen.findViewById(R.id.action_ok));
        click(screen.findViewById(R.id.btn_pic_switch));
        // The receiver does not get the caller's whiteboard buttons.
        assertEquals(View.GONE, screen.findViewById(R.id.button_containter).getVisibility());
        Map<String, Object> add = new HashMap<>();
        add.put("action", 15);
        add.put("count", 1);
        // After bob adds a page, the count of 1 gives two pages, and the receiver shows 2/2.
        send(bob, add);
        TextView page = (TextView) screen.findViewById(R.id.txt_page2);
        waitFor(() -> "2/2".equals(page.getText().toString()));
        Map<String, Object> turn = new HashMap<>();
        // The page in the message counts from 0, so page 0 shows as 1/2.
        turn.put("action", 14);
        turn.put("page", 0);
        send(bob, turn);
        waitFor(() -> "1/2".equals(page.getText().toString()));
    }

    @Test
    public void receiverIsShownThePdfTheCallerShares() throws Exception {
        GroupVideoActivity screen = invited();
        click(screen.findViewById(R.id.action_ok));
        waitFor(() -> tile(screen, bob) != null);
        click(screen.findViewById(R.id.btn_brush));
        // A receiver tapping the brush only gets a toast.
        assertEquals("您是接收方，不能进行操作", ShadowToast.getTextOfLatestToast());

        FileModel pdf = upload(bob, "slides.pdf");
        Map<String, Object> share = new HashMap<>();
        share.put("action", 9);
        share.put("pdfId", pdf.getId());
        // bob shares a PDF, and the receiver switches its tabs to the PDF.
        send(bob, share);
        TabHost tabs = (TabHost) screen.findViewById(R.id.tabHost);
        waitFor(() -> "pdf".equals(tabs.getCurrentTabTag()));
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    // ---------------------------------------------------------------- the grid

    @Test
    public void gridLaysOutTilesByCount() throws Exception {
        GroupVideoActivity screen = startCall();
        waitForAction(bob, me, 1);
        join(bob, me.getUid(), null);
        waitFor(() -> grid(screen).getChildCount() == 2);
        // me and bob: 4 columns of width/2 - 20dp (720px at xhdpi)
        assertEquals(4, grid(screen).getColumnCount());
        // The screen is 360dp, 720px at xhdpi. 720 / 2 = 360, and 20dp is 40px, so the tile is
        // 320.
        assertEquals(320, grid(screen).getChildAt(1).getLayoutParams().width);

        join(carol, me.getUid(), null);
        waitFor(() -> grid(screen).getChildCount() == 3);
        // me, bob, carol: 4 columns of width/3 - 10dp
        assertEquals(4, grid(screen).getColumnCount());
        // 720 / 3 = 240, less 10dp (20px), gives 220.
        assertEquals(220, grid(screen).getChildAt(2).getLayoutParams().width);

        UserModel dave = signup("dave");
        RtcEngine daveEngine = join(dave, me.getUid(), null);
        waitFor(() -> grid(screen).getChildCount() == 4);
        // exactly 4: a 2x2 grid of width/3 - 20dp by width/3
        assertEquals(2, grid(screen).getColumnCount());
        // 720 / 3 = 240, less 20dp (40px), gives 200 wide. The height is the full 240.
        assertEquals(200, grid(screen).getChildAt(3).getLayoutParams().width);
        assertEquals(240, grid(screen).getChildAt(3).getLayoutParams().height);

        // dave leaving brings the count back to three, and the layout returns to the four-column
        // form.
        daveEngine.leaveChannel();
        waitFor(() -> grid(screen).getChildCount() == 3);
        assertEquals(4, grid(screen).getColumnCount());
    }

    // ---------------------------------------------------------------- the member picker

    @Test
    public void memberPickerOpensThroughItsBuilder() throws Exception {
        VideoMemberActivity picker = screens.open(VideoMemberActivity.class,
                new VideoMemberActivity.Builder(app).create()).get();
        assertEquals("选择成员", text(picker, R.id.title_bar_title));
        RecyclerView candidates = (RecyclerView) picker.findViewById(R.id.recycler_select);
        RecyclerView chosen = (RecyclerView) picker.findViewById(R.id.recycler_member);
        // The picker lists three candidates and starts with one chosen member.
        assertEquals(3, candidates.getAdapter().getItemCount());
        assertEquals(1, chosen.getAdapter().getItemCount());
        // Runs pending main-thread work before the first row of the list is read and tapped.
        shadowOf(Looper.getMainLooper()).idle();
        candidates.getChildAt(0).findViewById(R.id.layout_content).performClick();
        // Tapping a candidate adds it to the chosen list.
        assertEquals(2, chosen.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- the others and the app

    /** The group as CreateGroupActivity makes it: on the server, and its members in the local store. */
    private String group(UserModel owner, UserModel... others) {
        // The uids are joined with dots in reverse order and the owner comes last. For bob and
        // carol the string is carol's uid, a dot, bob's uid, a dot, then the owner's uid.
        String uids = "";
        for (UserModel other : others) {
            uids = other.getUid() + "." + uids;
        }
        NewConversationModel conversation = RestClient.createChatService()
                .createGroup(token(owner), new GroupMembersModel(uids + owner.getUid()));
        // Each user the server put into the conversation is stored twice: in members, and as a
        // MemberModel of this conversation in the local store.
        for (UserModel user : conversation.getUsers()) {
            members.add(new AccountModel(user.getUid(), user.getNickname(), user.getPhotoUrl()));
            NewConversationManager.createInstance().add(app, new MemberModel(conversation.getConversationId(),
                    members.get(members.size() - 1)));
        }
        return conversation.getConversationId();
    }

    /** The group chat, as the conversation list opens it, and its video button. */
    private GroupVideoActivity startCall() {
        // The true flag opens the chat as a group chat. Its right title button starts the call
        // screen, which is then opened from the started intent.
        Intent intent = new ChatActivity.Builder(app, group, members, true).create();
        ChatActivity chat = screens.open(ChatActivity.class, intent).get();
        titleButton(chat, R.id.title_bar_right).performClick();
        return screens.open(GroupVideoActivity.class, shadowOf(chat).getNextStartedActivity()).get();
    }

    /** bob calls the group as the app does it, and the app, signed in and online, is rung. */
    private GroupVideoActivity invited() throws Exception {
        AVIMHelper.open(me.getUid());
        history(me);  // queued behind the opening: the app now hears new messages
        // bob is already in his own channel, and his offline events go to bobHears.
        join(bob, bob.getUid(), bobHears);
        // bob asks the server about me and carol, which places both in his call as the caller's
        // app does.
        askGroupCall(bob, me, carol);
        Map<String, Object> invite = new HashMap<>();
        invite.put("action", 1);
        invite.put("uid", bob.getUid());
        invite.put("nickname", bob.getNickname());
        invite.put("photoUrl", bob.getPhotoUrl());
        invite.put("conversationId", group);
        invite.put("isGroup", true);
        send(bob, invite);
        // A one-element array lets the lambda hand out the intent it polled for.
        final Intent[] started = new Intent[1];
        // Polls until the app starts an activity in answer to the invitation.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(GroupVideoActivity.class.getName(), started[0].getComponent().getClassName());
        return screens.open(GroupVideoActivity.class, started[0]).get();
    }

    /** A tap, once the click before it has been let go (Butter Knife takes one click per frame). */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
    }

    private List<GroupCallModel> askGroupCall(UserModel caller, UserModel... members) {
        String list = "";
        for (UserModel member : members) {
            // The uids are joined in reverse order, each followed by a dot. For bob and carol the
            // string is carol's uid, a dot, bob's uid, a dot.
            list = member.getUid() + "." + list;
        }
        // The group's id goes with the list, so the answer describes the members in this group's
        // call.
        return RestClient.createAgoraService().groupCall(token(caller), new GroupMembersModel(list, group));
    }

    /** The user's own engine in the channel; what it hears goes to the list, if any. */
    private RtcEngine join(UserModel user, String channel, final List<String> hears) {
        // Only offline events are recorded, and only when a list is given.
        RtcEngine engine = RtcEngine.create(app, "key", new IRtcEngineEventHandler() {
            @Override
            public void onUserOffline(int uid, int reason) {
                if (hears != null) {
                    hears.add("offline " + uid);
                }
            }
        });
        engine.enableVideo();
        // The channel is named by the given string, and the engine's uid is the user's uid parsed
        // as an int, so uids must be numeric.
        engine.joinChannel("key", channel, "", Integer.parseInt(user.getUid()));
        return engine;
    }

    private void send(UserModel from, Map<String, Object> attrs) throws Exception {
        AVIMTextMessage message = new AVIMTextMessage();
        // The attributes ride on an otherwise empty text message.
        message.setAttrs(attrs);
        send(from, message);
    }

    private void send(UserModel from, AVIMMessage message) throws Exception {
        // The callback's exception, null on success, is collected here so the test thread can wait
        // for it.
        final List<AVIMException> done = new ArrayList<>();
        // Uses the sender's own IM client, not the app's.
        com.avos.avoscloud.im.v2.AVIMClient.getInstance(from.getUid()).getConversation(group)
                .sendMessage(message, 0, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        done.add(e);
                    }
                });
        waitFor(() -> !done.isEmpty());
        // A failed send fails the test.
        assertNull(done.get(0));
    }

    /** The group's messages as the user reads them. */
    private List<AVIMMessage> history(UserModel reader) throws Exception {
        final List<List<AVIMMessage>> answer = new ArrayList<>();
        com.avos.avoscloud.im.v2.AVIMClient.getInstance(reader.getUid()).getConversation(group)
                .queryMessages(50, new AVIMMessagesQueryCallback() {
                    @Override
                    public void done(List<AVIMMessage> messages, AVIMException e) {
                        answer.add(messages);
                    }
                });
        waitFor(() -> !answer.isEmpty());
        return answer.get(0);
    }

    /** The attributes of the first message of the sender with this action, as the reader sees it. */
    private Map<String, Object> waitForAction(UserModel reader, UserModel from, int action) throws Exception {
        final List<Map<String, Object>> found = new ArrayList<>();
        // Each poll queries the history anew, so a message that arrives late is found on a later
        // round.
        waitFor(() -> {
            for (AVIMMessage message : history(reader)) {
                if (message.getFrom().equals(from.getUid()) && message instanceof AVIMTextMessage
                        && ((AVIMTextMessage) message).getAttrs() != null
                        && Integer.valueOf(action).equals(((AVIMTextMessage) message).getAttrs().get("action"))) {
                    found.add(((AVIMTextMessage) message).getAttrs());
                    return true;
                }
            }
            return false;
        });
        // The first match in history order is returned.
        return found.get(0);
    }

    private static List<String> texts(List<AVIMMessage> messages, UserModel from) {
        List<String> texts = new ArrayList<>();
        for (AVIMMessage message : messages) {
            // Collects the texts of the sender's text messages only.
            if (message.getFrom().equals(from.getUid()) && message instanceof AVIMTextMessage) {
                texts.add(((AVIMTextMessage) message).getText());
            }
        }
        return texts;
    }

    /** A PDF the user put into storage as the app's upload does, and its entry in the user's files. */
    private FileModel upload(UserModel owner, String name) throws Exception {
        // The object is put straight into storage under the owner's uid and the name. The metadata
        // headers name the owner and the file.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("niuniu.server")
                + "/niuniu/pdf/" + owner.getUid() + name).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("x-oss-meta-uid", owner.getUid());
        c.setRequestProperty("x-oss-meta-name", name);
        try (OutputStream out = c.getOutputStream()) {
            // A one-page PDF of 595 by 842 points.
            out.write("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 595 842] >> endobj\n%%EOF\n".getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        List<FileModel> files = RestClient.createFileService().getFileList(token(owner));
        // The last entry of the owner's file list is taken as the file just put.
        return files.get(files.size() - 1);
    }

    private static GridLayout grid(Activity screen) {
        return (GridLayout) screen.findViewById(R.id.grid_remote_users);
    }

    private static View tile(Activity screen, UserModel user) {
        // Tiles carry the member's numeric uid as their view id. The result is null when that
        // member has no tile.
        return grid(screen).findViewById(Integer.parseInt(user.getUid()));
    }

    private static View titleButton(Activity screen, int side) {
        // A title bar side is a container whose first child is its button.
        return ((ViewGroup) screen.findViewById(side)).getChildAt(0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView showing exactly this text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}

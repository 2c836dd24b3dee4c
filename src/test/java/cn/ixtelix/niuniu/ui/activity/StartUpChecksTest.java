/*
 * Checks what the application and MainActivity do when the app starts with a stored sign-in. A
 * call pending from before the start either rings or, when the user placed it, is cancelled. The
 * update dialog appears in optional and forced forms, and the device registers for push. start
 * signs in, runs Application.onCreate again so the process start code sees that account, and then
 * opens MainActivity. Server state is set through TestSupport.server and the REST services before
 * start, and tearDown resets the latest version so no update dialog leaks into the next test.
 */
package cn.ixtelix.niuniu.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.video.ChannelActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app checks as it starts signed in: a call still pending (BaseApplication), the update check
 * and the push registration (MainActivity), against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpChecksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * No screen left to hear a later test's events, and nobody signed in: the next start of the app
     * rings no call left here.
     */
    @Rule
    public final Screens screens = new Screens();

    /** No newer version. */
    @After
    public void tearDown() throws Exception {
        // Runs after every test, so a version set by an update test never reaches the next test.
        TestSupport.server("setLatestVersion", "1.0.5", null, false);
    }

    /** The process starts (again) with the user signed in, then its launcher. */
    private MainActivity start(UserModel me) {
        TestSupport.signin(app, me);
        // Called after the sign-in so that the application's start code runs for this user, as on
        // a real process start.
        app.onCreate();
        return screens.open(MainActivity.class, null).get();
    }

    @Test
    public void pendingCallFromAnotherUserRings() throws Exception {
        UserModel me = TestSupport.signup("甲");
        UserModel caller = TestSupport.signup("乙");
        String conversation = TestSupport.conversation(caller, me);
        RestClient.createAgoraService().startCall(TestSupport.token(caller), me.getUid());
        start(me);

        // Takes started activities one by one until one carries this conversation's id, since
        // other screens such as the sign-in flow's may be started first.
        TestSupport.waitFor(() -> {
            Intent ring = shadowOf(app).getNextStartedActivity();
            return ring != null && conversation.equals(ring.getStringExtra("EXTRA_CONVERSATION_ID"));
        });
    }

    @Test
    public void ownStaleCallIsCancelledNotRung() throws Exception {
        UserModel me = TestSupport.signup("甲");
        UserModel callee = TestSupport.signup("乙");
        String conversation = TestSupport.conversation(me, callee);
        RestClient.createAgoraService().startCall(TestSupport.token(me), callee.getUid());
        start(me);

        // the callee's side of the conversation gets the cancel (action 2)
        final List<AVIMMessage> history = new ArrayList<>();
        // queryMessages answers through the callback; each answer replaces history with the newest
        // message.
        AVIMMessagesQueryCallback read = new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                history.clear();
                history.addAll(messages);
            }
        };
        TestSupport.waitFor(() -> {
            // Polls as the callee and asks for only the latest message, which must be the cancel.
            AVIMClient.getInstance(callee.getUid()).getConversation(conversation).queryMessages(1, read);
            return !history.isEmpty();
        });
        assertEquals(2, ((AVIMTextMessage) history.get(0)).getAttrs().get("action"));
        // Every recorded start is checked, and none may open ChannelActivity for this
        // conversation.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(ChannelActivity.class.getName())
                    && conversation.equals(started.getStringExtra("EXTRA_CONVERSATION_ID")));
        }
    }

    @Test
    public void optionalUpdateCanBeDeclined() throws Exception {
        // The arguments are the version, its notes and whether the update is forced; 1.0.6 is
        // newer than the reset value 1.0.5.
        TestSupport.server("setLatestVersion", "1.0.6", "修复了一些问题", false);
        MainActivity main = start(TestSupport.signup("甲"));
        MaterialDialog dialog = updateDialog();
        assertEquals("修复了一些问题", dialog.getContentView().getText().toString());
        assertEquals("取消", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // The positive action starts the download of the new package.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Intent download;
        // Skips the other recorded starts until the ACTION_VIEW intent for the package.
        do {
            download = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(download.getAction()));
        // The download address ends with the version number followed by .apk.
        assertTrue(download.getDataString().endsWith("1.0.6.apk"));
        // Declining or accepting an optional update leaves the activity running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void forcedUpdateOffersOnlyUpdateAndQuit() throws Exception {
        TestSupport.server("setLatestVersion", "1.0.6", "必须更新", true);
        MainActivity main = start(TestSupport.signup("甲"));
        MaterialDialog dialog = updateDialog();
        assertEquals("退出", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // In the forced form the negative action quits, finishing MainActivity.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();

        assertTrue(main.isFinishing());
    }

    /**
     * Waits for the dialog, then checks the parts both update forms share. It is showing, cannot
     * be cancelled (so back does not dismiss it), and has the update title.
     */
    private static MaterialDialog updateDialog() throws Exception {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("版本更新", ((MaterialDialog) dialog).getTitleView().getText().toString());
        return (MaterialDialog) dialog;
    }

    @Test
    public void deviceRegistersForPush() throws Exception {
        UserModel me = TestSupport.signup("甲");
        start(me);
        // The local installation id is read after start, once the app is up.
        String installation = AVInstallation.getCurrentInstallation().getInstallationId();

        // The server has to record this device's installation id under my uid.
        TestSupport.waitFor(() -> installation.equals(TestSupport.server("installationOf", me.getUid())));
    }
}

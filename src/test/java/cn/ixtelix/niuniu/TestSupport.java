package cn.ixtelix.niuniu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.MembersModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Users and conversations on the replacement server (started by ServerRunListener), the app's sign-in
 * as WXEntryActivity does it, and a wait that lets main-thread deliveries run.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** A new user, made by the WeChat sign-up. */
    public static UserModel signup(String nickname) {
        return RestClient.createAccountService().signup(UUID.randomUUID().toString(), nickname, "");
    }

    public static String token(UserModel user) {
        return "token " + user.getToken();
    }

    /** Signs the app in as the user, as WXEntryActivity's SignInTask does. */
    public static void signin(Context context, UserModel user) {
        AccountManager.signout(context);
        AccountManager.signin(context, token(user), user.getUid(), user.getNickname(), user.getPhotoUrl());
    }

    /** The one-to-one conversation of the two users. */
    public static String conversation(UserModel me, UserModel other) {
        MembersModel members = new MembersModel();
        members.addMember(other.getUid());
        members.addMember(me.getUid());
        return RestClient.createChatService().getConversationId(token(me), members).getConversationId();
    }

    /**
     * Lets Butterknife's @OnClick views take clicks again. Its debouncer turns clicks off for every
     * view until a runnable it posts has run; a test that ends before the looper runs it (the looper
     * is cleared between tests) leaves clicks off for the tests after it in the same sandbox.
     */
    public static void enableClicks() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

package cn.ixtelix.niuniu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.MembersModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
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
     * Calls a public method of the running replacement server. A test's own ReplacementServer class is
     * Robolectric's copy, not the serving one, so the call goes to the listener's through reflection.
     */
    public static Object server(String method, Object... args) throws Exception {
        Object server = Class.forName(ServerRunListener.class.getName(), true, ClassLoader.getSystemClassLoader())
                .getField("server").get(null);
        for (Method m : server.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(server, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Waits for the app to ask for a screen of the given class, and returns its intent. Other screens
     * asked for meanwhile are passed over: a call an earlier test left pending rings as the app starts.
     */
    public static Intent nextStarted(final Class<?> screen) throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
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

package cn.ixtelix.niuniu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.MembersModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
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
     * Lets Butterknife's @OnClick views take clicks again. Its debouncer turns clicks off for every
     * view until a runnable it posts has run; a test that ends before the looper runs it (the looper
     * is cleared between tests) leaves clicks off for the tests after it in the same sandbox.
     */
    public static void enableClicks() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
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

    /**
     * Clicks the button while the replacement server's address points at a wrong path, so each request
     * answers an error, until the condition holds.
     */
    public static void clickWithServerMoved(View button, Callable<Boolean> condition) throws Exception {
        String server = System.getProperty("niuniu.server");
        System.setProperty("niuniu.server", server + "/moved");
        try {
            shadowOf(Looper.getMainLooper()).idle();
            button.performClick();
            waitFor(condition);
        } finally {
            System.setProperty("niuniu.server", server);
        }
    }

    /**
     * The signed-in start screen's drawer item with that title: the intent of the screen it starts.
     * The start screen is closed again, so it hears no later test's events.
     */
    public static Intent drawer(int title) {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.id_nv_menu)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(main.getString(title))) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        Intent started = null;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            started = next;
        }
        start.pause().stop().destroy();
        return started;
    }

    /** The first view of that class in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the first text view in the tree showing exactly that text. */
    public static boolean clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root.performClick() || true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list laid out on a 720 x 1280 screen: its row at that position. */
    public static View row(RecyclerView recycler, int position) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        return recycler.getLayoutManager().findViewByPosition(position);
    }
}

/*
 * Runs the sign-in and sign-out paths end to end under Robolectric. It covers a start with a
 * stored account, the WeChat flow from SigninActivity through WXEntryActivity and back to
 * MainActivity, two failing WeChat answers, and sign-out both from the drawer and after a 401
 * answer. It also covers the first-run guides. Tests set the account state through TestSupport or
 * AccountManager before opening a screen, since MainActivity picks its path when created.
 * Robolectric only records started activities, so each test pulls the next started intent with
 * TestSupport.nextStarted and opens it through the Screens rule.
 */
package cn.ixtelix.niuniu.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.GuideManager;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;
import cn.ixtelix.niuniu.wxapi.WXEntryActivity;

import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Signing in and out from the app's start (BaseApplication and MainActivity, against the replacement
 * server): the signed-in start, the WeChat sign-in, failed ones, the sign-out from the drawer and on a
 * 401, and the first-run guides.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void signedInStartOpensImAndShowsTheList() throws Exception {
        UserModel me = TestSupport.signup("甲");
        TestSupport.conversation(me, TestSupport.signup("乙"));
        TestSupport.signin(app, me);
        MainActivity main = screens.open(MainActivity.class, null).get();

        // Opening MainActivity signed in also opens the IM client, using my uid as its client id.
        assertEquals(me.getUid(), AVIMHelper.getClient().getClientId());
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The adapter count is checked here, not laid-out children, and the first row is then read
        // through TestSupport helpers.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("乙", TestSupport.text(TestSupport.row(list, 0), R.id.text_name));
    }

    @Test
    public void weChatSignInFillsTheMainScreen() throws Exception {
        // Nobody is signed in, so opening MainActivity has to start SigninActivity.
        AccountManager.signout(app);
        ActivityController<MainActivity> main = screens.open(MainActivity.class, null);
        Intent toSignin = TestSupport.nextStarted(SigninActivity.class);
        SigninActivity signin = screens.open(SigninActivity.class, toSignin).get();
        signin.findViewById(R.id.btn_signin).performClick();
        // the WeChat stand-in answers with WXEntryActivity, as WeChat does
        WXEntryActivity entry = screens.open(WXEntryActivity.class, TestSupport.nextStarted(WXEntryActivity.class)).get();
        // WXEntryActivity finishes once it has handled the answer, and the sign-in is complete
        // only by then.
        TestSupport.waitFor(entry::isFinishing);
        assertTrue(signin.isFinishing());
        // The sign-in screen hands RESULT_OK back to the MainActivity that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());

        // The conversation is made only after sign-in, with the account the WeChat flow created,
        // so the refreshed list has one row to show.
        UserModel friend = TestSupport.signup("乙");
        TestSupport.conversation(friend, AccountManager.getMyUser(app));
        // Robolectric does not deliver activity results, so the result is handed to MainActivity
        // here. This makes MainActivity fill its drawer header and list.
        shadowOf(main.get()).receiveResult(toSignin, Activity.RESULT_OK, null);
        View header = ((NavigationView) main.get().findViewById(R.id.id_nv_menu)).getHeaderView(0);
        // Only the nickname prefix is fixed, so only the prefix is asserted.
        assertTrue(((TextView) header.findViewById(R.id.id_username)).getText().toString().startsWith("微信用户"));
        // The drawer header writes "ID:" with no spaces, unlike the search result's "ID : ".
        assertEquals("ID:" + AccountManager.getUserId(app), ((TextView) header.findViewById(R.id.id_intro)).getText());
        RecyclerView list = main.get().findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void failedSignInShowsTheSignInScreenAgain() throws Exception {
        AccountManager.signout(app);
        SigninActivity signin = screens.open(SigninActivity.class, null).get();
        signin.findViewById(R.id.btn_signin).performClick();
        // WeChat's answer when its user cancels (the stand-in's extra for the answer's errCode)
        Intent answer = TestSupport.nextStarted(WXEntryActivity.class)
                .putExtra("wxapi_stand_in_err_code", BaseResp.ErrCode.ERR_USER_CANCEL);
        WXEntryActivity entry = screens.open(WXEntryActivity.class, answer).get();

        // The cancel is reported without a wait, so the toast is already there.
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        // A failed sign-in sends the user back to SigninActivity.
        TestSupport.nextStarted(SigninActivity.class);
        assertTrue(entry.isFinishing());
        assertFalse(AccountManager.isSignin(app));
    }

    /** WeChat's token endpoint refuses the code (an error object, no token): the same end as a cancel. */
    @Test
    public void refusedCodeShowsTheSignInScreenAgain() throws Exception {
        AccountManager.signout(app);
        screens.open(SigninActivity.class, null).get().findViewById(R.id.btn_signin).performClick();
        Intent answer = TestSupport.nextStarted(WXEntryActivity.class).putExtra("wxapi_stand_in_code", "");
        WXEntryActivity entry = screens.open(WXEntryActivity.class, answer).get();

        // Unlike the cancel, this failure shows up only after a wait, so the finish is awaited
        // before the toast is checked.
        TestSupport.waitFor(entry::isFinishing);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        TestSupport.nextStarted(SigninActivity.class);
        assertFalse(AccountManager.isSignin(app));
    }

    @Test
    public void drawerSignOutClearsTheAccountAndStartsOver() throws Exception {
        TestSupport.signin(app, TestSupport.signup("甲"));
        MainActivity main = screens.open(MainActivity.class, null).get();
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.id_nv_menu)).getMenu();
        // Sign-out is the last item of the drawer menu.
        menu.performItemAction(menu.getItem(menu.size() - 1), 0);

        assertSignedOutAndStartedOver(main);
        // The drawer path also finishes the current MainActivity; the 401 path does not assert
        // this.
        assertTrue(main.isFinishing());
    }

    @Test
    public void unauthorizedAnswerSignsOut() throws Exception {
        AccountManager.signout(app);
        // Stores an account whose token the server does not accept, so the first authenticated
        // request is answered with 401.
        AccountManager.signin(app, "token revoked", "100000", "甲", "");
        MainActivity main = screens.open(MainActivity.class, null).get();
        // Any request would do; a search sends one with the stored token.
        main.onSearch(TestSupport.signup("乙").getUid());
        TestSupport.waitFor(() -> !AccountManager.isSignin(app));

        assertSignedOutAndStartedOver(main);
    }

    /**
     * Shared end state of both sign-outs: the account is cleared, the IM connection is closed, and
     * MainActivity is restarted as a new task.
     */
    private void assertSignedOutAndStartedOver(MainActivity main) throws Exception {
        assertFalse(AccountManager.isSignin(app));
        assertFalse(AVIMHelper.isOpen());
        Intent restart = TestSupport.nextStarted(MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK makes the restart replace every activity of the old task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the fresh MainActivity finds nobody signed in and asks for the sign-in screen
        screens.open(MainActivity.class, restart);
        TestSupport.nextStarted(SigninActivity.class);
    }

    @Test
    public void firstRunGuidesShowOnceEach() throws Exception {
        UserModel me = TestSupport.signup("甲");
        TestSupport.conversation(me, TestSupport.signup("乙"));
        TestSupport.signin(app, me);
        ActivityController<MainActivity> controller = screens.open(MainActivity.class, null);
        // Gives the window focus, which an activity opened this way does not get on its own.
        controller.windowFocusChanged(true);
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // Two seconds of main-looper time lets the delayed guide posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The first guide is showing and already marked as shown, so guideAddButton returns false.
        assertTrue(main.mPopWindow.isShowing());
        assertFalse(GuideManager.guideAddButton(main));
        // Tapping the popup moves on to the next guide, so the popup is still showing but now for
        // the search bar.
        main.mPopWindow.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.mPopWindow.isShowing());
        assertFalse(GuideManager.guideSearchBar(main));
    }
}

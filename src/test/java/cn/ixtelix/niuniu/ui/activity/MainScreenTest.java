/*
 * Drives MainActivity under Robolectric with a signed-in user. It checks the conversation list as
 * server data and incoming messages change it, deleting a row through its confirm dialog, the
 * search that leads through SearchResultActivity to ChatActivity, and the drawer menu. Each test
 * signs up fresh users through TestSupport and builds conversations on the server. It then calls
 * start, which signs in, opens the activity through the Screens rule and waits for the expected
 * row count. Only start sets main and list, so text and search depend on it running first.
 */
package cn.ixtelix.niuniu.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.GuideManager;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.GroupMembersModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/**
 * MainActivity signed in, against the replacement server: the conversation list and its updates,
 * deleting a conversation, finding a user to chat with, and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start, so it is null in a test that has not called start, such as
     * resultClosedBeforeItsGuide.
     */
    private MainActivity main;
    private RecyclerView list;

    /**
     * Opens each screen and hands back its ActivityController, on which tests call get or pause,
     * stop and destroy.
     */
    @Rule
    public final Screens screens = new Screens();

    /**
     * The sign-in happens before the activity is created, so MainActivity starts on its signed-in
     * path. The method then waits until exactly rows children are laid out, which means a test
     * passes the total it expects, including 0 for an empty list.
     */
    private void start(UserModel me, int rows) throws Exception {
        TestSupport.signin(app, me);
        main = screens.open(MainActivity.class, null).get();
        list = main.findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> list.getChildCount() == rows);
    }

    /**
     * The row index counts laid-out children of the RecyclerView, not adapter positions. A missing
     * row gives a null child and a NullPointerException.
     */
    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsOneToOneAndGroupRows() throws Exception {
        UserModel me = TestSupport.signup("甲");
        UserModel b = TestSupport.signup("乙");
        UserModel c = TestSupport.signup("丙");
        TestSupport.conversation(me, b);
        // Members are sent as one string of uids joined by dots. Here that is three members
        // including me, so the list gets one group row beside the one-to-one row with 乙.
        RestClient.createChatService().createGroup(TestSupport.token(me),
                new GroupMembersModel(c.getUid() + "." + b.getUid() + "." + me.getUid()));
        // Two rows: the one-to-one conversation and the group.
        start(me, 2);

        int groups = 0;
        // Row order is not asserted here, so each row is classified by whether its photo is
        // hidden.
        for (int row = 0; row < 2; row++) {
            String name = text(row, R.id.text_name);
            // a group shows its colour tile in place of a photo, and all members' names
            if (list.getChildAt(row).findViewById(R.id.img_photo).getVisibility() == View.GONE) {
                groups++;
                // Each name is required to be followed by 、, so the check passes only if the last
                // member name also carries the separator.
                assertTrue(name, name.contains("甲、") && name.contains("乙、") && name.contains("丙、"));
            } else {
                assertEquals("乙", name);
            }
        }
        // Exactly one of the two rows may be taken for a group.
        assertEquals(1, groups);
    }

    @Test
    public void messageFromAnotherUserRaisesItsRow() throws Exception {
        UserModel me = TestSupport.signup("甲");
        UserModel b = TestSupport.signup("乙");
        // The returned conversation id is used later to send into this conversation as 乙.
        String withB = TestSupport.conversation(me, b);
        // The pause gives the conversation with 丙 a later creation time than the one with 乙.
        Thread.sleep(5);
        TestSupport.conversation(me, TestSupport.signup("丙"));
        start(me, 2);
        // the newer conversation comes first, so 乙's message has to raise its row
        assertEquals("丙", text(0, R.id.text_name));
        // The message is sent from 乙's own client, so it reaches me as an incoming message.
        send(b, withB, "你好");
        // Both the row order and the preview text have to change before the wait ends.
        TestSupport.waitFor(() -> text(0, R.id.text_name).equals("乙") && text(0, R.id.text_tips).equals("你好"));
        // A single unread message shows a badge of 1.
        assertEquals("1", text(0, R.id.txt_tip));

        // a conversation the list does not hold yet reloads it
        UserModel d = TestSupport.signup("丁");
        // 丁 creates this conversation, so my list has no row for it. Only a reload brings the
        // count to 3 with 丁 first.
        send(d, TestSupport.conversation(d, me), "在吗");
        TestSupport.waitFor(() -> list.getChildCount() == 3 && text(0, R.id.text_name).equals("丁"));
    }

    /**
     * Sends as another user through the AVIMClient instance keyed by that user's uid. The callback
     * drops any error, so a failed send only shows as a later wait that never succeeds.
     */
    private static void send(UserModel from, String conversationId, String text) {
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        AVIMConversation conversation = AVIMClient.getInstance(from.getUid()).getConversation(conversationId);
        conversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
            }
        });
    }

    @Test
    public void deletingTheLastConversationShowsTheEmptyView() throws Exception {
        UserModel me = TestSupport.signup("甲");
        TestSupport.conversation(me, TestSupport.signup("乙"));
        start(me, 1);
        // The row's delete control opens a confirm dialog rather than deleting at once.
        list.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除对话", confirm.getTitleView().getText().toString());
        // Only the positive action removes the row.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> list.getChildCount() == 0);

        // With no rows left, the default background replaces the hidden list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bg_default).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // The deletion also has to reach the server: the conversation list fetched with my token
        // must become empty.
        TestSupport.waitFor(() ->
                RestClient.createChatService().getNewConversationList(TestSupport.token(me)).isEmpty());
    }

    @Test
    public void foundUserOpensTheChat() throws Exception {
        UserModel b = TestSupport.signup("乙");
        start(TestSupport.signup("甲"), 0);
        // An empty list (0 rows) is enough, since search only needs the title bar.
        EditText search = search();
        search.setText(b.getUid());
        // The IME search action on the field triggers the search, just as the keyboard's search
        // key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Robolectric records started activities without launching them, so the result screen is
        // opened here from the recorded intent.
        SearchResultActivity result = screens.open(SearchResultActivity.class,
                TestSupport.nextStarted(SearchResultActivity.class)).get();
        // The ID label uses the prefix "ID : " with spaces around the colon.
        assertEquals("ID : " + b.getUid(), ((TextView) result.findViewById(R.id.text_id)).getText().toString());
        result.findViewById(R.id.btn_send_msg).performClick();

        // The chat screen receives the remote users as a parcelable list under "chat_remote_user",
        // with the found user first.
        Intent chat = TestSupport.nextStarted(ChatActivity.class);
        ArrayList<AccountModel> users = chat.getParcelableArrayListExtra("chat_remote_user");
        assertEquals(b.getUid(), users.get(0).getUid());
        // the new conversation reaches the list
        TestSupport.waitFor(() -> list.getChildCount() == 1 && text(0, R.id.text_name).equals("乙"));
    }

    @Test
    public void searchRefusesEmptyUnknownAndOwnIds() throws Exception {
        UserModel me = TestSupport.signup("甲");
        start(me, 0);
        // An empty query is refused at once with a toast, without a wait.
        main.onSearch("");
        assertEquals("填写不能为空", ShadowToast.getTextOfLatestToast());
        main.onSearch("999999999");
        // An unknown id is refused only after the server answers, hence the wait.
        TestSupport.waitFor(() -> "未查找到该好友/群组".equals(ShadowToast.getTextOfLatestToast()));

        // Searching for one's own id still opens the result screen; the refusal comes on the send
        // click.
        main.onSearch(me.getUid());
        SearchResultActivity result = screens.open(SearchResultActivity.class,
                TestSupport.nextStarted(SearchResultActivity.class)).get();
        result.findViewById(R.id.btn_send_msg).performClick();
        // lets Butter Knife take clicks again (it re-enables them from the main looper)
        shadowOf(Looper.getMainLooper()).idle();
        // This toast is checked after the looper runs, once the click has been handled.
        assertEquals("不能和自己通话", ShadowToast.getTextOfLatestToast());
    }

    /** A result closed before its guide is due (300 ms): no guide on the closed screen, and it stays due. */
    @Test
    public void resultClosedBeforeItsGuide() throws Exception {
        // Signs in without opening MainActivity, so the result screen is the only one alive.
        TestSupport.signin(app, TestSupport.signup("甲"));
        // The screen is built from a Builder intent and torn down straight away, before its
        // guide's delay runs out.
        screens.open(SearchResultActivity.class, new SearchResultActivity.Builder(app, TestSupport.signup("乙"), false)
                .create()).pause().stop().destroy();
        // Idling for one second runs every main-looper task posted within that time, including the
        // delayed guide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // True means the begin-chat guide was never marked as shown.
        assertTrue(GuideManager.guideBeginChat(app));
    }

    /**
     * Clicks the first child of the title bar's right-hand group, which reveals the search field,
     * then returns that field.
     */
    private EditText search() {
        ViewGroup right = main.findViewById(R.id.title_bar_right);
        right.getChildAt(0).performClick();
        return main.findViewById(R.id.title_bar_search);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        start(TestSupport.signup("甲"), 0);
        // The menu is cast to MenuBuilder so that performItemAction can trigger items by position.
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.id_nv_menu)).getMenu();
        // Listed in drawer order: item i is expected to start screens[i]. This local array hides
        // the rule field of the same name.
        Class<?>[] screens = {CreateGroupActivity.class, FileListActivity.class, WhiteboardListActivity.class,
                FeedbackActivity.class, AboutNeoActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemAction(menu.getItem(i), 0);
            // Each item's started intent is taken in turn, in the same order the items were
            // triggered.
            TestSupport.nextStarted(screens[i]);
        }
    }
}

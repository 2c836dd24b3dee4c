/*
 * Drives group creation from the drawer under Robolectric. Three accounts are made when each test
 * instance is built. openFromDrawer gives me conversations with amy and bob, signs in, opens
 * MainActivity and starts CreateGroupActivity through the first drawer item. pick taps the add or
 * remove tile and opens MemberSelectActivity with a parcelled copy of the intent it started. done
 * taps "完成" there and returns the picker's result to the group screen. pick stores that intent in
 * the picking field and done reads it, so each pick must come before its done.
 */
package cn.ixtelix.niuniu.ui.activity;

import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.UserModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Group creation from the drawer (replacement server): members picked among the conversation partners or
 * found by search, removed, then "完成".
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own three accounts.
     */
    private final UserModel me = TestSupport.signup("me");
    private final UserModel amy = TestSupport.signup("amy");
    private final UserModel bob = TestSupport.signup("bob");
    @Rule
    public final Screens screens = new Screens();
    /**
     * Kept so the conversation list on the main screen can be checked after the group is made.
     */
    private MainActivity main;
    /**
     * The picker intent from the latest pick, replayed by done as the request its result answers.
     */
    private Intent picking;

    @Test
    public void pickSearchAndRemoveMembersThenMakeTheGroup() throws Exception {
        UserModel cat = TestSupport.signup("cat");
        CreateGroupActivity create = openFromDrawer();
        clickText(create, "完成");
        // With no member picked, "完成" only shows this toast.
        assertEquals("请至少添加一人", ShadowToast.getTextOfLatestToast());

        RecyclerView tiles = create.findViewById(R.id.recycler_members);
        Activity picker = pick(create, tiles, R.id.btn_add);
        RecyclerView partners = picker.findViewById(R.id.recycler_members);
        // The add picker lists the two conversation partners, amy and bob.
        waitFor(() -> partners.getChildCount() == 2);
        // One partner is picked by tapping its row and the other by its checkbox, so both ways are
        // covered.
        partners.getChildAt(0).findViewById(R.id.layout_content).performClick();
        partners.getChildAt(1).findViewById(R.id.checkbox_select).performClick();
        done(create, picker);
        // The tiles are the picked members plus three more, so two members give 5, three give 6,
        // and one gives 4.
        waitFor(() -> tiles.getChildCount() == 5);

        picker = pick(create, tiles, R.id.btn_add);
        picker.findViewById(R.id.edit_member).performClick();
        // The picker's search field starts SearchActivity, opened here with that intent.
        SearchActivity search = screens.open(SearchActivity.class, shadowOf(picker).getNextStartedActivity()).get();
        EditText uid = search.findViewById(R.id.title_bar_search);
        uid.setText(cat.getUid());
        // Searching by uid starts SearchResultActivity asynchronously, hence the wait before it is
        // opened.
        uid.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        screens.open(SearchResultActivity.class, shadowOf(search).getNextStartedActivity()).get()
                .findViewById(R.id.btn_send_join).performClick();
        waitFor(() -> tiles.getChildCount() == 6);
        // The new member's tile is at position 3, after the three tiles ahead of it.
        assertEquals("cat", TestSupport.text(tiles.getChildAt(3), R.id.txt_name));

        picker = pick(create, tiles, R.id.btn_remove);
        RecyclerView chosen = picker.findViewById(R.id.recycler_members);
        // The remove picker lists the three members now chosen.
        waitFor(() -> chosen.getChildCount() == 3);
        // Tapping the first row and "完成" leaves two members, so 5 tiles.
        chosen.getChildAt(0).findViewById(R.id.layout_content).performClick();
        done(create, picker);
        waitFor(() -> tiles.getChildCount() == 5);

        clickText(create, "完成");
        // Creation is asynchronous; the chat is started once the server answers.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        Intent chat = shadowOf(create).getNextStartedActivity();
        assertTrue(chat.getBooleanExtra(ChatActivity.CHAT_IS_GROUP, false));
        ChatActivity group = screens.open(ChatActivity.class, chat).get();
        assertEquals("群聊", TestSupport.text(group.getWindow().getDecorView(), R.id.title_bar_title));
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The main list then holds the two one-to-one conversations and the new group, 3 in all.
        waitFor(() -> list.getChildCount() == 3);
    }

    @Test
    public void oneMemberOpensTheOneToOneChat() throws Exception {
        CreateGroupActivity create = openFromDrawer();
        RecyclerView tiles = create.findViewById(R.id.recycler_members);
        Activity picker = pick(create, tiles, R.id.btn_add);
        RecyclerView partners = picker.findViewById(R.id.recycler_members);
        waitFor(() -> partners.getChildCount() == 2);
        // The order of partners is not fixed, so the picked name is read from the row and used
        // below.
        String picked = TestSupport.text(partners.getChildAt(1), R.id.text_name);
        partners.getChildAt(1).findViewById(R.id.layout_content).performClick();
        done(create, picker);
        waitFor(() -> tiles.getChildCount() == 4);

        clickText(create, "完成");
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        Intent chat = shadowOf(create).getNextStartedActivity();
        // With one member, the chat started is one-to-one, not a group.
        assertFalse(chat.getBooleanExtra(ChatActivity.CHAT_IS_GROUP, true));
        ChatActivity one = screens.open(ChatActivity.class, chat).get();
        assertEquals(picked, TestSupport.text(one.getWindow().getDecorView(), R.id.title_bar_title));
        // Its conversation id must match the one TestSupport made for me and the picked partner.
        assertEquals(TestSupport.conversation(me, picked.equals("amy") ? amy : bob),
                chat.getStringExtra(ChatActivity.CHAT_CONVERSATION_ID));
    }

    /** "完成" in the add picker while it has no list: its request failed (no one is signed in). */
    @Test
    public void pickerWithoutItsListCloses() throws Exception {
        // An empty member list with isAdd set; no one is signed in, so the picker has no list of
        // its own.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), MemberSelectActivity.class)
                .putParcelableArrayListExtra("members", new ArrayList<AccountModel>()).putExtra("isAdd", true);
        Activity picker = screens.open(MemberSelectActivity.class, add).get();
        clickText(picker, "完成");
        assertTrue(picker.isFinishing());
    }

    /** Signs in with two conversation partners, starts the app and takes the drawer's group item. */
    private CreateGroupActivity openFromDrawer() throws Exception {
        // The conversations exist before sign-in so the partners can be offered in the picker.
        TestSupport.conversation(me, amy);
        TestSupport.conversation(me, bob);
        TestSupport.signin(RuntimeEnvironment.getApplication(), me);
        main = screens.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.id_nv_menu)).getMenu();
        // Item 0 of the drawer menu starts CreateGroupActivity.
        menu.performItemAction(menu.getItem(0), 0);
        CreateGroupActivity create = screens.open(CreateGroupActivity.class, shadowOf(main).getNextStartedActivity()).get();
        // Waits until the initial tiles have loaded before the test touches them.
        waitFor(() -> ((RecyclerView) create.findViewById(R.id.recycler_members)).getChildCount() >= 2);
        return create;
    }

    /** Taps the add or remove tile and opens the member picker it starts. */
    private Activity pick(CreateGroupActivity create, RecyclerView tiles, int tile) {
        // Every row carries both buttons; only visible ones are clicked, and the first started
        // intent is taken.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View button = tiles.getChildAt(i).findViewById(tile);
            if (button.getVisibility() == View.VISIBLE) {
                button.performClick();
            }
        }
        picking = shadowOf(create).getNextStartedActivity();
        return screens.open(MemberSelectActivity.class, parcelled(picking)).get();
    }

    /** "完成" in the picker, its result handed back to the group screen. */
    private void done(CreateGroupActivity create, Activity picker) {
        clickText(picker, "完成");
        shadowOf(create).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * The intent as the system hands it over, through a parcel: in the same process its extras would be
     * the sender's own objects, and the picker adds to the list it is given.
     */
    private static Intent parcelled(Intent intent) {
        // Writes and reads the intent through a parcel; setDataPosition(0) rewinds before reading,
        // and the copy's extras are new objects.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras are read with the test's class loader so the AccountModel list can be
        // unparcelled.
        copy.setExtrasClassLoader(GroupCreateTest.class.getClassLoader());
        return copy;
    }

    private static void clickText(Activity activity, String text) {
        TestSupport.clickText(activity.getWindow().getDecorView(), text);
    }
}

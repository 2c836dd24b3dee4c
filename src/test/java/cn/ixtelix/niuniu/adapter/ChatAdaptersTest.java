/*
 * Checks what the chat adapters show and what taps on their rows do. It works against the running
 * server and the in-memory message cache. Most tests build rows by hand with createViewHolder and
 * bindViewHolder into an unattached RecyclerView; one list lays itself out inside an opened
 * activity. Image checks draw a view into a 100 x 100 bitmap and read the middle pixel, so red
 * means the 8 x 8 red test picture is on screen. Waits go through TestSupport.waitFor, which runs
 * the main looper so image loads and server callbacks can finish.
 */
package cn.ixtelix.niuniu.adapter;

import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.cache.MessageCache;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.content.model.NewConversationModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.ui.activity.FileListActivity;
import cn.ixtelix.niuniu.ui.activity.MainActivity;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the chat screen's rows (MessageAdapter), the member pickers (MemberSelectAdapter,
 * VideoMemberAdapter, MembersAdapter), the conversation list's group rows (SlidingListAdapter) and the
 * lists' refreshes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatAdaptersTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test signs up its own "me" with a fresh
     * random WeChat id.
     */
    private final UserModel me = TestSupport.signup("me");

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void messageRowsBySenderStatusAndCallNotice() throws Exception {
        UserModel other = TestSupport.signup("other");
        String conversationId = TestSupport.conversation(me, other);
        TestSupport.signin(app, me);
        // The history holds, in order, a plain text from the other user, the other's notices with
        // actions 1 and 2, and then my own notice with action 2.
        send(other, conversationId, text("hi", null), text(null, 1), text(null, 2));
        send(me, conversationId, text(null, 2));
        MessageCache.addFirst(conversationId, history(me, conversationId));
        AVIMMessage sending = text("wait", null);
        sending.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending);
        // The two local messages are never sent; they follow the four history messages as
        // positions 4 and 5.
        MessageCache.addLast(conversationId, sending);
        AVIMMessage failed = text("lost", null);
        failed.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
        MessageCache.addLast(conversationId, failed);

        List<AVIMMessage> resent = new ArrayList<>();
        Activity activity = screens.open(Activity.class, null).get();
        // The last argument receives the messages the user asks to resend; here they are collected
        // to be checked.
        MessageAdapter adapter = new MessageAdapter(activity, conversationId, null, resent::add);
        RecyclerView list = parent(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Six rows: the four from the server and the two appended locally.
        waitFor(() -> list.getChildCount() == 6);
        // The first three rows come from the other user and the last three are mine. So the type
        // follows the sender only, whatever the status or content.
        int received = adapter.getItemViewType(0);
        for (int position = 0; position < 6; position++) {
            assertEquals(position < 3, adapter.getItemViewType(position) == received);
        }
        assertEquals("hi", shown(list.getChildAt(0)));
        assertEquals("[开始通话]", shown(list.getChildAt(1)));
        assertEquals("[对方取消通话]", shown(list.getChildAt(2)));
        View mine = list.getChildAt(3);
        // Action 2 reads differently depending on who sent it: compare row 2 with this row.
        assertEquals("[取消通话]", shown(mine));
        assertEquals(View.GONE, mine.findViewById(R.id.progressWheel).getVisibility());
        View pending = list.getChildAt(4);
        assertEquals(View.VISIBLE, pending.findViewById(R.id.progressWheel).getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.img_send_failed).getVisibility());
        View lost = list.getChildAt(5);
        assertEquals(View.VISIBLE, lost.findViewById(R.id.img_send_failed).getVisibility());

        // Tapping a message that is still sending must not hand it back for a resend.
        pending.findViewById(R.id.txt_message).performClick();
        assertTrue(resent.isEmpty());
        // Runs anything the first tap posted before the second tap, so the second is not swallowed
        // by a pending click guard.
        shadowOf(Looper.getMainLooper()).idle();
        lost.findViewById(R.id.txt_message).performClick();
        // The failed message is handed over exactly once, and its status goes back to sending,
        // which would show the progress wheel again.
        assertEquals(Collections.singletonList(failed), resent);
        assertEquals(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending, failed.getMessageStatus());
    }

    @Test
    public void imageRowsShowOnlyTheirOwnImage() throws Exception {
        AVIMImageMessage shown = new AVIMImageMessage(red("shown.png").getPath());
        File gone = red("lost.png");
        AVIMImageMessage lost = new AVIMImageMessage(gone.getPath());
        // its file is gone: its fetch gives no bytes
        gone.delete();
        MessageCache.addLast("images", shown);
        MessageCache.addLast("images", lost);
        Activity activity = screens.open(Activity.class, null).get();
        MessageAdapter adapter = new MessageAdapter(activity, "images", null, null);
        RecyclerView parent = parent(activity);
        // Both holders are of the image row type; row goes through two messages, while probe is
        // used to tell when the red load has finished.
        MessageAdapter.MessageViewHolder row = adapter.createViewHolder(parent, adapter.getItemViewType(0));
        MessageAdapter.MessageViewHolder probe = adapter.createViewHolder(parent, adapter.getItemViewType(0));
        // recycled while its image loads
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        adapter.bindViewHolder(probe, 0);
        // Once probe shows red, the load first started for row has had time to land; row now holds
        // the lost image and must not show it.
        waitFor(() -> centre(probe.imageMessage) == Color.RED);
        assertNotEquals(Color.RED, centre(row.imageMessage));
        // recycled once its image shows
        adapter.bindViewHolder(probe, 1);
        // No wait here: rebinding must clear the red picture within the bind itself.
        assertNotEquals(Color.RED, centre(probe.imageMessage));
    }

    /**
     * A listener that does nothing; the tests read the picks from getMembers instead.
     */
    private final MemberSelectAdapter.OnCheckListener unheard = new MemberSelectAdapter.OnCheckListener() {
        @Override
        public void onCheck(AccountModel account) {
        }

        @Override
        public void onUnCheck(AccountModel account) {
        }
    };

    /** Members without photos, each named by its uid. */
    private static ArrayList<AccountModel> people(String... names) {
        ArrayList<AccountModel> people = new ArrayList<>();
        for (String name : names) {
            people.add(new AccountModel(name, name, null));
        }
        return people;
    }

    @Test
    public void pickerKeepsAtMostThreeMembersEvictingTheOldest() {
        Activity activity = screens.open(Activity.class, null).get();
        ArrayList<AccountModel> people = people("a", "b", "c", "d");
        // one member is in the group already: two more may be added
        MemberSelectAdapter adding = new MemberSelectAdapter(activity, people, 1, true, unheard, Color.BLACK);
        // The same limit applies in each mode: three members in total.
        List<View> rows = rows(adding, activity, 4);
        for (int i = 0; i < 3; i++) {
            rows.get(i).findViewById(R.id.layout_content).performClick();
        }
        // Worked through: 1 member is already in, so 2 may be picked. Tapping a and then b fills
        // both, and tapping c evicts a, the oldest pick, leaving b and c.
        assertEquals(Arrays.asList(people.get(1), people.get(2)), adding.getMembers());
        // Freshly bound rows show a's tick cleared after it was evicted.
        assertFalse(((CheckBox) rows(adding, activity, 4).get(0).findViewById(R.id.checkbox_select)).isChecked());
        // Tapping the checkbox of a picked member, c, unpicks it.
        rows.get(2).findViewById(R.id.checkbox_select).performClick();
        assertEquals(Collections.singletonList(people.get(1)), adding.getMembers());

        // removing: three, whatever the count
        MemberSelectAdapter removing = new MemberSelectAdapter(activity, people, 3, false, unheard, Color.BLACK);
        rows = rows(removing, activity, 4);
        for (View row : rows) {
            row.findViewById(R.id.layout_content).performClick();
        }
        // In removing mode the existing count is ignored: tapping all four picks a, b and c, then
        // d evicts a.
        assertEquals(people.subList(1, 4), removing.getMembers());

        // three members in the group already: nothing is picked
        MemberSelectAdapter full = new MemberSelectAdapter(activity, people, 3, true, unheard, Color.BLACK);
        // With 3 already in the group there is no room, so the tap picks no one.
        rows(full, activity, 1).get(0).findViewById(R.id.layout_content).performClick();
        assertTrue(full.getMembers().isEmpty());
    }

    /**
     * Does nothing, as unheard does for the other picker.
     */
    private final VideoMemberAdapter.OnCheckListener unheardVideo = new VideoMemberAdapter.OnCheckListener() {
        @Override
        public void onCheck(AccountModel account) {
        }

        @Override
        public void onUnCheck(AccountModel account) {
        }
    };

    @Test
    public void videoPickerKeepsMembersPresentAndFreesTheirRecycledRows() {
        Activity activity = screens.open(Activity.class, null).get();
        ArrayList<AccountModel> people = people("p", "a", "b", "c");
        ArrayList<AccountModel> present = new ArrayList<>(people.subList(0, 1));
        VideoMemberAdapter adapter = new VideoMemberAdapter(activity, people, present, unheardVideo, Color.BLACK);
        List<View> rows = rows(adapter, activity, 4);
        for (View row : rows.subList(1, 4)) {
            row.findViewById(R.id.layout_content).performClick();
        }
        // p keeps its slot and its tick; c takes a's
        assertEquals(Arrays.asList(people.get(0), people.get(2), people.get(3)), adapter.getMembers());
        assertTrue(((CheckBox) rows(adapter, activity, 1).get(0).findViewById(R.id.checkbox_select)).isChecked());

        // p's row, recycled for a, takes a tap
        VideoMemberAdapter.MyViewHolder holder = adapter.createViewHolder(parent(activity), 0);
        adapter.bindViewHolder(holder, 0);
        // The row is attached to the window so touch events reach it the normal way.
        activity.setContentView(holder.itemView);
        adapter.bindViewHolder(holder, 1);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point form a tap; the view then posts its click, which the
        // looper run below performs.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            holder.layout_content.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.getMembers().contains(people.get(1)));

        // a member new to the list shows unticked
        adapter.changeAllandNotify(new ArrayList<>(Collections.singletonList(new AccountModel("d", "d", null))));
        assertFalse(((CheckBox) rows(adapter, activity, 1).get(0).findViewById(R.id.checkbox_select)).isChecked());
    }

    @Test
    public void recycledMemberRowsDropTheEarlierPhoto() throws Exception {
        Activity activity = screens.open(Activity.class, null).get();
        File file = red("red.png");
        ArrayList<AccountModel> people = new ArrayList<>(Arrays.asList(
                new AccountModel("a", "a", Uri.fromFile(file).toString()), new AccountModel("b", "b", null)));
        // Member a's photo is the red file; b has none.
        bindTwice(new MemberSelectAdapter(activity, people, 0, true, unheard, Color.BLACK), parent(activity), 0);
        MembersAdapter strip = new MembersAdapter(activity);
        strip.resetAll(people);
        // the strip's members sit after the user's own row
        bindTwice(strip, parent(activity), 1);
    }

    /** A red picture in the app's cache folder. */
    private File red(String name) throws Exception {
        // Written again on every call, so a picture left over from an earlier test is replaced.
        File file = new File(app.getCacheDir(), name);
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A row shows the red photo of the member at first, then is bound to the next one, who has no photo. */
    private static <H extends RecyclerView.ViewHolder> void bindTwice(RecyclerView.Adapter<H> adapter, RecyclerView parent, int first) throws Exception {
        H holder = adapter.createViewHolder(parent, adapter.getItemViewType(first));
        adapter.bindViewHolder(holder, first);
        ImageView photo = holder.itemView.findViewById(R.id.img_photo);
        waitFor(() -> centre(photo) == Color.RED);
        adapter.bindViewHolder(holder, first + 1);
        // Checked at once after the second bind: the holder must drop a's photo during binding,
        // not only after a later load.
        assertNotEquals(Color.RED, centre(photo));
    }

    @Test
    public void refreshingWithTheListItHoldsKeepsTheRows() throws Exception {
        TestSupport.signin(app, me);
        ArrayList<AccountModel> people = new ArrayList<>(Collections.singletonList(new AccountModel("a", "a", null)));
        // A copy, so the picker and the video adapter each hold their own list.
        ArrayList<AccountModel> others = new ArrayList<>(people);
        MemberSelectAdapter picker = new MemberSelectAdapter(app, people, 0, true, unheard, Color.BLACK);
        // Each adapter is refreshed with the very list it already holds. A count of 1 afterwards
        // shows its entries survive when the source and the target are the same object.
        picker.changeAllandNotify(people);
        VideoMemberAdapter video = new VideoMemberAdapter(app, others, new ArrayList<>(), unheardVideo, Color.BLACK);
        video.changeAllandNotify(others);
        List<NewConversationModel> conversations = new ArrayList<>(Collections.singletonList(
                new NewConversationModel("c", new ArrayList<>(), null, 0, "", 0)));
        // These two adapters are built on real opened screens, which Screens closes after the
        // test.
        SlidingListAdapter chats = new SlidingListAdapter(screens.open(MainActivity.class, null).get(), conversations);
        chats.changeAllandNotify(conversations);
        List<FileModel> files = new ArrayList<>(Collections.singletonList(new FileModel("f", me.getUid(), "1", "", "f.pdf", 0)));
        PdfListAdapter pdfs = new PdfListAdapter(screens.open(FileListActivity.class, null).get(), files);
        pdfs.changeAllandNotify(files);

        assertEquals(Arrays.asList(1, 1, 1, 1),
                Arrays.asList(picker.getItemCount(), video.getItemCount(), chats.getItemCount(), pdfs.getItemCount()));
    }

    @Test
    public void groupRowsListTheNamesOnATileOfTheIdsColour() throws Exception {
        TestSupport.signin(app, me);
        MainActivity main = screens.open(MainActivity.class, null).get();
        ArrayList<UserModel> users = new ArrayList<>();
        for (String name : Arrays.asList("amy", "bob", "me")) {
            // me gets the signed-in user's uid, so the row can tell which member is the user.
            users.add(new UserModel(null, name.equals("me") ? me.getUid() : name, name, ""));
        }
        ArrayList<UserModel> pair = new ArrayList<>(users.subList(1, 3));
        // The three ids differ only in their last digit; the first two carry all three users and
        // the last only bob and me.
        List<NewConversationModel> conversations = Arrays.asList(
                new NewConversationModel("5f1d00000000000b", users, null, 0, "", 0),
                new NewConversationModel("5f1d000000000006", users, null, 0, "", 0),
                new NewConversationModel("5f1d000000000001", pair, null, 0, "", 0));
        SlidingListAdapter adapter = new SlidingListAdapter(main, new ArrayList<>(conversations));
        List<View> rows = rows(adapter, main, 3);

        // The names are listed from the last member to the first, with a separator after each one,
        // the last included.
        assertEquals("me、bob、amy、", ((TextView) rows.get(0).findViewById(R.id.text_name)).getText().toString());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.img_photo).getVisibility());
        // Two conversations with the same members get different tile colours, so the colour
        // follows the conversation id.
        assertEquals(main.getResources().getColor(R.color.bg_purple), tile(rows.get(0)));
        assertEquals(main.getResources().getColor(R.color.bg_blue), tile(rows.get(1)));
        assertEquals("bob", ((TextView) rows.get(2).findViewById(R.id.text_name)).getText().toString());
        // A conversation of two shows the other member's name and photo instead of the tile and
        // name list.
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.img_photo).getVisibility());
    }

    /** The colour in the middle of a row's background tile. */
    private static int tile(View row) {
        return centre(row.findViewById(R.id.bg_img));
    }

    /** The colour in the middle of an image view. */
    private static int centre(ImageView tile) {
        // A fixed 100 x 100 layout stretches the drawable over the view, so the pixel at 50, 50 is
        // its centre even when the view is not attached.
        tile.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 50);
    }

    /**
     * Each row gets its own new holder in one shared parent, so nothing is recycled here.
     */
    private static <H extends RecyclerView.ViewHolder> List<View> rows(RecyclerView.Adapter<H> adapter, Context context, int n) {
        RecyclerView parent = parent(context);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            rows.add(row(adapter, parent, i));
        }
        return rows;
    }

    private static RecyclerView parent(Context context) {
        // Never attached or laid out; it only gives createViewHolder a parent to inflate against.
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        return parent;
    }

    private static <H extends RecyclerView.ViewHolder> View row(RecyclerView.Adapter<H> adapter, RecyclerView parent, int position) {
        H holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The text a message row shows. */
    private static String shown(View row) {
        TextView text = row.findViewById(R.id.txt_message);
        // A call notice hides the plain text view, so whichever text view is showing is read.
        return (text.getVisibility() == View.VISIBLE ? text : (TextView) row.findViewById(R.id.txt_message_video))
                .getText().toString();
    }

    /** A text, or a call notice of the action. */
    private static AVIMTextMessage text(String text, Integer action) {
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        if (action != null) {
            // The cast gives the map Object values, to match the message's attributes.
            message.setAttrs(Collections.singletonMap("action", (Object) action));
        }
        return message;
    }

    private static void send(UserModel user, String conversationId, AVIMMessage... messages) throws Exception {
        // Sent through the sender's own client, so each message is stored on the server as coming
        // from that user.
        AVIMConversation conversation = AVIMClient.getInstance(user.getUid()).getConversation(conversationId);
        List<AVIMException> done = new ArrayList<>();
        for (AVIMMessage message : messages) {
            conversation.sendMessage(message, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    // Each callback is recorded with its exception, which is null on success; the
                    // wait counts callbacks, not successes.
                    done.add(e);
                }
            });
        }
        waitFor(() -> done.size() == messages.length);
    }

    private static List<AVIMMessage> history(UserModel user, String conversationId) throws Exception {
        List<AVIMMessage> messages = new ArrayList<>();
        // Asks for at most 10 messages, and the wait below ends on the first non-empty answer.
        AVIMClient.getInstance(user.getUid()).getConversation(conversationId).queryMessages(10, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> list, AVIMException e) {
                messages.addAll(list);
            }
        });
        waitFor(() -> !messages.isEmpty());
        return messages;
    }
}

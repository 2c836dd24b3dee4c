/*
 * End-to-end chat tests: each test signs up "me" and "other" with a conversation between them
 * through TestSupport, starts MainActivity signed in as me, and plays the other user by sending
 * from that user's own AVIMClient. The helpers chain: start signs in and waits for a single row in
 * the conversation list, openFromList taps it and opens the ChatActivity it launched, and both
 * main and chat are kept in fields for later steps, while tap opens the chat a notification's
 * content intent holds. Arrivals are asynchronous, so waitFor and animate poll for each expected
 * state, and layout forces a pass so rows can be read without running the looper.
 */
package cn.ixtelix.niuniu.ui.activity;

import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.cache.MessageCache;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.ui.widget.ptr.CustomPtrFrameLayout;
import cn.ixtelix.niuniu.utils.DateUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The chat jobs from the app's start (MainActivity signed in), with the other user played by a second
 * LeanCloud stand-in client that only sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    /**
     * JUnit makes a new instance for each test, so these initializers give every test fresh users
     * and a fresh conversation.
     */
    private final UserModel me = TestSupport.signup("me");
    private final UserModel other = TestSupport.signup("other");
    private final String conversationId = TestSupport.conversation(me, other);
    @Rule
    public final Screens screens = new Screens();
    private MainActivity main;
    /**
     * Kept as a controller so a test can pause, stop and destroy the open chat.
     */
    private ActivityController<ChatActivity> chat;

    @Test
    public void openFromListShowsTheLastTenAndPullsTheEarlierOnes() throws Exception {
        // Twelve messages, "0" to "11": the chat opens with 10, a pull loads the other 2, and a
        // further pull finds nothing.
        otherSends("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11");
        ChatActivity chat = openFromList();
        RecyclerView messages = chat.findViewById(R.id.recycler_message);
        waitFor(() -> messages.getAdapter().getItemCount() == 10);
        assertEquals("other", title(chat));
        CustomPtrFrameLayout pull = chat.findViewById(R.id.cpfl_message);
        pull.autoRefresh();
        // animate rather than waitFor, since the pull header's scroll has to advance frame by
        // frame before the load finishes.
        animate(() -> messages.getAdapter().getItemCount() == 12);
        // Each pass pulls again until the end-of-history toast shows; the count must stay at 12.
        animate(() -> {
            pull.autoRefresh();
            return "没有更多了".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(12, messages.getAdapter().getItemCount());
    }

    @Test
    public void receiveInTheOpenChatElseAsUnreadAndANotificationThatOpensTheChat() throws Exception {
        otherSends("first");
        RecyclerView messages = openFromList().findViewById(R.id.recycler_message);
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        otherSends("in the open chat");
        // With the chat open, a new message appears as a second row in place.
        waitFor(() -> messages.getChildCount() == 2);
        assertEquals("in the open chat", TestSupport.text(messages.getChildAt(1), R.id.txt_message));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // While the chat was open, the conversation has no unread count and no notification was
        // posted.
        assertEquals(0, ConversationCache.getNotice(conversationId));
        assertEquals(0, shadowOf(notifications).size());

        // Closing the chat makes the next two messages arrive while away.
        chat.pause().stop().destroy();
        otherSends("while away", "and again");
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The list row's badge shows the 2 unread messages.
        waitFor(() -> "2".equals(TestSupport.text(list.getChildAt(0), R.id.txt_tip)));
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("other", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is the unread count in brackets followed by the latest message.
        assertEquals("[2条]and again", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping the notification opens the chat, removes the notification and hides the list's
        // badge.
        assertEquals("other", title(tap(notification)));
        assertEquals(0, shadowOf(notifications).size());
        waitFor(() -> list.getChildAt(0).findViewById(R.id.vg_tipContainer).getVisibility() == View.GONE);
    }

    @Test
    public void theNotificationOfANewConversationOpensTheChatWithTheSender() throws Exception {
        // Only the list is opened; the stranger's conversation does not exist yet when the message
        // arrives.
        start();
        UserModel stranger = TestSupport.signup("stranger");
        AVIMTextMessage hello = new AVIMTextMessage();
        hello.setText("hello");
        sends(stranger, TestSupport.conversation(stranger, me), hello);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals("stranger", title(tap(shadowOf(notifications).getAllNotifications().get(0))));
    }

    @Test
    public void sendTextWithTheButtonOrTheKeyboardAndTheListFollows() throws Exception {
        ChatActivity chat = openFromList();
        EditText input = chat.findViewById(R.id.et_message);
        View send = chat.findViewById(R.id.txt_btn_send);
        // Even with the button disabled, the click reaches its handler, which refuses empty text
        // with a toast and stores nothing.
        assertFalse(send.isEnabled());
        send.performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MessageCache.size(conversationId));

        input.setText("hello");
        assertTrue(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        send.performClick();
        AVIMMessage hello = MessageCache.getLast(conversationId);
        // Right after the click the message is cached as still sending and the input is cleared.
        assertEquals(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending, hello.getMessageStatus());
        assertEquals("", input.getText().toString());
        input.setText("again");
        // The keyboard's send action sends just as the button does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        RecyclerView messages = chat.findViewById(R.id.recycler_message);
        // Laying out now binds the second row while it is still sending, so its progress wheel is
        // visible.
        layout(messages);
        assertEquals(View.VISIBLE, messages.getChildAt(1).findViewById(R.id.progressWheel).getVisibility());
        waitFor(() -> MessageCache.getLast(conversationId).getMessageStatus() == AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent);
        waitFor(() -> messages.getChildAt(1).findViewById(R.id.progressWheel).getVisibility() == View.GONE);
        assertEquals("again", TestSupport.text(messages.getChildAt(1), R.id.txt_message));

        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The conversation list follows: its row shows the last text and the date formatted from
        // that message's timestamp.
        waitFor(() -> "again".equals(TestSupport.text(list.getChildAt(0), R.id.text_tips)));
        assertEquals(DateUtils.getDate(MessageCache.getLast(conversationId).getTimestamp()),
                TestSupport.text(list.getChildAt(0), R.id.text_date));
    }

    @Test
    public void tapAFailedMessageToSendItAgain() throws Exception {
        ChatActivity chat = openFromList();
        ((EditText) chat.findViewById(R.id.et_message)).setText("lost");
        // The default selector is saved so the finally block can restore the network for the
        // resend and later tests.
        ProxySelector online = ProxySelector.getDefault();
        // A selector that throws makes every connection fail, so the send ends as failed.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                throw new IllegalStateException("the network is down");
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            chat.findViewById(R.id.txt_btn_send).performClick();
            waitFor(() -> MessageCache.getLast(conversationId).getMessageStatus() == AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
        } finally {
            ProxySelector.setDefault(online);
        }
        RecyclerView messages = chat.findViewById(R.id.recycler_message);
        layout(messages);
        View row = messages.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_send_failed).getVisibility());
        // Tapping a failed message sends it again: the wheel shows, the failed mark hides, and the
        // send succeeds now that the network is back.
        row.findViewById(R.id.txt_message).performClick();
        layout(messages);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressWheel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.img_send_failed).getVisibility());
        waitFor(() -> MessageCache.getLast(conversationId).getMessageStatus() == AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent);
    }

    @Test
    public void sendAPictureFromThePickerAndTheOtherSeesIt() throws Exception {
        ChatActivity chat = openFromList();
        chat.findViewById(R.id.img_send_image).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        // Grants what the chat asked for and answers its request as if the user had allowed it, so
        // it starts the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent picking = shadowOf(chat).getNextStartedActivity();
        Images.path = picture(chat, 800, 600);
        // Registers the Images provider under the media authority, so the picker lists the single
        // 800 × 600 file.
        Robolectric.buildContentProvider(Images.class).create(MediaStore.AUTHORITY);
        MultiImageSelectorActivity picker = screens.open(MultiImageSelectorActivity.class, picking).get();
        GridView grid = picker.findViewById(R.id.grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Returns the picker's result to the chat, which sends the picked image.
        shadowOf(chat).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        AVIMImageMessage sent = (AVIMImageMessage) MessageCache.getLast(conversationId);
        waitFor(() -> sent.getMessageStatus() == AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent);
        RecyclerView messages = chat.findViewById(R.id.recycler_message);
        waitFor(() -> messages.getChildCount() == 1
                && ((ImageView) messages.getChildAt(0).findViewById(R.id.img_message)).getDrawable() != null);

        List<AVIMMessage> got = new ArrayList<>();
        List<byte[]> seen = new ArrayList<>();
        // The other user's client loads the latest message and downloads its file, as the
        // recipient would.
        AVIMClient.getInstance(other.getUid()).getConversation(conversationId).queryMessages(1, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> list, AVIMException e) {
                got.addAll(list);
                ((AVIMImageMessage) list.get(0)).getAVFile().getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, AVException e) {
                        seen.add(bytes);
                    }
                });
            }
        });
        waitFor(() -> !seen.isEmpty());
        assertEquals(sent.getMessageId(), got.get(0).getMessageId());
        // The width stays 800, but the bytes differ from the picked file, so the upload is a
        // re-encoded image and not the file itself.
        assertEquals(800, BitmapFactory.decodeByteArray(seen.get(0), 0, seen.get(0).length).getWidth());
        assertFalse(Arrays.equals(Files.readAllBytes(new File(Images.path).toPath()), seen.get(0)));
    }

    @Test
    public void tapAPictureToViewItZoomedAndShareIt() throws Exception {
        // The other user sends a 300 × 200 image before the chat opens.
        sends(other, conversationId, new AVIMImageMessage(picture(RuntimeEnvironment.getApplication(), 300, 200)));
        ChatActivity chat = openFromList();
        RecyclerView messages = chat.findViewById(R.id.recycler_message);
        waitFor(() -> messages.getChildCount() == 1
                && ((ImageView) messages.getChildAt(0).findViewById(R.id.img_message)).getDrawable() != null);
        messages.getChildAt(0).findViewById(R.id.img_message).performClick();

        Intent viewing = shadowOf(chat).getNextStartedActivity();
        ImageDisplayActivity viewer = screens.open(ImageDisplayActivity.class, viewing).get();
        ImageViewTouch picture = viewer.findViewById(R.id.ivt_image);
        waitFor(() -> picture.getDrawable() != null);
        picture.zoomTo(picture.getMaxScale(), 0);
        assertTrue(picture.getScale() > 1);
        viewer.findViewById(R.id.txt_share).performClick();
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        // The share intent comes wrapped in a chooser under EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared file decodes to height 200, the full size of the sent image.
        assertEquals(200, BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getHeight());
    }

    /** A JPEG of the given size in the app's files. */
    private static String picture(Context context, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with one colour and compresses at quality 100; createTempFile gives a
        // new name on each call, so pictures never overwrite one another.
        bitmap.eraseColor(Color.rgb(200, 60, 60));
        File file = File.createTempFile("picture", ".jpg", context.getFilesDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    /** The device's image store as the picker reads it: one picture. */
    public static class Images extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric; the test sets it before
         * building the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row holds one value, so it fits only a one-column projection; MatrixCursor
            // rejects a row of any other length.
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Lays the view out at once, as the next frame would, without running what the looper holds. */
    private static void layout(View view) {
        // Measures at the current size exactly and lays out in the current bounds, so the
        // RecyclerView binds its rows now.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Like TestSupport.waitFor, but runs the main looper a task at a time with the clock moving, as the
     * pull-to-refresh header's scroller reposts itself until its time is up.
     */
    private static void animate(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds of real time with a "timed out" failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Moves the clock one 16 ms frame, so the scroller's reposted task becomes due.
            SystemClock.sleep(16);
            // A task is run only when one is scheduled, so the loop keeps waiting while nothing is
            // queued.
            if (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Gives real threads such as the IM client's callbacks time to deliver.
            Thread.sleep(1);
        }
    }

    /**
     * Wraps each text in an AVIMTextMessage in order and sends them as the other user.
     */
    private void otherSends(String... texts) throws Exception {
        AVIMMessage[] messages = new AVIMMessage[texts.length];
        for (int i = 0; i < texts.length; i++) {
            AVIMTextMessage text = new AVIMTextMessage();
            text.setText(texts[i]);
            messages[i] = text;
        }
        sends(other, conversationId, messages);
    }

    /** The user sends the messages, one after another, through a client of their own. */
    private static void sends(UserModel user, String conversationId, AVIMMessage... messages) throws Exception {
        AVIMConversation conversation = AVIMClient.getInstance(user.getUid()).getConversation(conversationId);
        // Callbacks may run on other threads, so the count is atomic; it counts every callback,
        // failed or not, so the wait ends when all sends finish rather than when all succeed.
        AtomicInteger sent = new AtomicInteger();
        for (AVIMMessage message : messages) {
            conversation.sendMessage(message, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    sent.incrementAndGet();
                }
            });
        }
        waitFor(() -> sent.get() == messages.length);
    }

    /** Signs in and starts the app, whose list shows the conversation with the other user. */
    private RecyclerView start() throws Exception {
        TestSupport.signin(RuntimeEnvironment.getApplication(), me);
        main = screens.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // Waits for the one row, the conversation with the other user.
        waitFor(() -> list.getChildCount() == 1);
        return list;
    }

    /** Starts the app and taps the conversation in the list. */
    private ChatActivity openFromList() throws Exception {
        start().getChildAt(0).findViewById(R.id.layout_content).performClick();
        // Tapping the row started ChatActivity; its intent is taken from the shadow and opened on
        // a real controller.
        Intent intent = shadowOf(main).getNextStartedActivity();
        chat = screens.open(ChatActivity.class, intent);
        return chat.get();
    }

    private ChatActivity tap(Notification notification) {
        // The notification's PendingIntent keeps the intent it would fire, and the chat is opened
        // with that intent.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        return screens.open(ChatActivity.class, tapped).get();
    }

    private static String title(ChatActivity chat) {
        return TestSupport.text(chat.getWindow().getDecorView(), R.id.title_bar_title);
    }
}

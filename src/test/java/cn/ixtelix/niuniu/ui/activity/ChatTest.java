package cn.ixtelix.niuniu.ui.activity;

import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.ui.widget.ptr.CustomPtrFrameLayout;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The chat jobs from the app's start (MainActivity signed in), with the other user played by a second
 * LeanCloud stand-in client that only sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final UserModel me = TestSupport.signup("me");
    private final UserModel other = TestSupport.signup("other");
    private final String conversationId = TestSupport.conversation(me, other);

    @Test
    public void openFromListShowsTheLastTenAndPullsTheEarlierOnes() throws Exception {
        otherSends(12);
        ChatActivity chat = openFromList();
        RecyclerView messages = chat.findViewById(R.id.recycler_message);
        waitFor(() -> messages.getAdapter().getItemCount() == 10);
        assertEquals("other", ((TextView) chat.findViewById(R.id.title_bar_title)).getText().toString());
        CustomPtrFrameLayout pull = chat.findViewById(R.id.cpfl_message);
        pull.autoRefresh();
        animate(() -> messages.getAdapter().getItemCount() == 12);
        animate(() -> {
            pull.autoRefresh();
            return "没有更多了".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(12, messages.getAdapter().getItemCount());
    }

    /**
     * Like TestSupport.waitFor, but runs the main looper a task at a time with the clock moving, as the
     * pull-to-refresh header's scroller reposts itself until its time is up.
     */
    private static void animate(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(16);
            if (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Thread.sleep(1);
        }
    }

    /** The other user sends n texts "0".."n-1", one after another. */
    private void otherSends(int n) throws Exception {
        AVIMConversation conversation = AVIMClient.getInstance(other.getUid()).getConversation(conversationId);
        AtomicInteger sent = new AtomicInteger();
        for (int i = 0; i < n; i++) {
            AVIMTextMessage text = new AVIMTextMessage();
            text.setText(String.valueOf(i));
            conversation.sendMessage(text, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    sent.incrementAndGet();
                }
            });
        }
        waitFor(() -> sent.get() == n);
    }

    /** Signs in, starts the app and taps the conversation in the list. */
    private ChatActivity openFromList() throws Exception {
        TestSupport.signin(RuntimeEnvironment.getApplication(), me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.layout_content).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }
}

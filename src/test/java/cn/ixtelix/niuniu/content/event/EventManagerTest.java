/*
 * Checks EventManager with an Otto subscriber: one post from the test thread and one from a
 * background thread both reach the handler, the handler runs on the main looper, and a post after
 * unregister is dropped. The Subscriber records each conversation id and the looper it ran on, and
 * the main looper is idled after each batch so queued deliveries run before anything is counted.
 */
package cn.ixtelix.niuniu.content.event;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    public static class Subscriber {
        final List<String> received = new ArrayList<>();
        Looper looper;

        @Subscribe
        public void handleReceiveMessage(ReceiveMessageEvent event) {
            received.add(event.getConversationId());
            looper = Looper.myLooper();
        }
    }

    @Test
    public void postReachesSubscriberOnMainThreadUntilUnregistered() throws Exception {
        Subscriber subscriber = new Subscriber();
        EventManager.register(subscriber);

        EventManager.post(new ReceiveMessageEvent("c1"));
        // a post from another thread (e.g. the IM callback) is delivered on the main looper
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                EventManager.post(new ReceiveMessageEvent("c2"));
            }
        });
        thread.start();
        thread.join();
        // The background post is handed to the main looper, so it runs only once that looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        EventManager.unregister(subscriber);
        EventManager.post(new ReceiveMessageEvent("c3"));
        // Idling again means a c3 delivery that had been queued would already be counted, so the
        // size of 2 below proves it was dropped.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, subscriber.received.size());
        assertEquals("c2", subscriber.received.get(1));
        // looper holds the thread of the last delivery, here c2, the post from the background
        // thread.
        assertSame(Looper.getMainLooper(), subscriber.looper);
    }
}

package cn.ixtelix.niuniu.video;

import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static cn.ixtelix.niuniu.video.OneToOneCall.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.cache.WhiteBoardCache;
import cn.ixtelix.niuniu.ui.fragment.PaintView;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the two users share during a one-to-one call (ChannelActivity's message panel, whiteboard and PDF
 * tabs), the other user played by OneToOneCall.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSharingTest {

    private final OneToOneCall call = new OneToOneCall();

    @After
    public void tearDown() {
        call.close();
    }

    @Test
    public void chatDuringTheCall() throws Exception {
        ChannelActivity screen = call.answeredCall();
        click(screen.findViewById(R.id.btn_message_switch));
        ((EditText) screen.findViewById(R.id.et_message)).setText("hello");
        click(screen.findViewById(R.id.txt_btn_send));
        waitFor(() -> texts(call.fromApp()).contains("hello"));

        shadowOf(call.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(screen.findViewById(R.id.img_send_image));
        Intent picker = shadowOf(screen).getNextStartedActivity();
        File photo = new File(call.app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        waitFor(() -> last(call.fromApp()) instanceof AVIMImageMessage);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_message);
        int shown = list.getAdapter().getItemCount();
        AVIMTextMessage text = new AVIMTextMessage();
        text.setText("hi there");
        call.send(call.other, call.conv, text);
        waitFor(() -> list.getAdapter().getItemCount() == shown + 1);
    }

    @Test
    public void whiteboardActionsReachTheOtherSide() throws Exception {
        ChannelActivity screen = call.answeredCall();
        click(screen.findViewById(R.id.btn_pic_switch));
        View board = screen.getSupportFragmentManager().findFragmentByTag("whiteboard").getView();
        click(board.findViewById(R.id.btn_menu));
        stroke(page(board, 0), 50, 40, 150, 90);
        waitFor(() -> call.received(10) != null);
        JSONObject sent = new JSONObject((String) call.received(10).get("sendDic"));
        assertEquals(0, sent.getInt("tag"));
        assertEquals(Color.parseColor("#E65D5D"), Color.parseColor(sent.getJSONObject("data").getString("color")));

        click(board.findViewById(R.id.btn_back));
        waitFor(() -> call.received(12) != null);
        click(board.findViewById(R.id.btn_next));
        waitFor(() -> call.received(13) != null);
        click(board.findViewById(R.id.btn_delete));
        waitFor(() -> call.received(11) != null);

        click(board.findViewById(R.id.btn_add));
        waitFor(() -> call.received(15) != null);
        assertEquals("2/2", ((TextView) board.findViewById(R.id.txt_page)).getText().toString());
        ((android.support.v4.view.ViewPager) board.findViewById(R.id.guide_viewPager)).setCurrentItem(0);
        waitFor(() -> call.received(14) != null);
        assertEquals(0, call.received(14).get("page"));

        click(screen.findViewById(R.id.btn_brush));
        PopupWindow palette = shadowOf(call.app).getLatestPopupWindow();
        click(palette.getContentView().findViewById(R.id.btn_blue));
        click(board.findViewById(R.id.btn_menu));
        stroke(page(board, 0), 60, 40, 160, 90);
        waitFor(() -> countOf(10) == 2);
        sent = new JSONObject((String) call.received(10).get("sendDic"));
        assertEquals(Color.parseColor("#3D85E0"), Color.parseColor(sent.getJSONObject("data").getString("color")));
    }

    private int countOf(int action) throws Exception {
        int n = 0;
        for (AVIMMessage m : call.fromApp()) {
            if (m instanceof AVIMTextMessage && ((AVIMTextMessage) m).getAttrs() != null
                    && Integer.valueOf(action).equals(((AVIMTextMessage) m).getAttrs().get("action"))) {
                n++;
            }
        }
        return n;
    }

    private static AVIMMessage last(List<AVIMMessage> messages) {
        return messages.get(messages.size() - 1);
    }

    private static List<String> texts(List<AVIMMessage> messages) {
        List<String> texts = new ArrayList<>();
        for (AVIMMessage m : messages) {
            if (m instanceof AVIMTextMessage) {
                texts.add(((AVIMTextMessage) m).getText());
            }
        }
        return texts;
    }

    /** The whiteboard's page view for the page. */
    private static PaintView page(View board, int index) {
        List<PaintView> pages = new ArrayList<>();
        collect(board, pages);
        return pages.get(index);
    }

    private static void collect(View view, List<PaintView> pages) {
        if (view instanceof PaintView) {
            pages.add((PaintView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), pages);
            }
        }
    }

    /** A finger stroke from (x1, y1) to (x2, y2). */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Exercises what the two users share during an answered call. It covers chat with text and images,
 * the whiteboard, which sends one IM action per operation and redraws the other side's strokes,
 * and PDF sharing with its own drawing layer and undo. Outgoing actions are read through the
 * rule's received and fromApp. Incoming ones are injected with call.send and observed in
 * WhiteBoardCache, TuyaCache or the views. The fragments are also hosted alone, in a plain
 * FragmentActivity, to check that their message sending and platform re-creation work apart from
 * the call screen. The stroke helper turns coordinates into a touch sequence and idles the looper,
 * so a drawn stroke's effects follow the same path as a real finger.
 */
package cn.ixtelix.niuniu.video;

import static cn.ixtelix.niuniu.TestSupport.waitFor;
import static cn.ixtelix.niuniu.video.OneToOneCall.click;
import static cn.ixtelix.niuniu.video.OneToOneCall.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.cache.WhiteBoardCache;
import cn.ixtelix.niuniu.ui.activity.FileSelectActivity;
import cn.ixtelix.niuniu.ui.fragment.ImageFragment;
import cn.ixtelix.niuniu.ui.fragment.PaintView;
import cn.ixtelix.niuniu.ui.fragment.PdfFragment;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.github.barteksc.pdfviewer.PDFView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the two users share during a one-to-one call (ChannelActivity's message panel, whiteboard and PDF
 * tabs), the other user played by OneToOneCall.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSharingTest {

    @Rule
    public final OneToOneCall call = new OneToOneCall();

    @Test
    public void chatDuringTheCall() throws Exception {
        ChannelActivity screen = call.answeredCall();
        // The message panel is switched to first, because the send button and the text field live
        // there.
        click(screen.findViewById(R.id.btn_message_switch));
        ((EditText) screen.findViewById(R.id.et_message)).setText("hello");
        click(screen.findViewById(R.id.txt_btn_send));
        waitFor(() -> texts(call.fromApp()).contains("hello"));

        // Both permissions are granted up front. Clicking the image button then goes straight to
        // the picker, whose intent is captured to answer it.
        shadowOf(call.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(screen.findViewById(R.id.img_send_image));
        Intent picker = shadowOf(screen).getNextStartedActivity();
        File photo = new File(call.app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 30 JPEG is written, so that the image message can be built from the
            // picked path.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // The picker's answer is faked as RESULT_OK, with the chosen paths under "select_result".
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        waitFor(() -> last(call.fromApp()) instanceof AVIMImageMessage);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_message);
        // The adapter count is read before the incoming text. Exactly one more item then shows
        // that the message was appended once.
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
        // The whiteboard fragment is found by its tag once the picture switch has shown it.
        View board = screen.getSupportFragmentManager().findFragmentByTag("whiteboard").getView();
        click(board.findViewById(R.id.btn_menu));
        // The paint view is the first PaintView in the board. btn_menu is clicked before each
        // stroke.
        stroke(find(board, v -> v instanceof PaintView), 50, 40, 150, 90);
        waitFor(() -> call.received(10) != null);
        // Action 10 carries the stroke as a JSON string under sendDic, with tag 0 for the
        // whiteboard. Colors are compared through parseColor, so the string's letter case doesn't
        // matter.
        JSONObject sent = new JSONObject((String) call.received(10).get("sendDic"));
        assertEquals(0, sent.getInt("tag"));
        assertEquals(Color.parseColor("#E65D5D"), Color.parseColor(sent.getJSONObject("data").getString("color")));

        // Each board button sends its own action: back sends 12, next sends 13, delete sends 11
        // and add sends 15. Adding makes a second page, so the counter reads "2/2".
        click(board.findViewById(R.id.btn_back));
        waitFor(() -> call.received(12) != null);
        click(board.findViewById(R.id.btn_next));
        waitFor(() -> call.received(13) != null);
        click(board.findViewById(R.id.btn_delete));
        waitFor(() -> call.received(11) != null);

        click(board.findViewById(R.id.btn_add));
        waitFor(() -> call.received(15) != null);
        assertEquals("2/2", ((TextView) board.findViewById(R.id.txt_page)).getText().toString());
        ((ViewPager) board.findViewById(R.id.guide_viewPager)).setCurrentItem(0);
        waitFor(() -> call.received(14) != null);
        assertEquals(0, call.received(14).get("page"));

        click(screen.findViewById(R.id.btn_brush));
        // The palette is a popup window. The app's latest popup is the one the brush button just
        // opened.
        PopupWindow palette = shadowOf(call.app).getLatestPopupWindow();
        click(palette.getContentView().findViewById(R.id.btn_blue));
        click(board.findViewById(R.id.btn_menu));
        stroke(find(board, v -> v instanceof PaintView), 60, 40, 160, 90);
        // The second stroke is the second action 10 sent. received(10) then reads the blue color,
        // so it reflects the newer message.
        waitFor(() -> countOf(10) == 2);
        sent = new JSONObject((String) call.received(10).get("sendDic"));
        assertEquals(Color.parseColor("#3D85E0"), Color.parseColor(sent.getJSONObject("data").getString("color")));
    }

    /** The other's stroke comes from a page half as wide as this one: its points land twice as far. */
    @Test
    public void otherSidesWhiteboardShowsHere() throws Exception {
        ChannelActivity screen = call.answeredCall();
        click(screen.findViewById(R.id.btn_pic_switch));
        View board = screen.getSupportFragmentManager().findFragmentByTag("whiteboard").getView();
        // The other side's page is half this screen's width, with a 9:16 height. Example: for a
        // width of 480, the sent page is 240 by 135, the scale is 480 / 240 = 2, and the points
        // (10, 20) and (30.5, 40) bound to (20, 40, 61, 80).
        int width = screen.getWindowManager().getDefaultDisplay().getWidth();
        String stroke = "{\"tag\":0,\"data\":{\"color\":\"#3D85E0\",\"width\":" + width / 2 + ",\"height\":"
                + width * 9 / 32 + ",\"lineWidth\":5,\"path\":[{\"x\":10,\"y\":20},{\"x\":30.5,\"y\":40}]}}";
        call.send(call.other, call.conv, "action", 10, "sendDic", stroke);
        waitFor(() -> WhiteBoardCache.getMessageByPage(0) != null);
        // The received stroke is stored in WhiteBoardCache under page 0 as a DrawPath. Its path
        // bounds and its paint color carry the scaling and the color.
        DrawPath received = WhiteBoardCache.getMessageByPage(0).getPath().get(0);
        RectF bounds = new RectF();
        received.getPath().computeBounds(bounds, true);
        float scale = width / (float) (width / 2);
        assertEquals(new RectF(10 * scale, 20 * scale, 30.5f * scale, 40 * scale), bounds);
        assertEquals(Color.parseColor("#3D85E0"), received.getPaint().getColor());

        // Incoming 12 empties page 0's paths, 13 brings the stroke back, and 11 removes the page's
        // entry altogether.
        call.send(call.other, call.conv, "action", 12, "sendDic", stroke);
        waitFor(() -> WhiteBoardCache.getMessageByPage(0).getPath().isEmpty());
        call.send(call.other, call.conv, "action", 13, "sendDic", stroke);
        waitFor(() -> WhiteBoardCache.getMessageByPage(0).getPath().size() == 1);
        call.send(call.other, call.conv, "action", 11, "sendDic", stroke);
        waitFor(() -> WhiteBoardCache.getMessageByPage(0) == null);

        ViewPager pager = (ViewPager) board.findViewById(R.id.guide_viewPager);
        // An incoming 15 adds a page and moves to it. An incoming 14 then turns back to page 0
        // without this side echoing an action 14.
        call.send(call.other, call.conv, "action", 15, "count", 1);
        waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
        call.send(call.other, call.conv, "action", 14, "page", 0);
        waitFor(() -> pager.getCurrentItem() == 0);
        assertEquals("1/2", ((TextView) board.findViewById(R.id.txt_page)).getText().toString());
        assertEquals(null, call.received(14));
    }

    /** The other names a page not made here yet while this side shows its last one: the board still works. */
    @Test
    public void otherSidesPageNotMadeHere() throws Exception {
        ChannelActivity screen = call.answeredCall();
        click(screen.findViewById(R.id.btn_pic_switch));
        View board = screen.getSupportFragmentManager().findFragmentByTag("whiteboard").getView();
        // Page 1 doesn't exist here yet when the other names it. The incoming stroke still lands
        // in page 0's cache, and a local stroke still sends action 10.
        call.send(call.other, call.conv, "action", 14, "page", 1);
        call.send(call.other, call.conv, "action", 10, "sendDic", "{\"tag\":0,\"data\":{\"color\":\"#3D85E0\","
                + "\"width\":100,\"height\":56,\"lineWidth\":5,\"path\":[{\"x\":1,\"y\":2}]}}");
        waitFor(() -> WhiteBoardCache.getMessageByPage(0) != null);
        click(board.findViewById(R.id.btn_menu));
        stroke(find(board, v -> v instanceof PaintView), 50, 40, 150, 90);
        waitFor(() -> call.received(10) != null);
    }

    /** The image pages' messages go to the call's conversation. */
    @Test
    public void imagePagesMessageTheOtherSide() throws Exception {
        // The image fragment is hosted alone with an empty image list and the call's conversation.
        // Its add-page message alone must reach the other side as action 15.
        ImageFragment images = hosted(new ImageFragment(new ArrayList<String>(), call.conv));
        images.setAddMessage();
        waitFor(() -> call.received(15) != null);
    }

    /** Pages recreated by the platform (no-argument constructor) open, and their buttons do no harm. */
    @Test
    public void recreatedPagesOpen() throws Exception {
        // Fragment.instantiate uses the no-argument constructor, as the platform does on
        // re-creation. The PDF page shows its default background, and the image page's buttons are
        // clicked only to show that they don't throw.
        View pdf = hosted(Fragment.instantiate(call.app, PdfFragment.class.getName())).getView();
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.bg_default).getVisibility());
        View images = hosted(Fragment.instantiate(call.app, ImageFragment.class.getName())).getView();
        for (int button : new int[] {R.id.btn_menu, R.id.btn_delete, R.id.btn_next, R.id.btn_back}) {
            click(images.findViewById(button));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T hosted(T fragment) {
        // A bare FragmentActivity is built and set up. commitNow attaches the fragment at once, so
        // its view exists when this returns.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void sharePdfWithTheCallee() throws Exception {
        ChannelActivity screen = call.answeredCall();
        // The uploaded PDF has three pages, taller than wide. Its id is what the other user must
        // receive.
        String pdfId = OneToOneCall.upload(call.me, "notes.pdf", 3, 595, 842);
        click(screen.findViewById(R.id.btn_pic_switch));
        click(screen.findViewById(R.id.btn_add_pdf));
        Intent select = shadowOf(screen).getNextStartedActivity();
        FileSelectActivity files = Robolectric.buildActivity(FileSelectActivity.class, select).setup().get();
        RecyclerView list = (RecyclerView) files.findViewById(R.id.recyclerview);
        // The file list fills asynchronously and lays out only on frames. Each poll therefore
        // moves the looper by 20 ms until the one uploaded file shows as a child.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames lay the list out
            return list.getChildCount() == 1;
        });
        click(list.getChildAt(0).findViewById(R.id.layout_content));
        // The confirm button is found by its text. The select screen's result is then handed back
        // to the call screen as if it had returned.
        click(find(files.getWindow().getDecorView(), v -> v instanceof TextView && "确定".equals(((TextView) v).getText().toString())));
        shadowOf(screen).receiveResult(select, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        waitFor(() -> call.received(9) != null);
        assertEquals(pdfId, call.received(9).get("pdfId"));

        View pdf = screen.getSupportFragmentManager().findFragmentByTag("pdfId").getView();
        PDFView pdfView = (PDFView) pdf.findViewById(R.id.pdfview);
        waitFor(() -> pdfView.getPageCount() == 3);
        pdfView.jumpTo(1);
        // Moving to the second page sends action 7 with page 1.
        waitFor(() -> Integer.valueOf(1).equals(call.received(7).get("page")));
        click(pdf.findViewById(R.id.btn_menu));
        // The stroke starts 20 px past one page width from the current offset. It arrives as
        // action 3 with tag 1 for the PDF layer.
        stroke(pdf.findViewById(R.id.tuyaView), pdfView.getCurrentXOffset() + pdfView.getOptimalPageWidth() + 20, 30,
                pdfView.getCurrentXOffset() + pdfView.getOptimalPageWidth() + 80, 60);
        waitFor(() -> call.received(3) != null);
        assertEquals(1, new JSONObject((String) call.received(3).get("sendDic")).getInt("tag"));

        // Two strokes taken back: each undo names the stroke it took back.
        Object first = call.received(3).get("sendDic");
        stroke(pdf.findViewById(R.id.tuyaView), pdfView.getCurrentXOffset() + pdfView.getOptimalPageWidth() + 30, 70,
                pdfView.getCurrentXOffset() + pdfView.getOptimalPageWidth() + 90, 120);
        waitFor(() -> countOf(3) == 2);
        click(pdf.findViewById(R.id.btn_back));
        click(pdf.findViewById(R.id.btn_back));
        waitFor(() -> countOf(5) == 2);
        // Two undos send two action 5 messages, newest stroke first. The latest one carries the
        // first stroke's sendDic.
        assertEquals(first, call.received(5).get("sendDic"));

        // Taken back on the second page, they are not redone on the first.
        click(pdf.findViewById(R.id.btn_menu));
        // Returning to the first page and redoing there must not bring back strokes that were
        // taken back on the second. Page 0's TuyaCache therefore stays empty.
        pdfView.jumpTo(0);
        waitFor(() -> pdfView.getCurrentPage() == 0);
        click(pdf.findViewById(R.id.btn_menu));
        click(pdf.findViewById(R.id.btn_next));
        click(pdf.findViewById(R.id.btn_menu));
        assertEquals(0, TuyaCache.getTuyaByPage(0).getPath().size());
    }

    /** The callee gets the file; a landscape page lets the screen turn, and it turns back. */
    @Test
    public void sharedPdfReachesTheCallee() throws Exception {
        ChannelActivity screen = call.ring();
        click(screen.findViewById(R.id.action_ok));
        waitFor(() -> ((ViewGroup) screen.findViewById(R.id.user_remote_views)).getChildCount() == 1);
        // The callee receives a two-page landscape PDF, 842 wide by 595 high. An action 9 with its
        // id opens it under the "pdfId" tag, and the tab host becomes visible.
        String pdfId = OneToOneCall.upload(call.other, "slides.pdf", 2, 842, 595);
        call.send(call.other, call.conv, "action", 9, "pdfId", pdfId);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("pdfId") != null
                && ((PDFView) screen.findViewById(R.id.pdfview)).getPageCount() == 2);
        View pdf = screen.getSupportFragmentManager().findFragmentByTag("pdfId").getView();
        PDFView pdfView = (PDFView) pdf.findViewById(R.id.pdfview);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tabHost).getVisibility());

        call.send(call.other, call.conv, "action", 7, "page", 1);
        waitFor(() -> pdfView.getCurrentPage() == 1);
        // The page width is known only after a real draw. The stroke's page width is the int half
        // of it. Example: for a width of 595, the page is 297, the scale is about 2.0034, and x =
        // 30 lands at about 60.10.
        draw(screen); // the page drawn: its width and shape known
        float width = pdfView.getOptimalPageWidth();
        String stroke = "{\"tag\":1,\"data\":{\"color\":\"#222222\",\"width\":" + (int) (width / 2)
                + ",\"height\":100,\"lineWidth\":5,\"path\":[{\"x\":10,\"y\":20},{\"x\":30,\"y\":40}]}}";
        call.send(call.other, call.conv, "action", 3, "sendDic", stroke);
        waitFor(() -> TuyaCache.getMessageByPage(1) != null);
        RectF bounds = new RectF();
        TuyaCache.getMessageByPage(1).getPath().get(0).getPath().computeBounds(bounds, true);
        float scale = width / (int) (width / 2);
        assertEquals(30 * scale, bounds.right, 0.01f);

        // A landscape page lets the sensor set the orientation. In landscape, btn_empty shows, and
        // clicking the view container shows hide_remote_view, which brings the container back when
        // clicked.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, screen.getRequestedOrientation());
        call.rotate(screen, "+land");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_empty).getVisibility());
        click(screen.findViewById(R.id.view_container));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hide_remote_view).getVisibility());
        click(screen.findViewById(R.id.hide_remote_view));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_container).getVisibility());
        // Back in portrait, btn_empty hides again and the add-PDF button shows.
        call.rotate(screen, "+port");
        assertEquals(View.GONE, screen.findViewById(R.id.btn_empty).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_add_pdf).getVisibility());
    }

    /** The screen drawn, as the device draws its frames. */
    private static void draw(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size. Bitmap.createBitmap throws if either
        // side is zero, so the screen must already be laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Counts the text messages this app sent whose "action" attribute equals the given number as
     * an Integer. Messages with no attributes are skipped, and any other type of attribute value
     * never matches.
     */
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
        // For an empty list, get(-1) throws rather than returning null.
        return messages.get(messages.size() - 1);
    }

    /**
     * Keeps only text messages, in order. Image and other messages are left out.
     */
    private static List<String> texts(List<AVIMMessage> messages) {
        List<String> texts = new ArrayList<>();
        for (AVIMMessage m : messages) {
            if (m instanceof AVIMTextMessage) {
                texts.add(((AVIMTextMessage) m).getText());
            }
        }
        return texts;
    }

    /** A finger stroke from (x1, y1) to (x2, y2). */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        // One stroke is a down, a move to the midpoint, a move to the end and an up, 10 ms apart.
        // For (50, 40) to (150, 90), the midpoint is (100, 65). Idling the looper then runs the
        // work the touches posted, such as sending the stroke.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Runs the drawer's whiteboard, feedback and About screens under Robolectric, with a fresh account
 * signed in before each test. Each test opens a screen through the Screens rule. It then acts on
 * the views and reads what the activity started, which toast it showed and what the server now
 * holds, using the TestSupport helpers. The whiteboard test puts a file on the server through
 * OSSHelper before it opens the list. The feedback test feeds picker and viewer results back by
 * hand with receiveResult.
 */
package cn.ixtelix.niuniu.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.model.FileRequestModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;
import cn.ixtelix.niuniu.utils.oss.OSSHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The drawer's whiteboard list, feedback and About screens, signed in against the replacement
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * Opens the activities under test; open(...).get() yields the running activity used by each
     * test.
     */
    @Rule
    public final Screens screens = new Screens();

    /**
     * The Robolectric application; its cache directory holds the test files, and permissions are
     * granted on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private UserModel me;

    @Before
    public void setUp() {
        // A new account for each test, signed in so the screens below load this user's data.
        me = TestSupport.signup("drawer");
        TestSupport.signin(app, me);
    }

    @Test
    public void whiteboardListShowsTheServersFiles() throws Exception {
        // A file holding only the PDF header is enough, because the list shows the name and the
        // viewer opened on tap is the image viewer.
        File pdf = new File(app.getCacheDir(), "board.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // ISO-8859-1 gives one byte per character, so the nine characters of the header become
            // nine bytes, matching the "9B" size below.
            out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
        }
        // The upload skips the screen: the STS client is built from the credentials that
        // requestUpload returns for this user's token, and the FileRequestModel names the object
        // key, owner uid, size label and display name.
        OSSHelper.uploadPdfFile(pdf.getPath(), "pdf/board.pdf", new FileRequestModel("pdf/board.pdf", me.getUid(), "9B", "board.pdf"),
                OSSHelper.createStsClient(app, RestClient.createFileService().requestUpload(TestSupport.token(me), me.getUid())));

        WhiteboardListActivity boards = screens.open(WhiteboardListActivity.class, TestSupport.drawer(R.string.wb_manage)).get();
        final RecyclerView recycler = (RecyclerView) boards.findViewById(R.id.recyclerview);
        // The list loads asynchronously, so the test polls until the single uploaded file appears.
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == 1);
        View row = TestSupport.row(recycler, 0);
        assertEquals("board.pdf", TestSupport.text(row, R.id.text_name));

        // Tapping the row content starts ImageDisplayActivity rather than a PDF viewer, with the
        // file's OSS URL in "extra.url".
        row.findViewById(R.id.layout_content).performClick();
        Intent shown = shadowOf(boards).getNextStartedActivity();
        assertEquals(ImageDisplayActivity.class.getName(), shown.getComponent().getClassName());
        // the file tapped, by its object key
        assertEquals(ImageLoaderHelper.getOSSUrl("pdf/board.pdf", ImageLoaderHelper.TYPE_SIZE_ORIGIN), shown.getStringExtra("extra.url"));
        // The delete control asks for confirmation in a MaterialDialog; its positive action drops
        // the row.
        row.findViewById(R.id.tv_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The row is gone at once, but the server delete completes later, so the server list is
        // polled next.
        assertEquals(0, recycler.getAdapter().getItemCount());
        TestSupport.waitFor(() -> RestClient.createFileService().getFileList(TestSupport.token(me)).isEmpty());
    }

    @Test
    public void feedbackWithImagesIsSent() throws Exception {
        // Granted up front so that tapping the add cell starts the image picker directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        FeedbackActivity feedback = screens.open(FeedbackActivity.class, TestSupport.drawer(R.string.feedback)).get();
        View root = feedback.getWindow().getDecorView();
        // Info rows show the version label, Build.MODEL, Build.VERSION.RELEASE and today's date as
        // yyyy-MM-dd.
        assertEquals("V1.0.5", TestSupport.text(root, R.id.txt_version));
        assertEquals(Build.MODEL, TestSupport.text(root, R.id.txt_model));
        assertEquals(Build.VERSION.RELEASE, TestSupport.text(root, R.id.txt_os_version));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), TestSupport.text(root, R.id.txt_time));

        // The "add" cell opens the picker for six; two picked come back into the strip.
        RecyclerView strip = (RecyclerView) feedback.findViewById(R.id.recycler_images);
        // At first the strip holds only the add cell, at position 0.
        TestSupport.row(strip, 0).findViewById(R.id.btn_add_image).performClick();
        Intent picker = shadowOf(feedback).getNextStartedActivity();
        // The picker's "max_select_count" extra carries the remaining room: 6 while no image is
        // attached.
        assertEquals(6, picker.getIntExtra("max_select_count", 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image("a.png"));
        picked.add(image("b.png"));
        // The result goes to the activity as if the picker returned it, with the picked paths
        // under "select_result".
        shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        // Two images plus the add cell give 3 items, the add cell moving to position 2.
        assertEquals(3, strip.getAdapter().getItemCount());
        TestSupport.row(strip, 2).findViewById(R.id.btn_add_image).performClick();
        // With two images attached, the limit falls to 6 - 2 = 4.
        assertEquals(4, shadowOf(feedback).getNextStartedActivity().getIntExtra("max_select_count", 0));

        // Viewed, then deleted in the viewer: the strip drops it.
        TestSupport.row(strip, 0).findViewById(R.id.imageView).performClick();
        // The intent the strip started for the first image; the viewer is then opened with it.
        Intent view = shadowOf(feedback).getNextStartedActivity();
        ImageDisplayActivity viewer = screens.open(ImageDisplayActivity.class, view).get();
        viewer.findViewById(R.id.vg_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted after the confirmation, so the viewer's result code is
        // set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The result code alone carries the deletion; no data intent is passed.
        shadowOf(feedback).receiveResult(view, shadowOf(viewer).getResultCode(), null);
        // One image plus the add cell remain.
        assertEquals(2, strip.getAdapter().getItemCount());

        // With the text field empty, submitting only shows the toast and the screen stays open.
        TestSupport.clickText(root, "提交");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("很好用");
        TestSupport.clickText(root, "提交");
        // The send is asynchronous, so the thank-you toast is polled; the activity finishes after
        // it.
        TestSupport.waitFor(() -> "谢谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutShowsTheAgreement() throws Exception {
        // The About screen shows the same version label as the feedback screen.
        AboutNeoActivity about = screens.open(AboutNeoActivity.class, TestSupport.drawer(R.string.about_niuniu)).get();
        assertEquals("V1.0.5", TestSupport.text(about.getWindow().getDecorView(), R.id.txt_version));
        about.findViewById(R.id.txt_agreement).performClick();
        // Tapping the agreement starts WebViewActivity; it is opened with that intent to check
        // what it loads.
        WebViewActivity page = screens.open(WebViewActivity.class, shadowOf(about).getNextStartedActivity()).get();
        // The WebView shadow records the last URL, which must be WebViewActivity.URL_AGREEMENT.
        assertEquals(WebViewActivity.URL_AGREEMENT, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.agreement), TestSupport.text(page.getWindow().getDecorView(), R.id.title_bar_title));
        // AssetManager.open throws if agreement.html is not packaged, so this line fails the test
        // then.
        app.getAssets().open("agreement.html").close();
    }

    /**
     * Writes a 40 by 30 PNG into the cache directory and returns its path, giving the picker
     * result real image files; PNG is lossless, so the quality argument of 100 has no effect.
     */
    private String image(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}

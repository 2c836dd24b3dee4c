/*
 * Drives the drawer's PDF list under Robolectric with a fresh signed-in account for each test.
 * Setup writes a two-page PDF to docs/report.pdf and a notes.txt beside docs/, both under external
 * storage. openList opens FileListActivity from the drawer intent and waits for the first load.
 * upload drives the "添加" chooser to that PDF. files() reads the server's list with this user's
 * token, and the tests compare it with the screen. The tests cover upload, download, viewing,
 * deletion from the viewer and from the row, a refused upload, failed downloads, an expired token
 * and reuse of the chooser.
 */
package cn.ixtelix.niuniu.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.content.model.FileRequestModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.dialog.FileChooserDialog;
import cn.ixtelix.niuniu.utils.DateUtils;
import cn.ixtelix.niuniu.utils.PdfUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.barteksc.pdfviewer.PDFView;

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
import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's PDF list against the replacement server: upload through the file chooser and the
 * object store, list, open (download or local copy) in the viewer, delete; and the failures.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListFlowTest {

    /**
     * Opens the activities; open(...).get() yields the running activity.
     */
    @Rule
    public final Screens screens = new Screens();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The account signed in for the current test; files() uses its token.
     */
    private UserModel me;
    /**
     * The PDF written in setUp, which upload later picks in the chooser.
     */
    private File pdf;

    @Before
    public void setUp() throws Exception {
        me = TestSupport.signup("pdf");
        TestSupport.signin(app, me);
        // Placed under docs/ so the chooser must go down one directory to reach it.
        pdf = new File(Environment.getExternalStorageDirectory(), "docs/report.pdf");
        pdf.getParentFile().mkdirs();
        // A non-PDF file at the storage root; upload checks that the chooser hides it.
        new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // A minimal PDF whose Pages node counts two Page objects, each with a 200 by 100
            // MediaBox, so the viewer later reports 2 pages.
            out.write(("%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 >> endobj\n"
                    + "2 0 obj << /Type /Page /MediaBox [0 0 200 100] >> endobj\n"
                    + "3 0 obj << /Type /Page /MediaBox [0 0 200 100] >> endobj\n%%EOF\n").getBytes("ISO-8859-1"));
        }
    }

    @Test
    public void uploadListOpenAndDeleteFromViewer() throws Exception {
        final FileListActivity list = openList();
        // Before any upload, the list shows its empty background.
        assertEquals(View.VISIBLE, list.findViewById(R.id.bg_default).getVisibility());

        upload(list);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.bg_default).getVisibility());
        assertEquals("report.pdf", TestSupport.text(row(list, 0), R.id.text_name));
        // The server timestamp is in seconds; multiplying by 1000L gives milliseconds as a long
        // before DateUtils formats it.
        assertEquals(DateUtils.getDate(files().get(0).getTimestamp() * 1000L), TestSupport.text(row(list, 0), R.id.text_date));

        // Not fetched yet: downloaded into Downloads, then shown.
        row(list, 0).findViewById(R.id.layout_content).performClick();
        // No local copy exists yet, so the list downloads first and starts the viewer only when
        // done; waitForStart polls for that.
        Intent view = waitForStart(list);
        // The "pdf" extra is the local path, and it must lie directly in the public Downloads
        // directory.
        File local = new File(view.getStringExtra("pdf"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), local.getParentFile());
        assertTrue(local.exists());
        PdfViewActivity viewer = screens.open(PdfViewActivity.class, view).get();
        // PDFView loads asynchronously; 2 pages matches the document written in setUp.
        TestSupport.waitFor(() -> ((PDFView) viewer.findViewById(R.id.pdfView)).getPageCount() == 2);
        assertEquals("report.pdf", TestSupport.text(viewer.getWindow().getDecorView(), R.id.title_bar_title));

        // Deleted in the viewer: result 4 with the row, and the list drops it on the server too.
        TestSupport.clickText(viewer.getWindow().getDecorView(), "删除");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work after the confirmation, so the viewer has finished and removed the
        // local copy before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
        assertFalse(local.exists());
        // The viewer's result code and intent are passed to the list as the system would return
        // them, and the list removes the row and the server entry.
        shadowOf(list).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(View.VISIBLE, list.findViewById(R.id.bg_default).getVisibility());
        TestSupport.waitFor(() -> files().isEmpty());
    }

    @Test
    public void localCopyOpensAtOnceAndSwipeDeleteRemovesIt() throws Exception {
        // The first list instance only uploads; the second is opened fresh and must show the row
        // straight away.
        upload(openList());
        // Opened again, the list shows the file at once.
        FileListActivity list = openList();
        assertEquals(View.GONE, list.findViewById(R.id.bg_default).getVisibility());
        FileModel file = files().get(0);
        // The local copy is named by the file id followed by its name in Downloads; creating it,
        // even empty, makes the list treat the file as already fetched.
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getId() + file.getName());
        local.getParentFile().mkdirs();
        assertTrue(local.createNewFile());

        row(list, 0).findViewById(R.id.layout_content).performClick();
        // Read without waiting: with a local copy the viewer starts synchronously, with the copy's
        // path and row position 0.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(local.getPath(), view.getStringExtra("pdf"));
        assertEquals(0, view.getIntExtra("position", -1));

        // Deleting from the row removes the local copy, brings back the empty background and
        // deletes the entry on the server.
        row(list, 0).findViewById(R.id.tv_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(local.exists());
        assertEquals(View.VISIBLE, list.findViewById(R.id.bg_default).getVisibility());
        TestSupport.waitFor(() -> files().isEmpty());
    }

    @Test
    public void uploadInAnotherUsersNameIsRefused() throws Exception {
        FileListActivity list = openList();
        UserModel other = TestSupport.signup("other");
        // Signed in as this user but naming the other user's uid as owner; the upload must fail
        // with a toast and leave the other user's list empty.
        new PdfUtils().uploadBP(list, pdf.getPath(), "pdf/x.pdf", new FileRequestModel("pdf/x.pdf", other.getUid(), "1KB", "x.pdf"));
        TestSupport.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(RestClient.createFileService().getFileList(TestSupport.token(other)).isEmpty());
    }

    @Test
    public void fileGoneFromServerFailsTheDownload() throws Exception {
        FileListActivity list = openList();
        upload(list);
        // The entry is deleted on the server while the screen still lists it, so the tap has
        // nothing to download.
        RestClient.createFileService().deleteFile(TestSupport.token(me), files().get(0).getId());
        row(list, 0).findViewById(R.id.layout_content).performClick();
        TestSupport.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure no viewer is started.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    /** Two uploads under one object name; the first deleted takes the object the second still lists. */
    @Test
    public void missingObjectFailsTheDownloadAndSavesNothing() throws Exception {
        // Each round opens a new list and uploads under the same object key, waiting until the
        // server lists that many files.
        for (int i = 1; i <= 2; i++) {
            new PdfUtils().uploadBP(openList(), pdf.getPath(), "pdf/same.pdf", new FileRequestModel("pdf/same.pdf", me.getUid(), "1KB", "same.pdf"));
            // A per-round copy of the counter, because the lambda below can only capture an
            // effectively final value.
            int uploaded = i;
            TestSupport.waitFor(() -> files().size() == uploaded);
        }
        // Deletes the first entry and with it the shared object, leaving the second entry pointing
        // at nothing.
        RestClient.createFileService().deleteFile(TestSupport.token(me), files().get(0).getId());
        FileListActivity list = openList();
        row(list, 0).findViewById(R.id.layout_content).performClick();
        TestSupport.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        FileModel left = files().get(0);
        // The failed download must not leave a file under the remaining entry's local name.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), left.getId() + left.getName()).exists());
    }

    @Test
    public void rejectedTokenSignsOut() throws Exception {
        // A token the server will reject; opening the list must then sign out and start
        // MainActivity from the application.
        AccountManager.signin(app, "token expired", me.getUid(), me.getNickname(), me.getPhotoUrl());
        screens.open(FileListActivity.class, null);
        TestSupport.waitFor(() -> !AccountManager.isSignin(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The same chooser shown again opens again. */
    @Test
    public void chooserShownAgain() throws Exception {
        // One builder is shown, dismissed and shown again; the second dialog must be showing.
        FileChooserDialog.FileChooserBuilder chooser = new FileChooserDialog.FileChooserBuilder(openList());
        chooser.show().dismiss();
        assertTrue(chooser.show().isShowing());
    }

    /**
     * Opens the list from the drawer intent and waits for its first load, either the empty
     * background or at least one row.
     */
    private FileListActivity openList() throws Exception {
        Intent intent = TestSupport.drawer(R.string.upload_pdf);
        final FileListActivity list = screens.open(FileListActivity.class, intent).get();
        final View empty = list.findViewById(R.id.bg_default);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE || adapterCount(list) > 0);
        return list;
    }

    /** "添加", the chooser from the storage root into docs/, the PDF picked: uploaded and listed. */
    private void upload(final FileListActivity list) throws Exception {
        // The row count before the upload, so the wait below detects the new row.
        int before = adapterCount(list);
        TestSupport.clickText(list.getWindow().getDecorView(), "添加");
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView entries = TestSupport.find(chooser.getWindow().getDecorView(), ListView.class);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            names.add(entries.getItemAtPosition(i));
        }
        // The first entry goes up one directory; notes.txt is filtered out as a non-PDF.
        assertEquals("..", names.get(0));
        assertFalse(names.contains("notes.txt"));
        entries.performItemClick(null, names.indexOf("docs"), 0);
        // Inside docs/, position 0 is ".." and position 1 is the PDF, and the chooser title shows
        // the current directory's path.
        assertEquals("report.pdf", entries.getItemAtPosition(1));
        assertEquals(pdf.getParent(), TestSupport.text(chooser.getWindow().getDecorView(), R.id.alertTitle));
        // Picking the file closes the chooser and starts the upload.
        entries.performItemClick(null, 1, 1);
        assertFalse(chooser.isShowing());
        TestSupport.waitFor(() -> adapterCount(list) > before);
        // The latest dialog is the upload progress dialog; it must be dismissed once the row
        // appears.
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("上传中", progress.getContentView().getText().toString());
        assertFalse(progress.isShowing());
    }

    private static int adapterCount(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    private static View row(Activity list, int position) {
        return TestSupport.row((RecyclerView) list.findViewById(R.id.recyclerview), position);
    }

    /**
     * Polls with peek, which leaves the intent queued, then takes it with get.
     */
    private Intent waitForStart(final Activity activity) throws Exception {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private List<FileModel> files() {
        return RestClient.createFileService().getFileList(TestSupport.token(me));
    }
}

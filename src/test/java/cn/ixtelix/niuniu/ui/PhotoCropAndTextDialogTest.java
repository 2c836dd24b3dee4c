/*
 * Drives PhotoSelector's crop path and the EditTextDialog builder from an AboutNeoActivity host
 * opened through the Screens rule. The crop test follows the chain of intents:
 * startPickerActivity, then the picker's result under request code 1001 starts the cropper, and
 * the cropper's result under 1002 finally hands the listener a path, whose image must be square.
 * The dialog test confirms empty and too-long text, expecting a toast, a shaken field and a dialog
 * still open, then confirms valid text and expects a single callback and a dismissed dialog.
 */
package cn.ixtelix.niuniu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.Screens;
import cn.ixtelix.niuniu.ui.activity.AboutNeoActivity;
import cn.ixtelix.niuniu.ui.activity.ImageCropperActivity;
import cn.ixtelix.niuniu.ui.widget.dialog.EditTextDialog;
import cn.ixtelix.niuniu.utils.image.PhotoSelector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What screens call but none of the first commit's screens does: PhotoSelector's crop mode with
 * ImageCropperActivity, and EditTextDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCropAndTextDialogTest {

    @Rule
    public final Screens screens = new Screens();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickedPhotoIsCroppedToASquare() throws Exception {
        // Both permissions are granted up front, so the selector goes straight to the picker
        // instead of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity host = screens.open(AboutNeoActivity.class, null).get();
        final List<String> result = new ArrayList<>();
        PhotoSelector selector = new PhotoSelector(host, new PhotoSelector.OnPhotoSelectedListener() {
            @Override
            public void onPhotoSelected(List<String> pathList) {
                result.addAll(pathList);
            }
        });
        selector.setDoCrop();
        selector.startPickerActivity();
        Intent picker = shadowOf(host).getNextStartedActivity();
        // With a default of 1, this passes only if crop mode put the extra and set it to 0.
        assertEquals(0, picker.getIntExtra("select_count_mode", 1));

        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The source is 300 × 200 and not square, so a square result shows that the cropper
            // changed its shape.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // Hands back the picked path under "select_result", the way the picker answers request
        // 1001.
        selector.handlePhotoActivityResult(1001, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        Intent crop = shadowOf(host).getNextStartedActivity();
        // The listener has not fired yet: in crop mode the path waits for the cropper's result.
        assertTrue(result.isEmpty());

        ImageCropperActivity cropper = screens.open(ImageCropperActivity.class, crop).get();
        cropper.findViewById(R.id.txt_confirm).performClick();
        // Lets ButterKnife take clicks again (its re-enabling is posted).
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Passes the cropper's own result intent back as request 1002, which is what finally calls
        // the listener.
        selector.handlePhotoActivityResult(1002, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        assertEquals(1, result.size());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, which gives the width and height without loading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.get(0), size);
        assertTrue(size.outWidth > 0);
        assertEquals(size.outWidth, size.outHeight);
    }

    @Test
    public void textDialogRefusesEmptyAndTooLongText() {
        Activity host = screens.open(AboutNeoActivity.class, null).get();
        final List<String> finished = new ArrayList<>();
        // The text starts empty and the limit is 5, so the first confirm meets the empty case and
        // "123456" meets the length case.
        new EditTextDialog.Builder(host).setTitle("备注").setHint("名字").setText("").setMaxLength(5)
                .setOnFinishListener(new EditTextDialog.OnFinishListener() {
                    @Override
                    public void onFinish(String value, boolean isValid) {
                        finished.add(value + isValid);
                    }
                }).show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.edit_text);

        // A shake above zero on confirm is how the dialog rejects input, together with the toast.
        assertTrue(confirm(dialog, edit) > 0);
        assertEquals("填写不能为空", ShadowToast.getTextOfLatestToast());
        edit.setText("123456");
        // The counter reads length/limit, here 6 of a limit of 5.
        assertEquals("6/5", ((TextView) dialog.findViewById(R.id.etc_counter)).getText().toString());
        assertTrue(confirm(dialog, edit) > 0);
        assertEquals("字数超出限制", ShadowToast.getTextOfLatestToast());
        assertTrue(finished.isEmpty());
        // A rejected confirm leaves the dialog attached, unlike the accepted one below.
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());

        edit.setText("12345");
        assertEquals(0f, confirm(dialog, edit), 0f);
        // The listener gets the text and true, concatenated here as "12345true", exactly once.
        assertEquals("[12345true]", finished.toString());
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
    }

    /** "确认", run to the end: how far the text field was shaken. */
    private static float confirm(AlertDialog dialog, EditText edit) {
        // Runs queued work first so that the click meets a fully set-up dialog.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        float shaken = 0;
        // The shake returns the field to zero when it ends, so translationX is sampled after each
        // of ten single tasks and the largest offset is kept.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shaken = Math.max(shaken, Math.abs(edit.getTranslationX()));
        }
        // Runs a second of queued and delayed work so the animation ends and the next call starts
        // from rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shaken;
    }
}

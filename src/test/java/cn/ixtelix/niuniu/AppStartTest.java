/*
 * Launches the app signed out and follows the redirect. MainActivity is set up, the test takes the
 * intent it asked to start, checks that it targets SigninActivity, and then builds that screen
 * from the same intent. show walks the decor view for non-empty texts and draws the whole window
 * into a bitmap. The configured qualifiers fix the window at 360 x 640 dp at xhdpi, so the PNG is
 * 720 x 1280 pixels. Each run overwrites the same file.
 */
package cn.ixtelix.niuniu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixtelix.niuniu.ui.activity.MainActivity;
import cn.ixtelix.niuniu.ui.activity.SigninActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, as the README runs it: BaseApplication and the launcher MainActivity against the
 * replacement server (ServerRunListener). Prints the screen's visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void signedOutStartShowsSignIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the start request, so the sign-in screen is built by hand on
        // the next lines from this intent.
        Intent signin = shadowOf(main).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        // visible() attaches the window, so the decor view is measured and laid out and show gets
        // a non-zero size to draw.
        show(Robolectric.buildActivity(SigninActivity.class, signin).setup().visible().get());
    }

    /** Prints the activity with its visible texts and writes a PNG of its screen. */
    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("On screen: " + activity.getClass().getName() + texts);
        // createBitmap throws on a zero width or height, which is why the activity must already be
        // visible and laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there or
        // the open fails.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view hides its whole subtree, so its children's texts are skipped as
        // well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each text goes on its own indented line below the class name, and empty labels add
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

package cn.ixtelix.niuniu.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.ixtelix.niuniu.content.AccountManager;

/**
 * Helpers shared by the screens: toasts, the soft keyboard and signing out.
 */
public class ActivityHelper {

    /**
     * A toast may be asked for from any thread (e.g. an engine callback); it is shown on the main
     * thread.
     */
    public static void showToast(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /**
     * Hides the keyboard of the focused view, or of the window when nothing has focus.
     */
    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void signout(Context context) {
        signout(context, true);
    }

    /**
     * Clears the account. With toSignin the app starts over in a new task: a fresh MainActivity
     * finds nobody signed in and opens the sign-in screen for its result. The update check passes
     * false, since it also runs before anyone has signed in.
     */
    public static void signout(Context context, boolean toSignin) {
        AccountManager.signout(context);
        if (toSignin) {
            Intent intent = new MainActivity.Builder(context).create();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}

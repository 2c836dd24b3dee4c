package cn.ixtelix.niuniu.utils;

import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class YoYoHelper {

    private static final long DEFAULT_DURATION = 500;

    public static void shake(View view) {
        shake(view, DEFAULT_DURATION);
    }

    /**
     * Null views are ignored. The duration is in milliseconds, 500 by default.
     */
    public static void shake(View view, long duration) {
        if (view != null)
            YoYo.with(Techniques.Shake).duration(duration).playOn(view);
    }
}

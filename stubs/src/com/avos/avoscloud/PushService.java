// Stand-in for LeanCloud's com.avos.avoscloud.PushService. There is no push channel here: it only keeps the
// activity that a push notification would open.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {

    private static Class<? extends Activity> defaultPushCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> activity) {
        defaultPushCallback = activity;
    }
}

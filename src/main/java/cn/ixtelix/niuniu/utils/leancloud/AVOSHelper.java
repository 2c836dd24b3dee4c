package cn.ixtelix.niuniu.utils.leancloud;

import android.content.Context;

import com.avos.avoscloud.AVOSCloud;

/**
 * Set-up of the LeanCloud SDK. init must run before any IM, push or installation call.
 */
public class AVOSHelper {

    private static final String APP_ID = "YOUR_LEANCLOUD_APP_ID";
    private static final String APP_KEY = "YOUR_LEANCLOUD_APP_KEY";

    public static void init(Context context) {
        AVOSCloud.initialize(context, APP_ID, APP_KEY);
    }

    public static void setShowLog(boolean show) {
        AVOSCloud.setDebugLogEnabled(show);
    }
}

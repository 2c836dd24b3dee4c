/*
 * Stores the signed-in account (token, user id, name, photo) in a private SharedPreferences file
 * and drives the sign-in and sign-out sequences. Signing in writes these four values, saves the
 * same user into UserCache, and arms the first-run guides the first time. Signing out closes the
 * LeanCloud IM helper and clears notifications, guide flags, in-memory caches, the database and
 * these preferences. The getters read the stored values back and return null when nothing is
 * stored.
 */
package cn.ixtelix.niuniu.content;

import android.content.Context;
import android.content.SharedPreferences;

import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.database.DatabaseHelper;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.utils.NotificationUtils;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;

public class AccountManager {

    private static final String PREFERENCES_NAME = "AccountManager";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PHOTO = "photo";

    private static SharedPreferences preferences;

    /**
     * Only the token decides the signed-in state; a user id stored without a token still counts as
     * signed out.
     */
    public static boolean isSignin(Context context) {
        return getSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }

    public static void signin(Context context, String token, String uid, String name, String photo) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the getters below see the new values right away.
        getSharedPreferences(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER_ID, uid)
                .putString(KEY_USER_NAME, name)
                .putString(KEY_USER_PHOTO, photo)
                .apply();
        UserModel userModel = new UserModel(token, uid, name, photo);
        UserCache.putUser(context, userModel);

        // GuideManager.isFirstIn defaults to true, so the guide flags are armed on the first
        // sign-in and again after any sign-out, because sign-out clears the guide preferences.
        if (GuideManager.isFirstIn(context)) {
            GuideManager.setFirstIn(context);
        }
    }

    public static void signout(Context context) {
        // The IM connection is closed first, before the caches and database it could still write
        // into are wiped.
        AVIMHelper.close();
        NotificationUtils.clearAllNotification(context);
        GuideManager.clear(context);
        CacheManager.clearCache(context);
        DatabaseHelper.clear(context);
        getSharedPreferences(context).edit().clear().apply();
    }

    public static UserModel getMyUser(Context context) {
       // Builds a fresh model from the stored values on every call; when signed out, all four
       // fields are null.
       return new UserModel(getToken(context), getUserId(context), getUserName(context), getPhoto(context));
    }

    public static String getToken(Context context) {
        return getSharedPreferences(context).getString(KEY_TOKEN, null);
    }

    public static String getUserId(Context context) {
        return getSharedPreferences(context).getString(KEY_USER_ID, null);
    }

    public static String getUserName(Context context) {
        return getSharedPreferences(context).getString(KEY_USER_NAME, null);
    }

    public static String getPhoto(Context context) {
        return getSharedPreferences(context).getString(KEY_USER_PHOTO, null);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // The first caller's context opens the file, and later calls reuse that handle whatever
        // context they pass.
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }
}

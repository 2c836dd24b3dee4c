/*
 * Tracks whether the app has been entered and which one-time guide hints are still to show, in a
 * private SharedPreferences file. Before setFirstIn runs, isFirstIn reads true and every guide
 * getter reads false, so no hint shows. setFirstIn flips isFirstIn to false and sets all five
 * guide flags to true. Each setKey* call then sets its own flag to false once that hint has been
 * seen, and clear restores the fresh-install state.
 */
package cn.ixtelix.niuniu.content;

import android.content.Context;
import android.content.SharedPreferences;

public class GuideManager {

    private static final String PREFERENCES_NAME = "GuideManager";
    private static final String KEY_FIRST_IN = "first_in";
    private static final String KEY_ADD_BUTTON = "add_button";
    private static final String KEY_SEARCH_BAR = "search_bar";
    private static final String KEY_BEGIN_CHAT = "begin_chat";
    private static final String KEY_UNPAINT = "unpaint";
    private static final String KEY_PAINT = "paint";

    private static SharedPreferences preferences;

    /**
     * Writes all six keys in one edit, so the first-in flag and the five guide flags change
     * together.
     */
    public static void setFirstIn(Context context) {
        getSharedPreferences(context).edit()
                .putBoolean(KEY_FIRST_IN,false)
                .putBoolean(KEY_ADD_BUTTON, true)
                .putBoolean(KEY_SEARCH_BAR,true)
                .putBoolean(KEY_BEGIN_CHAT, true)
                .putBoolean(KEY_UNPAINT, true)
                .putBoolean(KEY_PAINT, true)
                .apply();
    }

    /**
     * Removes every key, so isFirstIn reads true again and the next sign-in re-arms every guide.
     */
    public static void clear(Context context) {
        getSharedPreferences(context).edit().clear().apply();
    }

    /**
     * Each setKey* method marks one hint as shown by writing false; it does not touch the first-in
     * flag.
     */
    public static void setKeyAddButton(Context context) {
        getSharedPreferences(context).edit()
                .putBoolean(KEY_ADD_BUTTON, false)
                .apply();
    }

    public static void setKeySearchBar(Context context) {
        getSharedPreferences(context).edit()
                .putBoolean(KEY_SEARCH_BAR, false)
                .apply();
    }

    public static void setKeyBeginChat(Context context){
        getSharedPreferences(context).edit()
                .putBoolean(KEY_BEGIN_CHAT, false)
                .apply();
    }

    public static void setKeyUnpaint(Context context){
        getSharedPreferences(context).edit()
                .putBoolean(KEY_UNPAINT, false)
                .apply();
    }

    public static void setKeyPaint(Context context){
        getSharedPreferences(context).edit()
                .putBoolean(KEY_PAINT, false)
                .apply();
    }


    public static boolean isFirstIn(Context context) {
        // Defaults to true when the key is absent, which is what makes a fresh install or a
        // cleared file count as first entry.
        return getSharedPreferences(context).getBoolean(KEY_FIRST_IN, true);
    }

    public static boolean guideAddButton(Context context) {
        // Defaults to false, so the hint stays hidden until setFirstIn has stored true for it.
        return getSharedPreferences(context).getBoolean(KEY_ADD_BUTTON, false);
    }

    public static boolean guideSearchBar(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SEARCH_BAR, false);
    }

    public static boolean guideBeginChat(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_BEGIN_CHAT, false);
    }

    public static boolean guideUnpaint(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_UNPAINT, false);
    }

    public static boolean guidePaint(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_PAINT, false);
    }



    private static SharedPreferences getSharedPreferences(Context context) {
        if(preferences == null) {
            preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }


}

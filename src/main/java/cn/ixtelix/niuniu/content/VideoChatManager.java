/*
 * Records whether a video call is in progress and which conversation it belongs to, in a private
 * SharedPreferences file. setCall stores both values in one edit, and outCall wipes the file,
 * after which isInCall is false and the conversation id is null.
 */
package cn.ixtelix.niuniu.content;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoChatManager {

    private static final String PREFERENCES_NAME = "VideoChatManager";
    private static final String IS_IN_CALL = "in_call";
    private static final String KEY_CONVERSATION_ID = "conversationId";

    private static SharedPreferences preferences;

    /**
     * Calling this again while in a call replaces the stored conversation id.
     */
    public static void setCall(Context context, String conversationId) {
        getSharedPreferences(context).edit()
                .putBoolean(IS_IN_CALL, true)
                .putString(KEY_CONVERSATION_ID, conversationId)
                .apply();
    }

    public static void outCall(Context context) {
        // Clears the whole file rather than just the flag, so the stale conversation id is dropped
        // too.
        getSharedPreferences(context).edit().clear().apply();
    }

    public static boolean isInCall(Context context) {
        return getSharedPreferences(context).getBoolean(IS_IN_CALL, false);
    }

    public static String getKeyConversationId(Context context) {
        return getSharedPreferences(context).getString(KEY_CONVERSATION_ID, null);
    }



    private static SharedPreferences getSharedPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }
}

package com.orhanobut.logger;

import android.util.Log;

/**
 * Stand-in for the orhanobut Logger library (com.orhanobut.logger.Logger): the static d, i and e
 * forms the app calls, written to android.util.Log. The message is formatted with String.format
 * only when arguments are given; a null message is logged as "null".
 */
public final class Logger {
    private static final String TAG = "PRETTYLOGGER";

    private Logger() {
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        e(null, message, args);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (java.util.IllegalFormatException e) {
            // a message that is not a format string (e.g. JSON) is logged with its arguments after it
            StringBuilder builder = new StringBuilder(message);
            for (Object arg : args) {
                builder.append(' ').append(arg);
            }
            return builder.toString();
        }
    }
}

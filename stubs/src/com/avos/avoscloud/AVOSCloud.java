// Stand-in for LeanCloud's com.avos.avoscloud.AVOSCloud (SDK set-up), written for this project: it keeps the
// application context and the log switch, and carries the SDK's traffic to the replacement server named by the
// system property "niuniu.server" (stubs/server), with callbacks handed to the main thread.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static SDK set-up whose initialize keeps only the application context; it ignores applicationId
 * and clientKey, unlike the LeanCloud SDK, which needs them to identify the app to its cloud.
 */
public class AVOSCloud {

    private static final String TAG = "AVOSCloud";

    private static Context applicationContext;
    private static boolean debugLog;
    private static final ExecutorService background = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static void initialize(Context context, String applicationId, String clientKey) {
        applicationContext = context.getApplicationContext();
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLog = enabled;
    }

    public static Context getContext() {
        return applicationContext;
    }

    public static void log(String message, Throwable e) {
        if (debugLog) {
            Log.d(TAG, message, e);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** Base URL of the replacement server. */
    public static String getServerUrl() throws IOException {
        String server = System.getProperty("niuniu.server");
        if (server == null) {
            throw new IOException("system property niuniu.server is not set");
        }
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    /** One HTTP exchange; a path starting with "/" is taken on the server. Answers the body of a 2xx reply. */
    public static byte[] request(String method, String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("/") ? getServerUrl() + url : url)
                .openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException(method + " " + url + ": HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

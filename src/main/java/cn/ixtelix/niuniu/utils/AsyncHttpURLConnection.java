/*
 * Each call to send starts a new worker thread that runs sendHttpMessage. That method ends through
 * deliverComplete or deliverError, and both post to the main looper, so the AsyncHttpEvents
 * methods never run on the worker thread. The fields are final and read only, so one instance may
 * be sent again to repeat the same request.
 */
package cn.ixtelix.niuniu.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request on a worker thread. The body is sent for POST only. The answer comes back on
 * the main thread: the response text for a 200, else a description of the failure.
 */
public class AsyncHttpURLConnection {

    /**
     * Used for both the connect and the read timeout: 10000 ms, so a server that stalls turns into
     * onHttpError after about ten seconds per phase.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String method;
    private final String url;
    private final String message;
    private final AsyncHttpEvents events;

    public AsyncHttpURLConnection(String method, String url, String message, AsyncHttpEvents events) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.events = events;
    }

    /**
     * Returns at once, before any network work; calling it twice sends the request twice.
     */
    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendHttpMessage();
            }
        }).start();
    }

    private void sendHttpMessage() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if ("POST".equals(method)) {
                byte[] body = message.getBytes("UTF-8");
                connection.setDoOutput(true);
                // Length is in UTF-8 bytes, not characters, so "é" counts as 2; the body is then
                // streamed without extra buffering.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Any other status, even another 2xx such as 204, is reported as an error and its body
            // is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                deliverError("Non-200 response to " + method + " to URL: " + url + " : " + status);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole body is collected before decoding, so a multi-byte character split across
            // two reads still decodes correctly.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            deliverComplete(bytes.toString("UTF-8"));
        } catch (IOException e) {
            deliverError("HTTP " + method + " to " + url + " error: " + e.getMessage());
        }
    }

    private void deliverComplete(final String response) {
        // Posting to the main looper lets the callback update views directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                events.onHttpComplete(response);
            }
        });
    }

    private void deliverError(final String errorMessage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                events.onHttpError(errorMessage);
            }
        });
    }

    /**
     * A request that ends normally or with an IOException reports through exactly one of these.
     */
    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(String response);
    }
}

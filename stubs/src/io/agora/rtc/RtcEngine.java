/*
 * Stand-in for the Agora RTC SDK's io.agora.rtc.RtcEngine, written from this app's calls.
 * No media: the camera and the renderers are plain SurfaceViews. Channels go through the channel
 * presence of the replacement server (base URL: System property niuniu.server; POST /rtc/join,
 * POST /rtc/leave, GET /rtc/poll). Joining tells this side onJoinChannelSuccess, then
 * onUserJoined and onFirstRemoteVideoDecoded for each other member, present or joining later;
 * a member leaving gives onUserOffline; leaveChannel() always ends with onLeaveChannel.
 * All callbacks run on the engine's one worker thread, as the real engine calls from its own
 * threads (the call screens move view work to the UI thread).
 */
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {

    /** The error the call screens show as a network error: the presence server can't be reached. */
    private static final int ERR_NETWORK = 104;
    private static final int USER_OFFLINE_QUIT = 0;
    /** Size reported for a remote stream's first frame. */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private final IRtcEngineEventHandler handler;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RtcEngine-worker");
            t.setDaemon(true);
            return t;
        }
    });

    private Session session;
    private boolean videoEnabled;
    private boolean previewing;
    private boolean cameraOn;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    /** The renderer: a plain SurfaceView. */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public synchronized int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return canvas != null && canvas.view != null ? 0 : -1;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return canvas != null && canvas.view != null ? 0 : -1;
    }

    // No media here: these settings are accepted and change nothing.

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public synchronized int startPreview() {
        previewing = true;
        openCamera();
        return 0;
    }

    public synchronized int stopPreview() {
        previewing = false;
        if (session == null) {
            cameraOn = false;
        }
        return 0;
    }

    /**
     * Refused (-1) while this engine is in a channel. The answer comes through the handler.
     */
    public synchronized int joinChannel(String key, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return -1;
        }
        if (session != null) {
            return -1;
        }
        final Session s = new Session(channelName, uid);
        session = s;
        if (videoEnabled) {
            openCamera();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                s.join();
            }
        });
        return 0;
    }

    /**
     * Nothing of the channel reaches the handler after this call; onLeaveChannel follows, also
     * when no channel was joined.
     */
    public synchronized int leaveChannel() {
        final Session s = session;
        session = null;
        if (s != null) {
            s.active = false;
        }
        if (!previewing) {
            cameraOn = false;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (s != null) {
                    s.leave();
                }
                handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        });
        return 0;
    }

    private void openCamera() {
        if (!cameraOn) {
            cameraOn = true;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    handler.onCameraReady();
                }
            });
        }
    }

    /** One stay in a channel: its join, the long poll of who comes and goes, its leave. */
    private class Session implements Runnable {

        final String channel;
        final int uid;
        final long joinTime = System.currentTimeMillis();
        final Set<Integer> members = new HashSet<>();
        volatile boolean active = true;
        volatile HttpURLConnection polling;
        long seq;

        Session(String channel, int uid) {
            this.channel = channel;
            this.uid = uid;
        }

        /** On the worker. */
        void join() {
            JSONObject answer;
            try {
                answer = request("POST", "/rtc/join", body(), null);
            } catch (IOException | JSONException e) {
                if (active) {
                    handler.onError(ERR_NETWORK);
                }
                return;
            }
            if (!active) {
                return;
            }
            seq = answer.optLong("seq");
            handler.onJoinChannelSuccess(channel, uid, elapsed());
            JSONArray others = answer.optJSONArray("members");
            for (int i = 0; others != null && i < others.length(); i++) {
                userJoined(others.optInt(i));
            }
            Thread poll = new Thread(this, "RtcEngine-poll");
            poll.setDaemon(true);
            poll.start();
        }

        /** The poll thread: hands each answer to the worker. */
        @Override
        public void run() {
            while (active) {
                try {
                    JSONObject answer = request("GET", "/rtc/poll?channel=" + URLEncoder.encode(channel, "UTF-8")
                            + "&uid=" + uid + "&after=" + seq, null, this);
                    seq = answer.optLong("seq", seq);
                    final JSONArray events = answer.optJSONArray("events");
                    if (events != null && events.length() > 0) {
                        worker.execute(new Runnable() {
                            @Override
                            public void run() {
                                deliver(events);
                            }
                        });
                    }
                } catch (Exception e) {
                    // also what a leave's disconnect() does to a poll under way
                    if (!active) {
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }

        /** On the worker. */
        void deliver(JSONArray events) {
            for (int i = 0; i < events.length() && active; i++) {
                JSONObject event = events.optJSONObject(i);
                int other = event.optInt("uid");
                if (other == uid) {
                    continue;
                }
                if ("joined".equals(event.optString("type"))) {
                    userJoined(other);
                } else if ("left".equals(event.optString("type")) && members.remove(other)) {
                    handler.onUserOffline(other, USER_OFFLINE_QUIT);
                }
            }
        }

        void userJoined(int other) {
            if (members.add(other)) {
                handler.onUserJoined(other, elapsed());
                handler.onFirstRemoteVideoDecoded(other, FRAME_WIDTH, FRAME_HEIGHT, elapsed());
            }
        }

        /** On the worker; the poll is cut short. */
        void leave() {
            HttpURLConnection c = polling;
            if (c != null) {
                c.disconnect();
            }
            try {
                request("POST", "/rtc/leave", body(), null);
            } catch (IOException | JSONException ignored) {
                // the server forgets the member without us
            }
        }

        int elapsed() {
            return (int) (System.currentTimeMillis() - joinTime);
        }

        JSONObject body() throws JSONException {
            return new JSONObject().put("channel", channel).put("uid", uid);
        }
    }

    private static JSONObject request(String method, String path, JSONObject body, Session poller)
            throws IOException, JSONException {
        String base = System.getProperty("niuniu.server");
        if (base == null || base.isEmpty()) {
            throw new IOException("niuniu.server is not set");
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        if (poller != null) {
            poller.polling = c;
        }
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = c.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }
}

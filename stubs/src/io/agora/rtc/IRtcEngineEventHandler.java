/*
 * Stand-in for the Agora RTC SDK's io.agora.rtc.IRtcEngineEventHandler, written from this app's
 * callers: the callbacks MessageHandler and the call screens override, with empty bodies.
 * RtcEngine (the stand-in) calls them on its own worker thread.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** Statistics of a channel session; the app reads none. */
    public static class RtcStats {
    }

    /** This side is in the channel. */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    /** Follows every leaveChannel(), also when no channel was joined. */
    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onError(int err) {
    }

    public void onCameraReady() {
    }

    public void onUpdateSessionStats(RtcStats stats) {
    }
}

/*
 * Forwards the engine's callbacks to whichever call screen setActivity last stored, and drops them
 * while that is null. Each forwarding method reads the volatile field once into a local and then
 * checks and calls only that local. A screen cleared on the UI thread between the check and the
 * call therefore still gets the one callback it was read for, instead of a null dereference.
 * Engine callbacks this class does not override are not forwarded to any screen.
 */
package cn.ixtelix.niuniu.video;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The one engine event handler of the app: BaseApplication creates the RtcEngine with it. Each
 * callback goes to the call screen registered last; while none is registered (null), it is
 * dropped.
 */
public class MessageHandler extends IRtcEngineEventHandler {

    // Set on the UI thread, read on the engine's thread.
    private volatile BaseEngineEventHandlerActivity activity;

    /**
     * Null unregisters. Because the field is volatile, the engine's thread sees this write on its
     * next callback, with no lock.
     */
    public void setActivity(BaseEngineEventHandlerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // Reading the field once keeps the check and the call on the same screen even if
        // setActivity runs on the UI thread in between.
        BaseEngineEventHandlerActivity activity = this.activity;
        if (activity != null) {
            activity.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        BaseEngineEventHandlerActivity activity = this.activity;
        if (activity != null) {
            activity.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        BaseEngineEventHandlerActivity activity = this.activity;
        if (activity != null) {
            activity.onUserOffline(uid, reason);
        }
    }

    /**
     * Forwarded like the others. A leave that arrives after the screen has unregistered is lost,
     * so a screen that needs the final stats must stay registered until this call.
     */
    @Override
    public void onLeaveChannel(RtcStats stats) {
        BaseEngineEventHandlerActivity activity = this.activity;
        if (activity != null) {
            activity.onLeaveChannel(stats);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        BaseEngineEventHandlerActivity activity = this.activity;
        if (activity != null) {
            activity.onUserMuteVideo(uid, muted);
        }
    }

    /**
     * Errors are dropped too while no screen is registered.
     */
    @Override
    public void onError(int err) {
        BaseEngineEventHandlerActivity activity = this.activity;
        if (activity != null) {
            activity.onError(err);
        }
    }

    @Override
    public void onCameraReady() {
        BaseEngineEventHandlerActivity activity = this.activity;
        if (activity != null) {
            activity.onCameraReady();
        }
    }

    @Override
    public void onUpdateSessionStats(RtcStats stats) {
        BaseEngineEventHandlerActivity activity = this.activity;
        if (activity != null) {
            activity.onUpdateSessionStats(stats);
        }
    }
}

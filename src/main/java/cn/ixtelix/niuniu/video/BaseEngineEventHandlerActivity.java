package cn.ixtelix.niuniu.video;

import android.support.v7.app.AppCompatActivity;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Base of the call screens. BaseApplication's MessageHandler hands the engine's callbacks to the
 * screen registered with setEngineEventHandlerActivity. They arrive on the engine's thread, not
 * the UI thread. A screen overrides those it needs; the others do nothing.
 */
public class BaseEngineEventHandlerActivity extends AppCompatActivity {

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onError(int err) {
    }

    public void onCameraReady() {
    }

    public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {
    }
}

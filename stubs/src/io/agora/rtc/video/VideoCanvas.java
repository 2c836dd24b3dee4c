/*
 * Stand-in for the Agora RTC SDK's io.agora.rtc.video.VideoCanvas: the view a local or remote
 * stream is bound to, as this app builds it.
 */
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {

    /** Fills the view, cropping the video. */
    public static final int RENDER_MODE_HIDDEN = 1;

    public final View view;
    public final int renderMode;
    public final int uid;

    /** The local stream. */
    public VideoCanvas(View view) {
        this(view, RENDER_MODE_HIDDEN, 0);
    }

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}

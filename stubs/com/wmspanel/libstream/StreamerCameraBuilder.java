// Stand-in for the streaming SDK's StreamerCameraBuilder (SDK not served): collects the settings
// of a camera streamer and builds it.
package com.wmspanel.libstream;

import android.content.Context;
import android.view.SurfaceHolder;

public class StreamerCameraBuilder {
    private Context context;
    private Streamer.Listener listener;
    private String userAgent;
    private boolean interleaving;
    private AudioConfig audioConfig;
    private boolean camera2;
    private FocusMode focusMode;
    private String cameraId;
    private VideoConfig videoConfig;
    private int displayRotation;
    private SurfaceHolder surfaceHolder;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Streamer.Listener listener) {
        this.listener = listener;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /** Whether audio and video packets are sent interleaved by timestamp. */
    public void setInterleaving(boolean interleaving) {
        this.interleaving = interleaving;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    /** This stand-in captures through android.hardware.Camera whichever API is asked for. */
    public void setCamera2(boolean camera2) {
        this.camera2 = camera2;
    }

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    /** One of the Surface.ROTATION_* values. */
    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    /** Null when a setting a streamer can't do without is missing. */
    public Streamer build() {
        if (context == null || listener == null || cameraId == null || videoConfig == null
            || videoConfig.videoSize == null || audioConfig == null || surfaceHolder == null) {
            return null;
        }
        return new Streamer(listener, cameraId, focusMode, videoConfig, audioConfig, displayRotation, surfaceHolder);
    }
}

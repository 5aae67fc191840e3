// Stand-in for the streaming SDK's VideoConfig (SDK not served): the encoder's video settings.
package com.wmspanel.libstream;

public class VideoConfig {
    /** MIME type of the codec, e.g. video/avc. */
    public String type;
    public Streamer.Size videoSize;
    public float fps;
    /** Seconds between key frames. */
    public int keyFrameInterval;
    /** Bits per second. */
    public int bitRate;
}

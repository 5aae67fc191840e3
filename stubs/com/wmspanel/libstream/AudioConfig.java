// Stand-in for the streaming SDK's AudioConfig (SDK not served): the audio capture and encoder settings.
package com.wmspanel.libstream;

public class AudioConfig {
    public int sampleRate;
    public int channelCount;
    /** Bits per second. */
    public int bitRate;
}

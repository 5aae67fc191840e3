package com.draribex.plugin.manifest.DASH.parser;

/**
 * The attributes of a representation or an HLS variant that the callers read. -1 when absent.
 */
public class Format {
    public final int bitrate;
    public final int width;
    public final int height;

    public Format(int bitrate, int width, int height) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }
}

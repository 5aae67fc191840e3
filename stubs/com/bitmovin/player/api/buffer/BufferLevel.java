// Stand-in for the video player's buffer level (its SDK is not served): seconds of media held.
package com.bitmovin.player.api.buffer;

public class BufferLevel {
    private final double level;

    public BufferLevel(double level) {
        this.level = level;
    }

    public double getLevel() {
        return level;
    }
}

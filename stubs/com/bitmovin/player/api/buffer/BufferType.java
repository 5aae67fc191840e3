// Stand-in for the video player's buffer kinds (its SDK is not served).
package com.bitmovin.player.api.buffer;

public enum BufferType {
    ForwardDuration
}

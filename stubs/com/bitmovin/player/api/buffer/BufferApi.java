// Stand-in for the video player's buffer API (its SDK is not served): the forward buffer level per media type,
// which the player sets as it plays.
package com.bitmovin.player.api.buffer;

import com.bitmovin.player.api.media.MediaType;

import java.util.EnumMap;
import java.util.Map;

public class BufferApi {
    private final Map<MediaType, Double> forward = new EnumMap<>(MediaType.class);

    public synchronized BufferLevel getLevel(BufferType type, MediaType mediaType) {
        Double level = forward.get(mediaType);
        return new BufferLevel(level == null ? 0d : level);
    }

    public synchronized void setLevel(MediaType mediaType, double seconds) {
        forward.put(mediaType, seconds);
    }
}

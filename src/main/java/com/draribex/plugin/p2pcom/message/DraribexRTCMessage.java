package com.draribex.plugin.p2pcom.message;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A message waiting in a MessageQueue. JSON goes out as UTF-8 text, bytes as binary, as on the
 * direct send path. Lower priority levels are sent first; equal levels keep their order.
 */
public class DraribexRTCMessage implements Comparable<DraribexRTCMessage> {
    public final String streamId;
    public final ByteBuffer buffer;
    public final boolean binary;
    public final int size;
    public final int priorityLevel;

    public DraribexRTCMessage(JSONObject message, String streamId, int priorityLevel) {
        this(message.toString().getBytes(StandardCharsets.UTF_8), false, streamId, priorityLevel);
    }

    public DraribexRTCMessage(byte[] message, String streamId, int priorityLevel) {
        this(message, true, streamId, priorityLevel);
    }

    private DraribexRTCMessage(byte[] bytes, boolean binary, String streamId, int priorityLevel) {
        this.buffer = ByteBuffer.wrap(bytes);
        this.binary = binary;
        this.size = bytes.length;
        this.streamId = streamId;
        this.priorityLevel = priorityLevel;
    }

    @Override
    public int compareTo(DraribexRTCMessage other) {
        return Integer.compare(this.priorityLevel, other.priorityLevel);
    }
}

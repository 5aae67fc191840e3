package com.draribex.plugin.core.models;

/**
 * Outcome of a peer selection: whether a peer was found, which one, how ("abo" for a
 * subscription, "broadcast", or "") and, on failure, why.
 */
public class ResultP2P {

    public final boolean success;
    public final String peer;
    public final String type;
    public final String reason;

    public ResultP2P(boolean success, String peer, String type, String reason) {
        this.success = success;
        this.peer = peer;
        this.type = type;
        this.reason = reason;
    }

    public String getPeer() {
        return peer;
    }

    public String getReason() {
        return reason;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccess() {
        return success;
    }
}

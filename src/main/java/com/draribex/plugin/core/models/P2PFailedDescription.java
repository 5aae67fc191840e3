package com.draribex.plugin.core.models;

/**
 * The last failed peer transfer of a media type, read by the start decision from the custom
 * decision storage under "lastFailed" + mediaType. The reason is "quality", "after", "before" or
 * "loop".
 */
public class P2PFailedDescription {

    public String peer;
    public String reason;
    public double index;
    public int quality;
    public double after;

    public double getAfter() {
        return after;
    }

    public double getIndex() {
        return index;
    }

    public String getPeer() {
        return peer;
    }

    public int getQuality() {
        return quality;
    }

    public String getReason() {
        return reason;
    }
}

package com.draribex.plugin.p2pcom.message;

/**
 * The message a callback waits an answer for: to which peer, under which request id, of which type.
 */
public class CallbackMessage {
    public String peerID;
    public String requestID;
    public String type;

    public CallbackMessage(String peerID, String requestID, String type) {
        this.peerID = peerID;
        this.requestID = requestID;
        this.type = type;
    }
}

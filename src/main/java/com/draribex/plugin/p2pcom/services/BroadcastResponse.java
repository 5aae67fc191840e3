package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.p2pcom.models.WebRTCSendReturnValue;

/**
 * One fileAvailability sent in a broadcast: whether its peer has answered yet, and what the send
 * returned (the peer and request id).
 */
public class BroadcastResponse {
    public boolean answered;
    public WebRTCSendReturnValue sendReturnValue;

    public BroadcastResponse(boolean answered, WebRTCSendReturnValue sendReturnValue) {
        this.answered = answered;
        this.sendReturnValue = sendReturnValue;
    }
}

package com.draribex.plugin.p2pcom.message;

import org.json.JSONObject;

/**
 * Run by Message when a reply (fileAvailabilityResponse, p2pOrgRes, aboResponse, cancelAboRes)
 * arrives for the request it was registered under.
 */
public interface Callback {
    void callback(String requestID, String peerID, JSONObject body);
}

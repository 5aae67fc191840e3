package com.draribex.plugin.core.net;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * An HTTP answer with a status outside 2xx, carrying the status, headers and body so the caller
 * can hand them on to the player.
 */
public class InvalidHTTPResponseException extends IOException {

    public final int responseCode;
    public final Map<String, List<String>> headerFields;
    public final byte[] responseBody;

    public InvalidHTTPResponseException(int responseCode, String message, Map<String, List<String>> headerFields, byte[] responseBody) {
        super("Response code: " + responseCode + " " + message);
        this.responseCode = responseCode;
        this.headerFields = headerFields;
        this.responseBody = responseBody;
    }
}

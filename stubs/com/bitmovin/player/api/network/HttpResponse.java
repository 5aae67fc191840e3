// Stand-in for the video player's HTTP response (its SDK is not served): request, URL, status, headers and body.
package com.bitmovin.player.api.network;

import java.util.Map;

public class HttpResponse {
    private final HttpRequest httpRequest;
    private final String url;
    private final int status;
    private final Map<String, String> headers;
    private byte[] body;

    public HttpResponse(HttpRequest httpRequest, String url, int status, Map<String, String> headers, byte[] body) {
        this.httpRequest = httpRequest;
        this.url = url;
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}

// Stand-in for the video player's response callback (its SDK is not served): null leaves the response as it is.
package com.bitmovin.player.api.network;

import java.util.concurrent.Future;

public interface PreprocessHttpResponseCallback {
    Future<HttpResponse> preprocessHttpResponse(HttpRequestType type, HttpResponse response);
}

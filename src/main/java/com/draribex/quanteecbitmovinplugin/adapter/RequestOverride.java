/*
 * Redirects the Bitmovin player's audio and video part requests to a local server and fills
 * responses from the plugin core. The request hook saves the real URL in an "originalURL" header
 * and points the request at localHost:localPort. The response hook reads that header back, loads
 * the URL through the core, and swaps in the body or an error response. The last successful result
 * is kept in lastResult for the video adaptation.
 */
package com.draribex.quanteecbitmovinplugin.adapter;

import android.net.Uri;

import com.bitmovin.player.api.network.HttpRequest;
import com.bitmovin.player.api.network.HttpRequestType;
import com.bitmovin.player.api.network.HttpResponse;
import com.bitmovin.player.api.network.PreprocessHttpRequestCallback;
import com.bitmovin.player.api.network.PreprocessHttpResponseCallback;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.utils.MyLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 流程覆蓋類別
 */
class RequestOverride {

    /**
     * Defaults used by the one-argument constructor; DraribexBitmovinCore passes the port it
     * actually bound.
     */
    public String localHost = "http://localhost";  // 本機伺服器網址
    public int localPort = 7777;   // 本機服務器連接埠
    /**
     * Written by responseCallback and read by DraribexVideoAdaptation to decide quality.
     */
    public RequestResult lastResult = null;
    public DraribexBitmovinCore core;

    public RequestOverride(DraribexBitmovinCore core) {
        this.core = core;
    }

    public RequestOverride(DraribexBitmovinCore core, String localHost, int localPort) {
        this.core = core;
        this.localHost = localHost;
        this.localPort = localPort;
    }

    /**
     * 影片影像請求攔截器
     */
    public PreprocessHttpRequestCallback requestCallback = (httpRequestType, request) -> {
        // Any other request type, manifests included, gets null and is not rewritten here.
        if (httpRequestType == HttpRequestType.MediaVideo || httpRequestType == HttpRequestType.MediaAudio) {
            MyLogger.debug("BITMOVIN_OVERRIDE", "Overriding Request for " + httpRequestType.name());
            String requestUrl = request.getUrl();

            //將原始網址存入標頭供本機伺服器使用
            HashMap<String, String> headers = new HashMap<>(request.getHeaders());
            // The player's own headers are kept. This header is where the real URL survives the
            // redirect. The local server and responseCallback read it back.
            headers.put("originalURL", requestUrl);
            request.setHeaders(headers);

            //更改網址至本機伺服器
            request.setUrl(localHost + ":" + localPort);

            // Both get methods return the request at once, while isDone reports false and cancel
            // does nothing.
            return new Future<HttpRequest>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public HttpRequest get() throws ExecutionException, InterruptedException {
                    return request;
                }

                @Override
                public HttpRequest get(long timeout, TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException {
                    return request;
                }
            };
        }
        return null;
    };

    /**
     * 多媒體來源資訊回傳攔截器
     */
    public PreprocessHttpResponseCallback responseCallback = (httpRequestType, httpResponse) -> {
        MyLogger.debug("BITMONVIN_OVERRIDE", "Preprocessing Response for " + httpRequestType.name());
        if (httpRequestType == HttpRequestType.ManifestDash || httpRequestType == HttpRequestType.ManifestHlsMaster || httpRequestType == HttpRequestType.ManifestHlsVariant || httpRequestType == HttpRequestType.MediaVideo || httpRequestType == HttpRequestType.MediaAudio) {
            MyLogger.debug("BITMONVIN_OVERRIDE", "Overriding Response for " + httpRequestType.name());

            HttpResponse response = httpResponse;

            // Manifest requests were never redirected, so they lack the header and fall back to
            // their own URL.
            String url = response.getHttpRequest().getHeaders().get("originalURL");
            if (url == null) {
                url = response.getHttpRequest().getUrl();
            }

            try {

                // lastResult is updated here only when load succeeds; on an exception it keeps its
                // previous value.
                RequestResult result = core.load(Uri.parse(url));
                lastResult = result;
                byte[] data = result.getData();

                if (data != null) {
                    response.setBody(data);
                    // Puts the real URL back in place of the local server address.
                    response.getHttpRequest().setUrl(url);
                }
            } catch (InvalidHTTPResponseException ex) {
                // The replacement response carries the error's code, comma-joined headers and body
                // in place of what the player received.
                response = new HttpResponse(response.getHttpRequest(), url, ex.responseCode,
                        flattenHeaders(ex.headerFields), ex.responseBody);
            }

            final HttpResponse finalResponse = response;
            // Same ready-made Future as in the request hook.
            return new Future<HttpResponse>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public HttpResponse get() throws ExecutionException, InterruptedException {
                    return finalResponse;
                }

                @Override
                public HttpResponse get(long timeout, TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException {
                    return finalResponse;
                }
            };
        }
        // Any other type gets null.
        return null;
    };

    /**
     * 將多值標頭合併為以逗號分隔的字串
     */
    public final Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        Map<String, String> newHeaders = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> listValues = entry.getValue();

            StringBuilder value = new StringBuilder();
            // Values are joined with commas and no spaces: ["a", "b"] gives "a,b", and an empty
            // list gives "".
            for (int i = 0; i < listValues.size(); i++) {
                value.append(listValues.get(i));
                if (i < listValues.size() - 1) {
                    value.append(",");
                }
            }
            newHeaders.put(key, value.toString());
        }
        return newHeaders;
    }
}

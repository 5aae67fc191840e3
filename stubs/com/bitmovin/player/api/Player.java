// Stand-in for the video player (its SDK is not served): a plain player that keeps its config, its event
// listeners and its buffer level, and plays each request the way a player does: request callback, HTTP GET
// of the URL the request then holds (with its headers), response callback, body to the caller.
package com.bitmovin.player.api;

import com.bitmovin.player.api.buffer.BufferApi;
import com.bitmovin.player.api.event.Event;
import com.bitmovin.player.api.event.EventListener;
import com.bitmovin.player.api.media.AdaptationConfig;
import com.bitmovin.player.api.media.video.quality.VideoAdaptation;
import com.bitmovin.player.api.media.video.quality.VideoAdaptationData;
import com.bitmovin.player.api.network.HttpRequest;
import com.bitmovin.player.api.network.HttpRequestType;
import com.bitmovin.player.api.network.HttpResponse;
import com.bitmovin.player.api.network.NetworkConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class Player {
    private final PlayerConfig config;
    private final BufferApi buffer = new BufferApi();
    private final Map<Class<?>, List<EventListener<?>>> listeners = new HashMap<>();

    public Player(PlayerConfig config) {
        this.config = config;
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public BufferApi getBuffer() {
        return buffer;
    }

    public synchronized <E extends Event> void on(Class<E> eventClass, EventListener<E> listener) {
        List<EventListener<?>> list = listeners.get(eventClass);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(eventClass, list);
        }
        list.add(listener);
    }

    /** The player fires an event to the listeners registered for its class. */
    @SuppressWarnings("unchecked")
    public <E extends Event> void emit(E event) {
        List<EventListener<?>> list;
        synchronized (this) {
            list = listeners.get(event.getClass());
        }
        if (list != null) {
            for (EventListener<?> listener : list) {
                ((EventListener<E>) listener).onEvent(event);
            }
        }
    }

    /** Chooses the video quality: the adaptation's answer, or the player's own suggestion when it gives none. */
    public String selectVideoQuality(String suggested) {
        AdaptationConfig adaptationConfig = config.getAdaptationConfig();
        VideoAdaptation adaptation = adaptationConfig == null ? null : adaptationConfig.getVideoAdaptation();
        String chosen = adaptation == null ? null : adaptation.onVideoAdaptation(new VideoAdaptationData(suggested));
        return chosen != null ? chosen : suggested;
    }

    /** Loads one resource the way the player does and gives back the response the callbacks left. */
    public HttpResponse request(HttpRequestType type, String url) throws Exception {
        NetworkConfig network = config.getNetworkConfig();
        HttpRequest request = new HttpRequest(url);
        if (network.getPreprocessHttpRequestCallback() != null) {
            Future<HttpRequest> changed = network.getPreprocessHttpRequestCallback().preprocessHttpRequest(type, request);
            if (changed != null) {
                request = changed.get();
            }
        }
        HttpResponse response = get(request);
        if (network.getPreprocessHttpResponseCallback() != null) {
            Future<HttpResponse> changed = network.getPreprocessHttpResponseCallback().preprocessHttpResponse(type, response);
            if (changed != null) {
                response = changed.get();
            }
        }
        return response;
    }

    private static HttpResponse get(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), String.join(",", header.getValue()));
                }
            }
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = stream.read(chunk)) != -1) {
                        body.write(chunk, 0, n);
                    }
                }
            }
            return new HttpResponse(request, request.getUrl(), status, headers, body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}

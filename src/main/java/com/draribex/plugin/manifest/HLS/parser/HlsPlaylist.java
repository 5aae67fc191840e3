package com.draribex.plugin.manifest.HLS.parser;

/**
 * A parsed HLS playlist; baseUri is the URI it was loaded from.
 */
public abstract class HlsPlaylist {
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}

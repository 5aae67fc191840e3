package com.draribex.plugin.manifest.DASH.parser;

/**
 * An absolute base URL: the BaseURL elements down to the representation, resolved against the
 * manifest URI.
 */
public class BaseUrl {
    public final String url;

    public BaseUrl(String url) {
        this.url = url;
    }
}

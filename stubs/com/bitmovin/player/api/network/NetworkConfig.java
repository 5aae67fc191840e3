// Stand-in for the video player's network settings (its SDK is not served): the request and response callbacks.
package com.bitmovin.player.api.network;

public class NetworkConfig {
    private PreprocessHttpRequestCallback preprocessHttpRequestCallback;
    private PreprocessHttpResponseCallback preprocessHttpResponseCallback;

    public PreprocessHttpRequestCallback getPreprocessHttpRequestCallback() {
        return preprocessHttpRequestCallback;
    }

    public void setPreprocessHttpRequestCallback(PreprocessHttpRequestCallback callback) {
        this.preprocessHttpRequestCallback = callback;
    }

    public PreprocessHttpResponseCallback getPreprocessHttpResponseCallback() {
        return preprocessHttpResponseCallback;
    }

    public void setPreprocessHttpResponseCallback(PreprocessHttpResponseCallback callback) {
        this.preprocessHttpResponseCallback = callback;
    }
}

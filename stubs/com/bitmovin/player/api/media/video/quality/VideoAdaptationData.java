// Stand-in for what the video player gives its video adaptation (its SDK is not served): the suggested quality id.
package com.bitmovin.player.api.media.video.quality;

public class VideoAdaptationData {
    private final String suggested;

    public VideoAdaptationData(String suggested) {
        this.suggested = suggested;
    }

    public String getSuggested() {
        return suggested;
    }
}

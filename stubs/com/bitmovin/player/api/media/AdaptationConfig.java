// Stand-in for the video player's adaptation settings (its SDK is not served): the video adaptation it asks.
package com.bitmovin.player.api.media;

import com.bitmovin.player.api.media.video.quality.VideoAdaptation;

public class AdaptationConfig {
    private VideoAdaptation videoAdaptation;

    public VideoAdaptation getVideoAdaptation() {
        return videoAdaptation;
    }

    public void setVideoAdaptation(VideoAdaptation videoAdaptation) {
        this.videoAdaptation = videoAdaptation;
    }
}

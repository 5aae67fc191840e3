// Stand-in for the video player's video adaptation hook (its SDK is not served): the quality id to use, or null
// for the player's suggestion.
package com.bitmovin.player.api.media.video.quality;

public interface VideoAdaptation {
    String onVideoAdaptation(VideoAdaptationData data);
}

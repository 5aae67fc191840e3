/*
 * Picks the Bitmovin video quality based on the source of the last result loaded through the
 * shared RequestOverride.
 */
package com.draribex.quanteecbitmovinplugin.adapter;

import com.bitmovin.player.api.media.video.quality.VideoAdaptation;
import com.bitmovin.player.api.media.video.quality.VideoAdaptationData;

/**
 * 視頻適配類別
 */
class DraribexVideoAdaptation implements VideoAdaptation {
    public String selectedAdaptation;
    public RequestOverride requestOverride;

    public DraribexVideoAdaptation(RequestOverride requestOverride) {
        this.requestOverride = requestOverride;
    }

    @Override
    public String onVideoAdaptation(VideoAdaptationData data) {
        /*
        若最近一次的來源為伺服器，則記錄並沿用Bitmovin建議的品質
        否則維持上一次記錄的品質
         */
        if (requestOverride != null && requestOverride.lastResult != null) {
            // After a "server" result, the player's suggestion is recorded and null is returned;
            // otherwise the recorded one is reused, which stays null until a "server" result is
            // seen.
            if (requestOverride.lastResult.getServerType().equals("server")) {
                selectedAdaptation = data.getSuggested();
                return null;
            } else {
                return selectedAdaptation;
            }
        }
        return null;
    }
}

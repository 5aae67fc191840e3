// Stand-in for the video player's configuration (its SDK is not served): the network and adaptation settings.
package com.bitmovin.player.api;

import com.bitmovin.player.api.media.AdaptationConfig;
import com.bitmovin.player.api.network.NetworkConfig;

public class PlayerConfig {
    private final NetworkConfig networkConfig = new NetworkConfig();
    private AdaptationConfig adaptationConfig;

    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    public AdaptationConfig getAdaptationConfig() {
        return adaptationConfig;
    }

    public void setAdaptationConfig(AdaptationConfig adaptationConfig) {
        this.adaptationConfig = adaptationConfig;
    }
}

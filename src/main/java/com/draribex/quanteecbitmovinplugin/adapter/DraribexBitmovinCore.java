/*
 * Builds the plugin core around a Bitmovin player. It starts a local server on a free port and
 * routes the player's HTTP request and response hooks through a RequestOverride aimed at that
 * port. It also installs a video adaptation that reads the same RequestOverride, and registers a
 * buffer service.
 */
package com.draribex.quanteecbitmovinplugin.adapter;

import android.content.Context;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.media.AdaptationConfig;
import com.draribex.plugin.core.DraribexCore;
import com.draribex.plugin.settings.DraribexConfig;

import java.io.IOException;

/**
 * Bitmovin核心，將Bitmovin的網路請求與適配機制綁定至插件服務
 */
public class DraribexBitmovinCore extends DraribexCore {

    /**
     * Static, so the last core built replaces the player and server for all instances.
     */
    public static Player player =
            null;

    public RequestOverride requestOverride;
    public static LocalServer localServer;

    /**
     * 繼承主要核心，並設定服務的適配狀況與覆蓋流程
     */
    public DraribexBitmovinCore(Context context, DraribexConfig config, Player bitmovinPlayer) {
        super(context, config);

        //配置本機服務伺服器
        //遍尋可獲得的本機伺服器連接埠並實例化
        int port = 7777;
        boolean isAvailable = false;
        // Ports are tried upward from 7777 until LocalServer binds; past 65530 the last
        // IOException is rethrown wrapped.
        while (!isAvailable) {
            try {
                localServer = new LocalServer(port);
                isAvailable = true;
            } catch (IOException e) {
                if (++port > 65530)
                    throw new RuntimeException(e);
            }
        }

        //覆蓋正常網址流程
        requestOverride = new RequestOverride(this, "http://localhost", port);

        //設定網路配置覆蓋
        bitmovinPlayer.getConfig().getNetworkConfig().setPreprocessHttpRequestCallback(requestOverride.requestCallback);
        bitmovinPlayer.getConfig().getNetworkConfig().setPreprocessHttpResponseCallback(requestOverride.responseCallback);

        //自定義適配規則
        AdaptationConfig adaptationConfig = new AdaptationConfig();
        adaptationConfig.setVideoAdaptation(new DraribexVideoAdaptation(requestOverride));
        bitmovinPlayer.getConfig().setAdaptationConfig(adaptationConfig);

        // Must be set before BufferService is built, since its constructor reads this static
        // field.
        player = bitmovinPlayer;
        factory.setBufferService(new BufferService(factory));
    }
}

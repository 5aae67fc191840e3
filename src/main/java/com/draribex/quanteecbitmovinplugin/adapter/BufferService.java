package com.draribex.quanteecbitmovinplugin.adapter;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.buffer.BufferType;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.media.MediaType;
import com.draribex.plugin.adapters.base.DefaultBufferService;
import com.draribex.plugin.utils.CoreFactory;

/**
 * Bitmovin 緩存服務類別
 */
class BufferService extends DefaultBufferService {

    // The player this service was built for: a second core re-points the static one.
    private final Player player;

    @Override
    public double getCurrentBuffer() {
        // The forward buffer level of the video track.
        return player.getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getLevel();
    }

    /**
     * 監聽播放器的緩存事件並通知分析服務
     *
     * @param core 處理核心
     */
    public BufferService(CoreFactory core) {
        super(core);
        player = DraribexBitmovinCore.player;

        /*核心啟動後開始監控緩存，此部分使用監聽方式，
        當緩存讀取開始或結束時就將資訊通知給核心元件進行分析行為
        */

        DraribexBitmovinCore.player.on(PlayerEvent.StallStarted.class, stallStartedEvent -> {
            // The analytics service is looked up on each event, because it may be absent when a
            // stall fires.
            if (core.getAnalyticsService() != null) {
                core.getAnalyticsService().manageBufferStall();
            }
        });

        DraribexBitmovinCore.player.on(PlayerEvent.StallEnded.class, stallEndedEvent -> {
            if (core.getAnalyticsService() != null) {
                core.getAnalyticsService().manageBufferRestart();
            }
        });
    }
}

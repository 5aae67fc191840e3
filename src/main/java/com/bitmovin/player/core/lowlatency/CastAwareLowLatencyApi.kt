/*
 * Routes low-latency reads to the cast player while a cast player exists and remote control
 * reports casting, and to the local player otherwise. The two sync-config setters write both
 * players, so a later switch between them finds the same configs, while targetLatency reaches the
 * cast player only during casting.
 */
package com.bitmovin.player.core.lowlatency

import com.bitmovin.player.api.live.LowLatencyApi
import com.bitmovin.player.api.live.LowLatencySynchronizationConfig
import com.bitmovin.player.core.a.i
import com.bitmovin.player.core.k.h0
import com.bitmovin.player.core.l.a1
import com.bitmovin.player.core.l.f0

class CastAwareLowLatencyApi(
    private val localPlayer: f0,
    private val castPlayer: a1?,
    private val remoteControl: h0?,
) : LowLatencyApi {
    override var catchupConfig: LowLatencySynchronizationConfig
        get() = selectPlayer().lowLatency.catchupConfig
        set(value) {
            // With no cast player the ?. chain does nothing, and the local player is written in
            // every case.
            castPlayer?.lowLatency?.catchupConfig = value
            localPlayer.lowLatency.catchupConfig = value
        }

    override var fallbackConfig: LowLatencySynchronizationConfig
        get() = selectPlayer().lowLatency.fallbackConfig
        set(value) {
            castPlayer?.lowLatency?.fallbackConfig = value
            localPlayer.lowLatency.fallbackConfig = value
        }

    override val latency: Double
        get() = selectPlayer().lowLatency.latency

    override var targetLatency: Double
        get() = selectPlayer().lowLatency.targetLatency
        set(value) {
            // The cast player only gets the value while casting; the local player always does.
            if (castPlayer != null && remoteControl?.isCasting == true) {
                castPlayer.lowLatency.targetLatency = value
            }
            localPlayer.lowLatency.targetLatency = value
        }

    /**
     * A null remoteControl counts as not casting, so the local player is chosen even when a cast
     * player exists.
     */
    private fun selectPlayer(): i {
        return if (castPlayer != null && remoteControl?.isCasting == true) {
            castPlayer
        } else {
            localPlayer
        }
    }
}

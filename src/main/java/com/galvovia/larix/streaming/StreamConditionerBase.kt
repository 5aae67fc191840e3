package com.galvovia.larix.streaming

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.wmspanel.libstream.Streamer

/**
 * Adaptive bitrate: every 2 s on the main looper it looks at the frames each connection had to
 * drop since the last look. Any loss lowers the video bitrate by a quarter, down to a quarter of
 * the bitrate it started with; three clean looks in a row raise it by a tenth of that bitrate,
 * up to it again.
 */
class StreamConditionerBase private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var streamer: Streamer? = null
    private var fullBitrate = 0L
    private var currentBitrate = 0L
    private var cleanChecks = 0

    /**
     * Connection id to the count of frames it had lost at the last look.
     */
    private val connections = LinkedHashMap<Int, Long>()

    private val checkRunnable = object : Runnable {
        override fun run() {
            check()
            handler.postDelayed(this, CHECK_PERIOD_MILLISECONDS)
        }
    }

    fun start(streamer: Streamer, bitrate: Long, connectionIds: Set<Int>) {
        stop()
        this.streamer = streamer
        fullBitrate = bitrate
        currentBitrate = bitrate
        connectionIds.forEach { addConnection(it) }
        handler.postDelayed(checkRunnable, CHECK_PERIOD_MILLISECONDS)
    }

    fun addConnection(connectionId: Int) {
        connections[connectionId] = streamer?.getPacketsLost(connectionId) ?: 0L
    }

    fun removeConnection(connectionId: Int) {
        connections.remove(connectionId)
    }

    fun stop() {
        handler.removeCallbacks(checkRunnable)
        streamer = null
        connections.clear()
        cleanChecks = 0
    }

    private fun check() {
        val streamer = streamer ?: return
        var lost = false
        for (connectionId in connections.keys.toList()) {
            val packetsLost = streamer.getPacketsLost(connectionId)
            if (packetsLost > connections[connectionId]!!) {
                lost = true
            }
            connections[connectionId] = packetsLost
        }

        var bitrate = currentBitrate
        if (lost) {
            cleanChecks = 0
            bitrate = maxOf(fullBitrate / 4, currentBitrate * 3 / 4)
        } else if (currentBitrate < fullBitrate && ++cleanChecks >= CLEAN_CHECKS_TO_RAISE) {
            cleanChecks = 0
            bitrate = minOf(fullBitrate, currentBitrate + fullBitrate / 10)
        }
        if (bitrate != currentBitrate) {
            currentBitrate = bitrate
            Log.d(TAG, "Video bitrate changed to $bitrate")
            streamer.changeBitRate(bitrate.toInt())
        }
    }

    companion object {
        private const val TAG = "StreamConditioner"
        private const val CHECK_PERIOD_MILLISECONDS = 2000L
        private const val CLEAN_CHECKS_TO_RAISE = 3

        /**
         * Null when adaptive bitrate is off in the settings.
         */
        fun newInstance(context: Context): StreamConditionerBase? {
            return if (SettingsUtils.adaptiveBitrate(context)) StreamConditionerBase() else null
        }
    }
}

package com.galvovia.larix.streaming

import android.util.Log

import com.wmspanel.libstream.Streamer

/**
 * Traffic figures of one streamer connection, counted from its creation; each update() brings
 * them up to date and logs them.
 */
class ConnectionStatistics(private val streamer: Streamer, private val connectionId: Int) {
    private val startTime = System.currentTimeMillis()
    private var prevTime = startTime
    private var prevBytes = 0L

    fun update() {
        val time = System.currentTimeMillis()
        val traffic = streamer.getBytesSent(connectionId)
        // Bits per second since the previous update.
        val bandwidth = if (time > prevTime) (traffic - prevBytes) * 8 * 1000 / (time - prevTime) else 0L
        val duration = (time - startTime) / 1000
        val packetsLost = streamer.getPacketsLost(connectionId)
        prevTime = time
        prevBytes = traffic
        Log.d(TAG, "Connection $connectionId: ${bandwidth / 1000} kbps, $traffic bytes, ${duration}s, $packetsLost lost")
    }

    companion object {
        private const val TAG = "ConnectionStatistics"
    }
}

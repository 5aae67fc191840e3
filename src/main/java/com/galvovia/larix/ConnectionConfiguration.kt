package com.galvovia.larix

import com.wmspanel.libstream.Streamer

import java.net.URI

/**
 * Common parent of the RTMP and SRT connection configurations.
 */
open class ConnectionConfiguration(
    val uri: URI,
    val mode: Streamer.MODE = Streamer.MODE.AUDIO_VIDEO,
    val active: Boolean = false
)

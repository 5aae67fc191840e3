package com.galvovia.larix

import com.wmspanel.libstream.Streamer

import java.net.URI

/**
 * RTMP connection settings, converted to a ConnectionConfig when the connection is created.
 */
class RTMPConnectionConfiguration(
    uri: URI,
    mode: Streamer.MODE = Streamer.MODE.AUDIO_VIDEO,
    active: Boolean = false,
    val username: String? = null,
    val password: String? = null,
    val auth: Streamer.AUTH = Streamer.AUTH.DEFAULT

): ConnectionConfiguration(uri, mode, active)

/*
 * Holds SRT connection settings (passphrase, key length, latency and bandwidth) on top of the
 * shared URI, mode and active flag.
 */
package com.galvovia.larix

import com.wmspanel.libstream.Streamer

import java.net.URI

class SRTConnectionConfiguration(

    uri: URI,
    mode: Streamer.MODE = Streamer.MODE.AUDIO_VIDEO,
    active: Boolean = false,
    val passphrase: String,
    val pbkeylen: Int,
    val latency: Int,
    val maxBandwitdh: Int
): ConnectionConfiguration(uri, mode, active)

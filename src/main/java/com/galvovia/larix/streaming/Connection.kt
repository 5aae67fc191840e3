package com.galvovia.larix.streaming

import com.wmspanel.libstream.Streamer

/**
 * Streamer's connection setup
 */
class Connection
/**
 * Streamer's connection setup
 * @param name human-readable name for connection
 * @param url server url for streaming to
 */
(val name: String, // human-readable connection name
 val url: String // server URL
) {
  // mode and auth hold enum ordinals, so reordering the Streamer.MODE or Streamer.AUTH constants
  // changes what stored values mean.
  var mode = Streamer.MODE.AUDIO_VIDEO.ordinal
  var active = false // is connection active
  var username: String? = null
  var password: String? = null // auth credentials for URL
  var streamid: String? = null
  var passphrase: String? = null
  var auth: Int = Streamer.AUTH.DEFAULT.ordinal
  var pbkeylen = 16
  var latency: Int = 0
  var maxbw: Int = 0
}

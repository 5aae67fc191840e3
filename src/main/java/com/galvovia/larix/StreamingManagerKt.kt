package com.galvovia.larix

import com.wmspanel.libstream.ConnectionConfig
import com.wmspanel.libstream.SrtConfig

/**
 * A null username or password is sent as an empty string.
 */
fun RTMPConnectionConfiguration.getConnectionConfig(): ConnectionConfig {
    val parameters = ConnectionConfig()
    parameters.uri = this.uri.toString()
    parameters.mode = this.mode
    parameters.auth = this.auth
    parameters.username = this.username ?: ""
    parameters.password = this.password ?: ""
    return parameters
}

/**
 * Only host and port come from the URI; the scheme, path and query are not passed on. A URI
 * without an explicit port gives -1, which is passed through unchanged.
 */
fun SRTConnectionConfiguration.getConnectionConfig(): SrtConfig {
    val parameters = SrtConfig()
    parameters.host = this.uri.host
    parameters.port = this.uri.port
    parameters.mode = this.mode
    parameters.passphrase = this.passphrase
    parameters.pbkeylen = this.pbkeylen
    parameters.latency = this.latency
    parameters.maxbw = this.maxBandwitdh
    return parameters
}

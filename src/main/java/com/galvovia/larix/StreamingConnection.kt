/*
 * Wraps one libstream connection created on a Streamer: create picks the connection kind from the
 * URI scheme, requires the matching configuration subclass and keeps the id the Streamer returns.
 * The connection state lives in a BehaviorSubject that starts at DISCONNECTED and is advanced by
 * onStateChanged, and updateStatistics refreshes the ConnectionStatistics only while that state is
 * RECORD.
 */
package com.galvovia.larix

import android.util.Log

import com.galvovia.larix.streaming.ConnectionStatistics
import com.wmspanel.libstream.Streamer

import io.reactivex.subjects.BehaviorSubject

import java.security.InvalidParameterException
import java.util.Locale

import org.json.JSONObject

class StreamingConnection private constructor(
    val streamer: Streamer,
    val id: Int,
    val configuration: ConnectionConfiguration
) {
    val statistics: ConnectionStatistics = ConnectionStatistics(streamer, id)
    val state: BehaviorSubject<Streamer.CONNECTION_STATE> = BehaviorSubject.createDefault(
        Streamer.CONNECTION_STATE.DISCONNECTED
    )

    fun updateStatistics(): Unit {
        when (state.value ?: return) {
            Streamer.CONNECTION_STATE.RECORD -> {
                statistics.update()
            }
            else -> {
                return
            }
        }
    }

    fun onStateChanged(state: Streamer.CONNECTION_STATE, status: Streamer.STATUS, info: JSONObject) {
        Log.d(TAG, "onStateChanged($state, $status, $info)")
        this.state.onNext(state)
    }

    fun release() {}

    companion object {
        private const val TAG = "StreamingConnection"

        fun create(streamer: Streamer, configuration: ConnectionConfiguration): StreamingConnection {
            val scheme: String = configuration.uri.scheme ?: throw InvalidParameterException("Invalid Uri (no scheme)")
            var id = -1
            val schemeString = scheme.lowercase(Locale.getDefault())

            // Schemes that merely start with rtmp or rtsp take this branch, so rtmps also matches,
            // while SRT needs the exact scheme srt; both kinds require the matching configuration
            // subclass or throw.
            if (schemeString.startsWith("rtmp") || schemeString.startsWith("rtsp")) {
                // This only prints a notice; the connection is still created with HEVC.
                if (schemeString.startsWith("rtmp") && streamer.videoCodecType == "video/hevc") {
                    println("RTMP Support for HEVC is a non standard feature")
                }

                when (configuration) {
                    is RTMPConnectionConfiguration -> {
                        id = streamer.createConnection(configuration.getConnectionConfig())
                    }
                    else -> throw InvalidParameterException("Configuration is not a RTMPConnectionConfiguration")
                }
            }

            if (schemeString == "srt") {
                when (configuration) {
                    is SRTConnectionConfiguration -> {
                        id = streamer.createConnection(configuration.getConnectionConfig())
                    }
                    else -> throw InvalidParameterException("Configuration is not a SRTConnectionConfiguration")
                }
            }
            // The id stays -1 when no scheme branch ran, for example with an http URI, so
            // unsupported schemes fail here instead of yielding a connection.
            if (id == -1) {
                throw InvalidParameterException("Not supported ConnectionConfiguration (uri: ${configuration.uri})");
            }

            val streamingConnection = StreamingConnection(streamer, id, configuration)
            // A new connection is still DISCONNECTED at this point, so this call leaves the
            // statistics unchanged.
            streamingConnection.updateStatistics()

            return streamingConnection
        }
    }
}

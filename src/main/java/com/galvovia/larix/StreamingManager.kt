/*
 * Coordinates one live-streaming session around a Streamer held in a BehaviorSubject, which is set
 * from outside and cleared in onPause. The Streamer.Listener callbacks feed capture and record
 * state subjects, and the rest of the code derives readiness flags from them. Connections are kept
 * in a map keyed by the ids the library assigns. Failed connections are reposted for retry on a
 * main-looper Handler while isBroadcasting stays true. A coroutine refreshes statistics each
 * second between onResume and onPause. Two extension functions at the end convert RTMP and SRT
 * configuration objects into the library's config types.
 */
package com.galvovia.larix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galvovia.larix.streaming.SettingsUtils
import com.galvovia.larix.streaming.StreamConditionerBase
import com.galvovia.utils.OptionalWrapper
import com.galvovia.utils.wrapOptional
import com.wmspanel.libstream.ConnectionConfig
import com.wmspanel.libstream.SrtConfig
import com.wmspanel.libstream.Streamer
import com.wmspanel.libstream.Streamer.CAPTURE_STATE
import com.wmspanel.libstream.Streamer.CONNECTION_STATE
import com.wmspanel.libstream.Streamer.RECORD_STATE
import com.wmspanel.libstream.Streamer.STATUS

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Expected order is setStreamer, onResume, startCapture, then startStreaming once capture has
 * reported STARTED; onPause tears everything down, including the streamer.
 */
class StreamingManager(private val context: Context) : Streamer.Listener {
    private var statisticsUpdateJob: Job? = null
    /**
     * Holds an empty wrapper rather than null, so the subject can emit "no streamer", and
     * canConnectObservable sees both setStreamer and releaseStreamer.
     */
    private val streamerBehavior: BehaviorSubject<OptionalWrapper<Streamer>> =
        BehaviorSubject.createDefault<OptionalWrapper<Streamer>>(null.wrapOptional())
    /**
     * Starts at FAILED, so the started flags read false until the listener reports STARTED.
     */
    private val videoCaptureState: BehaviorSubject<CAPTURE_STATE> = BehaviorSubject.createDefault(CAPTURE_STATE.FAILED)
    private val audioCaptureState: BehaviorSubject<CAPTURE_STATE> = BehaviorSubject.createDefault(CAPTURE_STATE.FAILED)
    private val recordState: BehaviorSubject<RECORD_STATE> = BehaviorSubject.createDefault(RECORD_STATE.FAILED)
    val isVideoCaptureStartedObservable =
        videoCaptureState.map { state ->
            state == CAPTURE_STATE.STARTED
        }
    val isAudioCaptureStartedObservable =
        audioCaptureState.map { state ->
            state == CAPTURE_STATE.STARTED
        }

    /**
     * combineLatest emits as soon as it is subscribed, because both sources come from
     * BehaviorSubjects with defaults; true when either video or audio has started.
     */
    val isCaptureStarted: Observable<Boolean> =
        Observable.combineLatest(isVideoCaptureStartedObservable, isAudioCaptureStartedObservable,
            BiFunction<Boolean, Boolean, Boolean> { videoCaptureStarted, audioCaptureStarted ->
                videoCaptureStarted || audioCaptureStarted
            })

    /**
     * Created in onResume and nulled in onPause, so every conditioner call is a no-op outside that
     * window.
     */
    private var conditioner: StreamConditionerBase? = null
    /**
     * Read once per onResume; the same value later decides whether onPause unregisters the
     * receiver, so registration and unregistration stay paired.
     */
    private var useBluetooth = false
    private var broadcastStartTime: Long? = null

    /**
     * Passed as the starting bitrate when the conditioner starts; nothing in this class changes
     * it.
     */
    private var videoBitrate = 2_000_000L

    /**
     * startStreaming replaces the contents with a single entry; retries carry their own
     * configuration objects and never read this list.
     */
    private val streamingConnectionConfigurations = ArrayList<ConnectionConfiguration>()
    /**
     * Concurrent map because the statistics coroutine iterates it on a background dispatcher while
     * listener callbacks and retries add and remove entries.
     */
    private val streamingConnections = ConcurrentHashMap<Int, StreamingConnection>()

    /**
     * Becomes true once createConnections has created at least one connection, and false at the
     * start of releaseConnections; pending retries check it before reconnecting.
     */
    val isBroadcasting = BehaviorSubject.createDefault(false)

    private val _handler = Handler(Looper.getMainLooper())
    override fun getHandler(): Handler = _handler

    private val retriedConnectionLock = ReentrantLock()
    /**
     * Configurations waiting for a retry, guarded by the lock; being a set, an equal configuration
     * is stored once, so if two retries for it are posted, the second run finds nothing to remove
     * and exits.
     */
    private val retriedConnectingConnectionConfigurations = LinkedHashSet<ConnectionConfiguration>()

    /**
     * Completes the Bluetooth path of startAudioCapture, which only starts SCO: audio capture
     * begins when SCO reports connected, and a missing extra reads as -1 and is ignored.
     */
    private val bluetoothBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                getStreamer()?.startAudioCapture()
            }
        }
    }

    val isAudioMuted = BehaviorSubject.createDefault(false)

    private fun getStreamer(): Streamer? {
        return streamerBehavior.value?.value
    }

    /**
     * Passing null clears the streamer, which makes canConnect false and makes
     * canConnectObservable emit false.
     */
    fun setStreamer(streamer: Streamer?) {
        streamerBehavior.onNext(streamer.wrapOptional())
    }

    /**
     * Both calls only ask the streamer to start; whether capture succeeded arrives later through
     * the state callbacks.
     */
    fun startCapture() {
        startVideoCapture()
        startAudioCapture()
    }

    fun stopCapture() {
        stopAudioCapture()
        stopVideoCapture()
    }

    /**
     * If canConnect is false the configuration is stored but nothing connects, and the Boolean
     * result is dropped, so no retry is scheduled here.
     */
    fun startStreaming(connectionConfiguration: ConnectionConfiguration) {
        streamingConnectionConfigurations.clear()
        streamingConnectionConfigurations.add(connectionConfiguration)
        createConnections()
    }

    /**
     * Leaves the streamer and capture running, so streaming can start again without recapturing.
     */
    fun stopStreaming() {
        releaseConnections()
    }

    /**
     * Connections are released first, then recording and capture are stopped, and the streamer is
     * released last; clearing the subject afterwards reports that no streamer is present.
     */
    private fun releaseStreamer() {
        releaseConnections()

        getStreamer()?.stopRecord()
        getStreamer()?.stopAudioCapture()
        getStreamer()?.stopVideoCapture()

        getStreamer()?.release()
        streamerBehavior.onNext(null.wrapOptional())
    }

    val isVideoCaptureStarted: Boolean
        get() = videoCaptureState.value == CAPTURE_STATE.STARTED
    val isAudioCaptureStarted: Boolean
        get() = audioCaptureState.value == CAPTURE_STATE.STARTED

    /**
     * The state is published before the stop calls, so observers see FAILED or ENCODER_FAIL first;
     * recording is stopped along with video, since it cannot go on without it.
     */
    override fun onVideoCaptureStateChanged(state: CAPTURE_STATE) {
        videoCaptureState.onNext(state)

        when (state) {
            CAPTURE_STATE.FAILED, CAPTURE_STATE.ENCODER_FAIL -> {
                getStreamer()?.stopRecord()
                getStreamer()?.stopVideoCapture()
                if (state == CAPTURE_STATE.ENCODER_FAIL) {
                    println("Video encoding failure (try changing resolution)")
                } else {
                    println("Video capture failure")
                }
            }
            else -> {}
        }
    }

    /**
     * Mirrors the video handler: on failure it stops recording and audio capture, and leaves video
     * running.
     */
    override fun onAudioCaptureStateChanged(state: CAPTURE_STATE) {
        audioCaptureState.onNext(state)

        when (state) {
            CAPTURE_STATE.FAILED, CAPTURE_STATE.ENCODER_FAIL -> {
                getStreamer()?.stopRecord()
                getStreamer()?.stopAudioCapture()
                if (state == CAPTURE_STATE.ENCODER_FAIL) {
                    println("Audio encoding failure")
                } else {
                    println("Audio capture failure")
                }
            }
            else -> println("")
        }
    }

    /**
     * Publishes the state and logs it; the subject's value is not read elsewhere in this class.
     */
    override fun onRecordStateChanged(state: RECORD_STATE) {
        recordState.onNext(state)

        when (state) {
            RECORD_STATE.INITIALIZED -> println("Info: New MediaMuxer created")
            RECORD_STATE.STARTED -> println("Info: MediaMuxer got key frame")
            RECORD_STATE.STOPPED -> println("Info: MediaMuxer destroyed")
            RECORD_STATE.FAILED -> println("Stream recording failed")
            else -> { }
        }
    }

    /**
     * The loop refreshes every current connection each 1000 ms; delay is a suspension point, so
     * cancelling the job ends the loop there.
     */
    private fun startStatisticsPeriodicUpdate() {
        if (statisticsUpdateJob != null) {
            return
        }

        statisticsUpdateJob?.cancel()
        statisticsUpdateJob = GlobalScope.launch {
            while (true) {
                streamingConnections.forEach {
                    it.value.updateStatistics()
                }

                delay(STATISTICS_UPDATE_PERIOD_MILLISECONDS)
            }
        }
    }

    private fun stopStatisticsPeriodicUpdate() {
        statisticsUpdateJob?.cancel()
        statisticsUpdateJob = null
    }

    /**
     * A new conditioner is built on every resume, and the previous one was dropped in onPause.
     */
    fun onResume() {
        startStatisticsPeriodicUpdate()

        conditioner = StreamConditionerBase.newInstance(context)

        useBluetooth = SettingsUtils.useBluetooth(context)
        if (useBluetooth) {
            context.registerReceiver(bluetoothBroadcastReceiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        }
    }

    /**
     * Releases the streamer completely, so after the next onResume the caller must call
     * setStreamer again before capturing.
     */
    fun onPause() {
        stopStatisticsPeriodicUpdate()

        releaseStreamer()
        conditioner = null

        if (useBluetooth) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.stopBluetoothSco()
            context.unregisterReceiver(bluetoothBroadcastReceiver)
        }
    }

    /**
     * Reports false when there is no active network.
     */
    val isConnected: Boolean
        get() {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            return activeNetwork?.isConnected ?: false
        }

    private fun startVideoCapture() {
        getStreamer()?.startVideoCapture()
    }

    private fun stopVideoCapture() {
        getStreamer()?.stopVideoCapture()
    }

    /**
     * Returns without starting anything if no AudioManager is available, even when Bluetooth is
     * off; with Bluetooth on, capture is deferred to the SCO receiver.
     */
    private fun startAudioCapture() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (useBluetooth) {
            audioManager.startBluetoothSco()
        } else {
             getStreamer()?.startAudioCapture()
        }
    }

    private fun stopAudioCapture() {
        getStreamer()?.stopAudioCapture()
    }

    /**
     * Does nothing until video capture has reported STARTED.
     */
    fun toggleTorch() {
        if (!isVideoCaptureStarted) {
            return
        }

        getStreamer()?.toggleTorch()
    }

    /**
     * An absent subject value counts as unmuted, so the toggle then mutes.
     */
    fun toggleMute() {
        mute(isAudioMuted.value != true)
    }

    /**
     * The subject is updated even when no streamer is set, so the UI state can differ from the
     * streamer's.
     */
    fun mute(muted: Boolean) {
        getStreamer()?.setSilence(muted)
        isAudioMuted.onNext(muted)
    }

    /**
     * Needs both audio and video started, unlike isCaptureStarted, which accepts either; for
     * example, video STARTED with audio FAILED gives isCaptureStarted true but canConnect false.
     */
    val canConnect: Boolean
        get() = (
            (getStreamer() != null) &&
            isAudioCaptureStarted &&
            isVideoCaptureStarted &&
            isConnected
        )

    /**
     * Builds a new Observable on every read; it tracks only network state and streamer presence,
     * not capture state, so a true value does not guarantee that canConnect is true.
     */
    val canConnectObservable: Observable<Boolean>
        get() {
            return Observable.combineLatest(
                arrayOf(
                    ReactiveNetwork.observeNetworkConnectivity(context).map { connectivity: Connectivity ->
                        connectivity.state() == NetworkInfo.State.CONNECTED
                    },
                    streamerBehavior.distinctUntilChanged().map { streamerOpt -> streamerOpt.value != null }
                ),
                Function<Array<Any>, Boolean> { values ->
                    val connected = values[0] as Boolean
                    // Indexes follow the array order above: 0 is network connectivity, 1 is
                    // streamer presence.
                    val streamerEnabled = values[1] as Boolean
                    connected && streamerEnabled
                }
            )
        }

    /**
     * A configuration that throws is logged and skipped, so the others still connect; the result
     * is false when the map ends up empty, and isBroadcasting then stays unchanged.
     */
    private fun createConnections(): Boolean {
        if (!canConnect) {
            return false
        }

        val streamer = getStreamer() ?: return false
        if (streamingConnectionConfigurations.isEmpty()) {
            println("No connection configurations available")
            return false
        }

        for (connectionConfiguration in streamingConnectionConfigurations) {
            try {
                createConnection(connectionConfiguration)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (streamingConnections.isEmpty()) {
            println("No connections created")
            return false
        }

        broadcastStartTime = System.currentTimeMillis()
        conditioner?.start(streamer, videoBitrate, streamingConnections.keys)
        isBroadcasting.onNext(true)

        return true
    }

    /**
     * The connection is put in the map before the conditioner hears of it; exceptions from
     * creation propagate to the caller, which catches them.
     */
    private fun createConnection(streamingConnectionConfiguration: ConnectionConfiguration): StreamingConnection {
        val streamer = getStreamer() ?: throw Exception("No streamer available")
        val connection = StreamingConnection.create(streamer, streamingConnectionConfiguration)

        streamingConnections[connection.id] = connection

        conditioner?.addConnection(connection.id)

        return connection
    }

    /**
     * Setting isBroadcasting false and clearing the retry set first means any retry runnable still
     * queued finds its entry gone, or broadcasting off, and returns. Mute is reset at the end.
     */
    private fun releaseConnections() {
        isBroadcasting.onNext(false)

        val connectionsIdsToRelease = streamingConnections.keys.toList() // copy list
        connectionsIdsToRelease.forEach { releaseConnection(it) }

        retriedConnectionLock.withLock {
            retriedConnectingConnectionConfigurations.clear()
        }

        getStreamer()?.stopRecord()

        conditioner?.stop()

        mute(false)
    }

    /**
     * For an unknown id, remove returns null and nothing is released locally, but the streamer and
     * conditioner are still told to drop the id.
     */
    private fun releaseConnection(connectionId: Int) {
        streamingConnections.remove(connectionId)?.release()
        getStreamer()?.releaseConnection(connectionId)
        conditioner?.removeConnection(connectionId)
    }

    /**
     * Callbacks are ignored when no streamer is set or the id is not in the map. The listed states
     * count as healthy, and any other state is treated as a disconnect.
     */
    override fun onConnectionStateChanged(
        connectionId: Int,
        state: CONNECTION_STATE,
        status: STATUS,
        info: JSONObject
    ) {
        getStreamer() ?: return

        val streamingConnection = streamingConnections[connectionId]
        if (streamingConnection == null) {
            println("Warning: Received connection state changed for unknown connection id '$connectionId'")
            return
        }

        streamingConnection.onStateChanged(state, status, info)

        when (state) {
            CONNECTION_STATE.INITIALIZED,
            CONNECTION_STATE.CONNECTED,
            CONNECTION_STATE.SETUP, CONNECTION_STATE.RECORD,
            CONNECTION_STATE.IDLE -> {}
            else -> {
                // Taken before the release, since that removes the connection from the map.
                val connectionConfiguration = streamingConnection.configuration
                releaseConnection(connectionId)

                when (status) {
                    STATUS.CONN_FAIL ->
                        println("Connection '${connectionId}': Network failure, could not connect to server.")
                    STATUS.AUTH_FAIL ->
                        if (info.toString().contains("authmod=adobe")) {
                            println("Connection '$connectionId': Larix Does not support this type of RTMP authorization...")
                        } else {
                            println("Connection '$connectionId': Authentication failure, please check stream credentials")
                        }
                    else -> {
                        if (info.length() == 0) {
                            println("Connection '$connectionId': Unknown connection failure")
                        } else {
                            println("Connection '$connectionId': Connection failure: $info")
                        }
                    }
                }

                // Authentication failures are not retried, so wrong credentials end that
                // connection for good.
                if (status != STATUS.AUTH_FAIL) {
                    retryConnection(connectionConfiguration)
                }

                // Release everything once no connection is left and none is waiting for a retry
                if (streamingConnections.isEmpty()) {
                    // For example, with connections A and B, if A fails with AUTH_FAIL while B is
                    // connected, the map still holds B and nothing more is released; if B fails
                    // later with CONN_FAIL, its retry is pending, so release waits.
                    val retryingConnections = retriedConnectionLock.withLock {
                        retriedConnectingConnectionConfigurations.isNotEmpty()
                    }
                    if (!retryingConnections) {
                        releaseConnections()
                    }
                }
            }
        }
    }

    /**
     * Registers the configuration before posting, so the runnable can tell a live request from one
     * that releaseConnections has cleared.
     */
    private fun retryConnection(connectionConfiguration: ConnectionConfiguration) {
        retriedConnectionLock.withLock {
            retriedConnectingConnectionConfigurations.add(connectionConfiguration)
        }
        getHandler().postDelayed(ConnectionRetryRunnable(connectionConfiguration), CONNECTION_RETRY_PERIOD_MILLISECONDS)
    }

    private inner class ConnectionRetryRunnable(
        private val connectionConfiguration: ConnectionConfiguration
    ) : Runnable {
        /**
         * Removes its own pending entry before checking anything; an entry already cleared by
         * releaseConnections means the broadcast it belonged to has ended. If it cannot reconnect,
         * it re-registers and reposts, so attempts repeat every 3 s until broadcasting stops.
         */
        override fun run() {
            val pending = retriedConnectionLock.withLock {
                retriedConnectingConnectionConfigurations.remove(connectionConfiguration)
            }

            // Don't proceed if broadcasting has stopped
            if (!pending || !(isBroadcasting.value ?: false)) {
                return
            }

            // When canConnect is false or creation throws, the result is null and the
            // configuration is queued again for another 3000 ms.
            val streamingConnection = if (canConnect) {
                try {
                    createConnection(connectionConfiguration)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }

            if (streamingConnection == null) {
                // Retry later if no connection could be created
                retryConnection(connectionConfiguration)
            }
        }
    }

    companion object {
        /**
         * Delay between a failure and each reconnection attempt.
         */
        private const val CONNECTION_RETRY_PERIOD_MILLISECONDS: Long = 3000 //3sec
        /**
         * Interval between statistics refreshes for each connection.
         */
        private const val STATISTICS_UPDATE_PERIOD_MILLISECONDS: Long = 1000 //1sec
    }
}

/**
 * Null username or password become empty strings; the other fields are copied unchanged.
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
 * Host and port are taken from the URI; a URI without an explicit port yields -1, which is passed
 * through unchanged.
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

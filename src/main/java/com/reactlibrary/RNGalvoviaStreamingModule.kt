/*
 * React Native module that drives a shared StreamingManager for capture, RTMP broadcast and mute
 * state. initialize builds a ViewAndStreaming, registers it in ViewAndStreamingManager.shared and
 * subscribes to mute changes. onCatalystInstanceDestroy pauses and unregisters it. Bridge methods
 * look up the manager through the shared registry each time, so after teardown they do nothing.
 * Broadcasting also holds the screen awake through KeepAwakeManager, with this module supplying
 * the current activity.
 */
package com.reactlibrary

import android.app.Activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.kizitonwose.android.disposebag.DisposeBag
import com.kizitonwose.android.disposebag.disposedWith
import com.galvovia.larix.RTMPConnectionConfiguration
import com.galvovia.larix.StreamingManager

import java.net.URI
import java.net.URISyntaxException

import kotlinx.coroutines.runBlocking

class RNGalvoviaStreamingModule(private val reactContext: ReactApplicationContext) :
    LifecycleOwner, ReactContextBaseJavaModule(reactContext), KeepAwakeManager.IActivityProvider {

    companion object {
        /**
         * Serves both as the module name seen from JavaScript and as the keep-awake tag.
         */
        internal const val KEEP_AWAIT_TAG = "StreamingManager"
    }

    private var viewAndStreaming: ViewAndStreaming? = null
    val keepAwakeManager = KeepAwakeManager(this)

    /**
     * Makes the module a LifecycleOwner. initialize marks it STARTED and teardown marks it
     * DESTROYED, and the DisposeBag below follows this lifecycle.
     */
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    private val disposeBag = DisposeBag(this)

    override fun getName(): String {
        return KEEP_AWAIT_TAG
    }

    override fun initialize() {
        super.initialize()
        lifecycleRegistry.markState(Lifecycle.State.STARTED)

        // Clears any keep-awake state left in the shared tag set before a new session starts.
        keepScreenAwake(false)

        val viewAndStreaming = ViewAndStreaming(reactContext, disposeBag)
        // Registered globally so ReactCameraManager can attach camera views created later.
        ViewAndStreamingManager.shared.setViewAndStreaming(viewAndStreaming)
        // distinctUntilChanged means JavaScript gets a mutedChanged event only when the value
        // actually flips.
        viewAndStreaming.streamingManager.isAudioMuted.distinctUntilChanged()
            .subscribe({
                onMutedChanged(it)
            }, {
                it.printStackTrace()
            }).disposedWith(this)
        this.viewAndStreaming = viewAndStreaming
        viewAndStreaming.streamingManager.onResume()
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // The manager is paused before the shared entry is removed, while it can still be reached.
        viewAndStreaming?.streamingManager?.onPause()
        ViewAndStreamingManager.shared.removeViewAndStreaming()
        keepScreenAwake(false)
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
    }

    private fun keepScreenAwake(keepAwake: Boolean) {
        // Blocks the calling thread until the suspending call resumes, which happens after its
        // UI-thread work has run.
        runBlocking {
            if (keepAwake) {
                keepAwakeManager.activate(KEEP_AWAIT_TAG)
            } else {
                keepAwakeManager.deactivate(KEEP_AWAIT_TAG)
            }
        }
    }

    private fun getStreamingManager(): StreamingManager? {
        // Null when nothing is registered, for example after teardown.
        return ViewAndStreamingManager.shared.getViewAndStreaming()?.streamingManager
    }

    private fun onMutedChanged(muted: Boolean) {
        sendEvent("mutedChanged", Arguments.createMap().apply {
            putBoolean("muted", muted)
        })
    }

    @ReactMethod
    fun startCapture(promise: Promise) {
        println("START CAPTURE")
        println("START CAPTURE => Streamer version = 1.0.62")

        getStreamingManager()?.startCapture()
        // Resolves with null whether or not a manager exists.
        promise.resolve(null)
    }

    @ReactMethod
    fun stopCapture() {
        println("STOP CAPTURE")
        getStreamingManager()?.stopCapture()
    }

    @ReactMethod
    fun startBroadcast(uri: String?) {
        if (uri == null) {
            // A null uri is only logged: there is no promise or event to report it.
            return println("startBroadcast() : uri paremeter = null")
        }
        println("START BROADCAST => uri = " + uri)

        // A malformed uri is only logged too, before the screen flag is touched.
        val configuration = try {
            RTMPConnectionConfiguration(URI(uri))
        } catch (e: URISyntaxException) {
            return println("startBroadcast() : invalid uri = " + uri)
        }
        // The screen is kept on before streaming starts, and stopBroadcast releases it.
        keepScreenAwake(true)
        getStreamingManager()?.startStreaming(configuration)
    }

    @ReactMethod
    fun stopBroadcast() {
        println("STOP BROADCAST")
        getStreamingManager()?.stopStreaming()
        keepScreenAwake(false)
    }

    @ReactMethod
    fun setMuted(muted: Boolean) {
        println("SET MUTED " + muted)
        getStreamingManager()?.mute(muted)
    }

    @ReactMethod
    fun getMuted(promise: Promise) {
        println("GET MUTED")
        // Resolves false when no manager is registered or the subject holds no value.
        promise.resolve(getStreamingManager()?.isAudioMuted?.value ?: false)
    }

    private fun sendEvent(eventName: String, params: Any?) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * May be null, in which case KeepAwakeManager skips the window change.
     */
    override fun getRunningActivity() = currentActivity
}

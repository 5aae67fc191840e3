/*
 * Bridges React Native calls to per-player DraribexBitmovinCore instances kept in the quanteecs
 * map under each player's nativeId. initWithConfig reads a ReadableMap, fills in defaults for
 * absent keys, builds a DraribexConfig and stores the new core. The other bridge methods look that
 * core up through getDraribex and then either call a setter or resolve with a property. Each
 * fetches the UI manager from RejectPromiseOnExceptionBlock, rejects at once if that throws, and
 * otherwise queues its work with addUIBlock, so the bridge methods touch the map only inside UI
 * blocks. A call for an id with no stored core rejects, because the lookup throws.
 */
package com.bitmovin.player.reactnative

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.UIManagerModule
import com.draribex.plugin.settings.DraribexConfig
import com.draribex.quanteecbitmovinplugin.adapter.DraribexBitmovinCore

private const val MODULE_NAME = "DraribexModule"

/**
 * React Native bridge module that creates and drives one DraribexBitmovinCore per player, keyed by
 * the player's nativeId. Each method settles its promise from a UI block.
 */
@ReactModule(name = MODULE_NAME)
class DraribexModule(context: ReactApplicationContext) :
    BitmovinBaseModule(context) {

    /**
     * Key strings for the config map passed to initWithConfig.
     */
    companion object {
        private const val PROP_DRARIBEX_CONFIG = "draribexConfig"
        private const val PROP_DRARIBEX_KEY = "draribexKey"
        private const val PROP_DRARIBEX_VIDEOID = "videoID"
        private const val PROP_DRARIBEX_ACTIVATED = "activated"
        private const val PROP_DRARIBEX_WITH_CREDENTIALS = "withCredentials"
        private const val PROP_DRARIBEX_CELLULAR_ACTIVATED = "cellularActivated"
        private const val PROP_DRARIBEX_CHECK_URLS = "checkUrls"
        private const val PROP_DRARIBEX_IGNORE_TOKEN_URL = "ignoreTokenInUrls"
        private const val PROP_DRARIBEX_LOG_LEVEL = "logLevel"
        private const val PROP_DRARIBEX_MAX_UPLOAD_PERCENT = "maxUploadPercent"
        private const val PROP_DRARIBEX_P2P_ACTIVATED = "p2pActivated"
        private const val PROP_DRARIBEX_EXTERNAL_LIVE = "externalLive"
        private const val PROP_DRARIBEX_SENDING_ACTIVATED = "sendingActivated"
        private const val PROP_DRARIBEX_ANALYTICS_VIDEOID = "analyticsVideoID"
        private const val PROP_DRARIBEX_ANALYTICS = "analytics"
        private const val PROP_DRARIBEX_P2P = "p2p"
        private const val PROP_DRARIBEX_TRACKER = "tracker"
        private const val PROP_DRARIBEX_COLLECTIONS = "collections"
    }

    /**
     * One core per nativeId. No method in this class removes an entry, so once an id has a core,
     * every later init for it is refused.
     */
    private val quanteecs = mutableMapOf<String, DraribexBitmovinCore>()

    /**
     * A plain map lookup that returns null both for an unknown id and for an id whose init ran
     * without a draribexKey.
     */
    fun getDraribexOrNull(nativeId: String): DraribexBitmovinCore? = quanteecs[nativeId]

    @ReactMethod
    fun initWithConfig(nativeId: String, config: ReadableMap, promise: Promise) {
        // Passes the map on unchanged. init's parameter is nullable, and a null config there
        // resolves without creating a core.
        this.init(nativeId, config, promise)
    }

    private fun init(nativeId: String, draribexConfig: ReadableMap?, promise: Promise) {
        // Wrapped once so that both the early failure below and the queued UI block settle this
        // same promise.
        val wrappedPromise = TPromise<Unit>(promise)
        // If reading uiManager throws, the promise is rejected here and uiManager becomes null, so
        // the ?. below queues nothing and the promise is not settled a second time.
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                // The check runs inside the UI block, so a second init for an id that already has
                // a core fails here even if both calls were queued together. require throws
                // IllegalArgumentException, and the catch below rejects with it.
                require(nativeId !in this.quanteecs) { "Duplicate draribex creation for id $nativeId" }
                // A null config skips all parsing, and the promise still resolves.
                draribexConfig?.let {
                    // Read without a hasKey check. A null result leaves the core unbuilt further
                    // down.
                    val draribexKey = it.getString(PROP_DRARIBEX_KEY)
                    // Every optional field uses hasKey, so an absent key takes the default shown:
                    // empty strings for the text fields, true for activated, cellularActivated,
                    // p2pActivated and sendingActivated, false for checkUrls, 1 for logLevel and
                    // 0.5 for maxUploadPercent.
                    val videoID =
                        if (it.hasKey(PROP_DRARIBEX_VIDEOID)) it.getString(PROP_DRARIBEX_VIDEOID) else ""
                    val activated =
                        if (it.hasKey(PROP_DRARIBEX_ACTIVATED)) it.getBoolean(PROP_DRARIBEX_ACTIVATED) else true
                    val analyticsVideoID =
                        if (it.hasKey(PROP_DRARIBEX_ANALYTICS_VIDEOID)) it.getString(
                            PROP_DRARIBEX_ANALYTICS_VIDEOID
                        ) else ""
                    val cellularActivated =
                        if (it.hasKey(PROP_DRARIBEX_CELLULAR_ACTIVATED)) it.getBoolean(
                            PROP_DRARIBEX_CELLULAR_ACTIVATED
                        ) else true
                    val checkUrls =
                        if (it.hasKey(PROP_DRARIBEX_CHECK_URLS)) it.getBoolean(PROP_DRARIBEX_CHECK_URLS) else false
                    val ignoreTokenInUrls =
                        if (it.hasKey(PROP_DRARIBEX_IGNORE_TOKEN_URL)) it.getString(
                            PROP_DRARIBEX_IGNORE_TOKEN_URL
                        ) else ""
                    val logLevel =
                        if (it.hasKey(PROP_DRARIBEX_LOG_LEVEL)) it.getInt(PROP_DRARIBEX_LOG_LEVEL) else 1
                    val maxUploadPercent =
                        if (it.hasKey(PROP_DRARIBEX_MAX_UPLOAD_PERCENT)) it.getDouble(
                            PROP_DRARIBEX_MAX_UPLOAD_PERCENT
                        ) else 0.5
                    val p2pActivated =
                        if (it.hasKey(PROP_DRARIBEX_P2P_ACTIVATED)) it.getBoolean(PROP_DRARIBEX_P2P_ACTIVATED) else true
                    val tracker = if (it.hasKey(PROP_DRARIBEX_TRACKER)) it.getString(
                        PROP_DRARIBEX_TRACKER
                    ) else ""
                    val sendingActivated =
                        if (it.hasKey(PROP_DRARIBEX_SENDING_ACTIVATED)) it.getBoolean(
                            PROP_DRARIBEX_SENDING_ACTIVATED
                        ) else true

                    // Copies the JS array element by element into a Kotlin list. An absent key
                    // leaves the list empty.
                    val collections = arrayListOf<String>()
                    if (it.hasKey(PROP_DRARIBEX_COLLECTIONS)) {
                        val collectionsArray = it.getArray(PROP_DRARIBEX_COLLECTIONS)
                        // The !! throws if the key exists but getArray returns null, and the catch
                        // below then rejects the promise.
                        for (i in 0 until collectionsArray!!.size()) {
                            collections.add(collectionsArray.getString(i))
                        }
                    }

                    // Without a key nothing is registered, yet the promise still resolves at the
                    // end, so getDraribexOrNull returns null for this id afterwards.
                    if (draribexKey != null) {
                        val builder = DraribexConfig.Builder(draribexKey)

                        // An empty string marks "not given" for videoID, analyticsVideoID and
                        // tracker. An explicit empty value from JS is therefore treated like an
                        // absent key, and its setter is not called.
                        if (videoID != "") {
                            builder.setVideoID(videoID)
                        }
                        if (analyticsVideoID != "") {
                            builder.setAnalyticsVideoID(analyticsVideoID)
                        }
                        if (tracker != "") {
                            builder.setTracker(tracker)
                        }
                        // An empty collections list is never passed to the builder.
                        if (collections.isNotEmpty()) {
                            builder.setCollections(collections)
                        }
                        // These eight setters are called on every build, with the defaults above
                        // when a key was absent. For example, a config holding only draribexKey
                        // still sets logLevel 1 and maxUploadPercent 0.5.
                        builder.setActivated(activated)
                        builder.setP2pActivated(p2pActivated)
                        builder.setMaxUploadPercent(maxUploadPercent)
                        builder.setCheckUrls(checkUrls)
                        builder.setIgnoreTokenInUrls(ignoreTokenInUrls)
                        builder.setSendingActivated(sendingActivated)
                        builder.setCellularActivated(cellularActivated)
                        builder.setLogLevel(logLevel)

                        Log.d("DRARIBEX_REACT", builder.toString())

                        // The core gets the application context and the player registered for
                        // nativeId. If getPlayer or the constructor throws, nothing is stored, the
                        // id stays free, and the promise is rejected.
                        this.quanteecs[nativeId] =
                            DraribexBitmovinCore(
                                this.context.applicationContext,
                                builder.build(),
                                RejectPromiseOnExceptionBlock.getPlayer(nativeId)
                            )
                    }
                }
                // Reached after storing a core, and also after skipping it for a null config or a
                // null key.
                wrappedPromise.resolve(Unit)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    // Resolves with the result of [block] run on the UI thread against the core registered for [nativeId].
    private fun <T> TPromise<T>.resolveOnUiThreadWithDraribexCore(
        nativeId: String,
        block: DraribexBitmovinCore.() -> T,
    ) {
        // Same early-rejection pattern as init: a failing uiManager lookup rejects this promise
        // and queues no block.
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                // Inside this block `this` is the TPromise extension receiver, so the module has
                // to be named explicitly as this@DraribexModule.
                resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this@DraribexModule).block())
            } catch (e: Exception) {
                // Catches both a missing core from getDraribex and any exception thrown by block
                // itself.
                reject(e)
            }
        }
    }

    /**
     * Forwards the flag to the core from a UI block and resolves with Unit once that call returns.
     * An id without a core rejects instead.
     */
    @ReactMethod
    fun activateDraribex(nativeId: String, activated: Boolean, promise: Promise) {
        val wrappedPromise = TPromise<Unit>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                // The lambda has no receiver, so `this` is the module itself, as getDraribex
                // expects.
                RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).activateDraribex(activated)
                wrappedPromise.resolve(Unit)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Follows the same flow as activateDraribex, calling the core's activateP2P with the flag.
     */
    @ReactMethod
    fun activateP2P(nativeId: String, activated: Boolean, promise: Promise) {
        val wrappedPromise = TPromise<Unit>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).activateP2P(activated)
                wrappedPromise.resolve(Unit)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Passes value to the core with no range check here. Only init supplies the 0.5 default, when
     * its key is absent.
     */
    @ReactMethod
    fun setMaxUploadPercent(nativeId: String, value: Double, promise: Promise) {
        val wrappedPromise = TPromise<Unit>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).setMaxUploadPercent(value)
                wrappedPromise.resolve(Unit)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * The getters below share one pattern. A TPromise<Any?> resolves with whatever the core's
     * property returns, null included. The property is read when the UI block runs, not when
     * JavaScript made the call, so queued work ahead of it can change the result.
     */
    @ReactMethod
    fun getDataCDN(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).dataCDN)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's dataPeer, read inside the UI block like the other getters.
     */
    @ReactMethod
    fun getDataPeer(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).dataPeer)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's dataSent, with no conversion of the value on this side.
     */
    @ReactMethod
    fun getDataSent(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).dataSent)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's peerConnected. An unknown id rejects instead of resolving with a
     * default.
     */
    @ReactMethod
    fun getPeerConnected(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).peerConnected)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's p2PPercent exactly as the property returns it, with no scaling
     * here.
     */
    @ReactMethod
    fun getP2PPercent(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).p2PPercent)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's greenScore, read at the time the UI block runs.
     */
    @ReactMethod
    fun getGreenScore(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).greenScore)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * This and the next five methods differ only in which energySaved property of the core they
     * resolve with.
     */
    @ReactMethod
    fun getEnergySavedInWh(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).energySavedInWh)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's energySavedReceivedInWh, passed through unchanged.
     */
    @ReactMethod
    fun getEnergySavedReceivedInWh(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).energySavedReceivedInWh)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's energySavedSentInWh, passed through unchanged.
     */
    @ReactMethod
    fun getEnergySavedSentInWh(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).energySavedSentInWh)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's energySavedInLight, passed through unchanged.
     */
    @ReactMethod
    fun getEnergySavedInLight(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).energySavedInLight)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's energySavedInCO2g, passed through unchanged.
     */
    @ReactMethod
    fun getEnergySavedInCO2g(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).energySavedInCO2g)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    /**
     * Resolves with the core's energySavedInWatercL. Like every getter here, it rejects if no core
     * is stored for nativeId.
     */
    @ReactMethod
    fun getEnergySavedInWatercL(nativeId: String, promise: Promise) {
        val wrappedPromise = TPromise<Any?>(promise)
        val uiManager: UIManagerModule? = try {
            RejectPromiseOnExceptionBlock.uiManager
        } catch (e: Exception) {
            wrappedPromise.reject(e)
            null
        }
        uiManager?.addUIBlock { _ ->
            try {
                wrappedPromise.resolve(RejectPromiseOnExceptionBlock.getDraribex(nativeId, this).energySavedInWatercL)
            } catch (e: Exception) {
                wrappedPromise.reject(e)
            }
        }
    }

    override fun getName(): String {
        return MODULE_NAME
    }
}

/**
 * The core registered for [nativeId]. When there is none it throws, and the caller's catch rejects
 * the promise.
 */
fun RejectPromiseOnExceptionBlock.getDraribex(nativeId: String, module: DraribexModule): DraribexBitmovinCore =
    module.getDraribexOrNull(nativeId) ?: throw IllegalArgumentException("No draribex core for id $nativeId")

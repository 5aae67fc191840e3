// Stand-in for the video player's React Native helper object (its React Native library is not served): the UI
// manager of the app's React context, and the players the host registered, by nativeId.
package com.bitmovin.player.reactnative

import com.bitmovin.player.api.Player
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.UIManagerModule
import java.util.concurrent.ConcurrentHashMap

object RejectPromiseOnExceptionBlock {
    /** Set by BitmovinBaseModule when the app creates a module. */
    @Volatile
    internal var context: ReactApplicationContext? = null

    private val players = ConcurrentHashMap<String, Player>()

    /** Throws when no React context or no UIManagerModule is there. */
    val uiManager: UIManagerModule?
        get() = (context ?: throw IllegalStateException("No React context"))
            .getNativeModule(UIManagerModule::class.java)
            ?: throw IllegalStateException("UIManagerModule is not registered")

    /** The host registers each player it creates under its nativeId. */
    @JvmStatic
    fun registerPlayer(nativeId: String, player: Player) {
        players[nativeId] = player
    }

    fun getPlayer(nativeId: String): Player =
        players[nativeId] ?: throw IllegalArgumentException("No player with id $nativeId")
}

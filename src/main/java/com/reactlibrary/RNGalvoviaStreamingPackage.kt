/*
 * Registers this library with React Native: two native modules (the streaming module and
 * DraribexModule) plus the CameraView manager.
 */
package com.reactlibrary

import com.bitmovin.player.reactnative.DraribexModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNGalvoviaStreamingPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            RNGalvoviaStreamingModule(reactContext),
            DraribexModule(reactContext)
        )
    }

    /**
     * Declared without override. It returns an empty list, so no JavaScript modules are exposed.
     */
    fun createJSModules(): List<Class<out JavaScriptModule>> {
        return emptyList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(
            ReactCameraManager()
        )
    }

}

/*
 * Provides the "CameraView" native view. Each new view is handed to the registered
 * ViewAndStreaming when one exists; otherwise it is created but not attached.
 */
package com.reactlibrary

import android.view.View

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class ReactCameraManager : SimpleViewManager<View>() {
    override fun getName() : String {
        return "CameraView"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): View {
        val reactCameraView = ReactCameraView(reactContext)
        ViewAndStreamingManager.shared.getViewAndStreaming()?.setCameraView(reactCameraView)
        return reactCameraView
    }
}

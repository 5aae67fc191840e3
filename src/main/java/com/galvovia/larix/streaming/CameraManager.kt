/*
 * Abstract source of CameraInfo lists and single-camera details; the companion functions pick a
 * concrete subclass from the camera2 flag and forward the call to its internal implementation.
 */
package com.galvovia.larix.streaming

import android.content.Context

/**
 * Generic camera manager interface.
 */
abstract class CameraManager {

  internal abstract fun getCameraList(context: Context): List<CameraInfo>

  internal abstract fun getCameraInfo(context: Context, cameraId: String): CameraInfo

  companion object {
    fun getCameraList(context: Context, camera2: Boolean = false): List<CameraInfo> {
      val manager = getCameraManager(camera2)
      return manager.getCameraList(context)
    }

    fun getCameraInfo(context: Context, cameraId: String, camera2: Boolean): CameraInfo {
      val manager = getCameraManager(camera2)
      return manager.getCameraInfo(context, cameraId)
    }

    /**
     * Builds a new instance on every call: true selects CameraManager21, false selects
     * CameraManager16.
     */
    private fun getCameraManager(camera2: Boolean): CameraManager {
      return if (camera2) {
        CameraManager21()
      } else {
        CameraManager16()
      }
    }
  }
}

package com.galvovia.larix.streaming

import android.content.Context
import android.hardware.Camera

import com.wmspanel.libstream.Streamer

/**
 * Camera list through android.hardware.Camera. Each camera is opened briefly to read its
 * parameters; a camera that can't be opened is listed without sizes, frame rates or exposure.
 */
internal class CameraManager16 : CameraManager() {

    override fun getCameraList(context: Context): List<CameraInfo> {
        val list = ArrayList<CameraInfo>()
        for (i in 0 until Camera.getNumberOfCameras()) {
            list.add(getCameraInfo(context, i.toString()))
        }
        return list
    }

    override fun getCameraInfo(context: Context, cameraId: String): CameraInfo {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId.toInt(), info)

        val cameraInfo = CameraInfo()
        cameraInfo.cameraId = cameraId
        cameraInfo.lensFacingBack = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK

        val camera = try {
            Camera.open(cameraId.toInt())
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return cameraInfo
        }
        try {
            val parameters = camera.parameters
            // Null video sizes mean the camera records at its preview sizes.
            val sizes = parameters.supportedVideoSizes ?: parameters.supportedPreviewSizes ?: emptyList()
            cameraInfo.recordSizes = sizes.map { Streamer.Size(it.width, it.height) }.toTypedArray()
            cameraInfo.fpsRanges = parameters.supportedPreviewFpsRange
                ?.map { Streamer.FpsRange(it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]) }
                ?.toTypedArray()
            cameraInfo.minExposure = parameters.minExposureCompensation
            cameraInfo.maxExposure = parameters.maxExposureCompensation
            cameraInfo.exposureStep = parameters.exposureCompensationStep
        } finally {
            camera.release()
        }
        return cameraInfo
    }
}

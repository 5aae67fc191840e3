package com.galvovia.larix.streaming

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Camera
import android.preference.PreferenceManager

import com.wmspanel.libstream.AudioConfig
import com.wmspanel.libstream.Streamer

/**
 * Camera and encoder settings, read from the app's default SharedPreferences. A missing key gives
 * the plain default next to it.
 */
object SettingsUtils {
    const val KEY_CAMERA_ID = "camera_id"
    const val KEY_VIDEO_SIZE = "video_size" // "WIDTHxHEIGHT"
    const val KEY_VIDEO_TYPE = "video_type"
    const val KEY_VIDEO_BITRATE = "video_bitrate"
    const val KEY_KEY_FRAME_INTERVAL = "key_frame_interval"
    const val KEY_INTERLEAVED = "interleaved"
    const val KEY_AUDIO_SAMPLE_RATE = "audio_sample_rate"
    const val KEY_AUDIO_CHANNEL_COUNT = "audio_channel_count"
    const val KEY_AUDIO_BITRATE = "audio_bitrate"
    const val KEY_FOCUS_MODE = "focus_mode" // 1 = infinity, otherwise continuous video
    const val KEY_AWB_MODE = "awb_mode"
    const val KEY_ANTIBANDING_MODE = "antibanding_mode"
    const val KEY_VIDEO_STABILIZATION_MODE = "video_stabilization_mode"
    const val KEY_EXPOSURE_COMPENSATION = "exposure_compensation"
    const val KEY_USE_BLUETOOTH = "use_bluetooth"
    const val KEY_ADAPTIVE_BITRATE = "adaptive_bitrate"

    private fun preferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The camera whose id is set, else the first back camera, else the first one; null for an
     * empty list.
     */
    fun getActiveCameraInfo(cameraList: List<CameraInfo>, context: Context): CameraInfo? {
        val cameraId = preferences(context).getString(KEY_CAMERA_ID, null)
        return cameraList.firstOrNull { it.cameraId == cameraId }
            ?: cameraList.firstOrNull { it.lensFacingBack }
            ?: cameraList.firstOrNull()
    }

    fun needInterleavedBuffer(context: Context): Boolean =
        preferences(context).getBoolean(KEY_INTERLEAVED, true)

    fun audioConfig(context: Context): AudioConfig {
        val preferences = preferences(context)
        val config = AudioConfig()
        config.sampleRate = preferences.getInt(KEY_AUDIO_SAMPLE_RATE, 44100)
        config.channelCount = preferences.getInt(KEY_AUDIO_CHANNEL_COUNT, 1)
        config.bitRate = preferences.getInt(KEY_AUDIO_BITRATE, 128_000)
        return config
    }

    fun focusMode(context: Context): Int =
        preferences(context).getInt(KEY_FOCUS_MODE, 0)

    fun awbMode16(context: Context): String =
        preferences(context).getString(KEY_AWB_MODE, null) ?: Camera.Parameters.WHITE_BALANCE_AUTO

    fun antibandingMode16(context: Context): String =
        preferences(context).getString(KEY_ANTIBANDING_MODE, null) ?: Camera.Parameters.ANTIBANDING_AUTO

    /**
     * Null (the default) leaves stabilization off.
     */
    fun videoStabilizationMode16(context: Context): String? =
        preferences(context).getString(KEY_VIDEO_STABILIZATION_MODE, null)

    fun exposureCompensation(context: Context): Int =
        preferences(context).getInt(KEY_EXPOSURE_COMPENSATION, 0)

    fun videoType(context: Context): String =
        preferences(context).getString(KEY_VIDEO_TYPE, null) ?: "video/avc"

    /**
     * The set size when the camera records it; otherwise the first size, or a 1920x1080 (or 1088)
     * one when the first is larger than that; 1280x720 for a camera that lists no size.
     */
    fun getVideoSize(cameraInfo: CameraInfo, context: Context): Streamer.Size {
        val sizes = cameraInfo.recordSizes
        val wanted = preferences(context).getString(KEY_VIDEO_SIZE, null)
        sizes.firstOrNull { "${it.width}x${it.height}" == wanted }?.let { return it }
        if (sizes.isEmpty()) {
            return Streamer.Size(1280, 720)
        }
        val first = sizes[0]
        if (first.width > 1920 || first.height > 1088) {
            return sizes.firstOrNull { it.width == 1920 && (it.height == 1080 || it.height == 1088) } ?: first
        }
        return first
    }

    fun fps(): Float = 30f

    /**
     * Seconds between key frames.
     */
    fun keyFrameInterval(context: Context): Int =
        preferences(context).getInt(KEY_KEY_FRAME_INTERVAL, 2)

    fun videoBitRate(context: Context): Int =
        preferences(context).getInt(KEY_VIDEO_BITRATE, 2_000_000)

    fun useBluetooth(context: Context): Boolean =
        preferences(context).getBoolean(KEY_USE_BLUETOOTH, false)

    fun adaptiveBitrate(context: Context): Boolean =
        preferences(context).getBoolean(KEY_ADAPTIVE_BITRATE, true)
}

/*
 * Builds a camera-backed Streamer from the saved settings and hands it to a StreamingManager,
 * driven by the current camera view and its surface holder. The init pipeline follows the surface
 * holder stream of whichever view is set. When a holder arrives, it builds a streamer, sets the
 * view's aspect ratio from the chosen video size and starts capture. When the holder becomes null,
 * it stops streaming and then capture. The subscription is tied to the supplied DisposeBag.
 */
package com.reactlibrary

import android.content.Context
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder

import com.kizitonwose.android.disposebag.DisposeBag
import com.kizitonwose.android.disposebag.disposedBy
import com.galvovia.larix.StreamingManager
import com.galvovia.larix.streaming.CameraInfo
import com.galvovia.larix.streaming.CameraManager
import com.galvovia.larix.streaming.SettingsUtils
import com.galvovia.utils.wrapOptional
import com.wmspanel.libstream.FocusMode
import com.wmspanel.libstream.Streamer
import com.wmspanel.libstream.StreamerCameraBuilder
import com.wmspanel.libstream.VideoConfig

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class ViewAndStreaming(
  private val context: Context,
  disposeBag: DisposeBag
) {
  val streamingManager: StreamingManager = StreamingManager(context)

  /**
   * Starts as an empty wrapper, so the pipeline first sees the no-view case and does nothing until
   * a view is set.
   */
  private val cameraView =
    BehaviorSubject.createDefault(wrapOptional(null as ReactCameraView?))

  fun setCameraView(cameraView: ReactCameraView) {
    this.cameraView.onNext(wrapOptional(cameraView))
  }


  /**
   * Throws NoCameraAvailable when the settings yield no active camera and returns null when the
   * builder returns no streamer. The VideoConfig is returned alongside the streamer so the caller
   * can read the chosen video size.
   */
  @Throws(NoCameraAvailable::class)
  fun createStreamer(surfaceHolder: SurfaceHolder): Pair<Streamer, VideoConfig>? {
    val builder = StreamerCameraBuilder()
    val list: List<CameraInfo> = CameraManager.getCameraList(context)

    // select the active camera based on the settings
    val activeCamera =
      SettingsUtils.getActiveCameraInfo(list, context) ?: throw NoCameraAvailable()

    builder.setContext(context)
    builder.setListener(streamingManager)
    builder.setUserAgent("ExampleStreamer/1.0.62")
    builder.setInterleaving(SettingsUtils.needInterleavedBuffer(context))
    builder.setAudioConfig(SettingsUtils.audioConfig(context))
    // Camera2 is disabled, and the focus settings below use constants from the older
    // android.hardware.Camera API.
    builder.setCamera2(false)

    val config_focus_mode = FocusMode()
    // A stored focus setting of 1 selects infinity focus; any other value uses continuous video
    // focus.
    config_focus_mode.focusMode16 =
      if (SettingsUtils.focusMode(context) == 1) Camera.Parameters.FOCUS_MODE_INFINITY
      else Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
    config_focus_mode.awbMode16 = SettingsUtils.awbMode16(context)
    config_focus_mode.antibandingMode16 =
      SettingsUtils.antibandingMode16(context)

    config_focus_mode.videoStabilizationMode16 =
      SettingsUtils.videoStabilizationMode16(context)
    config_focus_mode.exposureCompensation =
      SettingsUtils.exposureCompensation(context)

    builder.setFocusMode(config_focus_mode)
    builder.setCameraId(activeCamera.cameraId)
    val videoConfig = VideoConfig()
    videoConfig.type = SettingsUtils.videoType(context)
    // The size depends on the active camera, and its ratio is later applied to the view's aspect
    // ratio.
    videoConfig.videoSize = SettingsUtils.getVideoSize(activeCamera, context)
    videoConfig.fps = SettingsUtils.fps()
    videoConfig.keyFrameInterval = SettingsUtils.keyFrameInterval(context)
    videoConfig.bitRate = SettingsUtils.videoBitRate(context)
    builder.setVideoConfig(videoConfig)
    builder.setDisplayRotation(Surface.ROTATION_90)
    builder.setSurfaceHolder(surfaceHolder)
    val streamer = builder.build() ?: return null
    return Pair<Streamer, VideoConfig>(
      streamer,
      videoConfig
    )
  }

  private fun videoType(): String {
    return "video/avc"
  }

  init {
    cameraView
      .distinctUntilChanged()
      .switchMap { _cameraView ->
        val cameraView = _cameraView.value
        if (cameraView != null) {
          cameraView.surfaceHolder
            .distinctUntilChanged()
            .map { wrapOptional(Pair(it.value, cameraView)) }
        } else {
          Observable.just(wrapOptional(null))
        }
      }
      .distinctUntilChanged()
      .subscribe({
        if (it != null) {
          // An empty wrapper, which comes from having no view, returns here without touching the
          // streaming manager.
          val (surfaceHolder, view) = it.value ?: return@subscribe
          if (surfaceHolder != null) {
            // A fresh streamer is built every time a new non-null holder is emitted, and it
            // replaces the one held by the streaming manager.
            val streamerAndConfig = createStreamer(surfaceHolder)
            if (streamerAndConfig != null) {
              val (streamer, videoConfig) = streamerAndConfig
              view.setAspectRatio(videoConfig.videoSize.ratio)
              streamingManager.setStreamer(streamer)
              streamingManager.startCapture()
            }
          } else {
            // Streaming is stopped before capture when the view's surface holder turns null.
            streamingManager.stopStreaming()
            streamingManager.stopCapture()
          }
        }
      }, { it.printStackTrace() })
      .disposedBy(disposeBag)
  }

  private fun videoSize(cameraInfo: CameraInfo): Streamer.Size? {
    val sizeList: Array<Streamer.Size> = cameraInfo.recordSizes
    if (sizeList.isEmpty()) {
      return null
    }

    // when the first size is larger than 1080p, prefer a 1080p size,
    // otherwise fall back to the first size
    var defaultValue: Streamer.Size? = null
    var adjusted = sizeList[0]
    if (adjusted.width > 1920 || adjusted.height > 1088) {
      for (itSize in sizeList) {
        if (itSize.width == 1920 && (itSize.height == 1080 || itSize.height == 1088)) {
          defaultValue = itSize
          break
        }
      }
      if (null == defaultValue) {
        defaultValue = sizeList[0]
      }
      adjusted = defaultValue
    }
    return adjusted
  }
}

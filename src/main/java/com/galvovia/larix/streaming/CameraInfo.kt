/*
 * Holds the capabilities of one camera (id, facing, record sizes, frame-rate ranges, exposure
 * range and step) in mutable fields that callers fill in, and renders them as a multi-line summary
 * string.
 */
package com.galvovia.larix.streaming

import com.wmspanel.libstream.Streamer

class CameraInfo {
    var cameraId: String? = null
    var lensFacingBack: Boolean = false
    var recordSizes = arrayOf<Streamer.Size>()
    var fpsRanges: Array<Streamer.FpsRange>? = null
    var minExposure: Int = 0
    var maxExposure: Int = 0
    var exposureStep: Float = 0f

    override fun toString(): String {
        val res = StringBuilder(1024)
        res.append("cameraId=").append(cameraId).append(if (lensFacingBack) "(BACK)" else "(FRONT)").append(";")
        res.append("\nrecordSizes=")
        for (element in recordSizes) {
            res.append(element).append(";")
        }

        // A null fpsRanges leaves out its whole line, while an empty recordSizes still prints its
        // label.
        if (fpsRanges != null) {
            res.append("\nfpsRanges=")
            for (element in fpsRanges!!) {
                res.append(element).append(";")
            }
        }

        res.append("\nexposure=(").append(minExposure).append("..").append(maxExposure).append(");")
            .append(" step=").append(exposureStep)
        return res.toString()
    }
}

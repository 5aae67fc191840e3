// Stand-in for the streaming SDK's FocusMode (SDK not served): camera parameters applied when
// video capture starts, as android.hardware.Camera.Parameters values.
package com.wmspanel.libstream;

public class FocusMode {
    public String focusMode16;
    public String awbMode16;
    public String antibandingMode16;
    /** Null leaves stabilization off. */
    public String videoStabilizationMode16;
    public int exposureCompensation;
}

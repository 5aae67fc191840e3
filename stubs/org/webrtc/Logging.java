// Stand-in for org.webrtc.Logging (WebRTC's native library runs only on Android): the native
// log switches; the stand-in only records them.
package org.webrtc;

public class Logging {
    public enum Severity {
        LS_INFO
    }

    public static volatile Severity debugOutputSeverity;
    public static volatile boolean logThreads;
    public static volatile boolean logTimeStamps;

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }

    public static void enableLogThreads() {
        logThreads = true;
    }

    public static void enableLogTimeStamps() {
        logTimeStamps = true;
    }
}

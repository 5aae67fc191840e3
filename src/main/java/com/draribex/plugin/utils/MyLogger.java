package com.draribex.plugin.utils;

import android.util.Log;

/**
 * Level-filtered logging to android.util.Log. Levels: 0 trace, 1 debug, 2 infos, 3 warning,
 * 4 error; a message is written when its level is at least logLevel (so 2, the configuration's
 * default, writes infos, warnings and errors). GeneralSettings.setLogLevel sets logLevel.
 * The methods are static; an instance is only handed out by the factories.
 */
public class MyLogger {

    public static final int TRACE = 0;
    public static final int DEBUG = 1;
    public static final int INFOS = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;

    public static volatile int logLevel = INFOS;

    public MyLogger() {
    }

    public static void trace(String tag, String msg) {
        if (logLevel <= TRACE) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (logLevel <= DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void infos(String tag, String msg) {
        if (logLevel <= INFOS) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void warning(String tag, String msg) {
        if (logLevel <= WARNING) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (logLevel <= ERROR) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}

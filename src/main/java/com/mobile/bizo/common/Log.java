/*
 * Wraps android.util.Log behind one process-wide minimum level held in a static field. Each method
 * checks its own level against that minimum and either forwards to android.util.Log, returning its
 * result, or returns −1 without logging. The constants VERBOSE to ASSERT carry the same numbers as
 * android.util.Log; NONE is one above all of them.
 */
package com.mobile.bizo.common;

public class Log {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    public static final int NONE = 8;

    /**
     * Defaults to VERBOSE, so every call is forwarded until setMinLevel raises the level.
     */
    private static int minLevel = VERBOSE;

    /**
     * Affects every caller in the process; e.g. WARN suppresses v, d and i but still forwards w
     * and e. Since no method here logs above ERROR, ASSERT or NONE silences all of them.
     */
    public static void setMinLevel(int minLevel) {
        Log.minLevel = minLevel;
    }

    private static boolean isLevelLoggable(int level) {
        // Plain numeric comparison, relying on the constants' ordering; e.g. minLevel WARN (5)
        // against ERROR (6) is loggable.
        return minLevel <= level;
    }

    public static int v(String tag, String msg) {
        if(!isLevelLoggable(VERBOSE)) {
            // −1 marks a suppressed call.
            return -1;
        }

        return android.util.Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        if(!isLevelLoggable(VERBOSE)) {
            return -1;
        }

        return android.util.Log.v(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        if(!isLevelLoggable(DEBUG)) {
            return -1;
        }

        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        if(!isLevelLoggable(DEBUG)) {
            return -1;
        }

        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        if(!isLevelLoggable(INFO)) {
            return -1;
        }

        return android.util.Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        if(!isLevelLoggable(INFO)) {
            return -1;
        }

        return android.util.Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        if(!isLevelLoggable(WARN)) {
            return -1;
        }

        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if(!isLevelLoggable(WARN)) {
            return -1;
        }

        return android.util.Log.w(tag, msg, tr);
    }

    /**
     * The only variant that takes a Throwable without a message.
     */
    public static int w(String tag, Throwable tr) {
        if(!isLevelLoggable(WARN)) {
            return -1;
        }

        return android.util.Log.w(tag, tr);
    }

    public static int e(String tag, String msg) {
        if(!isLevelLoggable(ERROR)) {
            return -1;
        }

        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        if(!isLevelLoggable(ERROR)) {
            return -1;
        }

        return android.util.Log.e(tag, msg, tr);
    }

}

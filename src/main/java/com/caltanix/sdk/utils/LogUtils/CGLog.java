package com.caltanix.sdk.utils.LogUtils;

/**
 * The kinds that the SDK's log records carry.
 */
public class CGLog {
    /**
     * In android.util.Log's order, so that a level's priority is its ordinal plus Log.VERBOSE.
     */
    public enum LogLevel {
        v, d, i, w, e
    }

    public enum LogType {
        rum
    }

    public enum EventType {
        begin, success, fail, record, console
    }
}

/*
 * Writes tagged messages to the Android log, dropping any message whose priority is below the
 * logger's level.
 */
package com.prilalio.util;

import android.util.Log;

public class Logger {

    private String tag;
    /**
     * Public and changeable at any time; the next call uses the new value.
     */
    public LogLevel level;

    protected Logger() {
        this("", LogLevel.INFO);
    }

    public Logger(String tag, LogLevel level) {
        this.tag = tag;
        this.level = level;
    }

    public void error(String message) {
        // Example: at level INFO, error and info messages are written and debug messages are
        // dropped.
        if (level.getValue() <= LogLevel.ERROR.getValue())
            Log.e(tag, message);
    }

    public void info(String message) {
        if (level.getValue() <= LogLevel.INFO.getValue())
            Log.i(tag, message);
    }

    public void debug(String message) {
        if (level.getValue() <= LogLevel.DEBUG.getValue())
            Log.i(tag, message);
    }

}

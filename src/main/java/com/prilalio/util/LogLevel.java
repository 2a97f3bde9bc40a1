/*
 * Ties each level to an android.util.Log priority, whose values rise from DEBUG to ERROR so levels
 * can be compared numerically.
 */
package com.prilalio.util;

import android.util.Log;

public enum LogLevel {

    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    private final int value;

    LogLevel(int value) {
       this.value = value;
    }

    public int getValue() {
       return value;
    }

}

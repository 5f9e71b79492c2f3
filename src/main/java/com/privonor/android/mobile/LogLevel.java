package com.privonor.android.mobile;

import android.util.Log;

/**
 * The levels Logger writes at, each with the android.util.Log priority it maps to.
 */
enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}

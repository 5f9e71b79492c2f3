/*
 * Formats messages with StringUtils.format and writes them to android.util.Log at a LogLevel's
 * priority, adding the throwable's stack trace on the lines after the message when one is given.
 * Every public form ends in log, which checks the tag's level before formatting. The D forms make
 * one more check, on DEBUG, before writing at WARN or ERROR.
 */
package com.privonor.android.mobile;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The SDK's log, written to android.util.Log under one tag. A level is written when Log allows it
 * for the tag. The D forms (errorD, warnD) are diagnostics written only while DEBUG is allowed.
 */
@AnyThread
final class Logger {
    /**
     * Both the level check and every write use this tag, so this one tag's log level setting
     * governs all SDK output.
     */
    @NonNull
    static final String TAG = "PrivonorMobileSDK";

    private Logger() {}

    static boolean isAllowed(@NonNull LogLevel level) {
        return Log.isLoggable(TAG, level.priority);
    }

    static void verbose(@NonNull String format, Object... args) {
        log(LogLevel.VERBOSE, null, format, args);
    }

    static void debug(@NonNull String format, Object... args) {
        log(LogLevel.DEBUG, null, format, args);
    }

    static void info(@NonNull String format, Object... args) {
        log(LogLevel.INFO, null, format, args);
    }

    static void warn(@NonNull String format, Object... args) {
        log(LogLevel.WARN, null, format, args);
    }

    static void warn(@Nullable Throwable throwable, @NonNull String format, Object... args) {
        log(LogLevel.WARN, throwable, format, args);
    }

    static void warnD(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) log(LogLevel.WARN, null, format, args);
    }

    static void error(@NonNull Error error) {
        // The message goes in as the argument of "%s", so a percent sign in it is printed as is
        // rather than read as a format.
        log(LogLevel.ERROR, error.throwable, "%s", error.message);
    }

    static void error(@NonNull String format, Object... args) {
        log(LogLevel.ERROR, null, format, args);
    }

    static void error(@Nullable Throwable throwable, @NonNull String format, Object... args) {
        log(LogLevel.ERROR, throwable, format, args);
    }

    static void errorD(@NonNull Error error) {
        // Needs both DEBUG and ERROR to be allowed, since error checks ERROR again.
        if (isAllowed(LogLevel.DEBUG)) error(error);
    }

    static void errorD(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) log(LogLevel.ERROR, null, format, args);
    }

    static void errorD(@NonNull String message, @Nullable Throwable throwable) {
        if (isAllowed(LogLevel.DEBUG)) log(LogLevel.ERROR, throwable, "%s", message);
    }

    static void errorD(@Nullable Throwable throwable, @NonNull String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) log(LogLevel.ERROR, throwable, format, args);
    }

    private static void log(@NonNull LogLevel level, @Nullable Throwable throwable,
                            @NonNull String format, Object... args) {
        // Checked before formatting, so a suppressed level does no string work.
        if (!isAllowed(level)) return;
        final String message = StringUtils.format(format, args);
        // Log.println writes one entry, and the stack trace, when present, follows the message
        // after a line break inside it.
        Log.println(level.priority, TAG,
                throwable != null ? message + "\n" + Log.getStackTraceString(throwable) : message);
    }
}

package com.amazon.identity.auth.device;

import android.util.Log;

import java.util.Locale;

/**
 * The library's logging: android.util.Log with the caller's tag, and metrics recorded beside a
 * log line.
 */
public final class Logger2 {

    private Logger2() {
    }

    /**
     * Marks that the tagged code ran; the message itself is not kept.
     */
    public static void debug(final String tag) {
        Log.d(tag, "");
    }

    /**
     * Like debug, at info level.
     */
    public static void logTag(final String tag) {
        Log.i(tag, "");
    }

    public static void info(final String tag, final String message) {
        Log.i(tag, message);
    }

    /**
     * The arguments are formatted into the message; a Throwable given as the last argument is also
     * logged with its stack trace.
     */
    public static void warn(final String tag, final String format, final Object... args) {
        final Throwable throwable = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        final String message = args.length == 0 ? format : String.format(Locale.US, format, args);
        Log.w(tag, message, throwable);
    }

    public static void error(final String tag, final String message) {
        Log.e(tag, message);
    }

    public static void error(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logError(final String tag, final String message) {
        error(tag, message);
    }

    public static void logError(final String tag, final String message, final Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logException(final String tag, final String message, final Throwable throwable) {
        error(tag, message, throwable);
    }

    /**
     * Logs the message and counts the metric in the config's metrics.
     */
    public static void recordMetric(final String tag, final AuthConfig config, final String message,
                                    final String metricName) {
        Log.i(tag, message);
        if (config != null) {
            config.recordMetric(metricName);
        }
    }
}

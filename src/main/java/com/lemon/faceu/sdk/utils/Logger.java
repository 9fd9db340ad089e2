/*
 * The level check runs before anything is formatted, so dropped messages cost no String.format.
 * When the format does not fit its arguments, format falls back to appending them, so a bad log
 * call does not throw.
 */
package com.lemon.faceu.sdk.utils;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The app's log: each call gives a tag and a message, formatted with String.format when arguments
 * follow; a Throwable given as the last argument is logged with its stack trace. Messages below
 * the level set by setLogLevel (0 verbose, 1 debug, 2 info, 3 warn, 4 error) are dropped.
 */
public class Logger {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;

    /**
     * Volatile, so a level set on one thread holds for calls made on any other thread.
     */
    static volatile int logLevel = LEVEL_VERBOSE;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void v(String tag, String format, Object... args) {
        log(LEVEL_VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(LEVEL_DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(LEVEL_INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(LEVEL_WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(LEVEL_ERROR, tag, format, args);
    }

    public static void logException(String tag, Throwable tr) {
        // Uses the same threshold as e and always writes at error level, with the throwable's text
        // and stack trace.
        if (logLevel <= LEVEL_ERROR) {
            Log.e(tag, "exception: " + tr, tr);
        }
    }

    /**
     * android.util.Log writes each line at once, so nothing waits in a buffer.
     */
    public static void flush() {
    }

    static void log(int level, String tag, String format, Object... args) {
        // With the level set to 3, d (1) and i (2) return here, while w and e pass.
        if (level < logLevel) {
            return;
        }
        String msg = format(format, args);
        // A trailing Throwable is both a format argument and the stack trace passed to Log.
        // String.format ignores extra arguments, so the format needs no placeholder for it.
        Throwable tr = (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
                ? (Throwable) args[args.length - 1] : null;
        switch (level) {
            case LEVEL_VERBOSE:
                Log.v(tag, msg, tr);
                break;
            case LEVEL_DEBUG:
                Log.d(tag, msg, tr);
                break;
            case LEVEL_INFO:
                Log.i(tag, msg, tr);
                break;
            case LEVEL_WARN:
                Log.w(tag, msg, tr);
                break;
            // Covers LEVEL_ERROR and also any level above 4.
            default:
                Log.e(tag, msg, tr);
                break;
        }
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // Without arguments the text is returned as it is, so a '%' in it is never read as a
        // specifier.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // For example, format("%d", "x") throws IllegalFormatConversionException and gives "%d
            // x".
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}

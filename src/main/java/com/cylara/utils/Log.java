/*
 * Acts as the static logging front end: each call checks a minimum level, from 3 for debug to 6
 * for error, and forwards to a single installed ILog. The three overload families pass the message
 * as is, prefix it with a bracketed hint, or build it with String.format. setLogger must run
 * first, as BSLog.ensureInstalled does, or any call that passes the level check throws
 * NullPointerException.
 */
package com.cylara.utils;

public final class Log {
    /**
     * Volatile, so the unsynchronized level checks see the latest setLevel value.
     */
    private static volatile int mLogLevel = 3;
    private static ILog mLogger;

    private Log() {
    }

    synchronized static public final void setLevel(int level) {
        mLogLevel = level;
    }

    final static public ILog getLogger() {
        return mLogger;
    }

    final synchronized static public void setLogger(ILog logger) {
        mLogger = logger;
    }

    public static void debug(String tag, String msg) {
        if (mLogLevel <= 3)
            mLogger.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (mLogLevel <= 4)
            mLogger.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (mLogLevel <= 5)
            mLogger.warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (mLogLevel <= 6)
            mLogger.error(tag, msg);
    }

    /**
     * Example: hint "net" and msg "ok" give the message " [net] ok".
     */
    public static void debug(String tag, String hint, String msg) {
        if (mLogLevel <= 3)
            mLogger.debug(tag, " [" + hint + "] " + msg);
    }

    public static void info(String tag, String hint, String msg) {
        if (mLogLevel <= 4)
            mLogger.info(tag, " [" + hint + "] " + msg);
    }

    public static void warn(String tag, String hint, String msg) {
        if (mLogLevel <= 5)
            mLogger.warn(tag, " [" + hint + "] " + msg);
    }

    public static void error(String tag, String hint, String msg) {
        if (mLogLevel <= 6)
            mLogger.error(tag, " [" + hint + "] " + msg);
    }

    /**
     * Formatting runs only after the level check, using the default locale. A call with exactly
     * one String after the format binds to the hint overload instead, because Java prefers the
     * non-varargs match.
     */
    public static void debug(String tag, String format, Object... args) {
        if (mLogLevel <= 3)
            mLogger.debug(tag, String.format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        if (mLogLevel <= 4)
            mLogger.info(tag, String.format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        if (mLogLevel <= 5)
            mLogger.warn(tag, String.format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        if (mLogLevel <= 6)
            mLogger.error(tag, String.format(format, args));
    }
}

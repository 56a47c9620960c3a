/*
 * Routes Java calls arriving from com.cylara.utils.Log and native calls arriving through jnilog
 * into one replaceable ILog. Each message is filtered by a shared minimum level whose values 3 to
 * 6 match android.util.Log's debug, info, warn and error priorities. setLevel pushes the Java
 * level into both BSLog and Log, and pushes a positive native level to the C++ side. setup or
 * ensureInstalled must run before Log is used, because Log calls its installed logger directly.
 */
package com.cylara.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Locale;

/**
 * ILog that BSLog installs into com.cylara.utils.Log. It adds the caller's file, line and method,
 * then forwards to a replaceable logger, which is android.util.Log by default.
 */
public final class BSLog implements ILog {
    static final private ILog defaultLogger;

    static {
        defaultLogger = new ILog() {
            @Override
            public void debug(String tag, String msg) {
                android.util.Log.d(tag, msg);
            }

            @Override
            public void info(String tag, String msg) {
                android.util.Log.i(tag, msg);
            }

            @Override
            public void warn(String tag, String msg) {
                android.util.Log.w(tag, msg);
            }

            @Override
            public void error(String tag, String msg) {
                android.util.Log.e(tag, msg);
            }
        };
    }

    /**
     * A message passes when its level is at least this value; the default 3 lets every level from
     * debug up through.
     */
    static private volatile int logLevel = 3;
    static private ILog logger = defaultLogger;
    static private native void nativeSetLevel(int level);
    /**
     * One decoder is shared by all jnilog callers, so decoding is done under a lock on it.
     */
    static private CharsetDecoder utf8Decoder = Charset.forName("UTF-8").newDecoder();

    private BSLog() {
    }

    static public void setLevel(int javaLogLevel, int cppLogLevel) {
        logLevel = javaLogLevel;
        com.cylara.utils.Log.setLevel(javaLogLevel);
        // A cppLogLevel of zero or below leaves the native level unchanged.
        if (cppLogLevel > 0) nativeSetLevel(cppLogLevel);
    }

    static public void setLevel(int level) {
        setLevel(level, level);
    }

    /**
     * Replaces the sink for both Java and native messages. If Log already holds a logger other
     * than a BSLog, that logger stays in place and only native messages reach the redirector.
     */
    static public void setup(ILog redirector) {
        logger = redirector;
        ensureInstalled();
    }

    static public void ensureInstalled() {
        if (com.cylara.utils.Log.getLogger() == null) {
            com.cylara.utils.Log.setLogger(new BSLog());
        }
    }

    static private void logInternal(int level, String tag, String msg) {
        if (logLevel <= level) {
            // frame of the code that called com.cylara.utils.Log
            StackTraceElement s = Thread.currentThread().getStackTrace()[5];
            String loggingTag = "[bs-java][" + tag + "]";
            String logMsg = String.format(Locale.ROOT, "[%s:%d:%s()] %s", s.getFileName(), s.getLineNumber(), s.getMethodName(), msg);
            // Levels outside 3 to 6 pass the filter but match no case, so they are dropped
            // silently.
            switch (level) {
                case 3:
                    logger.debug(loggingTag, logMsg);
                    break;
                case 4:
                    logger.info(loggingTag, logMsg);
                    break;
                case 5:
                    logger.warn(loggingTag, logMsg);
                    break;
                case 6:
                    logger.error(loggingTag, logMsg);
                    break;
            }

        }
    }

    /**
     * Receives tag and message as UTF-8 byte buffers; decode reads each buffer's remaining bytes
     * and advances its position.
     */
    static private void jnilog(final int level, final ByteBuffer tag, final ByteBuffer msg) {
        if (logLevel <= level) {
            try {
                String s;
                String logMsg;
                synchronized (utf8Decoder) {
                    s = utf8Decoder.decode(tag).toString();
                    logMsg = utf8Decoder.decode(msg).toString();
                }
                String loggingTag = "[bs-jni][" + s + "]";
                switch (level) {
                    case 3:
                        logger.debug(loggingTag, logMsg);
                        break;
                    case 4:
                        logger.info(loggingTag, logMsg);
                        break;
                    case 5:
                        logger.warn(loggingTag, logMsg);
                        break;
                    case 6:
                        logger.error(loggingTag, logMsg);
                        break;
                }
            } catch (CharacterCodingException ex) {
                // A bad UTF-8 sequence is reported straight to android.util.Log rather than
                // through the replaceable logger.
                android.util.Log.e("BSLog", ex.toString());
            }
        }
    }

    @Override
    public void debug(String tag, String msg) {
        logInternal(3, tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        logInternal(4, tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        logInternal(5, tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        logInternal(6, tag, msg);
    }

}

package com.cylara.utils;

/**
 * Log sink used by Log and BSLog; FileLogger is one implementation.
 */
public interface ILog {
    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);
}

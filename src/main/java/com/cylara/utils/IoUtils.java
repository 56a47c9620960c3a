package com.cylara.utils;

import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils {

    /**
     * Closes c if it is not null; an IOException from close is ignored.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}

// Stand-in for the native config store and cache behind AcsConfig (library "acsplayer"): values kept in maps.
package com.cylara.acsdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * nativeCacheGet returns what nativeCacheSet stored (null if nothing). Typed values are kept per
 * section ("what") and key; an int never written reads as 0 and a string as null, as a blank
 * engine config does.
 */
@Implements(AcsConfig.class)
public class ShadowAcsConfig {

    private static final Map<String, String> cache = new ConcurrentHashMap<>();
    private static final Map<String, Object> config = new ConcurrentHashMap<>();

    @Implementation
    protected static void nativeCacheSet(String key, String val) {
        if (val == null) {
            cache.remove(key);
        } else {
            cache.put(key, val);
        }
    }

    @Implementation
    protected static String nativeCacheGet(String key) {
        return cache.get(key);
    }

    @Implementation
    protected static int nativeReadInt(int what, String key) {
        Object value = config.get(what + "/" + key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    @Implementation
    protected static void nativeWriteInt(int what, String key, int value) {
        config.put(what + "/" + key, value);
    }

    @Implementation
    protected static String nativeReadString(int what, String key) {
        Object value = config.get(what + "/" + key);
        return value instanceof String ? (String) value : null;
    }

    @Implementation
    protected static void nativeWriteString(int what, String key, String value) {
        if (value == null) {
            config.remove(what + "/" + key);
        } else {
            config.put(what + "/" + key, value);
        }
    }

    /** Stores a typed value, as the engine does for values it learns itself. */
    public static void put(int what, String key, Object value) {
        config.put(what + "/" + key, value);
    }

    /** The typed value stored under section and key (null if never written). */
    public static Object config(int what, String key) {
        return config.get(what + "/" + key);
    }

    @Resetter
    public static void reset() {
        cache.clear();
        config.clear();
    }
}

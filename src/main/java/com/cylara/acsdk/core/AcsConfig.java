/*
 * Declares native accessors for a key/value cache and for numbered int and string settings, and
 * reads the root path through the native string reader.
 */
package com.cylara.acsdk.core;

public class AcsConfig {
    public static native void nativeCacheSet(String key, String val);
    public static native String nativeCacheGet(String key);

    protected static native int nativeReadInt(int what, String val);
    protected static native void nativeWriteInt(int what, String val, int defVal);

    protected static native String nativeReadString(int what, String val);
    protected static native void nativeWriteString(int what, String val, String defVal);

    public static String getRootPath() {
        // Passes selector 0 and the key "rootpath" to the native reader and returns its result
        // unchanged.
        String v = nativeReadString(0, "rootpath");
        return v;
    }
}

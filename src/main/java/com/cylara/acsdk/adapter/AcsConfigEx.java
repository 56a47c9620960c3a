/*
 * Maps SDK configuration calls onto the native read and write calls inherited from AcsConfig.
 * Setters and getters turn string keys into nativeWriteInt, nativeWriteString and read calls, each
 * with a numeric group argument and, for some keys, a different native key name. Network and
 * performance settings are read as whole snapshots into plain holder objects that native code
 * fills. getNetworkConfig then derives the socket type names in Java. initNativeClasses runs the
 * class-level native setup for this class and both holders.
 */
package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;

public final class AcsConfigEx extends AcsConfig {
    private static native void nativeClassInit();

    private static native void nativeReadNetwork(AcsCfgNetwork cfg);

    public static native void nativeWriteNetwork(AcsCfgNetwork cfg);

    private static native void nativeReadPerformance(AcsCfgPerformance cfg);

    static native boolean nativeSetProfileGroup(int preferredLevel);

    static native MediaInfo nativeReadProfile(int levelId);

    public static native void nativeSetRecordType(int type, String path);

    public static native void nativeSetEncodeType(int type, String path);

    public static native void nativeSetDecodeType(int type, String path);

    public static native void nativeSetRenderType(int type, String path);

    private static native String nativeIsockType(int s);

    public static native void nativeReloadProfileJson(String path);

    public static native int nativeGetProfileLevels();

    public static native int nativeGetProfileInfo(int level, MediaInfo info);

    /**
     * Runs the native class setup for this class, then AcsCfgNetwork, then AcsCfgPerformance; it
     * is package-private, so only code in this package can call it.
     */
    static void initNativeClasses() {
        AcsConfigEx.nativeClassInit();
        AcsCfgNetwork.nativeClassInit();
        AcsCfgPerformance.nativeClassInit();
    }

    /**
     * Uses group 11, the same group setConfigValue uses for its integer keys.
     */
    public static void setVdecOptimize(int vdecOptimize) {
        nativeWriteInt(11, "vdecOptimize", vdecOptimize);
    }

    /**
     * A streamType of 1 writes audioSockType and 2 writes videoSockType; any other value writes
     * nothing. The same keys can also be written through setConfigValue.
     */
    public static void setSockType(int streamType, int sockType) {
        if (streamType == 1) {
            nativeWriteInt(3, "audioSockType", sockType);
        } else if (streamType == 2) {
            nativeWriteInt(3, "videoSockType", sockType);
        }
    }

    /**
     * Snapshot filled by nativeReadNetwork. The two string fields are not set by the native read
     * but afterwards by getNetworkConfig. Defaults are empty strings and zeros.
     */
    public static class AcsCfgNetwork {
        public String address = "";
        public String aSockType = "";
        public int audioSockType = 0;
        public int audioPort = 0;
        public int audioExternalPort = 0;
        public String vSockType = "";
        public int videoSockType = 0;
        public int videoPort = 0;
        public int videoExternalPort = 0;
        public int mtu = 0;

        static native void nativeClassInit();

        /**
         * Package-private, so code outside this package gets instances only from getNetworkConfig.
         */
        AcsCfgNetwork() {}
    }

    /**
     * Performance snapshot. Every field starts at -1, which is what a caller sees for any field
     * the native read leaves unset.
     */
    public static class AcsCfgPerformance {
        public int maxCacheFrameCount = -1;
        public int maxCacheCtrlCount = -1;
        public int aDirectDropThreshold = -1;
        public int aPeriodicDropInterval = -1;
        public int aPeriodicDropThreshold = -1;
        public int vDirectDropThreshold = -1;

        static native void nativeClassInit();
    }

    /**
     * Builds a fresh object on each call. The native read must come first because the name fields
     * are derived from the integers it fills; for example, audioSockType goes through
     * nativeIsockType and the result lands in aSockType.
     */
    public static AcsCfgNetwork getNetworkConfig() {
        AcsCfgNetwork cfg = new AcsCfgNetwork();
        nativeReadNetwork(cfg);
        cfg.aSockType = nativeIsockType(cfg.audioSockType);
        cfg.vSockType = nativeIsockType(cfg.videoSockType);
        return cfg;
    }

    /**
     * Builds a fresh object on each call, filled only by nativeReadPerformance.
     */
    public static AcsCfgPerformance getPerformanceConfig() {
        AcsCfgPerformance info = new AcsCfgPerformance();
        nativeReadPerformance(info);
        return info;
    }

    /**
     * Stores true as 1 and false as 0.
     */
    public static void setAutoPlay(boolean autoPlay) {
        nativeWriteInt(11, "autoPlay", (autoPlay ? 1 : 0));
    }

    /**
     * Needs at least two elements: index 0 is internal and index 1 is external. A one-element
     * array writes internalAddr and then throws ArrayIndexOutOfBoundsException, while an empty
     * array throws before any write.
     */
    public static void setAddresses(String[] info) {
        nativeWriteString(3, "internalAddr", info[0]);
        nativeWriteString(3, "externalAddr", info[1]);
    }

    /**
     * Returns a constant empty string without consulting any state.
     */
    public static String getDefaultValue() {
        return "";
    }

    /**
     * Unknown keys are ignored without error, and a null key throws NullPointerException from the
     * string switch. Each value is cast to the type its key expects, so a mismatched value throws
     * ClassCastException. For example, setConfigValue("useHEVC", true) writes 32 to vcodec in
     * group 1.
     */
    public static void setConfigValue(String key, Object value) {
        switch (key) {
            case "boxid":
            case "devType":
            case "traceId": {
                nativeWriteString(0, key, (String) value);
                break;
            }
            case "vencType":
            case "vfrmType":
            case "aplayerType":
            case "achCount":
            case "abufSize":
            case "encodeType":
            case "asamInv":
            case "asamRate":
            case "hbParam":
            case "sensorInterval":
            case "playTracks": {
                // Casting an Object to int requires an Integer; a Long or Short value throws
                // ClassCastException.
                nativeWriteInt(11, key, (int)value);
                break;
            }
            case "useHEVC": {
                nativeWriteInt(1, "vcodec", ((boolean)value ? 32 : 31));
                break;
            }
            case "enableAudioPerf": {
                // The public key and the native key differ here and in several cases below; for
                // example, enableAudioPerf is stored as enableAudioPerformance.
                nativeWriteInt(5, "enableAudioPerformance", (int) value);
                break;
            }
            case "enableVideoPerf": {
                nativeWriteInt(5, "enableVideoPerformance", (int) value);
                break;
            }
            case "networkType": {
                nativeWriteInt(6, key, (int) value);
                break;
            }
            case "videoSockType":
            case "audioSockType":
            case "connTimeout": {
                nativeWriteInt(3, key, (int) value);
                break;
            }
            case "defaultProfileGroup": {
                nativeWriteInt(5, key, (int) value);
                break;
            }
            case "extraUserAgent": {
                // Accepts any object through toString and writes it to the native userAgent key; a
                // null value throws NullPointerException.
                nativeWriteString(0, "userAgent" , value.toString());
                break;
            }
            case "peerDisplayRotation": {
                nativeWriteInt(7, "displayRotation", (int)value);
                break;
            }
            case "frameAspect": {
                nativeWriteInt(4, key, (int)value);
                break;
            }
            case "vBuffering": {
                // Stores the boolean as 1 or 0 in group 4, alongside frameAspect.
                nativeWriteInt(4, key, ((boolean)value ? 1 : 0));
                break;
            }
        }
    }

    /**
     * Reads the same native keys as setConfigValue, renamed the same way, but covers fewer keys
     * and adds appName and sdkVersion. Any other key, including writable ones such as traceId,
     * returns null.
     */
    public static Object getConfigValue(String key) {
        Object response = null;
        switch (key) {
            case "boxid":
            case "appName":
            case "sdkVersion":
            {
                response = nativeReadString(0, key);
                break;
            }
            case "vencType":
            case "sensorInterval":
            case "playTracks": {
                response = nativeReadInt(11, key);
                break;
            }
            case "enableAudioPerf": {
                response = nativeReadInt(5, "enableAudioPerformance");
                break;
            }
            case "enableVideoPerf": {
                response = nativeReadInt(5, "enableVideoPerformance");
                break;
            }
            case "networkType": {
                response = nativeReadInt(6, key);
                break;
            }
            case "videoSockType":
            case "audioSockType":
            case "connTimeout": {
                response = nativeReadInt(3, key);
                break;
            }
            case "peerDisplayRotation": {
                response = nativeReadInt(7, "displayRotation");
                break;
            }
        }
        return response;
    }
}

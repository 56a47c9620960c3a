/*
 * Holds process-wide SDK settings in static fields and stores per-instance flags in preferences
 * through SdkCore. The decoder detection and decoder-not-supported flags are keyed by the current
 * instance id, so setInstanceId should run before them. Otherwise string concatenation puts the
 * text null into the key. Render support detection uses a single key shared by all instances. Two
 * enums attach int codes to decoder outcomes.
 */
package com.cylara.acsdk;

import com.telribex.client.api.TelriBexConst;
import com.cylara.utils.Log;

import prefs.SdkCore;

public abstract class ProfileConfig {

    /**
     * Held only in memory, not in preferences: it starts at BOTH until setChannelStreamType
     * replaces it.
     */
    private static TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE channelStreamType = TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.BOTH;
    private static boolean rendererEnabled = true;
    private static boolean connectFlag = false;

    /**
     * Memory only, reading 0 until setProfileLevel runs; unlike the flags below it is never
     * written to preferences.
     */
    private static int profileLevel;

    /**
     * Scopes the per-instance preference keys used below; every one of them reads this field at
     * call time.
     */
    private static String instanceId;

    /**
     * Decoder outcome codes: getValue returns the int carried by each constant, 0 for success
     * through 5 for an input buffer error.
     */
    public enum KPVideoDecoderErrCode {
        DECODER_OK(0),
        DECODER_CREATE_FAILED(1),
        DECODER_CONFIG_FAILED(2),
        DECODER_START_FAILED(3),
        DECODE_FRAME_FAILED(4),
        INPUT_BUFFER_ERR(5);

        private final int value;
        KPVideoDecoderErrCode(int i) {
            this.value = i;
        }
        public int getValue() {
            return value;
        }
    }

    // Huawei decoder detection results
    public enum ErrorType {
        HUAWEI_CREATE_OK(1),
        HUAWEI_CREATE_ERROR(2),
        HUAWEI_CONFIG_ERROR(3),
        HUAWEI_START_ERROR(4),
        HUAWEI_ENQUEUE_ERROR(5),
        HUAWEI_DECODE_ERROR(6);

        private final int value;
        ErrorType(int i) {
            this.value = i;
        }
        public int getValue() {
            return value;
        }
    }

    public static void setConnectFlag(boolean flag) {
        connectFlag = flag;
        Log.info("ProfileConfig.class", "setConnectFlag: " + flag);
    }

    public static int getProfileLevel() {
        Log.info("ProfileConfig.class", "getProfileLevel: " + profileLevel);
        return profileLevel;
    }

    public static void setProfileLevel(int level) {
        Log.info("ProfileConfig.class", "setProfileLevel: " + level);
        ProfileConfig.profileLevel = level;
    }

    public static String getInstanceId() {
        return instanceId;
    }

    public static void setInstanceId(String instanceId) {
        ProfileConfig.instanceId = instanceId;
    }

    public static int getDetectDecoderFlag() {
        // A missing key reads as 0. For example, with instance id a1 the key is
        // detectDecoderFlag_a1.
        int detectFlag = SdkCore.getIntPref("detectDecoderFlag_" + getInstanceId(), 0);
        Log.info("ProfileConfig.class", "detectDecoderFlag: " + instanceId + detectFlag);
        return detectFlag;
    }

    public static void putDetectDecoderFlag(int detectFlag) {
        Log.info("ProfileConfig.class", "putDetectDecoderFlag: " + detectFlag + " instanceId :" + getInstanceId());
        SdkCore.putIntPref("detectDecoderFlag_" + getInstanceId(), detectFlag);
    }

    public static int getProfileType() {
        // Here the id comes first, unlike the other per-instance keys: id a1 gives
        // a1_profile_type. No method in this class writes this key, and a missing key reads as 0.
        int profileType = SdkCore.getIntPref(getInstanceId() + "_profile_type", 0);
        Log.info("ProfileConfig.class", "profileType: " + profileType);
        return profileType;
    }

    public static void putDecoderNotSupportFlag(int flagStates) {
        Log.info("ProfileConfig.class", "putDecoderNotSupportFlag: flagStates = " + flagStates + " instanceId :" + getInstanceId());
        SdkCore.putIntPref("decoderNotSupport_" + getInstanceId(), flagStates);
    }

    public static int getDecoderNotSupportFlag() {
        // A missing key reads as 0, the same default as the detect flag.
        final int flagStates = SdkCore.getIntPref("decoderNotSupport_" + getInstanceId(), 0);
        Log.info("ProfileConfig.class", "getDecoderNotSupportFlag: " + getInstanceId()+ ", flagStates = " + flagStates);
        return flagStates;
    }

    /**
     * Returns true while the stored value is 0, which includes the key never having been written;
     * once setRenderSupportDetected stores 1 it returns false.
     */
    public static boolean isRenderSupportDetectPending() {
        final int EMPTY_VALUE = 0;
        final int detectRes = SdkCore.getIntPref("renderSupportDetectFlag", EMPTY_VALUE);
        return detectRes == EMPTY_VALUE;
    }

    public static void setRenderSupportDetected() {
        SdkCore.putIntPref("renderSupportDetectFlag", 1);
    }

    /**
     * Ignores all stored settings and always returns the constant 0, logging on each call.
     */
    public static int getRenderMode() {
        Log.info("ProfileConfig.class", "Mandatory use surfaceview");
        return 0; // mandatory use surfaceview
    }

    public static TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE getChannelStreamType() {
        Log.info("ProfileConfig.class", "getChannelStreamTypeFlag: flag = " + channelStreamType);
        return channelStreamType;
    }

    public static void setChannelStreamType (TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE flag) {
        Log.info("ProfileConfig.class", "putChannelStreamTypeFlag: flag = " + flag);
        channelStreamType = flag;
    }
}

/*
 * Keeps player settings in one static Properties table, storing each value under its name plus "$"
 * and its class name, so one name can hold values of different types at once. putSetting writes
 * there and mirrors every change, removals included, to AcsConfigEx. getSetting maps known names
 * to a typed getter with a default (false, -1 or an empty string) and asks AcsConfigEx for any
 * other name. The class also builds default audio and video MediaInfo profiles and fills Slot
 * fields from these settings.
 */
package com.cylara.acsdk.stats;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Player config settings store.
 */
public abstract class ProfileConfig2 {

    /*
     * Settings keyed by name and value type.
     */
    private static final Properties settings = new Properties();

    /**
     * Example: putSetting("useHEVC", true) stores "useHEVC$java.lang.Boolean", which this reads
     * back; a value of another type under the same name is not found and yields FALSE.
     */
    private static Object getBoolean(String setting) {
        Object obj = settings.get(setting + "$" + Boolean.class.getName());
        if (obj == null) {
            obj = Boolean.FALSE;
        }
        return obj;
    }

    /**
     * The suffix is the exact Integer class name, so a Long or String stored under the same name
     * is not found and -1 comes back.
     */
    public static Object getInteger(String setting) {
        Object obj = settings.get(setting + "$" + Integer.class.getName());
        if (obj == null) {
            obj = -1;
        }
        return obj;
    }

    private static Object getString(String setting) {
        Object obj = settings.get(setting + "$" + String.class.getName());
        if (obj == null) {
            obj = "";
        }
        return obj;
    }

    /**
     * A null value removes the bare key and all three typed keys; only peerDisplayRotation is
     * stored under the bare name.
     */
    static void putSetting(String setting, Object obj) {
        if (obj == null) {
            settings.remove(setting);
            settings.remove(setting + "$" + Boolean.class.getName());
            settings.remove(setting + "$" + Integer.class.getName());
            settings.remove(setting + "$" + String.class.getName());
        } else {
            if (null != setting && setting.equals("peerDisplayRotation")) {
                settings.put(setting, obj);
            } else {
                settings.put(setting + "$" + obj.getClass().getName(), obj);
            }
        }
        // Runs for removals too, passing null, so AcsConfigEx follows every change made to this
        // table.
        AcsConfigEx.setConfigValue(setting, obj);
    }

    /**
     * A null name throws NullPointerException from the string switch; names not listed are read
     * from AcsConfigEx, which putSetting has mirrored.
     */
    static Object getSetting(String setting) {
        switch (setting) {
            case "useHEVC":
                return getBoolean(setting);
            case "traceId":
            case "appName":
            case "boxid":
            case "newCloudVersion":
            case "devType":
                return getString(setting);
            case "enableVideoPerf":
            case "enableAudioPerf":
            case "achCount":
            case "encodeType":
            case "vencType":
            case "vfrmType":
            case "asamRate":
            case "asamInv":
            case "audioEncodeType":
            case "aplayerType":
            case "frameAspect":
            case "networkType":
            case "touchInputMethod":
            case "sensorInterval":
            case "hbParam":
            case "playTracks":
            case "abufSize":
            case "logFilter":
                return getInteger(setting);
            case "peerDisplayRotation":
                // stored under the bare key, without the type suffix
                Object obj = settings.get("peerDisplayRotation");
                if (obj == null) {
                    obj = -1;
                }
                return obj;
            case "p2pMode":
                return getBoolean(setting);
            default:
                return AcsConfigEx.getConfigValue(setting);
        }
    }

    static void setP2pMode(boolean p2p) {
        putSetting("p2pMode", p2p);
    }

    /**
     * getBoolean defaults to FALSE, so the unboxing never sees null; the result is 32 when useHEVC
     * is true and 31 otherwise.
     */
    static int getCodecProfile() {
        Boolean enabled = (Boolean) getBoolean("useHEVC");
        return enabled ? 32 : 31;
    }

    static void reloadProfile(JSONObject json) {
        AcsConfigEx.nativeReloadProfileJson(json != null ? json.toString() : null);
    }

    static int getProfileLevels() {
        return AcsConfigEx.nativeGetProfileLevels();
    }

    /**
     * Starts from the type-2 video defaults and passes them to nativeGetProfileInfo to fill for
     * profileId.
     */
    static MediaInfo getProfileInfo(int profileId) {
        MediaInfo mediaInfo = createProfile(2);
        AcsConfigEx.nativeGetProfileInfo(profileId, mediaInfo);
        return mediaInfo;
    }

    static Slot fillSlotInfo(Slot slot) {
        // Read through getString directly, so an unset sdkVersion gives an empty string rather
        // than the AcsConfigEx lookup getSetting would make.
        slot.version = (String) getString("sdkVersion");
        slot.devType = (String) getString("devType");
        slot.authFeature = AcsConfig.nativeCacheGet("_auth_feature");
        slot.authArgs = AcsConfig.nativeCacheGet("_auth_args");
        slot.admin = true;
        // Adds the value 2 to the existing permission bits without clearing any others.
        slot.permissions |= 2;
        return slot;
    }

    /**
     * Type 1 gives an audio profile (2 channels, 48000 Hz, 16-bit, bitrate 192); type 2 gives
     * 1280x720 video at 30 fps with the codec chosen by useHEVC; any other type returns a
     * MediaInfo with its default field values.
     */
    static MediaInfo createProfile(int profileType) {
        MediaInfo minfo = new MediaInfo();
        if (profileType == 1) {
            minfo.codec = 62;
            minfo.channels = 2;
            minfo.sampleRate = 48000;
            minfo.bitrate = 192;
            minfo.bitsPerSample = 16;
        } else if (profileType == 2) {
            minfo.codec = getCodecProfile();
            minfo.profile = 1;
            minfo.width = 1280;
            minfo.height = 720;
            minfo.fps = 30;
            minfo.bitrate = 3000;
            minfo.iframeInterval = 86400;
        }
        return minfo;
    }

}

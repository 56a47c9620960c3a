// Stand-in for the native stream profiles of AcsConfigEx (library "acsplayer"): the profile group in force and the media it gives, and the network config.
package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.ShadowAcsConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Groups 0 (auto) to 3 (high), as the profile menu lists them: the group set last, else the
 * configured "defaultProfileGroup", is in force. Its video is a portrait stream whose short side
 * grows with the group; the codec follows the configured "vcodec" (31 when unset).
 */
@Implements(AcsConfigEx.class)
public class ShadowAcsConfigEx {

    private static final int[] SHORT_SIDES = {720, 540, 720, 1080};
    private static volatile int group = -1;

    @Implementation
    protected static boolean nativeSetProfileGroup(int preferredLevel) {
        if (preferredLevel < 0 || preferredLevel >= SHORT_SIDES.length) {
            return false;
        }
        group = preferredLevel;
        return true;
    }

    /** levelId is the media kind asked for: 1 audio, 2 video. */
    @Implementation
    protected static MediaInfo nativeReadProfile(int levelId) {
        MediaInfo info = new MediaInfo();
        if (levelId == 1) {
            info.codec = 62;
            info.channels = 2;
            info.sampleRate = 48000;
            info.bitsPerSample = 16;
        } else if (levelId == 2) {
            int inForce = group();
            Object vcodec = ShadowAcsConfig.config(1, "vcodec");
            info.codec = vcodec instanceof Integer ? (Integer) vcodec : 31;
            info.profile = inForce;
            info.width = SHORT_SIDES[inForce];
            info.height = SHORT_SIDES[inForce] * 16 / 9;
            info.fps = 30;
            info.orientation = 1;
            info.frameOrientation = 1;
            info.qmax = 0;
        }
        return info;
    }

    /** The stream's profile levels: three per group 1..3, the short side growing level by level. */
    private static final int[] LEVEL_SHORT_SIDES = {360, 432, 480, 540, 576, 640, 720, 900, 1080};

    @Implementation
    protected static int nativeGetProfileLevels() {
        return LEVEL_SHORT_SIDES.length;
    }

    /** Fills info with the video size of the level; -1 for a level outside the table. */
    @Implementation
    protected static int nativeGetProfileInfo(int level, MediaInfo info) {
        if (level < 0 || level >= LEVEL_SHORT_SIDES.length || info == null) {
            return -1;
        }
        info.width = LEVEL_SHORT_SIDES[level];
        info.height = LEVEL_SHORT_SIDES[level] * 16 / 9;
        return 0;
    }

    private static volatile AcsConfigEx.AcsCfgNetwork written;

    @Implementation
    protected static void nativeWriteNetwork(AcsConfigEx.AcsCfgNetwork cfg) {
        AcsConfigEx.AcsCfgNetwork copy = new AcsConfigEx.AcsCfgNetwork();
        copyAddress(cfg, copy);
        written = copy;
    }

    private static void copyAddress(AcsConfigEx.AcsCfgNetwork from, AcsConfigEx.AcsCfgNetwork to) {
        to.address = from.address;
        to.audioPort = from.audioPort;
        to.audioExternalPort = from.audioExternalPort;
        to.videoPort = from.videoPort;
        to.videoExternalPort = from.videoExternalPort;
        to.mtu = from.mtu;
    }

    /** The network last written, else the launched session's address and ports; sock types as set under 3. */
    @Implementation
    protected static void nativeReadNetwork(AcsConfigEx.AcsCfgNetwork cfg) {
        AcsConfigEx.AcsCfgNetwork last = written;
        android.os.Bundle launched = ShadowAcsPlayer.session;
        if (last != null) {
            copyAddress(last, cfg);
        } else if (launched != null) {
            cfg.address = launched.getString("address");
            cfg.audioPort = cfg.audioExternalPort = launched.getInt("aport");
            cfg.videoPort = cfg.videoExternalPort = launched.getInt("vport");
        }
        Object audioSockType = ShadowAcsConfig.config(3, "audioSockType");
        Object videoSockType = ShadowAcsConfig.config(3, "videoSockType");
        cfg.audioSockType = audioSockType instanceof Integer ? (Integer) audioSockType : 0;
        cfg.videoSockType = videoSockType instanceof Integer ? (Integer) videoSockType : 0;
    }

    /** The engine's label of a sock type: its number. */
    @Implementation
    protected static String nativeIsockType(int s) {
        return String.valueOf(s);
    }

    /** The profile group in force. */
    public static int group() {
        if (group >= 0) {
            return group;
        }
        Object configured = ShadowAcsConfig.config(5, "defaultProfileGroup");
        int value = configured instanceof Integer ? (Integer) configured : 0;
        return value >= 0 && value < SHORT_SIDES.length ? value : 0;
    }

    @Resetter
    public static void reset() {
        group = -1;
        written = null;
    }
}

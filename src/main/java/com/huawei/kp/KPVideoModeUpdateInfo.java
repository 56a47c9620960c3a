/*
 * Holds one video mode update: a type code, fps, bitrate and a lowLevel flag, each exposed by a
 * getter. The driver's onVideoModeUpdateInfoNotify acts only on type 1, taking lowLevel as the
 * weak-network flag and a positive fps as the new video fps.
 */
package com.huawei.kp;

import java.io.Serializable;

public class KPVideoModeUpdateInfo implements Serializable {
    public int type;
    public int fps;
    public int bitrate;
    public boolean lowLevel;


    public static native void nativeClassInit();

    public int getType() {
        return type;
    }

    public int getFps() {
        return fps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public boolean isLowLevel() {
        return lowLevel;
    }

    @Override
    public String toString() {
        return "KPVideoModeUpdateInfo{" +
                "type=" + type +
                ", fps=" + fps +
                ", bitrate=" + bitrate +
                ", lowLevel=" + lowLevel +
                '}';
    }
}

package com.cylara.acsdk.core;

/**
 * This client's seat in the session. Filled by native code by field name (nativeSlotinfo) or built
 * in Java for HMTP; TelriBexClientInternal.getSlotInfo lists the public fields as JSON.
 */
public class Slot {
    public static native void nativeClassInit();

    public int id;
    public String uid;
    public String token;
    public boolean admin;
    public String version;
    public String devType;
    public String authFeature;
    public String authArgs;
    public int permissions;

    @Override
    public String toString() {
        return "Slot{id=" + id + ", uid=" + uid + ", admin=" + admin + ", permissions=" + permissions
                + ", version=" + version + ", devType=" + devType + "}";
    }
}

package com.telribex.client.utils;

import android.os.Build;

/**
 * Tells ROM families apart by the build's manufacturer, for notch handling.
 */
public abstract class RomUtils {

    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * OPPO and vivo ROMs offer no API to draw into the notch, so there is nothing to apply.
     */
    public static boolean skipsNotchAdaptation() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True where the Huawei notch API (com.huawei.android.view.LayoutParamsEx) is present, as on
     * devices of other makers built on the same ROM.
     */
    public static boolean usesHuaweiNotchApi() {
        try {
            Class.forName("com.huawei.android.view.LayoutParamsEx");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

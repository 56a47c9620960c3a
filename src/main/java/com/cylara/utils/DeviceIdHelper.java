/*
 * Produces a device identifier once per process by reading a persisted system property through
 * reflection. If the value isn't MAC-shaped, it writes the Wi-Fi MAC into the property and returns
 * a re-read of it. If reflection throws, the last value obtained is kept when MAC-shaped;
 * otherwise a random UUID is used.
 */
package com.cylara.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.UUID;
import java.util.regex.Pattern;

abstract public class DeviceIdHelper {
    private static abstract class DeviceIdHolder {
        /**
         * Computed on the first getDeviceId call. A null context, as before AppContext.initialize,
         * makes getMacAddress throw and is handled by the fallback.
         */
        private static final String deviceId = getOrCreateDeviceId(AppContext.getContext());
    }

    public static String getDeviceId() {
        return DeviceIdHolder.deviceId;
    }

    public static String getMacAddress(Context context) {
        String macAddress = null;
        WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "00:00:00:00:00:00";
        }
        return macAddress;
    }

    private static boolean isMacAddress(String inputStr) {
        // The dots match any character, and the whole string must match, so any 17-character
        // string with colons at positions 2, 5, 8, 11 and 14 passes, such as "ab:cd:ef:01:23:45".
        String regex = "..:..:..:..:..:..";
        if (inputStr != null && Pattern.matches(regex, inputStr)) {
            return true;
        }
        return false;
    }

    public synchronized static String getOrCreateDeviceId(Context context) {
        String result = "00000000-0000-0000-C000-000000000046";
        try {
            Class<?> iSystemProperties = ReflectionUtils.loadClass("android.os.SystemProperties");
            result = (String) ReflectionUtils.invokeStatic(iSystemProperties, "get", "persist.sys.boxid", "");
            if (!isMacAddress(result)) {
                result = getMacAddress(context);
                ReflectionUtils.invokeStatic(iSystemProperties, "set", "persist.sys.boxid", result);
                // Re-reads with the MAC as default, so the returned value is whatever the property
                // holds after the set, or the MAC if it reads empty.
                return (String) ReflectionUtils.invokeStatic(iSystemProperties, "get", "persist.sys.boxid", result);
            }
        } catch (Throwable e) {
            Log.error("DeviceHelper", e.toString());
        }
        // Reached after an exception, or when the stored property was already MAC-shaped.
        if (!isMacAddress(result)) {
            result = UUID.randomUUID().toString();
        }
        return result;
    }
}

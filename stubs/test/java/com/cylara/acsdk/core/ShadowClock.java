// Stand-in for the native clock of Clock (library "acsplayer"): UTC is the system time, NTP time is UTC plus the last synced offset.
package com.cylara.acsdk.core;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Clock.class)
public class ShadowClock {

    private static volatile long ntpOffset;

    @Implementation
    protected static long nativeUtcTime() {
        return System.currentTimeMillis();
    }

    @Implementation
    protected static long nativeNtpTime() {
        return System.currentTimeMillis() + ntpOffset;
    }

    @Implementation
    protected static void nativeSyncNtpTime(long ntpTime) {
        ntpOffset = ntpTime - System.currentTimeMillis();
    }

    @Implementation
    protected static long nativeCurTick2UtcTime(long tick) {
        return tick + System.currentTimeMillis() - SystemClock.uptimeMillis();
    }

    @Implementation
    protected static long nativeUtcTime2CurTick(long utcTime) {
        return utcTime - System.currentTimeMillis() + SystemClock.uptimeMillis();
    }

    @Resetter
    public static void reset() {
        ntpOffset = 0;
    }
}

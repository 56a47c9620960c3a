/*
 * Keeps one offset that maps times between the local uptime clock and the native timeline, with
 * static readers for uptime, wall clock and native time. toUtcTime and toNtpTime both add the
 * offset and toUptime subtracts it, so toUptime(toNtpTime(t)) returns t.
 */
package com.cylara.acsdk.core;

import android.os.SystemClock;

public final class Clock {
    public static native long nativeUtcTime();
    public static native long nativeNtpTime();
    public static native void nativeSyncNtpTime(long ntpTime);
    public static native long nativeCurTick2UtcTime(long ntpTime);
    public static native long nativeUtcTime2CurTick(long ntpTime);

    private long offset;

    public static Clock createSynced() {
        Clock clock = new Clock();
        // Uptime 10000 and native time 500000 give an offset of -490000, so toUptime maps an
        // uptime reading onto the native timeline.
        clock.setOffset(uptimeMillis() - currentNtpTime());
        return clock;
    }

    public static long currentNtpTime() { return nativeNtpTime(); }

    public static long uptimeMillis() { return SystemClock.uptimeMillis(); }

    public static long currentUnixMillis() { return System.currentTimeMillis(); }

    public long getOffset() { return offset; }

    public void setOffset(long offset) { this.offset = offset; }

    public long toUtcTime(long time) { return time + offset; }

    public long toNtpTime(long time) { return time + offset; }

    public long toUptime(long time) { return time - offset; }
}

package com.cylara.acsdk.media;

/**
 * Process-wide media switch: while off, the per-stream frame statistics created afterwards
 * (MediaQualityStats) log no summaries.
 */
public final class MediaSettings {
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        MediaSettings.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

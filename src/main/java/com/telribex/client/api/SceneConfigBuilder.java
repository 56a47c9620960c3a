/*
 * Builds launch option Bundles keyed by TelriBexConst constants, filling in a fixed preset chosen
 * by scene mode.
 */
package com.telribex.client.api;

import android.os.Bundle;

public class SceneConfigBuilder {

    /**
     * Returns a new Bundle on each call. Only CABIN gets entries; DEFAULT yields an empty Bundle.
     * A null mode also yields an empty Bundle, because the identity comparison is simply false.
     */
    public static Bundle createSpecializedBundle(TelriBexConst.SceneMode mode) {
        Bundle bundle = new Bundle();
        if (mode == TelriBexConst.SceneMode.CABIN) {
            bundle.putInt(TelriBexConst.LAUNCH_KEY_EVENT_EXECUTOR, TelriBexConst.EVENT_EXECUTOR_IGNITION);
            bundle.putInt(TelriBexConst.LAUNCH_KEY_EVENT_INTERVAL_PROCESS_MS, 4);
            bundle.putBoolean(TelriBexConst.LAUNCH_KEY_USE_PROXY_SERVER, false);
            bundle.putBoolean(TelriBexConst.LAUNCH_KEY_HIGH_PERF_FRAME, false);
            bundle.putInt(TelriBexConst.LAUNCH_KEY_SENSOR_INTERVAL, 1000);
            // 150 * 1024 evaluates to 153600 and is stored as an int.
            bundle.putInt(TelriBexConst.LAUNCH_KEY_AUDIO_MAX_BUFFER_SIZE, 150 * 1024);
            bundle.putBoolean(TelriBexConst.LAUNCH_KEY_SCREEN_DIRECTION, true);
            bundle.putBoolean(TelriBexConst.LAUNCH_KEY_CONTROL_VOLUME_BRIGHT, false);
            bundle.putInt(TelriBexConst.LAUNCH_KEY_TOUCH_INPUT_METHOD, 1);

        }
        return bundle;
    }
}

/*
 * Static media helpers: two native entry points, two methods that pack display dimensions into a
 * long, and a table of sample rates indexed by position.
 */
package com.cylara.acsdk.media;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.AppContext;
import com.cylara.utils.WindowManagerHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaHelper {

    public native static void nativeClassInit();
    public native static int nativeGetCodecRotation(MediaInfo mediaInfo, boolean mediaMuxer);

    /**
     * Packs the initial display size as width << 16 | height. For 1080×1920 that is 0x0438 << 16 |
     * 0x0780 = 0x04380780, and the mask keeps the low 32 bits.
     */
    protected static long getInitialDisplaySize() {
        Point size = WindowManagerHelper.getInitialDisplaySize();
        return ((long)size.x << 16 | size.y) & 0xFFFFFFFFL;
    }

    protected static long getBaseDisplaySize() {
        Point size = WindowManagerHelper.getBaseDisplaySize();
        int orientation = AppContext.getContext().getResources().getConfiguration().orientation;
        // Puts the configuration orientation at bit 32, the width at bits 16–31 and the height at
        // bits 0–15. For orientation 1 and 1080×1920 this gives 0x0104380780. The 40-bit mask
        // keeps only the low 8 bits of the orientation.
        return ((long)orientation << 32 | (long)size.x << 16 | size.y) & 0xFFFFFFFFFFL;
    }

    /**
     * Entry i is the sample rate for index i, from 96000 at 0x0 down to 7350 at 0xc; indices 0xd
     * and 0xe map to 0.
     */
    private static final int[] SAMPLE_RATES = {
            96000,  // 0x0
            88200,  // 0x1
            64000,  // 0x2
            48000,  // 0x3
            44100,  // 0x4
            32000,  // 0x5
            24000,  // 0x6
            22050,  // 0x7
            16000,  // 0x8
            12000,  // 0x9
            11025,  // 0xa
            8000,   // 0xb
            7350,   // 0xc
            0,      // 0xd
            0,      // 0xe
    };
}

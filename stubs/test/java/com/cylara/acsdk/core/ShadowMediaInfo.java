// Stand-in for the native frame-aspect helpers of MediaInfo (library "acsplayer"): a size to its aspect code, and a code to its ratio text.
package com.cylara.acsdk.core;

import com.telribex.client.utils.PlayerUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Aspect codes as the SDK names them (TelriBexAspect): 1 = 16:9, 2 = 18:9, 3 = 20:9, 4 = 1:1. A
 * size gets the code of its nearest ratio, as PlayerUtils.getAspect picks it.
 */
@Implements(MediaInfo.class)
public class ShadowMediaInfo {

    private static final String[] RATIOS = {"16:9", "18:9", "20:9", "1:1"};

    @Implementation
    protected static int nativeTranslateFrameAspect(int x, int y) {
        return PlayerUtils.getAspect(x, y);
    }

    @Implementation
    protected static String nativeTranslateFrameAspect2(int v) {
        return RATIOS[v - 1];
    }
}

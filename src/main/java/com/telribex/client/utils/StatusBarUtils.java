/*
 * Reads the status bar height in pixels from the platform's own "status_bar_height" dimension
 * resource, returning 0 when the platform defines no such resource.
 */
package com.telribex.client.utils;

import android.content.Context;
import android.content.res.Resources;

public abstract class StatusBarUtils {
    public static int getStatusBarHeight(Context context) {
        int i = getDimenSize(context, "status_bar_height");
        return i;
    }

    private static int getDimenSize(Context context, String name) {
        int result = 0;
        Resources res = context.getResources();
        int resourceId = res.getIdentifier(name, "dimen", "android");
        // Identifier 0 means the resource was not found.
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }
}

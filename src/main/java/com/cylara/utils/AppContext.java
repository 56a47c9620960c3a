/*
 * Holds the process-wide Context in static fields, assigned through initialize before getContext
 * is read, and looks up the app's uid at the same time.
 */
package com.cylara.utils;

import android.content.Context;

abstract public class AppContext {
    private static Context appContext;
    private static int uid;

    public synchronized static void initialize(Context context) {
        try {
            // The context is stored before the uid lookup, so a failed lookup is logged and
            // swallowed while getContext still returns the context.
            appContext = context;
            uid = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
        } catch (Exception ex) {
            android.util.Log.e("AppContext", ex.toString());
        }
    }

    public static Context getContext() {
        return appContext;
    }
}

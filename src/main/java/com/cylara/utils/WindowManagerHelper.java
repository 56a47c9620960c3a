/*
 * Reaches the system window manager through hidden APIs. The holder resolves IWindowManager once
 * from ServiceManager's "window" binder, and the size getters call it reflectively for display 0,
 * filling a Point. A second holder field parses the output of the "wm size" shell command and
 * falls back to getInitialDisplaySize on any failure. Both values are computed during the same
 * class initialization, on the first windowManager call.
 */
package com.cylara.utils;

import android.graphics.Point;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

abstract public class WindowManagerHelper {
    private static abstract class WindowManagerHolder {
        /**
         * Declared before displaySize, so it is already set when displaySize's fallback reads
         * windowManager during the same initialization.
         */
        private static final Object windowManagerService = createWindowManager();

        private static Object createWindowManager() {
            try {
                Class<?> iWindowManagerStub = ReflectionUtils.loadClass("android.view.IWindowManager$Stub");
                Class<?> iServiceManager = ReflectionUtils.loadClass("android.os.ServiceManager");
                IBinder windowBind = (IBinder) ReflectionUtils.invokeStatic(iServiceManager, "checkService", "window");
                return ReflectionUtils.invokeStatic(iWindowManagerStub, "asInterface", windowBind);
            } catch (Throwable e) {
                // A lookup failure leaves the service null, so each getter then fails, logs and
                // returns null.
                Log.error("IWindowManager", e.toString());
                return null;
            }
        }

        private static Point queryDisplaySizeFromShell() {
            Process process = null;
            BufferedReader reader = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"wm", "size"});
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                // Example: the line "Physical size: 1080x1920" gives " 1080x1920", then
                // Point(1080, 1920). Only the first line is read; a null line throws and takes the
                // fallback.
                String line = reader.readLine().split(":")[1];
                String[] vec = line.split("x");
                return new Point(Integer.valueOf(vec[0].trim()), Integer.valueOf(vec[1].trim()));
            } catch (Exception e) {
                // fall back to the window manager service
                Point point = getInitialDisplaySize();
                return point;
            } finally {
                if (process != null)
                    process.destroy();
                IoUtils.closeQuietly(reader);
            }
        }

        private static final Point displaySize = queryDisplaySizeFromShell();
    }

    public static Object windowManager() {
        return WindowManagerHolder.windowManagerService;
    }

    public static Point getInitialDisplaySize() {
        try {
            Point outSize = new Point();
            // The 0 is boxed to Integer and matches an int parameter through ReflectionUtils'
            // wrapper rule; the service fills outSize in place.
            ReflectionUtils.invokeInstance(windowManager(), "getInitialDisplaySize", 0, outSize);
            return outSize;
        } catch (Throwable e) {
            Log.error("IWindowManager", e.toString());
            return null;
        }
    }

    public static Point getBaseDisplaySize() {
        try {
            Point outSize = new Point();
            ReflectionUtils.invokeInstance(windowManager(), "getBaseDisplaySize", 0, outSize);
            return outSize;
        } catch (Throwable e) {
            Log.error("IWindowManager", e.toString());
            return null;
        }
    }
}

/*
 * Reads the default display's real size, rotation and physical diagonal, and compares two sizes
 * while ignoring orientation.
 */
package app.fold;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public abstract class DisplayUtils {

    public static class DisplayInfo {
        public Point size = new Point(0, 0);
        public int rotation;   // Current display rotation
    }

    public static DisplayInfo getDisplayInfo(Context context) {
        DisplayInfo info = new DisplayInfo();

        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the result keeps its 0x0 size and rotation 0.
        if (manager == null)
            return info;

        Display display = manager.getDefaultDisplay();
        display.getRealSize(info.size);
        info.rotation = manager.getDefaultDisplay().getRotation();

        return info;
    }

    public static double getDiagonalInches(Context context) {
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null)
            return 0;

        //Used DisplayMetrics object to get screen dimension details.
        DisplayMetrics metrics = new DisplayMetrics();

        Display display = manager.getDefaultDisplay();
        // The diagonal uses these metrics rather than getRealSize, and xdpi and ydpi are floats,
        // so the divisions keep their fractions.
        display.getMetrics(metrics);

        // Pixels over dots per inch give inches per side: 1080 px at 400 dpi is 2.7 in and 2400 px
        // at 400 dpi is 6.0 in, so the diagonal is sqrt(7.29 + 36), about 6.58 in.
        double diagonalInches = Math.sqrt(
                Math.pow(metrics.widthPixels / metrics.xdpi, 2) +
                        Math.pow(metrics.heightPixels / metrics.ydpi, 2));

        return diagonalInches;
    }

    /**
     * Sizes match as given or with width and height swapped, so 1080x2400 against 2400x1080 is no
     * change, but against 2200x2480 it is.
     */
    public static boolean isDifferentSize(DisplayInfo curDispInfo, DisplayInfo lastDispInfo) {
        if (curDispInfo.size.equals(lastDispInfo.size.x, lastDispInfo.size.y))
            return false;

        if (curDispInfo.size.equals(lastDispInfo.size.y, lastDispInfo.size.x))
            return false;

        return true;
    }
}

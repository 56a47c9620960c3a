package app.notch.device;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import app.notch.NotchScreen;

/**
 * Platform cutout API (API 28+): lets the window lay out into the cutout on the short edges, so
 * NotchManager.adaptInsets can place the content by the safe insets.
 */
public class DefaultNotchScreen implements NotchScreen {

    @Override
    public void applyNotch(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
    }
}

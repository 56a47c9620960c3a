/*
 * Sets a vendor window flag through reflection. It builds a LayoutParamsEx from the window's
 * current attributes, calls its addHwFlags method with one flag, and then re-submits the decor
 * view's layout. If the vendor class or method cannot be found, the error is only logged.
 */
package app.notch.device;

import android.app.Activity;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

import app.notch.NotchScreen;

import com.cylara.utils.Log;

public class HuaweiNotchScreen implements NotchScreen {

    @Override
    public void applyNotch(Activity activity) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            Class LayoutParams = Class.forName("com.huawei.android.view.LayoutParamsEx");
            // The wrapper is built from the same attributes object that getAttributes returned, so
            // addHwFlags works on the window's live parameters.
            Object layoutParamsEx = LayoutParams.getConstructor(WindowManager.LayoutParams.class).newInstance(lp);
            // 通过华为扩展参数给窗口添加标志
            Method method = LayoutParams.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsEx, 0x00010000);
            ViewManager windowManager = (ViewManager) window.getWindowManager();
            // Re-submits the decor view's layout params so the window is laid out again after the
            // flag is added.
            windowManager.updateViewLayout(window.getDecorView(), window.getDecorView().getLayoutParams());
        } catch (Throwable e) {
            Log.error("HuaweiNotchScreen", e.toString());
        }
    }
}

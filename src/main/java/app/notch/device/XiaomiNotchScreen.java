/*
 * Calls Window.addExtraFlags through reflection with three flag bits OR-ed together. If the method
 * is missing or the call fails, the exception is logged and the window stays unchanged.
 */
package app.notch.device;

import android.app.Activity;
import android.view.Window;

import java.lang.reflect.Method;

import app.notch.NotchScreen;

import com.cylara.utils.Log;

public class XiaomiNotchScreen implements NotchScreen {

    @Override
    public void applyNotch(Activity activity) {
        try {
            // 通过反射调用 Window.addExtraFlags 设置扩展标志
            Method extraFlagField = Window.class.getMethod("addExtraFlags", int.class);
            extraFlagField.invoke(activity.getWindow(), 0x00000100 | 0x00000200 | 0x00000400);
        } catch (Exception e) {
            Log.error("XiaoMiNotchScreen", e.toString());
        }
    }
}

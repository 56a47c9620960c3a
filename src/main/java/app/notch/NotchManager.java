/*
 * Chooses one NotchScreen implementation for the device and applies it to activities as a
 * process-wide singleton. createImpl runs once, when the singleton is built, and stores its result
 * in impl. apply passes each activity to that implementation, or does nothing when none was
 * chosen. adaptInsets works on its own: on API 28 and above it turns the display cutout's safe
 * insets into margins or padding on a view, one time only.
 */
package app.notch;

import app.notch.device.BlankNotchScreen;
import app.notch.device.DefaultNotchScreen;
import app.notch.device.EmptyNotchScreen;
import app.notch.device.HuaweiNotchScreen;
import app.notch.device.XiaomiNotchScreen;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.telribex.client.utils.RomUtils;

public class NotchManager {
    /**
     * Set once at construction and never reassigned; it may be null, and apply checks for that.
     */
    private final NotchScreen impl = createImpl();

    private NotchManager() {
    }

    /**
     * The instance is created when Holder is first initialized, which is the first call to
     * getInstance. JVM class initialization makes that creation happen only once, even across
     * threads.
     */
    private static abstract class Holder {
        private static NotchManager instance = new NotchManager();
    }

    public static NotchManager getInstance() {
        return Holder.instance;
    }

    /**
     * The checks run in order and the first match wins. Below API 26 (O) the result is always
     * null. From API 28 up, a device that matches no RomUtils check gets DefaultNotchScreen. On
     * API 26–27, a device with no match gets null, so apply does nothing.
     */
    private NotchScreen createImpl() {
        NotchScreen impl = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (RomUtils.isHuawei()) {
                impl = new HuaweiNotchScreen();
            }
            else if (RomUtils.isXiaomi()) {
                impl = new XiaomiNotchScreen();
            }
            else if (RomUtils.skipsNotchAdaptation()) {
                impl = new BlankNotchScreen();
            }
            else if (RomUtils.usesHuaweiNotchApi()) {
                impl = new HuaweiNotchScreen();
            }
            else if (RomUtils.usesHuaweiNotchApi()) {
                impl = new EmptyNotchScreen();
            }
            else if (Build.VERSION.SDK_INT >= 28) {
                impl = new DefaultNotchScreen();
            }
        }
        return impl;
    }

    /**
     * Safe to call any number of times; each call re-applies the chosen implementation to the
     * given activity.
     */
    public void apply(Activity activity) {
        if (this.impl != null) {
            this.impl.applyNotch(activity);
        }
    }

    /**
     * Below API 28 no listener is installed, and the view keeps its current margins and padding.
     */
    public void adaptInsets(final View target) {
        if (Build.VERSION.SDK_INT >= 28) {
            target.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout != null) {
                        int top = displayCutout.getSafeInsetTop();
                        int bottom = displayCutout.getSafeInsetBottom();
                        int left = displayCutout.getSafeInsetLeft();
                        int right = displayCutout.getSafeInsetRight();

                        ViewGroup.LayoutParams lp = v.getLayoutParams();
                        // Margins are used when the view's layout params support them; otherwise
                        // the same four insets become padding on target. For example, a 0/80/0/0
                        // cutout inset gives a top margin of 80 px.
                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
                        } else {
                            target.setPadding(left, top, right, bottom);
                        }
                    }
                    // The listener removes itself after the first dispatch, so later inset changes
                    // are not applied again.
                    target.setOnApplyWindowInsetsListener(null);

                    // Returns the insets with the cutout part consumed, so descendants do not
                    // apply the cutout offset a second time.
                    return insets.consumeDisplayCutout();
                }
            });
        }
    }
}

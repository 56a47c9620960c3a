/*
 * Notch handler whose applyNotch does nothing and leaves the window unchanged.
 */
package app.notch.device;

import android.app.Activity;

import app.notch.NotchScreen;

public class EmptyNotchScreen implements NotchScreen {

    @Override
    public void applyNotch(Activity activity) {

    }
}

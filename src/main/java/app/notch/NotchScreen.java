package app.notch;

import android.app.Activity;

/**
 * Each implementation adjusts an activity's window for one kind of ROM.
 */
public interface NotchScreen {

    /**
     * 给当前 Activity 设置 Notch
     */
    void applyNotch(Activity activity);
}

/*
 * Callbacks through which the presenter pushes mute, signal, control, orientation and visibility
 * updates to a panel that also handles clicks.
 */
package com.telribex.client.widget;

import android.view.View;

interface ControlViewListener extends View.OnClickListener {
    void setMuteView(boolean isMute);

    void updateSignal(String status, String ping, boolean isLag);

    void onControlsToggled(boolean controlsShown);

    void onOrientationChange(int orientation);

    void hide();

    void show();
}

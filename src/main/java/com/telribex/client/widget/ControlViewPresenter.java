/*
 * Process-wide hub that passes UI events to every registered control panel view. Callers invoke a
 * dispatch method, and it walks the listener list, skipping null entries and calling the matching
 * ControlViewListener callback on each one. Before it notifies, the status dispatch parses a
 * comma-separated status string into a ping text and a signal value. It keeps the previous signal
 * value as shared state to decide when to flag lag.
 */
package com.telribex.client.widget;

import android.text.TextUtils;

import com.cylara.utils.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ControlViewPresenter {
    /**
     * Holds the registered views; add rejects duplicates and null, so each view is called once per
     * dispatch.
     */
    private List listeners = Collections.synchronizedList(new LinkedList());
    private int lastPercent = 0;

    private ControlViewPresenter() {
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance lazily and only once.
     */
    private static abstract class SingletonHolder {
        private static ControlViewPresenter INSTANCE = new ControlViewPresenter();
    }

    public static ControlViewPresenter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addListener(ControlViewListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(ControlViewListener listener) {
        if (listener == null || !listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
    }

    public void dispatchMute(boolean mute) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ControlViewListener listener = (ControlViewListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.setMuteView(mute);
        }
    }

    public void dispatchStatus(String status) {
        if (TextUtils.isEmpty(status)) {
            return;
        }

        int signal = -1;
        String ping = "";
        boolean isLag = false;

        try {
            // Example: "a, b, ping:40, x:1,2,150" splits on comma-space, so element 2 gives ping
            // "40" and element 3 gives "1,2,150" after the colon, whose third comma field yields
            // signal 150; any missing piece throws into the catch.
            String[] tempArray = status.split(", ");
            ping = tempArray[2].split(":")[1];
            String lagStr = tempArray[3].split(":")[1].split(",")[2];
            signal = Integer.valueOf(lagStr);
        } catch (Exception e) {
            Log.error("ControlViewPresenter", e.toString());
        }
        // Ping and signal both come from the parse above, so a failure on the signal part leaves
        // signal at -1 and ends here even if ping was read.
        if (TextUtils.isEmpty(ping) || signal < 0) {
            return;
        }
        // isLag is true only on the call where the signal rises from below 100 to 100 or more;
        // falling back or staying on either side reports false. lastPercent starts at 0, so a
        // first value of 150 is flagged.
        if (signal < 100 && lastPercent >= 100) {
            isLag = false;
        } else if (signal >= 100 && lastPercent < 100) {
            isLag = true;
        }
        lastPercent = signal;

        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ControlViewListener listener = (ControlViewListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.updateSignal(status, ping, isLag);
        }
    }

    public void dispatchControlsToggled(boolean controlsShown){
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ControlViewListener listener = (ControlViewListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.onControlsToggled(controlsShown);
        }
    }

    public void dispatchOrientation(int orientation){
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ControlViewListener listener = (ControlViewListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.onOrientationChange(orientation);
        }
    }

    public void dispatchHide() {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ControlViewListener listener = (ControlViewListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.hide();
        }
    }

    public void dispatchShow() {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ControlViewListener listener = (ControlViewListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.show();
        }
    }
}

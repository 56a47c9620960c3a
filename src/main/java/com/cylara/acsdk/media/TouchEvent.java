/*
 * Pairs a view with its own copy of a motion event so the event outlives the framework's original;
 * call recycle() once when finished.
 */
package com.cylara.acsdk.media;

import android.view.MotionEvent;
import android.view.View;

public final class TouchEvent {
    public final View view;
    public final MotionEvent event;

    public TouchEvent(View v, MotionEvent e) {
        view = v;
        event = MotionEvent.obtain(e);
    }

    /**
     * The event must not be used after this call.
     */
    public void recycle() { event.recycle(); }
}

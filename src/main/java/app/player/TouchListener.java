package app.player;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gets a copy of each touch on the video view.
 */
public interface TouchListener {
    boolean onTouch(View v, MotionEvent event);
}

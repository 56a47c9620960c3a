/*
 * Drives a DragTouchListener on a 100×100 px view inside a FrameLayout with synthetic touch
 * events, and reads the view's x after each step. One test covers clamping at the right edge,
 * snapping to the nearer side on release, and a click only for a touch that is both short and
 * unmoved.
 */
package com.zallevan.client.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telribex.client.utils.PlayerUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** DragTouchListener on an app's own view. */
@RunWith(RobolectricTestRunner.class)
public class DragTouchListenerTest {

    /**
     * Down time and event time are both the current uptime. The event goes through the view's
     * dispatch, so the touch listener sees it first, and it is recycled afterwards.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void keepsTheViewOnScreenSnapsItToTheNearerSideAndClicksOnlyOnAShortStillTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        root.addView(view, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        view.setOnTouchListener(new DragTouchListener(true));
        int screen = PlayerUtils.getScreenWidth(activity);

        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        // A move far past the screen puts x at screen - 100, so the whole 100 px view stays on
        // screen.
        touch(view, MotionEvent.ACTION_MOVE, 5000, 50);
        assertEquals(screen - 100, view.getX(), 0f);
        // Centre 10 px left of the middle: back to the left side.
        touch(view, MotionEvent.ACTION_MOVE, screen / 2 - 10, 50);
        touch(view, MotionEvent.ACTION_UP, screen / 2 - 10, 50);
        // The snap after release runs on the main looper; idling 300 ms lets it settle before x is
        // read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0f, view.getX(), 0f);
        // Centre 10 px right of it: to the right side.
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, screen / 2 + 10, 50);
        touch(view, MotionEvent.ACTION_UP, screen / 2 + 10, 50);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(screen - 100, view.getX(), 0f);
        // Neither drag counted as a click.
        assertEquals(0, clicks[0]);

        // Screen - 50 is the centre of the view now at the right edge. Holding for 300 ms before
        // release makes the touch too long to click.
        touch(view, MotionEvent.ACTION_DOWN, screen - 50, 50);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_UP, screen - 50, 50);
        assertEquals(0, clicks[0]);
        // An immediate down and up with no move is the one touch that clicks.
        touch(view, MotionEvent.ACTION_DOWN, screen - 50, 50);
        touch(view, MotionEvent.ACTION_UP, screen - 50, 50);
        assertEquals(1, clicks[0]);
    }
}

/*
 * Inflates layout example_cloud_app_views into a Robolectric activity and checks the loading GIF,
 * the spinner, and the menu button with its panel. Time advances only through idleFor, which runs
 * the main-looper tasks due within that span, so animations and the delayed hide move in fixed
 * steps. Recording captures bitmap and arc draws, so two draws of the same views can be compared.
 * Tests touch or tap the button, then read the x, y, visibility and width of the control and the
 * panel.
 */
package com.zallevan.client.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cylara.acsdk.android.R;
import com.cylara.utils.BSLog;
import com.telribex.client.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import spinner.SpinnerDrawable;

/** The loading view and the menu button as an app places them: layout example_cloud_app_views. */
@RunWith(RobolectricTestRunner.class)
public class CloudAppViewsTest {
    private Activity activity;
    private ControlLayout control;
    private View button;
    private View panel;

    @Before
    public void setUp() {
        BSLog.ensureInstalled();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.example_cloud_app_views);
        // Runs the pending layout pass so sizes and positions are set before tests read them.
        idleFor(0);
        control = activity.findViewById(R.id.example_control);
        button = activity.findViewById(R.id.menu_control);
        panel = activity.findViewById(R.id.anchor_container);
    }

    private static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Expected sizes go through PlayerUtils.dpToPx, so they follow the emulated screen density.
     */
    private int dp(int dp) {
        return PlayerUtils.dpToPx(activity, dp);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Presses and releases at (10,10) in the view's own coordinates, then runs the main-looper
     * tasks already due so the click's effects are in place.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        idleFor(0);
    }

    /** Keeps what a view draws: GIF frames as bitmaps, spinner arcs as "start,sweep". */
    private static final class Recording extends Canvas {
        /**
         * One list for all views, in the order they were passed, so index 0 comes from the first
         * view.
         */
        final List<Object> drawn = new ArrayList<>();

        Recording(View... views) {
            // A 1×1 bitmap is enough because the overrides record the calls instead of drawing.
            // Only this drawBitmap overload and drawArc with a RectF are recorded.
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            for (View view : views) {
                view.draw(this);
            }
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            drawn.add(bitmap);
        }

        @Override
        public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
            // Kept as a string so two recordings compare with equals.
            drawn.add(start + "," + sweep);
        }
    }

    @Test
    public void loadingViewPlaysItsAnimationAndTurnsItsSpinner() {
        GifView animation = activity.findViewById(R.id.player_loading_animation);
        ImageView spinner = activity.findViewById(R.id.loading_image);
        assertTrue(spinner.getDrawable() instanceof SpinnerDrawable);
        // The 160 px GIF is shrunk to fit its 120 dp bound.
        assertEquals(dp(120), animation.getWidth());

        // Clears the flag first so wasInvalidated reflects only the draw and the 250 ms that
        // follow.
        shadowOf(animation).clearWasInvalidated();
        Recording first = new Recording(animation, spinner);
        idleFor(250);
        // An unpaused GIF asks for its next frame.
        assertTrue(shadowOf(animation).wasInvalidated());
        Recording later = new Recording(animation, spinner);

        // Exactly one bitmap from the GIF and one arc from the spinner.
        assertEquals(2, first.drawn.size());
        assertTrue(first.drawn.get(0) instanceof Bitmap);
        // A different spinner arc 250 ms later shows it turned.
        assertFalse(first.drawn.get(1).equals(later.drawn.get(1)));
    }

    @Test
    public void aPausedGifKeepsItsFrameAtItsOwnSize() {
        // Builds the GIF view from attributes with the raw "loading" GIF and paused set to true.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.gif, "@raw/loading").addAttribute(R.attr.paused, "true").build();
        GifView gif = new GifView(activity, attrs);
        activity.addContentView(gif, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        idleFor(0);
        // With wrap_content and no bound, the GIF keeps its 160 px width.
        assertEquals(160, gif.getWidth());

        shadowOf(gif).clearWasInvalidated();
        Recording drawn = new Recording(gif);
        idleFor(250);
        assertTrue(drawn.drawn.get(0) instanceof Bitmap);
        // Paused, it draws its frame but does not ask for another within 250 ms.
        assertFalse(shadowOf(gif).wasInvalidated());
    }

    @Test
    public void menuButtonOpensAndClosesThePanelThenSlidesOutAndBackIn() {
        tap(button);
        // 300 ms lets the open animation finish.
        idleFor(300);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The open panel is 132 dp wide and sits 20 dp right of the control's x.
        assertEquals(dp(132), panel.getLayoutParams().width);
        assertEquals(control.getX() + dp(20), panel.getX(), 0f);

        tap(button);
        idleFor(300);
        // A second tap closes it.
        assertEquals(View.GONE, panel.getVisibility());

        // Closing arms the hide: 3 s later the button slides 40 dp off the edge.
        idleFor(3300);
        assertEquals(-dp(40), control.getX(), 0f);
        // A tap then only brings it back.
        tap(button);
        idleFor(300);
        // The control comes back to x 0 but the panel stays closed.
        assertEquals(0f, control.getX(), 0f);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aDragMovesTheButtonAndItsPanelAndReleaseReturnsItToTheEdge() {
        float y = control.getY();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // From (10,10) to (110,60) is a move of (100,50); the control follows by the same amount,
        // from x 0 to 100.
        touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        assertEquals(100f, control.getX(), 0f);
        assertEquals(y + 50, control.getY(), 0f);
        // The panel follows the drag vertically, centring a 222 dp span on the control's centre.
        assertEquals(control.getY() + control.getHeight() / 2 - dp(222) / 2, panel.getY(), 0f);

        touch(button, MotionEvent.ACTION_UP, 110, 60);
        idleFor(300);
        assertEquals(View.GONE, panel.getVisibility());
        // Release returns x to the edge but keeps the dragged y.
        assertEquals(0f, control.getX(), 0f);
        assertEquals(y + 50, control.getY(), 0f);
        idleFor(3300);
        assertEquals(-dp(40), control.getX(), 0f);
    }
}

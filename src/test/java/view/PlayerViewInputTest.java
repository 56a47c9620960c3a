/*
 * Drives FilterManager through configureMode, bindVideoView, setUICallback and changeOrientation,
 * and reads what reached the engine from the ShadowAcsInputEx and ShadowAcsPlayer records. Other
 * tests check that AcsInput.TouchSample.toMotionEvent maps a cloud gesture's timestamps onto local
 * uptime and accepts a new down after a cancel. setUp resets logging, the app context, the player
 * feature and both shadows, so each test starts with empty records.
 */
package view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.ShadowAcsInputEx;
import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;

import app.player.TouchListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Touch and key input on the video view that PlayerDaemon binds, and the window size the cloud's
 * display orientation gives the player, in the video modes the player builds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewInputTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own FilterManager.
     */
    private final FilterManager filters = new FilterManager();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BSLog.ensureInstalled();
        AppContext.initialize(context);
        IPlayer.setFeature(0);
        ShadowAcsPlayer.reset();
        ShadowAcsInputEx.reset();
    }

    /**
     * An exact measure and a layout at (0,0) give the view the width and height the player reads.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void touchAndKeysOnTheBoundSurfaceViewReachTheCloudAndTheUiCallback() {
        List<Integer> seen = new ArrayList<>();
        TouchListener ui = (v, e) -> seen.add(e.getAction());
        SurfaceView view = new SurfaceView(context);
        layout(view, 1080, 1920);

        // PlayerDaemon.handlePlayerSetup (mode 101), handleBindView and onRecordEnd(2).
        filters.configureMode(101);
        filters.bindVideoView(view);
        filters.setUICallback(2, ui);
        // obtain takes down time, then event time; the cancel comes 5 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_CANCEL, 10, 20, 0));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

        // A cancelled gesture reaches the cloud as a release.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), ShadowAcsInputEx.touches());
        // The UI callback gets the raw actions, the cancel included.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), seen);
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, ShadowAcsInputEx.keys().get(0).keyCode);

        // Unbound, the view sends nothing more.
        filters.bindVideoView(null);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // Still the two touches from before the unbind.
        assertEquals(2, ShadowAcsInputEx.touches().size());
    }

    @Test
    public void aTouchFromTheCloudIsReplayedOnThisDevicesUptime() {
        AcsInput.TouchSample sample = cloudTouchDown();
        // The sender's down time maps to the current local uptime.
        assertEquals(SystemClock.uptimeMillis(), sample.toMotionEvent().getDownTime());
        sample.action = MotionEvent.ACTION_UP;
        sample.eventTime += 40;
        // 40 ms more in sender time shows up as 40 ms later locally, so the offset is fixed at the
        // down.
        assertEquals(SystemClock.uptimeMillis() + 40, sample.toMotionEvent().getEventTime());
    }

    @Test
    public void aCloudGestureEndedByCancelLetsTheNextTouchDownThrough() {
        AcsInput.TouchSample sample = cloudTouchDown();
        assertNotNull(sample.toMotionEvent());
        sample.action = MotionEvent.ACTION_CANCEL;
        sample.eventTime += 20;
        assertNotNull(sample.toMotionEvent());
        sample.action = MotionEvent.ACTION_DOWN;
        // Chained assignment: event time becomes the start plus 20 plus 100, and down time takes
        // the same value.
        sample.downTime = sample.eventTime += 100;
        assertNotNull("the next gesture's down was refused", sample.toMotionEvent());
    }

    /** A one-finger down from the cloud, at the sender's NTP time, on a fresh input state. */
    private static AcsInput.TouchSample cloudTouchDown() {
        // Clears the input state so earlier gestures do not affect this one.
        AcsInput.reset();
        AcsInput.TouchSample sample = new AcsInput.TouchSample();
        sample.fingerCount = 1;
        sample.action = MotionEvent.ACTION_DOWN;
        sample.downTime = sample.eventTime = 1_700_000_000_000L;
        return sample;
    }

    private static List<String> windowSizes() {
        List<String> out = new ArrayList<>();
        for (Object[] args : ShadowAcsPlayer.calls("nativeSetWndsize")) {
            // Each recorded call's first two arguments, as width x height.
            out.add(args[0] + "x" + args[1]);
        }
        return out;
    }

    @Test
    public void cloudDisplayOrientationSetsThePlayerWindowFromTheTextureView() {
        TextureView view = new TextureView(context);
        layout(view, 1920, 1080);
        filters.configureMode(102);
        filters.bindVideoView(view);
        // Binding alone sets no window size.
        assertTrue(windowSizes().isEmpty());

        // PlayerDaemon event 10: (frameOrientation, orientation | rotation << 8).
        filters.changeOrientation(1, 0x0301);
        filters.changeOrientation(1, 0x0102);
        filters.changeOrientation(1, 0x0002);

        // Three changes give two entries: first the 1920×1080 view's sides swapped, then the
        // view's size as laid out.
        assertArrayEquals(new String[]{"1080x1920", "1920x1080"}, windowSizes().toArray());
    }
}

/*
 * Checks that NotchManager, on a Robolectric device of no listed ROM, lets an activity window lay
 * out into the short-edge cutout area. It also checks that adaptInsets turns the cutout's top safe
 * inset into the view's top margin. apply acts on the window attributes at once. adaptInsets acts
 * only when insets are later dispatched to the view.
 */
package app.notch;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Notch: on a device of no listed ROM, NotchManager takes the platform cutout API. */
@RunWith(RobolectricTestRunner.class)
public class NotchManagerTest {

    @Test
    public void platformHandlerLaysOutIntoCutoutAndInsetsTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotchManager.getInstance().apply(activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        View view = new View(activity);
        // FrameLayout params give the view margins that adaptInsets can set.
        view.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
        NotchManager.getInstance().adaptInsets(view);
        // A cutout with a top safe inset of 80 px and a bounding box 80 px tall at the top edge.
        // The expected top margin equals that 80.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null);
        view.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(80, ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin);
    }
}

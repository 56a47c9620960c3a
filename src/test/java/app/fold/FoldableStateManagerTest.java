/*
 * Checks that FoldableStateManager reports a fold state with the current screen size in dp through
 * the callback given to init, once startMonitor has run. On other devices the reports follow
 * folding features fed to the WindowInfoTracker. On a listed model they follow size changes that
 * handleConfigurationChanged sees. Every report lands in the shared reports list as "state WxH".
 * tearDown stops the singleton's monitor so no listener carries into the next test.
 */
package app.fold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.cylara.utils.BSLog;
import com.telribex.client.foldable.FoldState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Fold state from FoldableStateManager: window layout events, or the screen size on listed models. */
@RunWith(RobolectricTestRunner.class)
public class FoldableStateManagerTest {
    private final List<String> reports = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final WindowInfoTracker tracker = WindowInfoTracker.getOrCreate(context);

    @Before
    public void setUp() {
        BSLog.ensureInstalled();
        // Each test starts from a layout with no display features, so init has no fold event to
        // report.
        tracker.setWindowLayoutInfo(layout());
    }

    @After
    public void tearDown() {
        FoldableStateManager.getInstance().stopMonitor();
    }

    private void init() {
        FoldableStateManager.getInstance().init(context,
                (w, h, rotation, state) -> reports.add(state + " " + w + "x" + h));
        FoldableStateManager.getInstance().startMonitor();
    }

    private static WindowLayoutInfo layout(DisplayFeature... features) {
        List<DisplayFeature> list = new ArrayList<>();
        Collections.addAll(list, features);
        return new WindowLayoutInfo(list);
    }

    private static FoldingFeature fold(FoldingFeature.State state) {
        // A folding feature that answers with the given state.
        return () -> state;
    }

    @Test
    public void windowLayoutEventsReportExpandedAndFolded() {
        RuntimeEnvironment.setQualifiers("w900dp-h1200dp-mdpi");
        init();
        // The featureless layout from setUp gives no report at init, so the first report below
        // comes from a fold event.
        assertTrue(reports.isEmpty());

        tracker.setWindowLayoutInfo(layout(fold(FoldingFeature.State.FLAT)));
        tracker.setWindowLayoutInfo(layout(fold(FoldingFeature.State.HALF_OPENED)));
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-mdpi");
        tracker.setWindowLayoutInfo(layout());
        // The two fold events together give one expanded report at 900x1200, as the exact
        // two-entry list shows. The empty layout after the switch to the smaller size gives folded
        // at 400x800.
        assertEquals(List.of(FoldState.State.FOLD_STATUS_EXPANDED + " 900x1200",
                FoldState.State.FOLD_STATUS_FOLDED + " 400x800"), reports);

        FoldableStateManager.getInstance().stopMonitor();
        tracker.setWindowLayoutInfo(layout(fold(FoldingFeature.State.FLAT)));
        // After stopMonitor, a further FLAT event adds no report.
        assertEquals(2, reports.size());
    }

    @Test
    public void listedModelReportsByScreenDiagonal() {
        // This model name makes the manager judge the fold state from screen size rather than from
        // layout events.
        ShadowBuild.setModel("TET-AN50");
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-mdpi");
        // Here init itself reports folded at the starting 400x800 size, without any layout event.
        init();
        RuntimeEnvironment.setQualifiers("w900dp-h1200dp-mdpi");
        FoldableStateManager.getInstance().handleConfigurationChanged();
        // A rotation alone is no size change.
        RuntimeEnvironment.setQualifiers("w1200dp-h900dp-mdpi");
        // 900x1200 and 1200x900 both have a diagonal of 1500 dp (the square root of 900² + 1200²),
        // so this call must add no report.
        FoldableStateManager.getInstance().handleConfigurationChanged();

        assertEquals(List.of(FoldState.State.FOLD_STATUS_FOLDED + " 400x800",
                FoldState.State.FOLD_STATUS_EXPANDED + " 900x1200"), reports);
    }
}

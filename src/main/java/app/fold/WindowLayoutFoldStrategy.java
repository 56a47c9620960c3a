/*
 * Derives fold state from androidx.window layout updates. start() resets the baseline and
 * registers one listener, and each update then compares the real display size and folding features
 * against the stored state and snapshot. A FLAT folding feature reports EXPANDED. An empty feature
 * list with a size change reports FOLDED, but only right after EXPANDED. HALF_OPENED is logged and
 * not reported.
 */
package app.fold;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.telribex.client.foldable.FoldState;
import com.cylara.utils.Log;

import java.util.List;

class WindowLayoutFoldStrategy extends FoldStrategy {
    /**
     * One listener instance lives as long as the strategy, so the remove in stop() matches the add
     * in start().
     */
    private final FoldWindowListener listener = new FoldWindowListener();
    WindowInfoTrackerCallbackAdapter adapter;

    WindowLayoutFoldStrategy(Context context,
                             FoldableStateManager.FoldStateCallback callback) {
        super(context, callback);
    }

    @Override
    protected void start() {
        Log.info("WindowLayoutTracker","Start fold monitor");
        super.start();

        WindowInfoTrackerCallbackAdapter wrapper = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(context));
        adapter = wrapper;
        // Runnable::run delivers each update on whichever thread the adapter dispatches it from,
        // with no hop to another executor.
        wrapper.addWindowLayoutInfoListener(context, Runnable::run, listener);
    }

    @Override
    protected void stop() {
        Log.info("WindowLayoutTracker","Stop fold monitor");
        super.stop();

        // Null only if stop() runs before any start(), and the adapter is kept afterwards, so a
        // second stop repeats the removal.
        WindowInfoTrackerCallbackAdapter stoppable = adapter;
        if (stoppable != null) {
            stoppable.removeWindowLayoutInfoListener(listener);
        }
    }

    class FoldWindowListener implements Consumer<WindowLayoutInfo> {

        @Override
        public void accept(@NonNull WindowLayoutInfo windowLayoutInfo) {
            onWindowLayoutChanged(windowLayoutInfo);
        }

        public void onWindowLayoutChanged(@NonNull WindowLayoutInfo newLayoutInfo) {
            List<DisplayFeature> features = newLayoutInfo.getDisplayFeatures();

            if (context == null) {
                Log.error("WindowLayoutTracker", "Failed to accept, context is null");
                return;
            }

            DisplayUtils.DisplayInfo curDisplayInfo = DisplayUtils.getDisplayInfo(context);
            Log.info("WindowLayoutTracker", "Real size ["
                    + curDisplayInfo.size.x + " " + curDisplayInfo.size.y
                    + "], rot: " + curDisplayInfo.rotation + " display size: " + features.size());

            FoldState.State newState = FoldState.State.UNKNOWN;
            if (features.isEmpty()) {
                // Size comparison ignores orientation, so rotating while folded does nothing, and
                // a size change seen while the state is anything but EXPANDED leaves state and
                // snapshot alone.
                if (DisplayUtils.isDifferentSize(curDisplayInfo, lastInfo)) {
                    if (state == FoldState.State.FOLD_STATUS_EXPANDED) {
                        newState = FoldState.State.FOLD_STATUS_FOLDED;
                        Log.info("WindowLayoutTracker", "State: [" + state + "->" + newState + "], size: ["
                                + curDisplayInfo.size.x + " " + curDisplayInfo.size.y + "]");
                        callback.onStateChanged(curDisplayInfo.size.x,
                                curDisplayInfo.size.y, curDisplayInfo.rotation, newState);
                        state = newState;
                        lastInfo = curDisplayInfo;
                        // Returning here skips the feature loop, which has nothing to scan anyway.
                        return;
                    }
                }
            }

            for (DisplayFeature displayFeature : features) {
                if (displayFeature instanceof FoldingFeature) {
                    FoldingFeature foldFeature = (FoldingFeature)displayFeature;
                    if (foldFeature.getState() == FoldingFeature.State.HALF_OPENED) {
                        newState = FoldState.State.FOLD_STATUS_HALF_FOLDED;
                        Log.info("WindowLayoutTracker", "Intermediate state: [" + newState + "]");
                        // Only the local value changes, and state, snapshot and callback are
                        // untouched, so the next empty-list update still compares against the last
                        // FLAT size.
                        continue;
                    }

                    if (foldFeature.getState() == FoldingFeature.State.FLAT) {
                        newState = FoldState.State.FOLD_STATUS_EXPANDED;
                        Log.info("WindowLayoutTracker", "State: [" + state + " "+ newState + "], size: ["
                                + curDisplayInfo.size.x + " " + curDisplayInfo.size.y + "]");
                        // Reported on every FLAT update, even when the state is already EXPANDED.
                        // Example: FLAT at 2200x2480 reports EXPANDED, and folding then gives no
                        // features at 1080x2400, which differs, so FOLDED is reported.
                        callback.onStateChanged(curDisplayInfo.size.x,
                                curDisplayInfo.size.y, curDisplayInfo.rotation, newState);
                        state = newState;
                        lastInfo = curDisplayInfo;
                    }
                }
            }
        }
    }
}

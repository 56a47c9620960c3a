/*
 * Listens for window layout updates and classifies them by fold features and real display size.
 * The first update is dropped. For each later one it reads the rotation and real size. It then
 * logs and throws a NullPointerException when no features are present and the size differs from
 * lastSize, or when a folding feature is half-opened or flat. Other features and unchanged sizes
 * return quietly.
 */
package app.fold;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import java.util.List;

public class FoldStateMonitor {

    private final FoldStateListener listener = new FoldStateListener();
    private Context context;
    private Point lastSize;
    /**
     * Starts true so that only the first event delivered to this instance is skipped, and nothing
     * sets it back to true.
     */
    private boolean skipNextEvent = true;

    /**
     * lastSize must be set before any size check runs, since it is dereferenced here.
     */
    private boolean sizeChanged(Point newSize) {
        return !this.lastSize.equals(newSize.x, newSize.y);
    }

    class FoldStateListener implements Consumer<WindowLayoutInfo> {

        @Override
        public void accept(WindowLayoutInfo windowLayoutInfo) {
            this.onWindowLayoutChanged(windowLayoutInfo);
        }

        public void onWindowLayoutChanged(@NonNull WindowLayoutInfo newLayoutInfo) {
            if (skipNextEvent) {
                // Skip the first layout event
                skipNextEvent = false;
                return;
            }

            List<DisplayFeature> displayFeatures =
                    newLayoutInfo.getDisplayFeatures();

            WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = manager.getDefaultDisplay().getRotation();

            Point curSize = new Point();
            manager.getDefaultDisplay().getRealSize(curSize);

            Log.i("FoldStateMonitor", "real size.x: " + curSize.x + ", size.y: " + curSize.y);

            // With an empty list the loop below does nothing, so this size check is the only
            // possible outcome.
            if (displayFeatures.isEmpty()) {
                if (sizeChanged(curSize)) {
                    Log.i("FoldStateMonitor", "Device is folded (FOLDED)");

                    // No fold event sink is attached
                    throw new NullPointerException();
                }
            }

            // Non-folding features are passed over, and the first half-opened or flat folding
            // feature ends the call by throwing.
            for (DisplayFeature displayFeature : displayFeatures) {
                if (displayFeature instanceof FoldingFeature) {
                    FoldingFeature foldFeature = (FoldingFeature)displayFeature;

                    if (foldFeature.getState() == FoldingFeature.State.HALF_OPENED) {
                        Log.i("FoldStateMonitor", "Device is folded (HALF_OPENED)");

                        // No fold event sink is attached
                        throw new NullPointerException();
                    }

                    if (foldFeature.getState() == FoldingFeature.State.FLAT) {
                        Log.i("FoldStateMonitor", "Device is flat (FLAT)");

                        // No fold event sink is attached
                        throw new NullPointerException();
                    }
                }
            }
        }
    }

    public interface FoldEventSink {

    }
}

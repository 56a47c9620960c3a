// Stand-in for androidx.window's WindowInfoTrackerCallbackAdapter (library not served): callback
// access to a WindowInfoTracker's layout changes.
package androidx.window.java.layout;

import android.content.Context;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.concurrent.Executor;

public class WindowInfoTrackerCallbackAdapter {
    private final WindowInfoTracker tracker;

    public WindowInfoTrackerCallbackAdapter(WindowInfoTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The context is ignored here; the library tracks that context's window layout.
     */
    public void addWindowLayoutInfoListener(Context context, Executor executor,
                                            Consumer<WindowLayoutInfo> consumer) {
        tracker.addListener(executor, consumer);
    }

    public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer) {
        tracker.removeListener(consumer);
    }
}

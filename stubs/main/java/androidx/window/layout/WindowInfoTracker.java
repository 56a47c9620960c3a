// Stand-in for androidx.window's WindowInfoTracker (library not served): one fold device whose
// layout has no display features until setWindowLayoutInfo gives it some.
package androidx.window.layout;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class WindowInfoTracker {
    private static final WindowInfoTracker instance = new WindowInfoTracker();

    private final Map<Consumer<WindowLayoutInfo>, Executor> listeners = new LinkedHashMap<>();
    private WindowLayoutInfo current = new WindowLayoutInfo(Collections.<DisplayFeature>emptyList());

    private WindowInfoTracker() {
    }

    public static WindowInfoTracker getOrCreate(Context context) {
        return instance;
    }

    /**
     * Sets the device's layout (e.g. a FoldingFeature when the device is opened) and delivers it
     * to every listener.
     */
    public void setWindowLayoutInfo(WindowLayoutInfo info) {
        Map<Consumer<WindowLayoutInfo>, Executor> targets;
        synchronized (this) {
            current = info;
            targets = new LinkedHashMap<>(listeners);
        }
        for (Map.Entry<Consumer<WindowLayoutInfo>, Executor> e : targets.entrySet()) {
            deliver(e.getValue(), e.getKey(), info);
        }
    }

    /** Like the library's flow, a new listener gets the current layout at once. */
    public void addListener(Executor executor, Consumer<WindowLayoutInfo> consumer) {
        WindowLayoutInfo info;
        synchronized (this) {
            listeners.put(consumer, executor);
            info = current;
        }
        deliver(executor, consumer, info);
    }

    public synchronized void removeListener(Consumer<WindowLayoutInfo> consumer) {
        listeners.remove(consumer);
    }

    private static void deliver(Executor executor, Consumer<WindowLayoutInfo> consumer, WindowLayoutInfo info) {
        executor.execute(() -> consumer.accept(info));
    }
}

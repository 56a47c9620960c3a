/*
 * Process-wide singleton that picks one fold strategy at init and forwards start,
 * configuration-change and stop calls to it. Every entry point holds the same lock, so these calls
 * run one at a time and never overlap a strategy swap. Calls made before a successful init log an
 * error and return.
 */
package app.fold;

import android.content.Context;

import com.telribex.client.foldable.FoldState;
import com.cylara.utils.Log;

public class FoldableStateManager {

    public interface FoldStateCallback {
        void onStateChanged(int width, int height, int rotation, FoldState.State state);
    }

    private static final FoldableStateManager instance = new FoldableStateManager();
    private final Object lock = new Object();
    private FoldStrategy strategy;

    private FoldableStateManager() {
    }

    public static FoldableStateManager getInstance() {
        return instance;
    }

    public void init(Context context, FoldStateCallback callback) {
        synchronized (lock) {
            // A null context leaves any earlier strategy in place, and a later init with a context
            // replaces it without stopping the one it held.
            if (context != null) {
                Log.info("FoldableStateManager", "Init context");
                // Listed models get ConfigBasedStrategy and every other model gets
                // WindowLayoutFoldStrategy.
                strategy = !DeviceModelUtils.isFoldableDevice()
                        ? new WindowLayoutFoldStrategy(context, callback)
                        : new ConfigBasedStrategy(context, callback);
            }
        }
    }

    public void startMonitor() {
        synchronized (lock) {
            Log.info("FoldableStateManager", "Start fold monitor");

            // The strategy's methods run while the lock is held, so a callback they fire
            // synchronously also runs under it.
            FoldStrategy monitor = strategy;
            if (monitor == null) {
                Log.error("FoldableStateManager", "Failed to start, fold strategy is null");
                return;
            }

            monitor.start();
        }
    }

    public void handleConfigurationChanged() {
        synchronized (lock) {
            Log.info("FoldableStateManager", "Handle configuration changed");

            FoldStrategy monitor = strategy;
            if (monitor == null) {
                Log.error("FoldableStateManager", "Failed to handle, fold strategy is null");
                return;
            }

            monitor.onConfigChanged();
        }
    }

    public void stopMonitor() {
        synchronized (lock) {
            Log.info("FoldableStateManager", "Stop fold monitor");

            FoldStrategy monitor = strategy;
            if (monitor == null) {
                Log.error("FoldableStateManager", "Failed to stop, fold strategy is null");
                return;
            }

            monitor.stop();
        }
    }
}

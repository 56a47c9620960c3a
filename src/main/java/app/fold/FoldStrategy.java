/*
 * Base for fold detectors: holds the context, callback, last display snapshot and last reported
 * state, which subclasses read and update.
 */
package app.fold;

import android.content.Context;

import com.telribex.client.foldable.FoldState;

public abstract class FoldStrategy {
    protected Context context;
    DisplayUtils.DisplayInfo lastInfo;
    FoldState.State state;
    protected FoldableStateManager.FoldStateCallback callback;

    FoldStrategy(Context context,
                 FoldableStateManager.FoldStateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * A 0x0 snapshot and UNKNOWN state form the baseline, so a later nonzero size compares as
     * different.
     */
    protected void start() {
        lastInfo = new DisplayUtils.DisplayInfo();
        state = FoldState.State.UNKNOWN;
    }

    protected void onConfigChanged() {
    }

    protected void stop() {
    }
}

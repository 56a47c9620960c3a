package com.telribex.client.foldable;

/**
 * Fold states the app.fold strategies report to FoldableStateManager's callback.
 */
public class FoldState {

    public enum State {
        UNKNOWN,
        FOLD_STATUS_FOLDED,
        FOLD_STATUS_HALF_FOLDED,
        FOLD_STATUS_EXPANDED
    }
}

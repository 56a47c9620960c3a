/*
 * Decides folded or expanded from the physical screen diagonal and reports size changes to the
 * callback. start() lays the 0x0 baseline from FoldStrategy and runs one check at once, and each
 * later configuration change repeats that check against the last recorded size.
 */
package app.fold;

import android.content.Context;

import com.telribex.client.foldable.FoldState;
import com.cylara.utils.Log;

public class ConfigBasedStrategy extends FoldStrategy {

	/**
	 * Strictly greater means expanded, so a diagonal of exactly 7.0 inches reads as folded.
	 */
	private static double foldThresholdInches = 7.0;

	ConfigBasedStrategy(Context context,
						FoldableStateManager.FoldStateCallback callback) {
		super(context, callback);
	}

	@Override
	protected void start() {
		Log.info("ConfigBasedStrategy","Start fold monitor");
		super.start();

		onConfigChanged();
	}

	@Override
	protected void onConfigChanged() {
		Log.info("ConfigBasedStrategy","handleConfigurationChanged");

		if (context == null) {
			Log.error("ConfigBasedStrategy", "Failed to accept, context is null");
			return;
		}
		// A configuration change before start (no baseline yet) is ignored.
		if (lastInfo == null) {
			Log.error("ConfigBasedStrategy", "Failed to accept, monitor not started");
			return;
		}

		DisplayUtils.DisplayInfo curDisplayInfo = DisplayUtils.getDisplayInfo(context);
		FoldState.State newState = FoldState.State.FOLD_STATUS_FOLDED;
		double inches = DisplayUtils.getDiagonalInches(context);
		Log.info("ConfigBasedStrategy", "Inches: " + inches);

		if (inches > foldThresholdInches) {
			newState = FoldState.State.FOLD_STATUS_EXPANDED;
		}

		// Rotating so width and height swap does not count as a change, while the 0x0 baseline
		// makes the first check fire whenever the real size is nonzero.
		if (DisplayUtils.isDifferentSize(curDisplayInfo, lastInfo)) {
			callback.onStateChanged(curDisplayInfo.size.x,
					curDisplayInfo.size.y, curDisplayInfo.rotation, newState);
		}

		Log.info("ConfigBasedStrategy", "State: [" + state + "->" + newState + "], size: ["
				+ curDisplayInfo.size.x + " " + curDisplayInfo.size.y + "]");
		// State and baseline advance even when no callback fired.
		state = newState;
		lastInfo = curDisplayInfo;
	}

	@Override
	protected void stop() {
		Log.info("ConfigBasedStrategy","Stop fold monitor");
		super.stop();
	}
}

/*
 * Tells whether the device model is on a fixed list, which selects the configuration-based fold
 * strategy.
 */
package app.fold;

import android.os.Build;

import com.cylara.utils.Log;

public abstract class DeviceModelUtils {

    // Models handled by the configuration-based strategy
    private static final String[] foldableModels = new String[] {
            "TET-AN50"
    };

    public static boolean isFoldableDevice() {
        String modelName = Build.MODEL;
        if (modelName == null) {
            return false;
        }

        // Ignore surrounding whitespace in the model name
        modelName = modelName.trim();
        Log.info("DeviceUtils", "Model name: " + modelName);

        // The whole trimmed name must match, ignoring case only, so a model that merely contains a
        // listed name does not match.
        for (String name : foldableModels) {
            if (modelName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}

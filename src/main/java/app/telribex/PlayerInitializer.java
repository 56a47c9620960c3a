/*
 * Runs the player SDK's one-time process setup. It registers the context, sets the trace and
 * feature options, and prepares a "qcom" working directory whose canonical path goes to
 * PlayerCore.init before PlayerUtils.initPlayer runs. The resolved path is kept for
 * getPngFilePath, and media and the player core are left disabled at the end.
 */
package app.telribex;

import android.content.Context;
import android.util.Log;

import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.media.MediaSettings;
import com.cylara.utils.AppContext;

import core.PlayerCore;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PlayerInitializer {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static String pngFilePath = "";

    /**
     * Returns an empty string until initialize has resolved the directory.
     */
    public static synchronized String getPngFilePath() {
        return pngFilePath;
    }

    public static void initialize(Context context, boolean isUseTrace) {
        if(initialized.get()) {
            Log.d("PlayerInitializer", "already initialize, no handle");
            return ;
        }
        // The flag is set before the setup steps, so later calls return early even when this call
        // throws below.
        initialized.set(true);
        AppContext.initialize(context);

        PlayerCore.setUseTrace(isUseTrace);
        IPlayer.setFeature(0);

        // getExternalFilesDir returns null when shared storage is unavailable, so the app-internal
        // files directory is used instead.
        File qcomDir = context.getExternalFilesDir("qcom");
        if (qcomDir == null) {
            Log.w("PlayerInitializer", "External storage unavailable, fallback to internal storage");
            qcomDir = new File(context.getFilesDir(), "qcom");
        }
        if (!qcomDir.exists()) {
            boolean mkdirsResult = qcomDir.mkdirs();
            if (!mkdirsResult) {
                Log.w("PlayerInitializer", "Failed to create directory: " + qcomDir);
            }
        }
        try {
            pngFilePath = qcomDir.getCanonicalPath();
            Log.d("PlayerInitializer", "initialize, pngFilePath=" + pngFilePath);
            PlayerCore.init(context, pngFilePath);
        } catch (IOException e) {
            Log.w("PlayerInitializer", "Failed to resolve canonical path, fallback to absolute path", e);
            // If the path cannot be resolved, initialization ends with an unchecked exception, so
            // PlayerCore.init and the later steps do not run.
            throw new IllegalStateException("Failed to resolve canonical path for qcom dir", e);
        }
        PlayerUtils.initPlayer();

        MediaSettings.setEnabled(false);
        PlayerCore.getInstance().setEnabled(false);
    }

}

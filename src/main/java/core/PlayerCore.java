package core;

import android.content.Context;
import android.os.Build;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;
import com.telribex.client.api.TelriBexClient;

/**
 * Engine bootstrap. The first use of this class loads the native player libraries and registers
 * the JNI classes, so it must come before any native player is created (IPlayer.setFeature).
 * init then gives the native side the SDK version, the user agent and its working directory.
 */
public final class PlayerCore {
    private static final PlayerCore instance = new PlayerCore();
    private static volatile boolean useTrace = false;
    private volatile boolean enabled = true;

    static {
        // Log has no logger before TelriBexClient.init installs one, and the loading below logs.
        BSLog.ensureInstalled();
        JniNative.loadLibraries(AppContext.getContext());
        JniNative.initNatives();
    }

    private PlayerCore() {
    }

    /**
     * Writes the native "rootpath" that AcsConfig.getRootPath reads.
     */
    private static final class RootPath extends AcsConfig {
        static void set(String path) {
            nativeWriteString(0, "rootpath", path);
        }
    }

    public static PlayerCore getInstance() {
        return instance;
    }

    /**
     * true: debug-level logs (Java and native), false: info level.
     */
    public static void setUseTrace(boolean trace) {
        useTrace = trace;
        instance.applyLogLevel();
    }

    public static void init(Context context, String rootPath) {
        String agent = "Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL
                + "; " + context.getPackageName();
        JniNative.nativeInit(TelriBexClient.version(), agent);
        RootPath.set(rootPath);
    }

    /**
     * Native engine logging: enabled follows the trace level, disabled keeps only errors.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        applyLogLevel();
    }

    private void applyLogLevel() {
        int level = useTrace ? 3 : 4;
        BSLog.setLevel(level, enabled ? level : 6);
    }
}

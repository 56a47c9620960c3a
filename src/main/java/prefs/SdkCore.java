/*
 * Static helpers that all go through AppContext.getContext(). Each preference call opens the
 * private "acsdk_prefs" file again, the service getters cast getSystemService results, and
 * permission checks and requests are passed to PermissionHelper. One PerfSettings instance is
 * created with the class, and both perfFlags and getPerfFlags return it, so flags written by
 * PerfSettings.applyPerfFlags are seen by every caller.
 */
package prefs;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.utils.AppContext;
import com.telribex.client.api.TelriBexClient;

/**
 * SDK-wide access to the application context: the SDK's preferences, system services,
 * permissions and the performance flags.
 */
public abstract class SdkCore {
    private static final String PREFS_NAME = "acsdk_prefs";
    private static final PerfSettings perfSettings = new PerfSettings();

    public static SharedPreferences getPreferences() {
        // Needs AppContext to hold a context before the first call.
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntPref(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void putIntPref(String key, int value) {
        // commit writes synchronously, so the value is stored when this returns, at the cost of
        // blocking the calling thread.
        getPreferences().edit().putInt(key, value).commit();
    }

    public static PerfSettings perfFlags() {
        return perfSettings;
    }

    public static PerfSettings getPerfFlags() {
        return perfSettings;
    }

    public static boolean hasPermissions(String[] permissions) {
        return PermissionHelper.hasPermissions(AppContext.getContext(), permissions);
    }

    /**
     * What a microphone or camera upload asks for.
     */
    public static String[] getMediaPermissions() {
        // A new array on each call, so a caller can change it without affecting others.
        return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    }

    public static void requestStoragePermissions(PermissionCallback callback) {
        // Both storage permissions go in one request, and the result is reported to the callback.
        PermissionHelper.requestPermissions(AppContext.getContext(), callback,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) AppContext.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getSdkVersion() {
        return TelriBexClient.version();
    }
}

/*
 * Checks runtime permissions and, when some are missing, hands the request to PermissionActivity.
 * requestPermissionsWithTip answers at once when the permissions are already held or the platform
 * is older than Android M. Otherwise it stores the callback in a static map under a unique key and
 * starts the activity with the key, permissions and tip settings as extras. The activity later
 * removes the callback with takeCallback and calls it once. Static helpers check granted state,
 * inspect request results and open the app details settings screen.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

import com.cylara.utils.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PermissionHelper {
    /**
     * Raw map from request key string to PermissionCallback; entries are added by
     * requestPermissionsWithTip and removed only by takeCallback.
     */
    private static final Map pendingCallbacks = new HashMap();

    /** Sequence that keeps request keys distinct within the same millisecond. */
    private static final AtomicInteger requestSeq = new AtomicInteger();

    public static class TipInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        String title;
        String cancel;
        String ensure;
        String content;

        public TipInfo(String title, String content, String cancel, String ensure) {
            this.title = title;
            this.cancel = cancel;
            this.ensure = ensure;
            this.content = content;
        }
    }

    /**
     * Shows the tip on denial and passes a null tip, so the activity uses its default texts.
     */
    public static void requestPermissions(Context context, PermissionCallback callback, String... permissions) {
        requestPermissionsWithTip(context, callback, permissions, true, null);
    }

    public static void requestPermissionsWithTip(Context context, PermissionCallback callback, String[] permissions, boolean showTip, TipInfo tip) {
        // A null callback makes the call return without checking or requesting anything.
        if (null == callback) {
            return;
        }

        // Held permissions are reported at once without the activity, but an empty array never
        // counts as granted. Before Android M, where permissions cannot be requested at runtime,
        // anything not held is reported as denied.
        if (hasPermissions(context, permissions)) {
            callback.onGranted(permissions);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onDenied(permissions);
        } else {
            // Millisecond timestamp plus sequence as key; PermissionActivity reads it from the
            // "key" extra to find this callback.
            String requestKey = System.currentTimeMillis() + "-" + requestSeq.incrementAndGet();
            pendingCallbacks.put(requestKey, callback);

            Intent intent = new Intent(context, PermissionActivity.class);
            intent.putExtra("key", requestKey);
            intent.putExtra("permission", permissions);
            intent.putExtra("tip", tip);
            intent.putExtra("showTip", showTip);
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty array returns false, so a request with no permissions never counts as granted.
        if (0 == permissions.length) {
            return false;
        }
        int result;
        for (String per : permissions) {
            // PermissionChecker also accounts for app-op state, so a permission can be reported as
            // not granted here even when the plain permission check passes.
            result = PermissionChecker.checkSelfPermission(context, per);
            Log.info("PermissionGrantor", "result = " + result + ", per = " + per);
            if (PermissionChecker.PERMISSION_GRANTED != result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses Context.checkSelfPermission, which needs API 23 or later and does not consult app ops.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty result array, which the platform delivers when a request is interrupted, returns
     * false.
     */
    public static boolean allGranted(int... results) {
        if (0 == results.length) {
            return false;
        }
        for (int result : results) {
            if (PackageManager.PERMISSION_GRANTED != result) {
                return false;
            }
        }
        return true;
    }

    public static void openAppSettings(Context context) {
        // Any exception from starting the settings screen is logged and swallowed.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + context.getPackageName());
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.error("PermissionGrantor", e.toString());
        }
    }

    static PermissionCallback takeCallback(String requestKey) {
        // Removes as it returns, so a second call with the same key, or a key never stored, yields
        // null.
        return (PermissionCallback) pendingCallbacks.remove(requestKey);
    }
}

package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PermissionHelper2 {

    public static boolean hasPermission(final Context context, final String permission) {
        // True only when granted; a denied permission yields false.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

/*
 * Observes the system accelerometer-rotation setting and reports whether auto-rotate is on to an
 * optional listener. After register subscribes this observer to that one setting, each change
 * notification re-reads the setting and passes the result to the listener. refresh pushes the
 * current value without waiting for a change. The registered flag, together with the synchronized
 * register and unregister, keeps the observer subscribed at most once.
 */
package rotation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.cylara.utils.Log;

/**
 * Watches the system auto-rotate setting.
 */
public class RotationObserver extends ContentObserver {
    String tag = "RotationObserver";

    Context context;
    ContentResolver resolver;

    /**
     * May stay null, in which case dispatchStatus only logs the status.
     */
    RotationListener listener = null;
    volatile boolean registered = false;

    public RotationObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    private void dispatchStatus() {
        boolean status = RotationSettings.isAutoRotateEnabled(context);

        Log.info(tag, "status = " + status);
        if (listener != null) {
            listener.onRotationChanged(status);
        }
    }
    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public RotationObserver setListener(RotationListener listener) {
        this.listener = listener;
        return this;
    }
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        dispatchStatus();
    }

    public synchronized void register() {
        if (registered) return;
        registered = true;
        // The false argument limits notifications to this exact setting URI and excludes its
        // descendants.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
    }

    public synchronized void unregister() {
        if (!registered) return;
        registered = false;
        resolver.unregisterContentObserver(this);
    }

    public void refresh() {
        dispatchStatus();
    }

    public interface RotationListener {
        void onRotationChanged(boolean status);
    }

    public static abstract class RotationSettings {
        private static final String TAG = "RotationObserver";
        /**
         * Reads the accelerometer rotation setting:
         * 0 = auto-rotate off
         * 1 = auto-rotate on
         */
        private static int readAutoRotate(Context context) {
            // A missing setting is logged and read as 0, which counts as auto-rotate off.
            int ret = 0;

            try {
                ret = Settings.System.getInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);
            } catch (Settings.SettingNotFoundException e) {
                Log.error(TAG, e.toString());
            }
            return ret;
        }
        /**
         * Only a value of 1 yields true; every other value yields false.
         */
        public static boolean isAutoRotateEnabled(Context context) {
            if (readAutoRotate(context) == 1) {
                return true;
            }
            if (readAutoRotate(context) == 0) {
                return false;
            }
            return false;
        }
    }
}

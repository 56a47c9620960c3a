/*
 * Holds a process-wide flag that setFlag(true) raises and a main-thread task clears 15 seconds
 * later; each call first cancels that task, so repeated true calls restart the window.
 */
package app.telribex;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AutoResetFlag {
    private static final AtomicBoolean enabled = new AtomicBoolean(false);
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable resetTask = () -> enabled.set(false);

    public static void setFlag(boolean flag) {
        handler.removeCallbacks(resetTask);
        enabled.set(flag);
        if(flag) {
            handler.postDelayed(resetTask, 15000);
        }
    }
}

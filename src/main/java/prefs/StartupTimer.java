package prefs;

import android.os.SystemClock;

import com.cylara.utils.Log;

/**
 * Startup latency trace of a session: each mark logs its label with the milliseconds since the
 * session started, e.g. "->join room=152"; finish logs the whole trace once the first frame shows.
 */
public abstract class StartupTimer {
    private static final String TAG = "StartupTimer";
    private static long startTime = -1;
    private static final StringBuilder trace = new StringBuilder();

    /**
     * Starts a new trace; called when a session starts. A mark without a start starts one itself.
     */
    public static synchronized void start() {
        startTime = SystemClock.elapsedRealtime();
        trace.setLength(0);
    }

    public static synchronized void mark(String label) {
        if (startTime < 0) {
            start();
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        trace.append(label).append(elapsed).append(' ');
        Log.info(TAG, label + elapsed);
    }

    /**
     * Logs the trace and ends it; the next mark starts a new one.
     */
    public static synchronized void finish() {
        if (startTime < 0) {
            return;
        }
        Log.info(TAG, "startup: " + trace + "total=" + (SystemClock.elapsedRealtime() - startTime));
        startTime = -1;
        trace.setLength(0);
    }
}

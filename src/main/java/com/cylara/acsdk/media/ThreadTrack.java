/*
 * Runs a track on its own Thread. The thread calls onThreadEnter once, then calls onThreadLoop
 * again and again until mQuit is set or the thread is interrupted, then calls onThreadLeave. The
 * loop never waits on its own, so onThreadLoop must block or sleep, or the thread spins. quit()
 * only sets flags, while release() also waits for the thread to end and clears it, so a later
 * setup() starts a new one.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

import com.cylara.acsdk.core.Clock;
import com.cylara.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ThreadTrack extends BaseTrack implements Runnable {
    /**
     * Per track; set by quit or release and consumed on the track's own thread.
     */
    private final AtomicBoolean pendingInterrupt = new AtomicBoolean(false);

    protected abstract void onThreadEnter();
    protected abstract void onThreadLeave();
    protected abstract void onThreadLoop();

    private Thread mThread;

    public ThreadTrack(String TAG, int mTrackId, MediaProcessor outputFilter) {
        super(TAG, mTrackId, outputFilter);
    }

    @Override
    public void setup(Bundle bundle) {
        super.setup(bundle);
        if (mThread == null) {
            // The thread is named after TAG and runs this object's run().
            mThread = new Thread(this, TAG);
            mThread.start();
        }
    }

    @Override
    public void release() {
        if (mThread != null) {
            try {
                // mQuit is checked only between iterations, so join() returns after the current
                // onThreadLoop call and onThreadLeave have both finished.
                mQuit = true;
                long t = Clock.uptimeMillis();
                Log.info(TAG, mName+"[Thread] quit.");
                pendingInterrupt.set(true);
                mThread.join();
                Log.info(TAG, mName+"[Thread] exit. t="+(Clock.uptimeMillis()-t));
            } catch (Exception ex) {
                Log.error(TAG, ex.toString());
            } finally {
                mThread = null;
            }
        }
    }

    @Override
    public void quit() {
        super.quit();
        if (mThread != null) {
            Log.info(TAG, mName+"[Thread] interrupt.");
            pendingInterrupt.set(true);
        }
    }

    @Override
    public boolean process(Object obj) {
        // The default returns false for every input; subclasses override it to accept data.
        return false;
    }

    public boolean isPendingInterrupt() {
        // getAndSet clears the flag, so one quit or release request is reported only once and a
        // second call returns false.
        return pendingInterrupt.getAndSet(false);
    }

    @Override
    public void run() {
        Log.info(TAG, mName+"[Thread] enter.");
        onThreadEnter();
        while (!mQuit && !Thread.currentThread().isInterrupted()) {
            try {
                // An exception from one iteration is logged and the loop keeps running; only mQuit
                // or an interrupt ends it.
                onThreadLoop();
            } catch (Exception ex) {
                Log.error(TAG, ex.toString());
            }
        }
        onThreadLeave();
        Log.info(TAG, mName+"[Thread] leave.");
        // After teardown, logs a cancellation if quit() or release() raised the flag and it has
        // not been consumed.
        if (isPendingInterrupt()) {
            Log.error(TAG, "Operation canceled by external request");
        }
    }
}

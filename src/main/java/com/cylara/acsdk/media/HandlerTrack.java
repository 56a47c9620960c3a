/*
 * Runs a track's work on a dedicated Android HandlerThread, whose looper delivers messages to this
 * object's Handler.Callback. setup() creates the thread only when none exists: onThreadEnter runs
 * once the looper is prepared, and onThreadLeave runs after the loop ends. release() drops queued
 * messages, quits the looper, waits for the thread to end and clears both references, so a later
 * setup() builds a fresh thread. A message sent through the helper methods replaces any queued
 * message with the same what.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cylara.acsdk.core.Clock;
import com.cylara.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HandlerTrack extends BaseTrack implements Handler.Callback {
    /**
     * Static, so one flag is shared by every HandlerTrack instance rather than one per track;
     * quit() and release() both set it.
     */
    private static final AtomicBoolean interruptPending = new AtomicBoolean(false);

    protected abstract void onThreadEnter();
    protected abstract void onThreadLeave();

    private HandlerThread handlerThread;
    private Handler handler;

    public HandlerTrack(String TAG, int mTrackId, MediaProcessor outputFilter) {
        super(TAG, mTrackId, outputFilter);
    }

    @Override
    public void setup(Bundle bundle) {
        super.setup(bundle);
        // Repeated setup() calls keep the running thread and only reset the flags and the
        // parameters.
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG) {
                @Override
                protected void onLooperPrepared() {
                    // Runs on the new thread after Looper.prepare and before the loop starts, so
                    // no message is handled before it returns.
                    onThreadEnter();
                }

                @Override
                public void run() {
                    Log.info(TAG, mName+"[HandlerThread] enter.");
                    super.run();
                    // Reached only after the looper loop returns, that is after quit() has been
                    // called on the thread.
                    onThreadLeave();
                    Log.info(TAG, mName+"[HandlerThread] leave.");
                }
            };
            handlerThread.start();
            // getLooper() blocks until the new thread has created its looper, so the handler is
            // always bound to that thread's queue.
            handler = new Handler(handlerThread.getLooper(), this);
        }
    }

    @Override
    public void release() {
        if (handlerThread != null) {
            try {
                // mQuit is set before the thread is stopped, so subclass code that checks it can
                // stop early.
                mQuit = true;
                long t = Clock.uptimeMillis();
                Log.info(TAG, mName + "[HandlerThread] quit.");
                handler.removeCallbacksAndMessages(null);
                handlerThread.quit();
                interruptPending.set(true);
                // Waits for run() to return, onThreadLeave included, so subclass teardown is done
                // before release() returns; an interruption here is caught and logged.
                handlerThread.join();
                handler.removeCallbacksAndMessages(null);
                Log.info(TAG, mName + "[HandlerThread] exit. t=" + (Clock.uptimeMillis() - t));
            } catch (Exception ex) {
                Log.error(TAG, ex.toString());
            } finally {
                // The fields are cleared even if stopping failed, so the next setup() always
                // starts a new thread.
                handlerThread = null;
                handler = null;
            }
        }
    }

    @Override
    public void quit() {
        // Unlike release(), this leaves the thread and its looper running and only sets flags.
        super.quit();
        if (handlerThread != null) {
            Log.info(TAG, mName+"[HandlerThread] interrupt.");
            interruptPending.set(true);
        }
    }


    protected final Handler getHandler() {
        return handler;
    }

    protected final boolean hasPendingMessage(int what) {
        // Fields are copied to locals so that a concurrent release() setting them to null cannot
        // fail between the check and the use. The result is false when there is no thread or it
        // has ended.
        Handler h = handler;
        HandlerThread t = handlerThread;
        if (h != null && t != null && t.isAlive()) {
            return h.hasMessages(what);
        }
        return false;
    }

    protected final void sendReplacingMessage(Message msg, long delayMs) {
        Handler h = handler;
        HandlerThread t = handlerThread;
        if (h != null && t != null && t.isAlive()) {
            // Removing queued messages with the same what first leaves only the newest one
            // pending. With no live thread the message is silently not sent.
            h.removeMessages(msg.what);
            h.sendMessageDelayed(msg, delayMs);
        }
    }

    protected final void sendMessage(Message msg) {
        sendReplacingMessage(msg, 0);
    }

    protected final void sendWhatDelayed(int what, long delayMs) {
        sendReplacingMessage(Message.obtain(null, what), delayMs);
    }

    protected final void sendWhat(int what) {
        sendReplacingMessage(Message.obtain(null, what), 0);
    }
}

/*
 * Provides a base Android Service that runs its work on a private HandlerThread and tracks bound
 * peer services. onCreate starts the thread, whose looper calls handleSetupService before handling
 * messages and handleReleaseService after the looper quits; onDestroy quits it and waits up to six
 * seconds. The connection callbacks wrap each peer binder through createInterface, store it by
 * short component name, and post onServiceAttached or onServiceDetached to the handler thread.
 * onBind builds the binder once.
 */
package com.cylara.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract public class ServiceEx extends Service implements ServiceConnection, Handler.Callback {
    private HandlerThread handlerThread = null;
    /**
     * Also names the handler thread, so subclasses must assign it before onCreate runs.
     */
    protected String tag = "ServiceEx";
    protected Handler handler = null;
    protected volatile IBinder binder = null;
    protected final Map connections = new ConcurrentHashMap<String, IInterface>();

    abstract protected IBinder createBinder();
    abstract protected IInterface createInterface(final ComponentName name, IBinder service);

    protected void onServiceAttached(final ComponentName name, final IInterface ii) {
    }
    protected void onServiceDetached(final ComponentName name, final IInterface ii) {
    }

    @Override
    public void onServiceConnected(final ComponentName name, IBinder service) {
        final String key = name.toShortString();
        Log.info(this.tag, "onServiceConnected" + key);
        final IInterface ii = createInterface(name, service);
        // Without a handler, before onCreate or after onDestroy, the connection is neither
        // recorded nor reported.
        if (ii != null && handler != null) {
            connections.put(key, ii);
            // A Message built with a Runnable is run as that callback by the Handler, so the hook
            // runs on the handler thread rather than through handleMessage.
            handler.sendMessage(Message.obtain(null, new Runnable() {
                @Override
                public void run() {
                    onServiceAttached(name, ii);
                }
            }));
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        final String key = name.toShortString();
        Log.info(this.tag, "onServiceDisconnected" + key);
        // Removing first means a name that was never recorded produces no detach callback.
        final IInterface ii = (IInterface) connections.remove(key);
        if (ii != null && handler != null) {
            handler.sendMessage(Message.obtain(null, new Runnable() {
                @Override
                public void run() {
                    onServiceDetached(name, ii);
                }
            }));
        }
    }

    @Override
    public void onCreate() {
        Log.info("ServiceEx", tag + " enter.");
        super.onCreate();
        if (handlerThread == null) {
            handlerThread = new HandlerThread(tag) {
                @Override
                public void run() {
                    // HandlerThread.run prepares the looper, calls onLooperPrepared and loops; it
                    // returns only after quit, so release runs last on this thread.
                    super.run();
                    handleReleaseService();
                }

                @Override
                protected void onLooperPrepared() {
                    handleSetupService();
                }
            };
            handlerThread.start();
            // getLooper blocks until the looper exists. Posted messages are handled only after
            // handleSetupService returns, because the loop starts after onLooperPrepared.
            handler = new Handler(handlerThread.getLooper(), this);
        }
        Log.info("ServiceEx", tag + " leave.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Double-checked locking; binder is volatile, so a thread skipping the lock sees a fully
        // built binder.
        if (binder == null) {
            synchronized (this) {
                if (binder == null)
                    binder = createBinder();
            }
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.info("ServiceEx", tag + " enter.");
        if (handlerThread != null) {
            try {
                // quit discards queued messages, so pending attach or detach hooks never run; join
                // then waits up to 6000 ms for handleReleaseService.
                handlerThread.quit();
                handlerThread.join(6000L);
            } catch (Exception ex) {
                Log.error(tag, ex.toString());
            } finally {
                // Runs even if join is interrupted. connections are cleared without detach
                // callbacks.
                handler.removeCallbacksAndMessages(null);
                connections.clear();
                binder = null;
                handlerThread = null;
                handler = null;
            }
        }
        super.onDestroy();
        Log.info("ServiceEx", tag + " leave.");
    }

    protected void handleSetupService() {
        Log.info(tag, "--> handleSetupService");
    }

    protected void handleReleaseService() {
        Log.info(tag, "--> handleReleaseService");
    }
}

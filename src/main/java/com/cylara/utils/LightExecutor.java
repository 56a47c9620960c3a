/*
 * Lazily creates one shared cached thread pool and hands each submitted Runnable to it under a
 * lock.
 */
package com.cylara.utils;

import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final public class LightExecutor {
    private static abstract class InstanceHolder {
        /**
         * The holder is initialized on the first getInstance call, so the pool is created only
         * when first needed.
         */
        private static LightExecutor INSTANCE = new LightExecutor();
    }
    public static LightExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final ExecutorService executor;
    private final HandlerThread handlerThread;
    private final Object lock = new Object();

    private LightExecutor() {
        // A cached pool starts new threads when none are idle and reuses idle ones.
        this.executor = Executors.newCachedThreadPool();
        this.handlerThread = new HandlerThread("LightService");
    }

    public void execute(Runnable runnable) {
        synchronized (lock) {
            if (executor != null) executor.execute(runnable);
        }
    }
}

/*
 * Dispatches events by runtime type. register records each public one-parameter method of a
 * subscriber that carries @Subscribe, and post passes the event to every recorded method whose
 * parameter type matches it. Calls made off the main thread are queued on the main looper, while
 * calls made on it run at once. Each delivery checks again that its subscription still exists.
 */
package com.telribex.client.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide event bus. register collects the subscriber's @Subscribe methods; post calls
 * each one whose parameter type accepts the event on the main thread (ThreadMode.MainThread).
 */
public class Eventbus {

    private static final String TAG = "Eventbus";

    private static final Eventbus DEFAULT = new Eventbus();

    private final List<Subscription> subscriptions = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Eventbus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        // Dropping earlier entries first keeps a second register of the same object from
        // delivering each event twice.
        unregister(subscriber);
        for (Method method : subscriber.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterTypes().length == 1) {
                subscriptions.add(new Subscription(subscriber, method));
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            // Compares by identity, so a different subscriber that is equal by equals keeps its
            // entries.
            if (subscriptions.get(i).subscriber == subscriber) {
                subscriptions.remove(i);
            }
        }
    }

    public void post(final Object event) {
        // Matches are copied under the lock and invoked outside it, so a handler may register or
        // unregister from inside its own call.
        List<Subscription> targets = new ArrayList<>();
        synchronized (this) {
            for (Subscription s : subscriptions) {
                if (s.method.getParameterTypes()[0].isInstance(event)) {
                    targets.add(s);
                }
            }
        }
        for (final Subscription s : targets) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        s.invoke(event);
                    }
                });
            } else {
                s.invoke(event);
            }
        }
    }

    private final class Subscription {
        final Object subscriber;
        final Method method;

        Subscription(Object subscriber, Method method) {
            this.subscriber = subscriber;
            this.method = method;
        }

        void invoke(Object event) {
            // contains compares by identity here, so after unregister and a new register the old
            // queued subscriptions are skipped and only the new ones run.
            synchronized (Eventbus.this) {
                // Skips a subscriber unregistered after the event was queued.
                if (!subscriptions.contains(this)) {
                    return;
                }
            }
            try {
                method.invoke(subscriber, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A handler's own exception arrives wrapped in InvocationTargetException and is
                // only logged, so the remaining subscribers still get the event.
                Log.e(TAG, "dispatch failed: " + e);
            }
        }
    }
}

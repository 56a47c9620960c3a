package com.telribex.client.eventbus;

/**
 * Thread a subscriber method is called on.
 */
public enum ThreadMode {
    /** The main (UI) thread. */
    MainThread
}

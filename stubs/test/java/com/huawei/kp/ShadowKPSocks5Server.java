// Stand-in for the native SOCKS5 proxy behind KPSocks5Server: keeps whether the proxy runs.
package com.huawei.kp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** start runs the proxy and stop ends it; both succeed (0). */
@Implements(KPSocks5Server.class)
public class ShadowKPSocks5Server {

    private static volatile boolean running;

    @Implementation
    protected int start() {
        running = true;
        return 0;
    }

    @Implementation
    protected int stop() {
        running = false;
        return 0;
    }

    public static boolean running() {
        return running;
    }

    @Resetter
    public static void reset() {
        running = false;
    }
}

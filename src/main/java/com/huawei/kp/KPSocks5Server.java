/*
 * Exposes native start and stop calls for a SOCKS5 server, each returning an int.
 */
package com.huawei.kp;

public class KPSocks5Server {
    public native int start();

    public native int stop();
}

/*
 * Keeps whether the default network uses Wi-Fi transport in a volatile flag that a system network
 * callback updates. Until that callback is registered, each call queries the active network's
 * capabilities instead. queryWifi is shared by the initial seed, the refresh on loss and that
 * per-call fallback.
 */
package com.telribex.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

/**
 * Whether the device's default network is Wi-Fi. Once startNetworkMonitor has run, the answer
 * follows the default network's changes; before that it is read from the system on each call.
 */
public abstract class CpNetUtil {

    private static final String TAG = "CpNetUtil";

    private static volatile boolean monitoring = false;

    private static volatile boolean wifi = false;

    /**
     * Synchronized together with the monitoring check, so concurrent callers register at most one
     * callback.
     */
    public static synchronized void startNetworkMonitor(Context context) {
        if (monitoring || context == null) {
            return;
        }
        final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        wifi = queryWifi(cm);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                Log.info(TAG, "default network wifi=" + wifi);
            }

            @Override
            public void onLost(Network network) {
                // The lost network's capabilities are gone, so the flag is re-read from whatever
                // network is active now, and with none active it becomes false.
                wifi = queryWifi(cm);
                Log.info(TAG, "default network lost, wifi=" + wifi);
            }
        });
        // Set last, so an early return on a null context or service leaves the per-call query in
        // use and a later call can try again.
        monitoring = true;
    }

    public static boolean isWifiConnected() {
        if (monitoring) {
            return wifi;
        }
        Context context = AppContext.getContext();
        if (context == null) {
            return false;
        }
        return queryWifi((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static boolean queryWifi(ConnectivityManager cm) {
        if (cm == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}

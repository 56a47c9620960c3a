package com.telribex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylara.acsdk.android.R;
import com.telribex.client.eventbus.EventMessage;
import com.telribex.client.eventbus.Eventbus;
import com.telribex.client.utils.PlayerUtils;

/**
 * Turns connectivity changes into player events: 3 when the network is available, 6
 * (disconnect) with the network error text when it is gone.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PlayerUtils.isNetworkAvailable(context)) {
            Eventbus.getDefault().post(new EventMessage(3, ""));
        } else {
            Eventbus.getDefault().post(new EventMessage(6, context.getString(R.string.net_error)));
        }
    }
}

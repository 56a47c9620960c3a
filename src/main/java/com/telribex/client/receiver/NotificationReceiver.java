package com.telribex.client.receiver;

import android.content.Context;

/**
 * Host-side receiver of the MQTT notification channel (see MqttManager).
 */
public interface NotificationReceiver {

    /**
     * @param connected true once the topic is subscribed, false on a lost or failed connection
     */
    void onConnected(Context context, boolean connected);

    /**
     * @param payload the message payload as text
     */
    void onNotifyMessageArrived(Context context, String payload);
}

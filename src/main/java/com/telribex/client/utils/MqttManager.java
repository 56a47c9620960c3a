/*
 * Keeps one shared MQTT client connection for the app and forwards its connection state and
 * incoming messages to a NotificationReceiver. connectServer stores the receiver on the singleton
 * from getInstance and calls connect. connect retires any earlier client, builds a new one with
 * callbacks and connects asynchronously. The receiver hears onConnected(true) only after a
 * successful subscribe to the topic named by userName; failed connects, failed subscribes and lost
 * connections report false. The receiver and appContext fields are read by every callback at the
 * time it fires, so a later connectServer with a new receiver also redirects events from the
 * current client.
 */
package com.telribex.client.utils;

import android.content.Context;
import android.util.Log;

import com.telribex.client.receiver.NotificationReceiver;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttManager {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built manager to other
     * threads.
     */
    private static volatile MqttManager instance; // 静态实例
    private Context appContext; // 应用级Context
    private NotificationReceiver receiver;
    /**
     * Replaced on each connect, where the previous client is detached and released.
     */
    private MqttAndroidClient currentClient; // 当前使用的客户端

    public MqttManager(Context context) {
        // 使用ApplicationContext避免内存泄漏
        this.appContext = context.getApplicationContext();
    }

    /**
     * A null receiver keeps whatever receiver the singleton already holds instead of clearing it.
     * The context is used only if this call creates the singleton.
     */
    public static void connectServer(Context context, String serverURIs, String userName, String appId, String appSecret, String clientId,NotificationReceiver notificationReceiver,boolean enableMqtt) {
        Log.d("MQTT", "Static connectServer method called.");
        MqttManager mqttManager = MqttManager.getInstance(context);
        if (notificationReceiver!=null){
            mqttManager.receiver = notificationReceiver;
        }else {
            Log.e("MQTT","notificationReceiver = null");
        }
        mqttManager.connect(serverURIs, userName, appId, appSecret, clientId,enableMqtt);
    }

    /**
     * The first caller's context fixes the application context for the singleton's lifetime;
     * contexts passed later are ignored.
     */
    public static MqttManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttManager.class) {
                if (instance == null) {
                    instance = new MqttManager(context);
                    Log.d("MQTT", "New MQTTManager instance created.");
                }
            }
        }
        return instance;
    }

    public void connect(String serverURIs, String userName, String appId, String appSecret, String clientId,boolean enableMqtt){
        // Paho takes the timeout and keep-alive values in seconds. enableMqtt only decides
        // automatic reconnect; the connect below happens either way.
        final MqttConnectOptions connectOption = new MqttConnectOptions();
        connectOption.setCleanSession(true);
        connectOption.setServerURIs(new String[]{serverURIs});
        // The login name joins userName and appId with an underscore, so "u1" and "a9" give
        // "u1_a9". appSecret must be non-null because its characters become the password.
        connectOption.setUserName(userName + "_" + appId);
        connectOption.setPassword(appSecret.toCharArray());
        // 设置超时时间
        connectOption.setConnectionTimeout(30);
        // 设置会话心跳
        connectOption.setKeepAliveInterval(60);
        // 是否自动重连
        connectOption.setAutomaticReconnect(enableMqtt);

        // The old client's callback is cleared first, so nothing it reports afterwards reaches the
        // receiver or triggers a resubscribe. It is released after an asynchronous disconnect,
        // whichever way that ends, or at once if it is not connected or disconnect throws.
        final MqttAndroidClient oldClient = currentClient;
        if (oldClient != null) {
            oldClient.setCallback(null);
            if (oldClient.isConnected()) {
                try {
                    oldClient.disconnect(null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            releaseClient(oldClient);
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            releaseClient(oldClient);
                        }
                    });
                } catch (MqttException e) {
                    Log.e("MQTT", "disconnect Exception: " + e.getMessage());
                    releaseClient(oldClient);
                }
            } else {
                releaseClient(oldClient);
            }
        }

        // The new client goes into currentClient before connecting, so a connect call arriving
        // meanwhile retires this one.
        final MqttAndroidClient mqttClient = new MqttAndroidClient(appContext, serverURIs, clientId);
        currentClient = mqttClient;
        mqttClient.setCallback(new MqttCallbackExtended() {
            // The first connect subscribes from the connect listener below, so this callback only
            // needs to cover automatic reconnects.
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // The session is clean, so an automatic reconnect has to subscribe again.
                if (reconnect) {
                    subscribe(mqttClient, userName);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // 当连接断开时调用
                Log.e("MQTT", "connectionLost: " + cause.getMessage());

                // With automatic reconnect enabled, a later connectComplete and a successful
                // subscribe can report true again.
                if (receiver!=null)receiver.onConnected(appContext,false);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload bytes are decoded with the platform default charset and handed to
                // the receiver unparsed.
                String data = new String(message.getPayload());
                Log.i("MQTT", "messageArrived  topic: " + topic + " message: " + data);

                // 处理通知数据
                if (receiver != null) {
                    receiver.onNotifyMessageArrived(appContext, data);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.i("MQTT", "deliveryComplete");
            }
        });

        // 连接到Mqtt服务器

        try {
            // connect returns a token at once, and the listener fires later on success or failure.
            // A synchronous MqttException is only logged, so the receiver gets no callback in that
            // case.
            mqttClient.connect(connectOption)
                    .setActionCallback(new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Log.d("MQTT", "MQTT Connect success");
                            // The topic is the plain userName, not the composite login name.
                            subscribe(mqttClient, userName);
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Log.e("MQTT", "Connect failed: " + exception.getMessage());
                            if (receiver!=null)receiver.onConnected(appContext,false);
                        }
                    });
        } catch (MqttException e) {
            Log.e("MQTT", "MQTT exception: " + e.getMessage());
        }

    }

    private void releaseClient(MqttAndroidClient client) {
        // Closes the client, then unregisterResources releases its link to the Android service.
        // connect calls this once for each retired client.
        client.close();
        client.unregisterResources();
    }

    /**
     * Subscribes at QoS 1. When the client is null or not connected nothing happens and no
     * receiver callback is made.
     */
    public void subscribe(MqttAndroidClient mqttClient, String topic) {
        if (mqttClient != null) {
            try {
                if (mqttClient.isConnected()) {
                    mqttClient.subscribe(topic, 1, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Log.i("MQTT", "subscribe onSuccess: " + topic);
                            if (receiver != null) {
                                receiver.onConnected(appContext, true);
                            }
                        }
                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Log.e("MQTT", "subscribe onFailure: " + exception.getMessage());
                            if (receiver != null) {
                                receiver.onConnected(appContext, false);
                            }
                        }
                    });
                }
            } catch (MqttException e) {
                Log.e("MQTT", "subscribe Exception: " + e.getMessage());
            }
        }
    }

}

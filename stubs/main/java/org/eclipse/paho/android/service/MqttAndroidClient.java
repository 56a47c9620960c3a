// Stand-in for Paho's Android service client org.eclipse.paho.android.service.MqttAndroidClient
// (not served): the calls MqttManager makes, handed on to mqttv3's MqttAsyncClient.
package org.eclipse.paho.android.service;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private final MqttAsyncClient client;

    /**
     * The context goes unused here and no service is bound; the library client binds Paho's
     * MqttService through it to hold the connection.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    /**
     * As with the service client, the listener may be set on the returned token after this call;
     * it still hears the outcome if the connect finished first.
     */
    public IMqttToken connect(MqttConnectOptions options) throws MqttException {
        ConnectToken token = new ConnectToken();
        token.token = client.connect(options, null, token);
        return token;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttToken disconnect(Object userContext, IMqttActionListener callback) throws MqttException {
        return client.disconnect(userContext, callback);
    }

    /** A close that mqttv3 refuses (e.g. while still connecting) is dropped. */
    public void close() {
        try {
            client.close();
        } catch (MqttException ignored) {
        }
    }

    /** The stand-in binds no service and registers no receiver: nothing to undo. */
    public void unregisterResources() {
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext,
                                IMqttActionListener callback) throws MqttException {
        return client.subscribe(topic, qos, userContext, callback);
    }

    private static final class ConnectToken implements IMqttToken, IMqttActionListener {
        private volatile IMqttToken token;
        private IMqttActionListener callback;
        private Object userContext;
        private boolean done;
        private Throwable failure;

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            finish(null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            finish(exception);
        }

        private void finish(Throwable exception) {
            IMqttActionListener listener;
            synchronized (this) {
                done = true;
                failure = exception;
                listener = callback;
            }
            deliver(listener, exception);
        }

        private void deliver(IMqttActionListener listener, Throwable exception) {
            if (listener == null)
                return;
            if (exception == null)
                listener.onSuccess(this);
            else
                listener.onFailure(this, exception);
        }

        @Override
        public void setActionCallback(IMqttActionListener listener) {
            boolean finished;
            Throwable exception;
            synchronized (this) {
                callback = listener;
                finished = done;
                exception = failure;
            }
            if (finished)
                deliver(listener, exception);
        }

        @Override
        public synchronized IMqttActionListener getActionCallback() {
            return callback;
        }

        @Override
        public void waitForCompletion() throws MqttException {
            token.waitForCompletion();
        }

        @Override
        public void waitForCompletion(long timeout) throws MqttException {
            token.waitForCompletion(timeout);
        }

        @Override
        public synchronized boolean isComplete() {
            return done;
        }

        @Override
        public MqttException getException() {
            return token.getException();
        }

        @Override
        public IMqttAsyncClient getClient() {
            return token.getClient();
        }

        @Override
        public String[] getTopics() {
            return token.getTopics();
        }

        @Override
        public synchronized void setUserContext(Object userContext) {
            this.userContext = userContext;
        }

        @Override
        public synchronized Object getUserContext() {
            return userContext;
        }

        @Override
        public int getMessageId() {
            return token.getMessageId();
        }

        @Override
        public int[] getGrantedQos() {
            return token.getGrantedQos();
        }

        @Override
        public boolean getSessionPresent() {
            return token.getSessionPresent();
        }

        @Override
        public MqttWireMessage getResponse() {
            return token.getResponse();
        }
    }
}

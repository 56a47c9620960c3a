/*
 * Routes JSON messages to MessageTransport handlers keyed by category, held in a static map that
 * the single instance fills on construction with one BluetoothBridge. init must run with an
 * Activity before getInstance returns non-null. handle decodes an incoming message, lets the
 * matching transport convert it and sends any result back. initTransport, disconnectBluetooth and
 * transportByMsgType push messages to the transports directly.
 */
package com.cylara.acsdk.emulation;

import android.app.Activity;
import android.util.Log;

import app.util.JsonMessageCodec;
import bluetooth.BluetoothBridge;
import transport.MessageTransport;
import transport.TransportMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmulationTransport {
    private static final String TAG = "EmulationTransport";
    private static volatile EmulationTransport instance;
    private static final Map<String, MessageTransport> mEmulations = new HashMap<>();

    private EmulationTransport(Activity activity) {
        mEmulations.put(BluetoothBridge.bluetoothType, new BluetoothBridge(activity));
    }

    /**
     * Double-checked locking on the volatile instance builds it only once. Later calls ignore
     * their Activity and return the existing instance.
     */
    public static EmulationTransport init(Activity activity) {
        if (null == instance) {
            synchronized (EmulationTransport.class) {
                if (null == instance) {
                    instance = new EmulationTransport(activity);
                }
            }
        }

        Log.i(TAG, "Emulation init");
        return instance;
    }

    /**
     * Logs an error and returns null if init has not run yet.
     */
    public static EmulationTransport getInstance() {
        if (null == instance) {
            Log.e(TAG, "EmulationTransport must be initialized with an Activity first");
        }
        return instance;
    }

    public void handle(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            // Messages without a msgType key are dropped before decoding.
            if (json.has("msgType")) {
                Log.d(TAG, "handle message " + json);
            } else {
                return;
            }

            TransportMessage data = JsonMessageCodec.fromJson(msg);
            MessageTransport emulation = mEmulations.get(data.getCategory());
            if (null == emulation) {
                return;
            }

            // A reply goes out only when convert yields a non-null result and the normalized
            // message id is non-zero. Any exception from parsing, decoding or sending is caught
            // and logged below.
            Object result = emulation.convert(data);
            if (null != result) {
                Integer msgId = emulation.normalizeId(data.getMsgId());
                if (msgId.intValue() != 0) {
                    emulation.sendMessage(result, msgId.intValue(), data.getMsgSeq(), data.getCategory());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handle message failed, " + e);
        }
    }

    public void initTransport() {
        for (Map.Entry<String, MessageTransport> emulation : mEmulations.entrySet()) {
            // Sends each transport a null payload with id 0 and sequence "0" under its own key.
            emulation.getValue().sendMessage(null, 0, "0", emulation.getKey());
        }
        Log.i(TAG, "transport init succeed");
    }

    public void disconnectBluetooth() {
        Log.i(TAG, "disconnect Bluetooth");
        try {
            for (Map.Entry<String, MessageTransport> emulation : mEmulations.entrySet()) {
                // The message carries only this id, and the result of convert is discarded.
                TransportMessage message = new TransportMessage();
                message.setMsgId(Integer.valueOf(10100054));
                emulation.getValue().convert(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "disconnect Bluetooth failed, " + e);
        }
    }

    /**
     * Drops the data silently when no transport is registered for msgType.
     */
    public void transportByMsgType(Object data, int msgId, String msgSeq, String msgType) {
        MessageTransport emulation = mEmulations.get(msgType);
        if (emulation != null) {
            emulation.sendMessage(data, msgId, msgSeq, msgType);
        }
    }
}

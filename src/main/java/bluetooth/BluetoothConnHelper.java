/*
 * Serves Bluetooth requests that arrive as TransportMessage payloads: each one is decoded with
 * MessageCodec and acted on using the adapter, the GATT slot and the activity held in
 * BluetoothBridge. Static helpers read a device's battery level and alias by calling those getters
 * through reflection. They merge these with the device's public fields into a BluetoothDeviceResp,
 * which BluetoothHandler also uses. connectGatt starts at most one GATT connection, and
 * isConnected answers with a CommonReq flag. createEmulationSocket builds a BluetoothSocket of the
 * requested kind and records it in the shared sockets map under the request's name.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.cylara.acsdk.emulation.bluetooth.message.BleDevice;
import com.cylara.acsdk.emulation.bluetooth.message.EmulationSocket;
import com.cylara.acsdk.emulation.bluetooth.message.resp.BluetoothDeviceResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.CommonReq;

import app.util.MessageCodec;
import transport.TransportMessage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothConnHelper {
    private static final String TAG = "BluetoothConnHelper";

    /**
     * Maps a remote address to its BluetoothConnection. A newer socket for the same address replaces the
     * earlier entry.
     */
    public static volatile Map<String, BluetoothConnection> sockets = new ConcurrentHashMap<>();

    /**
     * Looks up getBatteryLevel by name on the device's runtime class and invokes it. A failed
     * lookup, access or invocation is logged and reported as -1 rather than thrown.
     */
    public static Integer readBatteryLevel(BluetoothDevice device) {
        try {
            Method getBatteryLevel = device.getClass().getMethod("getBatteryLevel");
            return (Integer) getBatteryLevel.invoke(device);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Log.e(TAG, "invoke reflect method getBatteryLevel failed");
            return -1;
        }
    }

    /**
     * Uses the same reflective lookup as readBatteryLevel, for getAlias. Any reflection failure
     * yields an empty string, so callers never see the reflection exceptions.
     */
    public static String readAlias(BluetoothDevice device) {
        try {
            Method getAlias = device.getClass().getMethod("getAlias");
            return (String) getAlias.invoke(device);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Log.e(TAG, "invoke reflect method getAlias failed");
            return "";
        }
    }

    /**
     * Copies the device's public fields into a new response and adds the battery level and alias
     * read by reflection. A device whose hidden getters fail still yields a response, with -1 and
     * an empty alias.
     */
    public static BluetoothDeviceResp toDeviceResp(BluetoothDevice device) {
        BluetoothDeviceResp deviceResp = new BluetoothDeviceResp();
        deviceResp.setDevice(device);
        deviceResp.setUuids(device.getUuids());
        deviceResp.setName(device.getName());
        deviceResp.setBondState(device.getBondState());
        deviceResp.setType(device.getType());
        deviceResp.setDeviceClass(device.getBluetoothClass());
        deviceResp.setBatteryLevel(readBatteryLevel(device).intValue());
        deviceResp.setAlias(readAlias(device));
        return deviceResp;
    }

    /**
     * Only one GATT connection is kept, in BluetoothBridge.gatt, and the request is ignored while
     * that slot is set. It is also skipped when responseCodes already holds a non-null entry for
     * the address. Otherwise connectGatt runs without auto-connect, with the activity as Context
     * and a GattCallback built from the request's sequence number. An address the adapter rejects
     * is logged and leaves the slot empty. Every path returns null.
     */
    public Object connectGatt(TransportMessage message) {
        Log.d(TAG, "start connect gatt");
        if (BluetoothBridge.gatt != null) {
            return null;
        }

        BleDevice bleDevice = MessageCodec.decode(message.getPayload(), BleDevice.class);
        if (bleDevice == null) {
            Log.d(TAG, "connect message bleDevice is null");
            return null;
        }

        String address = bleDevice.getAddress();
        if (BluetoothBridge.responseCodes.containsKey(address) && BluetoothBridge.responseCodes.get(address) != null) {
            Log.i(TAG, String.format("%s already connected, return message directly", address));
            return null;
        }

        GattCallback gattCallback = new GattCallback(message.getMsgSeq());
        try {
            BluetoothBridge.gatt = BluetoothBridge.bluetoothAdapter.getRemoteDevice(address).connectGatt((Context) BluetoothBridge.activityRef.get(), false, gattCallback);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "mac address invalid");
        }
        return null;
    }

    /**
     * Replies false unless the payload decodes and the device's isConnected, called by reflection,
     * returns TRUE. A null result, a rejected address or a reflection failure all keep the false
     * default.
     */
    public Object isConnected(TransportMessage message) {
        BleDevice request = MessageCodec.decode(message.getPayload(), BleDevice.class);
        CommonReq resp = new CommonReq(false);

        if (request != null) {
            try {
                BluetoothDevice connDevice = BluetoothBridge.bluetoothAdapter.getRemoteDevice(request.getAddress());
                Method isConnected = connDevice.getClass().getMethod("isConnected");
                Boolean enabled = (Boolean) isConnected.invoke(connDevice);
                resp.setEnabled(Boolean.TRUE.equals(enabled));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "mac address invalid");
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                Log.e(TAG, "invoke reflect method isConnected failed");
            }
        }
        return resp;
    }

    /**
     * Builds a socket to the device whose address is carried in the request's name field, which is
     * also the key in sockets. Type 1 goes to the RFCOMM factories, 2 to createScoSocket, 3 to
     * L2CAP and 4 to L2CAP CoC, with secure choosing the secure or insecure variant. Any other
     * type logs an error and stores nothing. Every path returns null, so success shows only as a
     * sockets entry, which replaces any earlier one for that address.
     */
    public Object createEmulationSocket(TransportMessage message) {
        EmulationSocket request = MessageCodec.decode(message.getPayload(), EmulationSocket.class);
        if (request == null) {
            Log.e(TAG, "create emulation socket parse failed");
            return null;
        }

        String address = request.getName();
        BluetoothDevice connDevice = BluetoothBridge.bluetoothAdapter.getRemoteDevice(address);

        int type = request.getType();
        boolean secure = request.isSecure();
        int port = request.getChannel();
        // Unwraps the ParcelUuid only when one is present.
        UUID uuid = request.getUuid() == null ? null : request.getUuid().getUuid();

        BluetoothSocket bluetoothSocket = null;
        try {
            switch (type) {
                case 1:
                    Method socketMethod = null;

                    // Without a service UUID, the channel number is passed to the hidden
                    // createRfcommSocket(int) variants. With one, the public service-record
                    // factories are used and the channel is ignored.
                    if (request.getUuid() == null) {
                        socketMethod = secure ? connDevice.getClass().getMethod("createRfcommSocket", int.class)
                                : connDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
                        bluetoothSocket = (BluetoothSocket) socketMethod.invoke(connDevice, port);
                    } else {
                        bluetoothSocket = secure ? connDevice.createRfcommSocketToServiceRecord(uuid)
                                : connDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                    }
                    break;
                case 2:
                    socketMethod = connDevice.getClass().getMethod("createScoSocket");
                    bluetoothSocket = (BluetoothSocket)socketMethod.invoke(connDevice);
                    break;
                case 3:
                    socketMethod = secure ? connDevice.getClass().getMethod("createL2capSocket", int.class)
                            : connDevice.getClass().getMethod("createInsecureL2capSocket", int.class);
                    bluetoothSocket = (BluetoothSocket) socketMethod.invoke(connDevice, port);
                    break;
                case 4:
                    socketMethod = secure ? connDevice.getClass().getMethod("createL2capCocSocket", int.class, int.class)
                            : connDevice.getClass().getMethod("createInsecureL2capCocSocket", int.class, int.class);
                    // The CoC factory takes two ints: the first is passed as the fixed value 2 and
                    // the second is the requested channel.
                    bluetoothSocket = (BluetoothSocket) socketMethod.invoke(connDevice, 2, port);
                    break;
                default:
                    Log.e(TAG, "create emulation socket failed: type error");
                    break;
            }
        } catch (IOException e) {
            // Creation failures return before the map is touched, so an existing entry for the
            // address stays in place.
            Log.e(TAG, "create emulation socket failed");
            return null;
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Log.e(TAG, "create emulation socket invoke reflect failed");
            return null;
        }

        if (bluetoothSocket != null) {
            sockets.put(address, new BluetoothConnection(bluetoothSocket));
            Log.d(TAG, String.format(Locale.ROOT, "create emulation socket success: %s, type: %d, port: %d, uuid: %s", address, type, port, String.valueOf(uuid)));
        }
        return null;
    }
}

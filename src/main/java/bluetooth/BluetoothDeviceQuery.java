/*
 * Answers Bluetooth device queries that arrive as transport messages. Each method decodes the
 * message payload, asks the system BluetoothManager for devices, and maps each device through
 * BluetoothConnHelper.toDeviceResp into the device list of a BondedDevicesResp. If the manager
 * service or the decoded payload is missing, the method logs why and returns the response with no
 * device list set.
 */
package bluetooth;

import android.bluetooth.BluetoothManager;
import android.util.Log;

import com.cylara.acsdk.emulation.bluetooth.message.resp.BondedDevicesResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.DevicesMatchingReq;
import transport.TransportMessage;
import app.util.MessageCodec;

import java.util.stream.Collectors;

public class BluetoothDeviceQuery {
    private static final String TAG = "BluetoothDeviceQuery";

    /**
     * The payload decodes to a connection profile number, which is passed straight to
     * BluetoothManager.getConnectedDevices.
     */
    public Object getConnectedDevices(TransportMessage message) {
        BondedDevicesResp response = new BondedDevicesResp();
        BluetoothManager bluetoothManager = (BluetoothManager) (BluetoothBridge.appContext.getSystemService("bluetooth"));
        if (bluetoothManager == null) {
            Log.d(TAG, "getConnectedDevice failed, bluetoothManager is null");
            return response;
        }

        // A payload that decodes to null is treated as a failed request, not as a default profile.
        Integer profile = MessageCodec.decode(message.getPayload());
        if (profile == null) {
            Log.d(TAG, "getConnectedDevice failed, profile is null");
            return response;
        }
        response.setDevices(bluetoothManager.getConnectedDevices(profile)
            .stream()
            .map(BluetoothConnHelper::toDeviceResp)
            .collect(Collectors.toList()));
        return response;
    }

    /**
     * The payload decodes to a DevicesMatchingReq. Its match mode is passed as the profile
     * argument of getDevicesMatchingConnectionStates, and its match values are passed as the
     * connection states to match.
     */
    public Object getMatchingDevices(TransportMessage message) {
        BondedDevicesResp response = new BondedDevicesResp();
        BluetoothManager bluetoothManager = (BluetoothManager) (BluetoothBridge.appContext.getSystemService("bluetooth"));
        if (bluetoothManager == null) {
            Log.d(TAG, "getConnectedDevice failed, bluetoothManager is null");
            return response;
        }

        DevicesMatchingReq devicesMatchingReq = MessageCodec.decode(message.getPayload(), DevicesMatchingReq.class);
        if (devicesMatchingReq == null) {
            Log.d(TAG, "getConnectedDevice failed, DevicesMatchingReq is null");
            return response;
        }

        response.setDevices(bluetoothManager.getDevicesMatchingConnectionStates(devicesMatchingReq.getMatchMode(), devicesMatchingReq.getMatchValues())
            .stream()
            .map(BluetoothConnHelper::toDeviceResp)
            .collect(Collectors.toList()));
        return response;
    }
}

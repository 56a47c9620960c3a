package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.cylara.acsdk.emulation.EmulationTransport;
import com.cylara.acsdk.emulation.bluetooth.message.resp.CharacteristicChangedResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.CharacteristicReadResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.CharacteristicWriteResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.ConnectionStateResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.DescriptorResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.MtuChangedResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.PhyResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.ReadRemoteRssiResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.ReliableWriteCompletedResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.ServicesDiscoveredResp;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * ble gatt callback 接口监听做出相应的处理
 */
public class GattCallback extends BluetoothGattCallback {
    private static final String TAG = GattCallback.class.getSimpleName();
    String clientId;

    /**
     * gatt delegate
     *
     * @param clientId client id
     */
    GattCallback(String clientId) {
        this.clientId = clientId;
    }

    private String phyName(int phy) {
        switch (phy) {
            case 1:
                return "LE 1M";
            case 2:
                return "LE 2M";
            case 3:
                return "LE Coded";
            default:
                return "unknown PHY";
        }
    }

    /**
     * Callback triggered as a result of a remote PHY update request
     *
     * @param gatt the GATT client
     * @param txPhy the transmitter PHY in use
     * @param rxPhy the receiver PHY in use
     * @param status Status of the PHY update operation.
     */
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, String.format("send PHY: %s, receive PHY: %s", phyName(txPhy), phyName(rxPhy)));
        } else {
            Log.d(TAG, String.format(Locale.ROOT, "PHY update failed，code: %d", status));
        }

        PhyResp resp = new PhyResp();
        resp.setTxPhy(rxPhy);
        resp.setStatus(txPhy);
        resp.setRxPhy(status);
        EmulationTransport.getInstance().transportByMsgType(resp, 10101008, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback triggered as a result of {@link BluetoothGatt#readPhy}
     *
     * @param gatt the GATT client
     * @param txPhy the transmitter PHY in use
     * @param rxPhy the receiver PHY in use
     * @param status Status of the PHY read operation.
     */
    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, String.format("current send PHY: %s, receive PHY: %s", phyName(txPhy), phyName(rxPhy)));
        } else {
            Log.d(TAG, String.format(Locale.ROOT, "read PHY failed，code: %d", status));
        }

        PhyResp resp = new PhyResp();
        resp.setTxPhy(rxPhy);
        resp.setStatus(txPhy);
        resp.setRxPhy(status);
        EmulationTransport.getInstance().transportByMsgType(resp, 10101009, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * callback indicating the result of a descriptor read operation.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#readDescriptor}
     * @param descriptor Descriptor that was read from the associated remote device.
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "read descriptor succeed");
        } else {
            Log.d(TAG, "read descriptor failed");
        }

        DescriptorResp resp = new DescriptorResp();
        resp.setDescriptor(descriptor);
        resp.setPermissions(status);
        resp.setValue(descriptor.getValue());
        BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
        resp.setCharacteristic(ch);
        resp.setService(ch.getService());
        EmulationTransport.getInstance().transportByMsgType(resp, 10101010, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * callback indicating the result of a descriptor write operation.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#writeDescriptor}
     * @param descriptor Descriptor that was written to the associated remote device.
     * @param status The result of the write operation
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "write descriptor succeed");
        } else {
            Log.d(TAG, "write descriptor failed");
        }

        DescriptorResp resp = new DescriptorResp();
        resp.setDescriptor(descriptor);
        resp.setPermissions(status);
        resp.setValue(descriptor.getValue());
        BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
        resp.setCharacteristic(ch);
        resp.setService(ch.getService());
        EmulationTransport.getInstance().transportByMsgType(resp, 10101011, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback invoked when a reliable write transaction has been completed.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#executeReliableWrite}
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the reliable write transaction was executed successfully
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "reliable write descriptor succeed");
        } else {
            Log.d(TAG, "reliable write descriptor failed");
        }

        ReliableWriteCompletedResp resp = new ReliableWriteCompletedResp(status);
        EmulationTransport.getInstance().transportByMsgType(resp, 10101012, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback indicating the MTU for a given device connection has changed.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#requestMtu}
     * @param mtu The new MTU size
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the MTU has been changed successfully
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, String.format(Locale.ROOT, "MTU changed: %d", mtu));
        } else {
            Log.d(TAG, String.format(Locale.ROOT, "MTU changed failed，code: %d", status));
        }

        MtuChangedResp resp = new MtuChangedResp();
        resp.setMtu(mtu);
        resp.setStatus(status);
        EmulationTransport.getInstance().transportByMsgType(resp, 10101014, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback reporting the RSSI for a remote device connection.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#readRemoteRssi}
     * @param rssi The RSSI value for the remote device
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the RSSI was read successfully
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, String.format(Locale.ROOT, "RSSI read succeed: %d", rssi));
        } else {
            Log.d(TAG, String.format(Locale.ROOT, "RSSI read failed，code: %d", status));
        }

        ReadRemoteRssiResp resp = new ReadRemoteRssiResp();
        resp.setStatus(rssi);
        resp.setRssi(status);
        EmulationTransport.getInstance().transportByMsgType(resp, 10101013, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback indicating when GATT client has connected/disconnected to/from a remote
     * GATT server.
     *
     * @param gatt GATT client invoked {@link BluetoothDevice#connectGatt}
     * @param status Status of the connect or disconnect operation.
     * @param newState Returns the new connection state, e.g. {@link BluetoothProfile#STATE_DISCONNECTED} or
     *     {@link BluetoothProfile#STATE_CONNECTED}.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        String mac = gatt.getDevice().getAddress();
        Log.d(TAG, String.format(Locale.ROOT,
                "%s gatt state from %d to %d", mac, status, newState));

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, String.format("%s connect successfully", mac));
            GattState state = new GattState();
            state.setGatt(gatt);
            Map<String, GattState> sts = BluetoothBridge.responseCodes;
            sts.put(mac, state);
            Log.d(TAG, String.format("put gatt of %s to connected map, current connected: %s", mac, sts.keySet()));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Map<String, GattState> sts = BluetoothBridge.responseCodes;
            GattState state = sts.get(mac);

            // 断开连接时清空当前的 gatt
            BluetoothBridge.gatt = null;
            if (state != null && state.getConnected()) {
                gatt.close();
                sts.remove(mac);
                Log.d(TAG, String.format("remove gatt of %s from connected map, current connected: %s", mac, sts.keySet()));
            }
        }

        ConnectionStateResp resp = new ConnectionStateResp();
        resp.setProfile(newState);
        resp.setState(status);
        EmulationTransport.getInstance().transportByMsgType(resp, 10101002, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback invoked when the list of remote services, characteristics and descriptors
     * for the remote device have been updated, ie new services have been discovered.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#discoverServices}
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device has been explored successfully
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        BluetoothDevice device = gatt.getDevice();
        List<BluetoothGattService> gattServices = null;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, String.format("%s service discovered", device.getAddress()));
            gattServices = gatt.getServices();
        } else {
            Log.i(TAG, String.format("%s service discover failed", device.getAddress()));
            Runnable runnable = gatt::close;
            BluetoothBridge.mainHandler.postDelayed(runnable, 10000);
        }

        ServicesDiscoveredResp resp = new ServicesDiscoveredResp();
        resp.setStatus(status);
        resp.setServices(gattServices);
        EmulationTransport.getInstance().transportByMsgType(resp, 10101003, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback indicating the result of a characteristic write operation.
     * <p>
     * <p>If this callback is invoked while a reliable write transaction is
     * in progress, the value of the characteristic represents the value
     * reported by the remote device. An application should compare this
     * value to the desired value to be written. If the values don't match,
     * the application must abort the reliable write transaction.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#writeCharacteristic}
     * @param characteristic Characteristic that was written to the associated remote device
     * @param status The result of the write operation {@link BluetoothGatt#GATT_SUCCESS}
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        String mac = gatt.getDevice().getAddress();
        boolean success = status == BluetoothGatt.GATT_SUCCESS;

        if (success) {
            Log.d(TAG, String.format("write characteristic successfully, mac: %s, ccc: %s", mac, characteristic.getUuid().toString()));
        } else {
            Log.d(TAG, String.format("write characteristic failed, mac: %s, ccc: %s", mac, characteristic.getUuid().toString()));
        }

        CharacteristicWriteResp resp = new CharacteristicWriteResp();
        resp.setStatus(status);
        resp.setCharacteristic(characteristic);
        resp.setService(characteristic.getService());
        resp.setValue(characteristic.getValue());
        resp.setDescriptors(characteristic.getDescriptors().stream().map(dt -> {
            DescriptorResp cdt = new DescriptorResp();
            cdt.setDescriptor(dt);
            cdt.setValue(dt.getValue());
            return cdt;
        }).collect(Collectors.toList()));
        EmulationTransport.getInstance().transportByMsgType(resp, 10101004, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback triggered as a result of a remote characteristic notification.
     *
     * @param gatt GATT client the characteristic is associated with
     * @param characteristic Characteristic that has been updated as a result of a remote notification
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String mac = gatt.getDevice().getAddress();
        Log.d(TAG, String.format("characteristic changed, mac: %s, ccc: %s", mac, characteristic.getUuid()));

        CharacteristicChangedResp resp = new CharacteristicChangedResp();
        resp.setCharacteristic(characteristic);
        resp.setService(characteristic.getService());
        resp.setValue(characteristic.getValue());
        resp.setDescriptors(characteristic.getDescriptors().stream().map(dt -> {
            DescriptorResp cdt = new DescriptorResp();
            cdt.setDescriptor(dt);
            cdt.setValue(dt.getValue());
            return cdt;
        }).collect(Collectors.toList()));
        EmulationTransport.getInstance().transportByMsgType(resp, 10101005, clientId, BluetoothBridge.bluetoothType);
    }

    /**
     * Callback reporting the result of a characteristic read operation.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#readCharacteristic}
     * @param characteristic Characteristic that was read from the associated remote device.
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String mac = gatt.getDevice().getAddress();
        // A failed read is answered too, with its status and no value.
        CharacteristicReadResp resp = new CharacteristicReadResp();
        resp.setStatus(status);
        resp.setCharacteristic(characteristic);
        resp.setService(characteristic.getService());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, String.format("read characteristic successfully, mac: %s, ccc: %s", mac, characteristic.getUuid().toString()));

            resp.setValue(characteristic.getValue());
            resp.setDescriptors(characteristic.getDescriptors().stream().map(dt -> {
                DescriptorResp cdt = new DescriptorResp();
                cdt.setDescriptor(dt);
                cdt.setValue(dt.getValue());
                return cdt;
            }).collect(Collectors.toList()));
        } else {
            Log.d(TAG, String.format("read characteristic failed, mac: %s, ccc: %s", mac, characteristic.getUuid().toString()));
        }
        EmulationTransport.getInstance().transportByMsgType(resp, 10101006, clientId, BluetoothBridge.bluetoothType);
    }
}

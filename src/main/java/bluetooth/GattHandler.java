/*
 * Serves GATT requests that arrive as TransportMessage payloads, acting on BLE links tracked in
 * the shared BluetoothBridge.responseCodes map, which is keyed by device address. Most handlers
 * follow the same steps: decode the payload with MessageCodec, resolve the GattState through
 * getConnection, call one BluetoothGatt operation, and reply with a CharacteristicRespMsg or
 * CommonReq, or with null when there is no reply. Characteristic and descriptor handlers look up
 * the service first, then the characteristic, then the descriptor where needed, and stop with the
 * result flag unset at the first lookup that comes back empty. disconnect, forceDisconnect and
 * close all clear BluetoothBridge.gatt, but only close removes map entries.
 */
package bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import app.util.MessageCodec;
import com.cylara.acsdk.emulation.bluetooth.message.BleDevice;
import com.cylara.acsdk.emulation.bluetooth.message.CharacteristicReqMsg;
import com.cylara.acsdk.emulation.bluetooth.message.CharacteristicRespMsg;
import com.cylara.acsdk.emulation.bluetooth.message.ConnectionPriorityReqMsg;
import com.cylara.acsdk.emulation.bluetooth.message.MtuReqMsg;
import com.cylara.acsdk.emulation.bluetooth.message.PhyReqMsg;
import com.cylara.acsdk.emulation.bluetooth.message.ReadDescriptorMsg;
import com.cylara.acsdk.emulation.bluetooth.message.WriteDescriptorMsg;
import com.cylara.acsdk.emulation.bluetooth.message.resp.CommonReq;
import com.cylara.acsdk.emulation.consts.DescriptorEnum;
import transport.TransportMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 处理针对已连接 BLE 设备的 GATT 请求
 */
public class GattHandler
{
    /**
     * Each handler decodes the Parcel payload and looks up the device's GattState by address. On a
     * decode or lookup miss it returns its response with the flags left false, or returns null if
     * it has no response. The boolean results only say whether Android accepted the request; the
     * actual values arrive later through the GATT callback.
     */
    private static final String TAG = "GattHandler";

    /**
     * Disconnects the BluetoothGatt. The entry is marked so that GattCallback closes it and drops it
     * from the map once the link is down; until then close can still close it.
     */
    public Object disconnect(TransportMessage msg)
    {
        byte[] msgJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(msgJson, BleDevice.class);

        if (bleDevice == null)
        {
            return null;
        }

        // The decoded address is the map key. A device that was never put in responseCodes is
        // ignored here, and nothing is sent back.
        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return null;
        }

        // The flag is set to true before disconnect is issued. The handler returns null, so the
        // caller learns the outcome only through the connection callback.
        bluetoothGatt.setConnected(true);
        bluetoothGatt.getGatt().disconnect();
        // Clears the bridge's single shared gatt reference while the map entry stays in place.
        // Only close removes the entry, under the same address.
        BluetoothBridge.gatt = null;
        return null;
    }

    /**
     * Disconnects every tracked entry whose gatt is non-null. Entries stay in responseCodes, so
     * close can still find and close them afterwards.
     */
    public Object forceDisconnect(TransportMessage msg)
    {
        // Visits every entry in the shared map. An entry whose gatt is null is skipped and keeps
        // its flag unchanged.
        BluetoothBridge.responseCodes.forEach((k, v) ->
        {
            BluetoothGatt gatt = v.getGatt();

            if (gatt != null)
            {
                v.setConnected(true);
                gatt.disconnect();
            }
        });

        Log.d(TAG, "force disConnect");

        BluetoothBridge.gatt = null;
        return null;
    }

    public Object readCharacteristic(TransportMessage msg)
    {
        // In this handler the request's serviceUuid field carries the device address,
        // characteristicUuid carries the service UUID and descriptorUuid carries the
        // characteristic UUID, as the locals below show.
        CharacteristicReqMsg reqMsg = MessageCodec.decode(msg.getPayload(), CharacteristicReqMsg.class);
        CharacteristicRespMsg respMsg = new CharacteristicRespMsg();
        respMsg.setNotify(false);

        if (reqMsg == null)
        {
            return respMsg;
        }

        // The serviceUuid field, which holds the address, is the lookup key. If the payload does
        // not decode or no entry is found, the reply keeps notify false and has no UUIDs set.
        GattState bluetoothGatt = getConnection(reqMsg.getServiceUuid());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        String mac = reqMsg.getServiceUuid();
        String serviceUuid = reqMsg.getCharacteristicUuid();
        String cccUuid = reqMsg.getDescriptorUuid();

        Log.d(TAG, String.format("receive read ccc msg, mac: %s, service: %s, ccc: %s", mac, serviceUuid, cccUuid));

        // The three strings are echoed back in the same fields they came in, so the caller can
        // match the reply to its request. The address goes into serviceUuid, the service into
        // characteristicUuid and the characteristic into descriptorUuid.
        respMsg.setDescriptorUuid(cccUuid);
        respMsg.setCharacteristicUuid(serviceUuid);
        respMsg.setServiceUuid(mac);
        BluetoothGatt gatt = bluetoothGatt.getGatt();

        try
        {
            // UUID.fromString throws IllegalArgumentException on a malformed string. The catch
            // below turns that into a reply with notify still false, although the UUID fields are
            // already filled in.
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));

            if (service == null)
            {
                return respMsg;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(cccUuid));

            if (characteristic == null)
            {
                return respMsg;
            }

            // readCharacteristic only queues the read. For reads, the notify field is reused as
            // the acceptance flag: it becomes true only when the stack takes the request, and it
            // stays false for a missing service or characteristic, a refusal or a malformed UUID.
            boolean success = gatt.readCharacteristic(characteristic);

            if (!success)
            {
                Log.d(TAG, "Init read characteristic failed");
                return respMsg;
            }

            Log.d(TAG, "Init read characteristic successfully");
            respMsg.setNotify(true);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "read characteristic error", e);
        }

        return respMsg;
    }

    public Object writeCharacteristic(TransportMessage msg)
    {
        // The field roles match readCharacteristic: serviceUuid holds the address,
        // characteristicUuid the service and descriptorUuid the characteristic. The value field
        // holds the bytes to write.
        CharacteristicReqMsg reqMsg = MessageCodec.decode(msg.getPayload(), CharacteristicReqMsg.class);
        CharacteristicRespMsg respMsg = new CharacteristicRespMsg();
        respMsg.setNotify(false);

        if (reqMsg == null)
        {
            return respMsg;
        }

        GattState bluetoothGatt = getConnection(reqMsg.getServiceUuid());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        String mac = reqMsg.getServiceUuid();
        String serviceUuid = reqMsg.getCharacteristicUuid();
        String cccUuid = reqMsg.getDescriptorUuid();
        byte[] value = reqMsg.getValue();

        // The message sequence is passed as writeCcc's first argument. Its Boolean result is
        // auto-unboxed into the reply's write flag.
        Boolean notifySuccess = writeCcc(msg.getMsgSeq(), bluetoothGatt, serviceUuid, cccUuid, value);

        respMsg.setCharacteristicUuid(serviceUuid);
        respMsg.setDescriptorUuid(cccUuid);
        respMsg.setServiceUuid(mac);
        // write is false when the service or characteristic is missing, a UUID is malformed or the
        // stack refuses the write. It is true only when the write was queued.
        respMsg.setWrite(notifySuccess);
        return respMsg;
    }

    /**
     * Looks up the service and then the characteristic by UUID, stores the bytes on the
     * characteristic and asks the stack to write them. It returns true only when
     * writeCharacteristic accepts the request; every lookup miss, malformed UUID or refusal
     * returns false.
     */
    private Boolean writeCcc(String tag, GattState bluetoothGatt, String serviceUuid, String cccUuid, byte[] value)
    {
        Log.d(TAG, String.format("receive write ccc msg, service: %s, ccc: %s, data: %s",
                                 serviceUuid,
                                 cccUuid,
                                 Arrays.toString(value)));
        BluetoothGatt gatt = bluetoothGatt.getGatt();

        try
        {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));

            if (service == null)
            {
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(cccUuid));

            if (characteristic == null)
            {
                return false;
            }

            // The bytes must be set before writeCharacteristic is called, because that call sends
            // whatever value the characteristic object holds at that moment. A null or empty array
            // is passed through unchanged.
            characteristic.setValue(value);
            boolean success = gatt.writeCharacteristic(characteristic);

            if (!success)
            {
                Log.d(TAG, "Init write characteristic failed");
                return false;
            }

            Log.d(TAG, "Init write characteristic successfully");
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "write characteristic error", e);
            return false;
        }

        return true;
    }

    public Object getCharacteristics(TransportMessage msg)
    {
        // Lists the characteristic UUIDs of one service. It uses the same field roles as
        // readCharacteristic but does not read descriptorUuid.
        CharacteristicReqMsg reqMsg = MessageCodec.decode(msg.getPayload(), CharacteristicReqMsg.class);
        CharacteristicRespMsg respMsg = new CharacteristicRespMsg();

        if (reqMsg == null)
        {
            return respMsg;
        }

        GattState bluetoothGatt = getConnection(reqMsg.getServiceUuid());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        String mac = reqMsg.getServiceUuid();
        String service = reqMsg.getCharacteristicUuid();

        Log.d(TAG, String.format("read gatt service mac: %s, service: %s", mac, service));
        // The empty list is attached before the service lookup, so a missing service produces a
        // reply with an empty values list rather than a null one.
        List<String> uuidList = new ArrayList<>();
        respMsg.setCharacteristicUuid(service);
        respMsg.setValues(uuidList);
        respMsg.setServiceUuid(mac);
        BluetoothGatt gatt = bluetoothGatt.getGatt();
        // This lookup is not inside a try block, so a malformed service string makes
        // UUID.fromString throw IllegalArgumentException out of this method, unlike the handlers
        // that catch it.
        BluetoothGattService bluetoothService = gatt.getService(UUID.fromString(service));

        if (bluetoothService == null)
        {
            Log.d(TAG, String.format("service %s not available of %s", service, mac));
            return respMsg;
        }

        List<BluetoothGattCharacteristic> characteristics = bluetoothService.getCharacteristics();

        for (BluetoothGattCharacteristic characteristic : characteristics)
        {
            // UUID.toString gives the 36-character lowercase hyphenated form. The list keeps the
            // order returned by getCharacteristics and can be empty for a service that has no
            // characteristics.
            String value = characteristic.getUuid().toString();
            uuidList.add(value);
        }

        respMsg.setValues(uuidList);

        return respMsg;
    }

    public Object setCharacteristicNotification(TransportMessage msg)
    {
        CharacteristicReqMsg reqMsg = MessageCodec.decode(msg.getPayload(), CharacteristicReqMsg.class);
        CharacteristicRespMsg respMsg = new CharacteristicRespMsg();
        respMsg.setAcknowledged(false);

        if (reqMsg == null)
        {
            return respMsg;
        }

        // The serviceUuid field again holds the address used as the map key. If no entry is found,
        // the reply keeps acknowledged false and has no UUIDs set.
        GattState bluetoothGatt = getConnection(reqMsg.getServiceUuid());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        String mac = reqMsg.getServiceUuid();
        String serviceUuid = reqMsg.getCharacteristicUuid();
        String cccUuid = reqMsg.getDescriptorUuid();

        Log.d(TAG,
              String.format("receive notify characteristic change msg, mac: %s, service: %s, ccc: %s",
                            mac,
                            serviceUuid,
                            cccUuid));

        respMsg.setCharacteristicUuid(serviceUuid);
        respMsg.setDescriptorUuid(cccUuid);
        respMsg.setServiceUuid(mac);
        BluetoothGatt gatt = bluetoothGatt.getGatt();

        try
        {
            BluetoothGattService bluetoothService = gatt.getService(UUID.fromString(serviceUuid));

            if (bluetoothService == null)
            {
                Log.d(TAG, String.format("service %s not available of %s", serviceUuid, mac));
                return respMsg;
            }

            BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(UUID.fromString(cccUuid));

            if (characteristic == null)
            {
                Log.d(TAG, String.format("characteristic %s not available of %s", cccUuid, mac));
                return respMsg;
            }

            // isResponseNeeded is used as the enable flag, so true turns local notifications on
            // and false turns them off. This call only changes Android's local registration; the
            // remote CCC descriptor is written by a separate writeDescriptor request.
            boolean state = gatt.setCharacteristicNotification(characteristic, reqMsg.isResponseNeeded());
            respMsg.setAcknowledged(state);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "write characteristic error", e);
        }

        return respMsg;
    }

    public Object writeDescriptor(TransportMessage msg)
    {
        // Descriptor requests carry the address in deviceAddress. Their other fields do not match
        // their names: characteristicUuid holds the descriptor UUID, serviceUuid the service UUID
        // and descriptorUuid the characteristic UUID.
        WriteDescriptorMsg reqMsg = MessageCodec.decode(msg.getPayload(), WriteDescriptorMsg.class);
        CharacteristicRespMsg respMsg = new CharacteristicRespMsg();
        respMsg.setIndicate(false);

        if (reqMsg == null)
        {
            return respMsg;
        }

        GattState bluetoothGatt = getConnection(reqMsg.getDeviceAddress());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        String mac = reqMsg.getDeviceAddress();
        String serviceUuid = reqMsg.getCharacteristicUuid();
        String characUuid = reqMsg.getServiceUuid();
        String cccUuid = reqMsg.getDescriptorUuid();
        int writeType = reqMsg.getWriteType();

        Log.d(TAG,
              String.format("receive notify characteristic change msg, mac: %s, service: %s, ccc: %s",
                            mac,
                            characUuid,
                            cccUuid));

        // In the reply, characteristicUuid carries the service, descriptorUuid the characteristic,
        // serviceUuid the address and tag the descriptor UUID. The same layout is used in
        // readDescriptor.
        respMsg.setCharacteristicUuid(characUuid);
        respMsg.setDescriptorUuid(cccUuid);
        respMsg.setServiceUuid(mac);
        respMsg.setTag(serviceUuid);
        BluetoothGatt gatt = bluetoothGatt.getGatt();

        try
        {
            BluetoothGattService bluetoothService = gatt.getService(UUID.fromString(characUuid));

            if (bluetoothService == null)
            {
                Log.d(TAG, String.format("service %s not available of %s", characUuid, mac));
                return respMsg;
            }

            BluetoothGattCharacteristic characteristic =
                    bluetoothService.getCharacteristic(UUID.fromString(cccUuid));

            if (characteristic == null)
            {
                Log.d(TAG, String.format("characteristic %s not available of %s", cccUuid, mac));
                return respMsg;
            }

            // A missing descriptor is not treated as an error. It is only logged, and the reply
            // keeps indicate false without any write being attempted.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(serviceUuid));

            if (descriptor != null)
            {
                Log.d(TAG, String.format("set descriptor %s enable notify to true of %s", serviceUuid, mac));

                // 类型为 0 时直接写入请求中携带的原始值
                if (writeType == 0)
                {
                    descriptor.setValue(reqMsg.getValue());
                }
                else
                {
                    // For any nonzero writeType, the bytes come from
                    // DescriptorEnum.transDescriptor for that type, and the request's own value is
                    // ignored. A negative type takes this branch as well.
                    descriptor.setValue(DescriptorEnum.transDescriptor(writeType));
                }

                // indicate reports only whether the descriptor write was queued. The descriptor's
                // value must be set before this call, because the write sends the value it holds.
                boolean indicate = gatt.writeDescriptor(descriptor);
                respMsg.setIndicate(indicate);
            }
            else
            {
                Log.d(TAG, String.format("descriptor %s not available of %s", serviceUuid, mac));
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "write characteristic error", e);
        }

        return respMsg;
    }

    public Object readDescriptor(TransportMessage msg)
    {
        ReadDescriptorMsg reqMsg = MessageCodec.decode(msg.getPayload(), ReadDescriptorMsg.class);
        CharacteristicRespMsg respMsg = new CharacteristicRespMsg();
        respMsg.setRead(false);

        if (reqMsg == null)
        {
            return respMsg;
        }

        // Uses the same field layout as writeDescriptor, with deviceAddress as the key. A decode
        // or lookup miss returns a reply with read false and no UUIDs set.
        GattState bluetoothGatt = getConnection(reqMsg.getDeviceAddress());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();
        String mac = reqMsg.getDeviceAddress();
        String serviceUuid = reqMsg.getCharacteristicUuid();
        String cicUuid = reqMsg.getServiceUuid();
        String descUuid = reqMsg.getDescriptorUuid();

        Log.d(TAG,
              String.format("receive read descriptor msg, mac: %s, service: %s, ccc: %s",
                            mac,
                            cicUuid,
                            descUuid));

        respMsg.setCharacteristicUuid(cicUuid);
        respMsg.setDescriptorUuid(descUuid);
        respMsg.setServiceUuid(mac);
        respMsg.setTag(serviceUuid);

        try
        {
            BluetoothGattService bluetoothService = gatt.getService(UUID.fromString(cicUuid));

            if (bluetoothService == null)
            {
                Log.d(TAG, String.format("service %s not available of %s", cicUuid, mac));
                return respMsg;
            }

            BluetoothGattCharacteristic characteristic =
                    bluetoothService.getCharacteristic(UUID.fromString(descUuid));

            if (characteristic == null)
            {
                Log.d(TAG, String.format("characteristic %s not available of %s", descUuid, mac));
                return respMsg;
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(serviceUuid));

            if (descriptor != null)
            {
                Log.d(TAG, String.format("read descriptor %s mac %s", serviceUuid, mac));
                // The read flag is true only when the stack queued the read. It stays false for a
                // missing service, characteristic or descriptor, or for a malformed UUID.
                boolean indicate = gatt.readDescriptor(descriptor);
                respMsg.setRead(indicate);
            }
            else
            {
                Log.d(TAG, String.format("descriptor %s not available of %s", serviceUuid, mac));
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "read characteristic error", e);
        }

        return respMsg;
    }

    public Object connect(TransportMessage msg)
    {
        byte[] deviceJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(deviceJson, BleDevice.class);
        CommonReq respMsg = new CommonReq(false);

        if (bleDevice == null)
        {
            return respMsg;
        }

        // Only an existing map entry can be reconnected, because this handler calls connect on the
        // stored BluetoothGatt and never creates a new one.
        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        boolean success = bluetoothGatt.getGatt().connect();
        respMsg.setEnabled(success);
        return respMsg;
    }

    public Object refresh(TransportMessage msg)
    {
        byte[] msgJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(msgJson, BleDevice.class);
        CommonReq respMsg = new CommonReq(false);

        if (bleDevice == null)
        {
            return respMsg;
        }

        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();

        try
        {
            // refresh 为隐藏接口，只能通过反射调用
            Method localMethod = gatt.getClass().getMethod("refresh");
            // invoke returns Object, so the result is cast to Boolean. Boolean.TRUE.equals turns
            // both a null and a false result into enabled false.
            Boolean success = (Boolean) localMethod.invoke(gatt);
            respMsg.setEnabled(Boolean.TRUE.equals(success));
        }
        catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
        {
            // Any reflection failure is logged here and leaves enabled false. The exception itself
            // is not logged.
            Log.e(TAG, "invoke reflect method refresh failed");
        }

        return respMsg;
    }

    public Object setPreferredPhy(TransportMessage msg)
    {
        PhyReqMsg reqMsg = MessageCodec.decode(msg.getPayload(), PhyReqMsg.class);

        if (reqMsg == null)
        {
            return null;
        }

        // The requestTag field is used as the address key. The handler replies null in every case,
        // so acceptance is never reported.
        GattState bluetoothGatt = getConnection(reqMsg.getRequestTag());

        if (bluetoothGatt == null)
        {
            return null;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();
        Log.d(TAG, "setPreferredPhy: " + reqMsg);

        // setPreferredPhy and readPhy exist only from API 26 (Android O). On older releases the
        // request is dropped with no log entry.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            gatt.setPreferredPhy(reqMsg.getTxPhy(), reqMsg.getRxPhy(), reqMsg.getPhyOptions());
        }

        return null;
    }

    public Object close(TransportMessage msg)
    {
        byte[] msgJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(msgJson, BleDevice.class);

        if (bleDevice == null)
        {
            return null;
        }

        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return null;
        }

        // Once closed, the BluetoothGatt cannot be reused, so the entry is removed under the same
        // address key right after. The log lists the addresses that remain.
        bluetoothGatt.getGatt().close();
        Map<String, GattState> map = BluetoothBridge.responseCodes;
        map.remove(bleDevice.getAddress());
        // The shared gatt reference is cleared even when it pointed to a different device than the
        // one being closed.
        BluetoothBridge.gatt = null;
        Log.d(TAG,
              String.format("remove gatt of %s from connected map, current connected: %s",
                            bleDevice.getAddress(),
                            map.keySet()));
        return null;
    }

    public Object readPhy(TransportMessage msg)
    {
        byte[] msgJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(msgJson, BleDevice.class);

        if (bleDevice == null)
        {
            return null;
        }

        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return null;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // No reply is sent for this request. The PHY values come back only through the GATT
            // callback.
            gatt.readPhy();
        }

        return null;
    }

    /**
     * Discards the writes queued since beginReliableWrite. No result is reported back.
     */
    public Object abortReliableWrite(TransportMessage msg)
    {
        byte[] msgJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(msgJson, BleDevice.class);

        if (bleDevice == null)
        {
            return null;
        }

        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return null;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();
        Log.d(TAG, "abort reliable write ");
        gatt.abortReliableWrite();

        return null;
    }

    /**
     * Commits the writes queued since beginReliableWrite; false means the stack refused to start
     * the commit.
     */
    public Object executeReliableWrite(TransportMessage msg)
    {
        byte[] msgJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(msgJson, BleDevice.class);
        CommonReq respMsg = new CommonReq(false);

        if (bleDevice == null)
        {
            return respMsg;
        }

        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();
        // executeReliableWrite returns false when the stack refuses to start the commit. That
        // value becomes the enabled field of the reply.
        boolean success = gatt.executeReliableWrite();
        respMsg.setEnabled(success);
        return respMsg;
    }

    /**
     * Opens a reliable-write transaction. Characteristic writes after this are held until
     * executeReliableWrite commits them or abortReliableWrite discards them.
     */
    public Object beginReliableWrite(TransportMessage msg)
    {
        byte[] msgJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(msgJson, BleDevice.class);
        CommonReq respMsg = new CommonReq(false);

        if (bleDevice == null)
        {
            return respMsg;
        }

        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();
        // enabled is false when the stack rejects the start of the transaction.
        boolean success = gatt.beginReliableWrite();
        respMsg.setEnabled(success);
        return respMsg;
    }

    public Object requestConnectionPriority(TransportMessage msg)
    {
        ConnectionPriorityReqMsg reqMsg = MessageCodec.decode(msg.getPayload(), ConnectionPriorityReqMsg.class);
        CommonReq respMsg = new CommonReq(false);

        if (reqMsg == null)
        {
            return respMsg;
        }

        // The tag field is used as the address key for this request.
        GattState bluetoothGatt = getConnection(reqMsg.getTag());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();
        int state = reqMsg.getPriority();

        // Only 0 to 2 are accepted, the range of BluetoothGatt's CONNECTION_PRIORITY_BALANCED (0),
        // HIGH (1) and LOW_POWER (2). For example, a priority of 3 or -1 returns enabled false
        // without calling the stack.
        if (state < 0 || state > 2)
        {
            return respMsg;
        }

        boolean success = gatt.requestConnectionPriority(state);
        respMsg.setEnabled(success);
        return respMsg;
    }

    public Object requestMtu(TransportMessage msg)
    {
        MtuReqMsg reqMsg = MessageCodec.decode(msg.getPayload(), MtuReqMsg.class);
        CommonReq respMsg = new CommonReq(false);

        if (reqMsg == null)
        {
            return respMsg;
        }

        // The uuid field of the MTU request serves as the address key.
        GattState bluetoothGatt = getConnection(reqMsg.getUuid());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();
        // The requested MTU is passed on with no range check, and the stack decides whether to
        // accept it. enabled reflects only that decision.
        boolean success = gatt.requestMtu(reqMsg.getMtu());
        respMsg.setEnabled(success);
        return respMsg;
    }

    public Object readRemoteRssi(TransportMessage msg)
    {
        byte[] deviceJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(deviceJson, BleDevice.class);
        CommonReq respMsg = new CommonReq(false);

        if (bleDevice == null)
        {
            return respMsg;
        }

        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        BluetoothGatt gatt = bluetoothGatt.getGatt();
        // enabled is true only when the stack queued the RSSI read. The reading itself is not part
        // of this reply.
        boolean success = gatt.readRemoteRssi();
        respMsg.setEnabled(success);
        return respMsg;
    }

    public Object discoverServices(TransportMessage msg)
    {
        byte[] deviceJson = msg.getPayload();
        BleDevice bleDevice = MessageCodec.decode(deviceJson, BleDevice.class);
        CommonReq respMsg = new CommonReq(false);

        if (bleDevice == null)
        {
            return respMsg;
        }

        GattState bluetoothGatt = getConnection(bleDevice.getAddress());

        if (bluetoothGatt == null)
        {
            return respMsg;
        }

        // The broad catch covers any runtime exception thrown by the stack. Because setEnabled
        // runs only after discoverServices returns, enabled stays false when an exception is
        // thrown.
        try
        {
            BluetoothGatt gatt = bluetoothGatt.getGatt();
            boolean success = gatt.discoverServices();
            respMsg.setEnabled(success);
            Log.d(TAG, "start discover services ");
        }
        catch (Exception ignore)
        {
            Log.e(TAG, String.format("%s discover services failed", bleDevice.getAddress()));
        }

        return respMsg;
    }

    /**
     * Returns the GattState stored under mac in the shared map, or null when there is none. Every
     * handler except forceDisconnect uses this as its only check, so a found entry does not mean
     * the link is actually up.
     */
    public GattState getConnection(String mac)
    {
        Map<String, GattState> map = BluetoothBridge.responseCodes;

        // Checking containsKey and then testing for null means a key mapped to null is treated
        // like a missing key. Both cases are logged at info level as not connected.
        if (map.containsKey(mac))
        {
            GattState state = map.get(mac);

            if (state != null)
            {
                return state;
            }
        }

        Log.i(TAG, String.format("%s is not connected", mac));
        return null;
    }
}

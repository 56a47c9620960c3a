/*
 * Answers adapter-level Bluetooth requests carried in TransportMessage objects, using the adapter,
 * context, activity and main handler shared through BluetoothBridge. Most methods first check for
 * a missing adapter, then wrap one adapter query in a CommonReq: booleans go in its enabled flag,
 * integers in requestId and strings in payload. BLE scanning is the stateful path. startScan
 * creates a ScanSession, forwards each scan result as its own transport message tagged with the
 * starting request's sequence number, and posts autoStop on the main handler. stopScan runs from
 * handleStopScan or from that delayed task; it stops the scanner and clears the session so another
 * scan can start.
 */
package bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cylara.acsdk.emulation.EmulationTransport;
import com.cylara.acsdk.emulation.bluetooth.message.BleDevice;
import com.cylara.acsdk.emulation.bluetooth.message.resp.BleScanResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.BluetoothDeviceResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.BondedDevicesResp;
import com.cylara.acsdk.emulation.bluetooth.message.resp.BtStartScanReq;
import com.cylara.acsdk.emulation.bluetooth.message.resp.CommonReq;
import com.cylara.acsdk.emulation.bluetooth.message.resp.CommonResp;
import com.cylara.acsdk.widget.PermissionHelper;

import app.util.MessageCodec;
import transport.TransportMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class BluetoothHandler {
    private static final String TAG = "BluetoothHandler";
    /**
     * Fetched again by each accepted startScan and reused by stopScan, which has to stop the
     * scanner the session's callback was registered with.
     */
    private BluetoothLeScanner scanner;

    /**
     * Set by startScan and cleared by stopScan; while it is set, further startScan requests are
     * ignored.
     */
    private ScanSession scanSession;
    /**
     * Created once so that the object posted is the same one later removed.
     * Handler.removeCallbacks matches by identity, so a fresh method reference would leave the
     * earlier delayed stop pending.
     */
    private final Runnable autoStop = this::stopScan;

    /**
     * Stops the active scan and clears the session so the next startScan is accepted; the delayed
     * stop posted by startScan is removed, so it cannot end a later scan. With no session it does
     * nothing.
     */
    private void stopScan() {
        if (scanSession == null) {
            return;
        }
        Log.d(TAG, "ble stop scan");
        BluetoothBridge.mainHandler.removeCallbacks(autoStop);
        scanner.stopScan(scanSession.callback);
        scanSession = null;
    }

    /**
     * Returns true at once if the adapter is already on, and false if there is no adapter.
     * Otherwise the reply carries enable()'s result, which reports whether enabling was started,
     * not that the radio is already on.
     */
    public Object enableBluetooth(TransportMessage message) {
        boolean enabled = false;

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(TAG, "bluetoothAdapter is null");
        } else if (BluetoothBridge.bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "request bluetooth is opened");
            enabled = true;
        } else {
            // Only BLUETOOTH_ADMIN is checked; without it the adapter is left off and false is
            // returned.
            if (PermissionHelper.hasPermission(BluetoothBridge.appContext, Manifest.permission.BLUETOOTH_ADMIN)) {
                Log.d(TAG, "request bluetooth open");
                enabled = BluetoothBridge.bluetoothAdapter.enable();
            } else {
                Log.w(TAG, "no bluetooth admin or connect perm");
            }
        }

        CommonReq resp = new CommonReq(enabled);
        return resp;
    }

    /**
     * Ignored while a session exists, so a second start neither restarts the scan nor moves the
     * 30-second deadline. The reply is null, and results go out asynchronously through the
     * session's callback.
     */
    public Object startScan(TransportMessage message) {
        if (scanSession != null) {
            return null;
        }
        Log.d(TAG, "ble start scan " );

        // The location permission is only requested, with request code 110. The scan goes ahead
        // without waiting for the user's answer.
        if (!PermissionHelper.hasPermission(BluetoothBridge.appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions((Activity) BluetoothBridge.activityRef.get(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 110);
            Log.d(TAG, "attempt to get ble scan location access");
        }

        // A null scanner returns before the session is created, so the guard above stays open for
        // a later attempt.
        scanner = BluetoothBridge.bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.w(TAG, "ble scanner is not available");
            return null;
        }

        this.scanSession = new ScanSession();

        scanSession.requestKey = message.getMsgSeq();
        // Each result becomes a separate BleScanResp, sent with message type 10101001 and the
        // start request's sequence number so results can be matched to their scan. A null name
        // becomes an empty string and missing service UUIDs an empty array.
        scanSession.callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice scannedDevice = result.getDevice(); 
                Log.d(TAG, "scanned device address:" + scannedDevice.getAddress());
                BleScanResp scanResp = new BleScanResp();
                scanResp.setScanResult(result);
                scanResp.setCallbackType(callbackType);
                scanResp.setDeviceAddress(scannedDevice.getAddress());
                scanResp.setDeviceName(scannedDevice.getName() == null ? "" : scannedDevice.getName());
                scanResp.setDeviceType(scannedDevice.getType());
                scanResp.setBondState(scannedDevice.getBondState());
                scanResp.setServiceUuids(scannedDevice.getUuids() == null ? new ParcelUuid[0] : scannedDevice.getUuids());

                EmulationTransport.getInstance().transportByMsgType(scanResp, 10101001, message.getMsgSeq(), BluetoothBridge.bluetoothType);
            }
        };

        // A missing or empty payload starts an unfiltered scan with the scanner's default
        // settings; otherwise the payload is decoded as BtStartScanReq.
        if (message.getPayload() == null || message.getPayload().length <= 0) {
            scanner.startScan(scanSession.callback);
        } else {
            BtStartScanReq request = MessageCodec.decode(message.getPayload(), BtStartScanReq.class);
            if (request != null) {
                List<ScanFilter> scanFilters = request.getFilters();
                // Null filters are passed to startScan unchanged; only the logging differs.
                if (scanFilters == null) {
                    Log.d(TAG, "scanFilters is null");
                } else {
                    for (ScanFilter sf : scanFilters) {
                        Log.d(TAG, "ScanFilter:" + sf.getDeviceName());
                    }
                }

                ScanSettings scanSettings = request.getSettings();
                // Without request settings, low-power mode is used and every matching
                // advertisement is reported.
                if (scanSettings == null) {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .build();
                    Log.d(TAG, "scanSettings is null");
                } else {
                    Log.d(TAG, "scanSettings:" + scanSettings.getScanMode());
                }

                // The filtered form of startScan is used whenever the payload decodes, even when
                // filters are null, so the settings chosen above always take effect.
                scanner.startScan(scanFilters, scanSettings, scanSession.callback);
            }
        }

        // stop scanning automatically after 30 seconds
        BluetoothBridge.mainHandler.postDelayed(autoStop, 30000);
        return null;
    }
    
    /**
     * Delegates to stopScan; with no active session it does nothing, so repeated stop requests
     * have no effect.
     */
    public Object handleStopScan(TransportMessage message) {
        stopScan();
        return null;
    }

    /**
     * Reports the enabled state through CommonResp's success flag; a missing adapter gives false.
     */
    public Object isBluetoothEnabled(TransportMessage message) {
        CommonResp request = new CommonResp(false, " ", 1);
        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            request.setSuccess(false);
        } else {
            request.setSuccess(BluetoothBridge.bluetoothAdapter.isEnabled());
        }
        return request;
    }

    // Get the current state of the local Bluetooth adapter
    public Object getBluetoothState(TransportMessage message) {
        // The adapter state integer is returned in requestId. With no adapter, requestId keeps
        // CommonReq's default.
        CommonReq request = new CommonReq();

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
        } else {
            request.setRequestId(BluetoothBridge.bluetoothAdapter.getState());
            Log.d(BluetoothHandler.TAG, String.format(Locale.ROOT, "Get the current state of the local Bluetooth adapter: %d", request.getRequestId()));
        }
        return request;
    }

    // Get the hardware address of the local Bluetooth adapter.
    public Object getAdapterAddress(TransportMessage message) {
        // The address string is returned in payload; a missing adapter leaves payload unset.
        CommonReq request = new CommonReq();

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
        } else {
            request.setPayload(BluetoothBridge.bluetoothAdapter.getAddress());
            Log.d(BluetoothHandler.TAG, String.format("get the hardware address of the local Bluetooth adapter: %s", request.getPayload()));
        }
        return request;
    }

    // Get the Bluetooth adapter name
    public Object getAdapterName(TransportMessage message) {
        CommonReq request = new CommonReq();

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
        } else {
            // The adapter name is returned in payload, following the same pattern as
            // getAdapterAddress.
            request.setPayload(BluetoothBridge.bluetoothAdapter.getName());
            Log.d(BluetoothHandler.TAG, String.format("get the Local Bluetooth name: %s", request.getPayload()));
        }
        return request;
    }

    // Using this Bluetooth adapter to set the name
    public Object setAdapterName(TransportMessage message) {
        // Fails unless the adapter exists, BLUETOOTH_ADMIN is granted and the payload decodes as a
        // BleDevice. That BleDevice's name field carries the new adapter name, and enabled holds
        // setName's result.
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        if (!PermissionHelper.hasPermission(BluetoothBridge.appContext, Manifest.permission.BLUETOOTH_ADMIN)) {
            Log.d(BluetoothHandler.TAG, "no Bluetooth admin permissions");
            return resp;
        }

        BleDevice req = MessageCodec.decode(message.getPayload(), BleDevice.class);
        if (req != null) {
            resp.setEnabled(BluetoothBridge.bluetoothAdapter.setName(req.getName()));
        }

        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "set the local bluetooth succeed");
        } else {
            Log.d(BluetoothHandler.TAG, "set the local bluetooth failed");
        }
        return resp;
    }

    // Start the remote device discovery process.
    public Object startDiscovery(TransportMessage message) {
        // Uses the same adapter and BLUETOOTH_ADMIN checks as setAdapterName. enabled reports
        // whether startDiscovery was accepted; discovered devices are not returned by this method.
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        if (!PermissionHelper.hasPermission(BluetoothBridge.appContext, Manifest.permission.BLUETOOTH_ADMIN)) {
            Log.d(BluetoothHandler.TAG, "no Bluetooth admin permissions");
            return resp;
        }

        resp.setEnabled(BluetoothBridge.bluetoothAdapter.startDiscovery());
        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "start the remote device discovery process succeed");
        } else {
            Log.d(BluetoothHandler.TAG, "start the remote device discovery process failed");
        }
        return resp;
    }

    // Cancel the current device discovery process.
    public Object cancelDiscovery(TransportMessage message) {
        // Works like startDiscovery, with cancelDiscovery's result stored in enabled.
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        if (!PermissionHelper.hasPermission(BluetoothBridge.appContext, Manifest.permission.BLUETOOTH_ADMIN)) {
            Log.d(BluetoothHandler.TAG, "no Bluetooth admin permissions");
            return resp;
        }

        resp.setEnabled(BluetoothBridge.bluetoothAdapter.cancelDiscovery());
        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "cancel the current device discovery process succeed");
        } else {
            Log.d(BluetoothHandler.TAG, "cancel the current device discovery process failed");
        }
        return resp;
    }

    // Return true if the local Bluetooth adapter is currently in the device discovery process.
    public Object isDiscovering(TransportMessage message) {
        // No permission check here; a missing adapter reads as not discovering.
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        resp.setEnabled(BluetoothBridge.bluetoothAdapter.isDiscovering());
        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "the current device is in the device discovery process");
        } else {
            Log.d(BluetoothHandler.TAG, "the current device is not in the device discovery process");
        }
        return resp;
    }

    // Return whether the multi advertisement is supported by the chipset.
    public Object isMultipleAdvertisementSupported(TransportMessage message) {
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        // No permission check; the chipset capability is read straight into enabled.
        resp.setEnabled(BluetoothBridge.bluetoothAdapter.isMultipleAdvertisementSupported());
        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "the multi advertisement is supported by the chipset");
        } else {
            Log.d(BluetoothHandler.TAG, "the multi advertisement is not supported by the chipset");
        }
        return resp;
    }

    /**
     * Pairs the scan callback, which stopScan needs in order to stop the scan, with the start
     * request's sequence number.
     */
    private static class ScanSession {
        String requestKey;
        ScanCallback callback;
    }
    
    /**
     * A failed lookup or invocation, or a null result, leaves the answer false.
     */
    public Object checkBleScanAlwaysAvailable(TransportMessage message) {
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        try {
            // hidden API, reached through reflection
            Method isBleScanAlwaysAvailable = BluetoothBridge.bluetoothAdapter.getClass().getMethod("isBleScanAlwaysAvailable");
            Boolean enabled = (Boolean) isBleScanAlwaysAvailable.invoke(BluetoothBridge.bluetoothAdapter);
            resp.setEnabled(Boolean.TRUE.equals(enabled));
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Log.e(TAG, "bluetoothAdapter invoke method isBleScanAlwaysAvailable failed");
        }
        return resp;
    }

    /**
     * Decodes a BleDevice and returns the full device response for its address. An undecodable
     * payload, a missing adapter or an address the adapter rejects all give an empty
     * BluetoothDeviceResp instead of null.
     */
    public Object getRemoteDeviceInfo(TransportMessage message) {
        BleDevice request = MessageCodec.decode(message.getPayload(), BleDevice.class);
        if (request != null && BluetoothBridge.bluetoothAdapter != null) {
            try {
                return BluetoothConnHelper.toDeviceResp(BluetoothBridge.bluetoothAdapter.getRemoteDevice(request.getAddress()));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "invalid remote device address");
            }
        }
        return new BluetoothDeviceResp();
    }

    public Object isOffloadedFilteringSupported(TransportMessage message) {
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        // A capability flag stored in enabled; false when the adapter is missing.
        resp.setEnabled(BluetoothBridge.bluetoothAdapter.isOffloadedFilteringSupported());
        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "offloaded filters are supported");
        } else {
            Log.d(BluetoothHandler.TAG, "offloaded filters are not supported");
        }
        return resp;
    }

    public Object isOffloadedScanBatchingSupported(TransportMessage message) {
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        // Same pattern as isOffloadedFilteringSupported, for scan batching.
        resp.setEnabled(BluetoothBridge.bluetoothAdapter.isOffloadedScanBatchingSupported());
        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "offloaded scan batching is supported");
        } else {
            Log.d(BluetoothHandler.TAG, "offloaded scan batching is not supported");
        }
        return resp;
    }

    public Object isLe2MPhySupported(TransportMessage message) {
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        // These PHY and advertising queries exist only from API 26, so on older releases the reply
        // stays false instead of calling a method that is not there.
        if (Build.VERSION.SDK_INT >= 26) {
            resp.setEnabled(BluetoothBridge.bluetoothAdapter.isLe2MPhySupported());
        }
        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "chipset supports LE 2M PHY feature");
        } else {
            Log.d(BluetoothHandler.TAG, "chipset not supports LE 2M PHY feature");
        }
        return resp;
    }

    public Object isLeCodedPhySupported(TransportMessage message) {
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            resp.setEnabled(BluetoothBridge.bluetoothAdapter.isLeCodedPhySupported());
        }
        if (resp.isEnabled()) {
            Log.d(BluetoothHandler.TAG, "chipset supports LE Coded PHY feature");
        } else {
            Log.d(BluetoothHandler.TAG, "chipset not supports LE Coded PHY feature");
        }
        return resp;
    }

    /**
     * Unlike the PHY queries, this one and the next skip logging; the same API 26 check and false
     * default apply.
     */
    public Object isLeExtendedAdvertisingSupported(TransportMessage message) {
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            return resp;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            resp.setEnabled(BluetoothBridge.bluetoothAdapter.isLeExtendedAdvertisingSupported());
        }
        return resp;
    }

    public Object isLePeriodicAdvertisingSupported(TransportMessage message) {
        CommonReq resp = new CommonReq();
        resp.setEnabled(false);

        if (BluetoothBridge.bluetoothAdapter == null) {
            return resp;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            resp.setEnabled(BluetoothBridge.bluetoothAdapter.isLePeriodicAdvertisingSupported());
        }
        return resp;
    }

    public Object getLeMaxAdvertisingDataLength(TransportMessage message) {
        CommonReq resp = new CommonReq();

        if (BluetoothBridge.bluetoothAdapter == null) {
            return resp;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            // The maximum length is returned in requestId, on API 26 or later only; otherwise
            // requestId keeps its default.
            resp.setRequestId(BluetoothBridge.bluetoothAdapter.getLeMaximumAdvertisingDataLength());
        }
        return resp;
    }

    public Object getBondedDevices(TransportMessage message) {
        BondedDevicesResp resp = new BondedDevicesResp();

        if (BluetoothBridge.bluetoothAdapter == null) {
            Log.d(BluetoothHandler.TAG, "bluetoothAdapter is null");
            return resp;
        }
        // Every bonded device is converted through toDeviceResp, so each entry also carries the
        // battery level and alias read by reflection. With no adapter, the response is returned
        // without a device list set.
        Set<BluetoothDevice> devicesSet = BluetoothBridge.bluetoothAdapter.getBondedDevices();

        List<BluetoothDeviceResp> devices = devicesSet.stream().map(BluetoothConnHelper::toDeviceResp).collect(Collectors.toList());
        resp.setDevices(devices);
        return resp;
    }

    public Object getProfileConnectionState(TransportMessage message) {
        CommonReq resp = new CommonReq();

        if (BluetoothBridge.bluetoothAdapter == null) {
            return resp;
        }

        // The request's requestId is passed as the profile identifier, and the connection state
        // comes back in the response's requestId. An undecodable payload leaves it at the default.
        CommonReq request = MessageCodec.decode(message.getPayload(), CommonReq.class);
        if (request != null) {
            resp.setRequestId(BluetoothBridge.bluetoothAdapter.getProfileConnectionState(request.getRequestId()));
        }

        return resp;
    }
}

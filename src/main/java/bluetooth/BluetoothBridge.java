/*
 * Routes Bluetooth request messages to handler objects and maps each request id to the id its
 * reply should carry. The constructor stores the activity, adapter and application context in
 * static fields, listens for adapter state broadcasts, and fills both the handler table and the
 * shared response-id cache. A request then travels convert → dispatch → table lookup → handler
 * method, and normalizeId supplies the reply id, or 0 when the request has none. All of this state
 * is static, so every instance shares it and a later construction overwrites what an earlier one
 * stored.
 */
package bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cylara.acsdk.emulation.consts.EmulationMsgTypeEnum;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import transport.AbstractMessageTransport;
import transport.MessageTransport;
import transport.TransportMessage;

/**
 * Acts as a message transport whose convert step runs a Bluetooth handler and whose normalizeId
 * step picks the reply id for a request.
 */
public class BluetoothBridge extends AbstractMessageTransport {
    /**
     * Bound to the main looper at class load, so anything posted through it runs on the UI thread,
     * whatever thread posts it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "BluetoothBridge";
    public static final Map<String, GattState> responseCodes = new HashMap<>();
    public static final String bluetoothType = EmulationMsgTypeEnum.Bluetooth.getValue();
    /**
     * Raw map keyed by Integer values autoboxed from the int literals in registerHandlers, each
     * mapped to a Function taking a TransportMessage; dispatch casts entries back to Function.
     */
    private static final Map handlers = new HashMap();
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Holds the activity only weakly, so get() can return null once the activity is gone; callers
     * other than the constructor must allow for that.
     */
    public static WeakReference activityRef;
    public static Context appContext;
    /**
     * Marked volatile so a connection stored on one thread is seen by reads on any other thread
     * without extra locking.
     */
    public static volatile BluetoothGatt gatt;

    /**
     * The activity must be non-null: the constructor dereferences it both through the weak
     * reference and directly.
     */
    public BluetoothBridge(Activity activity) {
        activityRef = new WeakReference(activity);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The anonymous receiver forwards every broadcast to this instance's onStateChanged, so
        // the registered receiver keeps this bridge reachable.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                BluetoothBridge.this.onStateChanged(context, intent);
            }
        };
        // The action string is the adapter's state-changed action, so only adapter on/off
        // transitions reach the receiver.
        IntentFilter intentFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        ((Activity) activityRef.get()).registerReceiver(broadcastReceiver, intentFilter);
        // The application context is stored rather than the activity, so it stays valid after the
        // activity is destroyed.
        appContext = activity.getApplicationContext();
        // Both tables are static, so building a second bridge replaces each entry with one bound
        // to that bridge's fresh helper objects.
        this.registerHandlers();
        this.registerResponseCodes();
    }

    // Maps each request message id to the handler method that serves it.
    private void registerHandlers() {
        // Each helper is created once per registration, and every lambda for that helper captures
        // the same instance, so any state a helper keeps is shared across all of its message ids.
        BluetoothHandler bluetoothHandler = new BluetoothHandler();
        BluetoothConnHelper bluetoothConnHelper = new BluetoothConnHelper();
        GattHandler gattHandler = new GattHandler();
        BluetoothDeviceQuery bluetoothDeviceQuery = new BluetoothDeviceQuery();
        ClassicSocketHandler classicSocketHandler = new ClassicSocketHandler();
        // Each entry casts its lambda to Function<TransportMessage, Object> so the raw map stores
        // a uniform type; for example, a message with id 10100001 ends up in
        // bluetoothHandler.enableBluetooth.
        handlers.put(10100001, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.enableBluetooth(transportMessage));
        handlers.put(10100002, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.startScan(transportMessage));
        handlers.put(10100003, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.handleStopScan(transportMessage));
        handlers.put(10100004, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothConnHelper.connectGatt(transportMessage));
        handlers.put(10100005, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.disconnect(transportMessage));
        handlers.put(10100006, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.readCharacteristic(transportMessage));
        handlers.put(10100008, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.writeCharacteristic(transportMessage));
        // 10100007 is registered after 10100008; in a HashMap the insertion order has no effect on
        // lookup.
        handlers.put(10100007, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.getCharacteristics(transportMessage));
        handlers.put(10100009, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.setCharacteristicNotification(transportMessage));
        handlers.put(10100010, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isBluetoothEnabled(transportMessage));
        handlers.put(10100011, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.writeDescriptor(transportMessage));
        handlers.put(10100012, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.discoverServices(transportMessage));
        handlers.put(10100013, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.connect(transportMessage));
        handlers.put(10100014, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.setPreferredPhy(transportMessage));
        handlers.put(10100015, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.readDescriptor(transportMessage));
        handlers.put(10100016, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.beginReliableWrite(transportMessage));
        handlers.put(10100017, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.executeReliableWrite(transportMessage));
        handlers.put(10100018, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.abortReliableWrite(transportMessage));
        handlers.put(10100019, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.refresh(transportMessage));
        handlers.put(10100020, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.readRemoteRssi(transportMessage));
        handlers.put(10100021, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.requestMtu(transportMessage));
        handlers.put(10100022, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.requestConnectionPriority(transportMessage));
        handlers.put(10100023, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.readPhy(transportMessage));
        handlers.put(10100024, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.close(transportMessage));
        handlers.put(10100041, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.getBluetoothState(transportMessage));
        handlers.put(10100042, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.getAdapterAddress(transportMessage));
        handlers.put(10100040, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.startDiscovery(transportMessage));
        handlers.put(10100025, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.getAdapterName(transportMessage));
        handlers.put(10100026, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.setAdapterName(transportMessage));
        handlers.put(10100027, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.cancelDiscovery(transportMessage));
        handlers.put(10100028, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isDiscovering(transportMessage));
        handlers.put(10100029, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isMultipleAdvertisementSupported(transportMessage));
        handlers.put(10100030, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.checkBleScanAlwaysAvailable(transportMessage));
        handlers.put(10100031, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isOffloadedFilteringSupported(transportMessage));
        handlers.put(10100032, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isOffloadedScanBatchingSupported(transportMessage));
        handlers.put(10100033, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isLe2MPhySupported(transportMessage));
        handlers.put(10100034, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isLeExtendedAdvertisingSupported(transportMessage));
        handlers.put(10100035, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isLePeriodicAdvertisingSupported(transportMessage));
        handlers.put(10100036, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.getLeMaxAdvertisingDataLength(transportMessage));
        handlers.put(10100037, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.getBondedDevices(transportMessage));
        handlers.put(10100038, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.getProfileConnectionState(transportMessage));
        handlers.put(10100039, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.isLeCodedPhySupported(transportMessage));
        handlers.put(10100043, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothDeviceQuery.getConnectedDevices(transportMessage));
        handlers.put(10100044, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothDeviceQuery.getMatchingDevices(transportMessage));
        handlers.put(10100045, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothConnHelper.isConnected(transportMessage));
        handlers.put(10100046, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothHandler.getRemoteDeviceInfo(transportMessage));
        // Socket creation goes to the connection helper, while the later socket operations
        // (10100048–10100053) go to the classic socket handler.
        handlers.put(10100047, (Function<TransportMessage, Object>) (transportMessage) -> bluetoothConnHelper.createEmulationSocket(transportMessage));
        handlers.put(10100048, (Function<TransportMessage, Object>) (transportMessage) -> classicSocketHandler.connect(transportMessage));
        handlers.put(10100049, (Function<TransportMessage, Object>) (transportMessage) -> classicSocketHandler.close(transportMessage));
        handlers.put(10100052, (Function<TransportMessage, Object>) (transportMessage) -> classicSocketHandler.flush(transportMessage));
        handlers.put(10100053, (Function<TransportMessage, Object>) (transportMessage) -> classicSocketHandler.available(transportMessage));
        handlers.put(10100050, (Function<TransportMessage, Object>) (transportMessage) -> classicSocketHandler.receiveData(transportMessage));
        handlers.put(10100051, (Function<TransportMessage, Object>) (transportMessage) -> classicSocketHandler.write(transportMessage));
        // 10100054 sits outside the contiguous range and reaches the same gattHandler that serves
        // the other GATT ids.
        handlers.put(10100054, (Function<TransportMessage, Object>) (transportMessage) -> gattHandler.forceDisconnect(transportMessage));
    }

    // Maps request message ids to the ids of their responses.
    private void registerResponseCodes() {
        // Entries go into MessageTransport's static cache, which is shared with any other code
        // using that class. The reply suffix does not always match the request suffix: 10100013
        // maps to 10102012 and 10100039 to 10102032. Requests left out, such as 10100005 or
        // 10100024, get 0 from normalizeId.
        MessageTransport.cache.put(10100001, 10102001);
        MessageTransport.cache.put(10100006, 10102006);
        MessageTransport.cache.put(10100007, 10102007);
        MessageTransport.cache.put(10100008, 10102008);
        MessageTransport.cache.put(10100009, 10102009);
        MessageTransport.cache.put(10100010, 10102010);
        MessageTransport.cache.put(10100011, 10102011);
        MessageTransport.cache.put(10100013, 10102012);
        MessageTransport.cache.put(10100015, 10102013);
        MessageTransport.cache.put(10100016, 10102014);
        MessageTransport.cache.put(10100017, 10102015);
        MessageTransport.cache.put(10100019, 10102016);
        MessageTransport.cache.put(10100020, 10102017);
        MessageTransport.cache.put(10100021, 10102018);
        MessageTransport.cache.put(10100022, 10102019);
        MessageTransport.cache.put(10100041, 10102020);
        MessageTransport.cache.put(10100042, 10102021);
        MessageTransport.cache.put(10100040, 10102024);
        MessageTransport.cache.put(10100025, 10102022);
        MessageTransport.cache.put(10100026, 10102023);
        MessageTransport.cache.put(10100027, 10102025);
        MessageTransport.cache.put(10100028, 10102026);
        MessageTransport.cache.put(10100029, 10102027);
        MessageTransport.cache.put(10100030, 10102028);
        MessageTransport.cache.put(10100031, 10102029);
        MessageTransport.cache.put(10100032, 10102030);
        MessageTransport.cache.put(10100033, 10102031);
        MessageTransport.cache.put(10100034, 10102033);
        MessageTransport.cache.put(10100035, 10102034);
        MessageTransport.cache.put(10100036, 10102035);
        MessageTransport.cache.put(10100037, 10102036);
        MessageTransport.cache.put(10100038, 10102037);
        MessageTransport.cache.put(10100039, 10102032);
        MessageTransport.cache.put(10100043, 10102038);
        MessageTransport.cache.put(10100044, 10102039);
        MessageTransport.cache.put(10100045, 10102040);
        MessageTransport.cache.put(10100046, 10102041);
        MessageTransport.cache.put(10100053, 10102042);
        MessageTransport.cache.put(10100051, 10102045);
    }

    /**
     * Only logs the new adapter state; it changes no field and sends no message.
     */
    private void onStateChanged(Context context, Intent intent) {
        // The action is rechecked here even though the intent filter already restricts broadcasts
        // to this action.
        if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
            // Integer.MIN_VALUE marks a broadcast with no state extra, so a missing value is
            // logged as -2147483648 rather than being confused with a real state.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
            // Locale.ROOT keeps %d output in plain ASCII digits regardless of the device locale.
            Locale locale = Locale.ROOT;
            Object[] args = new Object[1];
            args[0] = state;
            Log.d(TAG, String.format(locale, "bluetooth state change: %d", args));
        }
    }

    /**
     * Looks up the handler by the message id; an id with no entry returns null instead of
     * throwing. Otherwise the handler's result is returned unchanged, so null can also mean the
     * handler itself returned null.
     */
    public Object dispatch(TransportMessage message) {
        Function function = (Function) handlers.get(message.getMsgId());
        return function != null ? function.apply(message) : null;
    }

    @Override
    public Integer normalizeId(Integer id) {
        // Returns the reply id registered for a request id, for example 10100041 → 10102020, and
        // Integer 0 for any id without an entry, including null if the cache rejects no null keys.
        return MessageTransport.cache.containsKey(id) ? (Integer) MessageTransport.cache.get(id) : Integer.valueOf(0);
    }

    @Override
    public Object convert(Object req) {
        // Assumes every request is a TransportMessage; any other type throws ClassCastException
        // before dispatch runs.
        return this.dispatch((TransportMessage) req);
    }

}

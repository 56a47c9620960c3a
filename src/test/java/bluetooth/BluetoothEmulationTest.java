/*
 * Drives the bluetooth emulation end to end. Each test builds a request as JSON with a Base64
 * Parcel payload, hands it to the engine's onRemoteExtendData through reflection, then finds the
 * answer among the nativeExtend2 calls recorded by ShadowAcsPlayer. Robolectric shadows of the
 * adapter, LE scanner, GATT link and socket let tests inspect what the bridge asked of them and
 * fire device-side callbacks. setUp clears the static state kept by the bridge and connection
 * helper, then builds a fresh emulation layer and engine. The fields before and taken ensure each
 * expected message is matched once, so repeated id and sequence pairs are matched in order.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelUuid;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.emulation.EmulationTransport;
import com.cylara.utils.BSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Bluetooth emulation requests as the cloud sends them: JSON with a Base64 Parcel payload handed to the
 * engine's extend-data callback; replies and events come back through the player's extend data.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothEmulationTest {
    /**
     * Every payload names this one address, and the bridge's response codes and the helper's
     * sockets are looked up by it.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * These UUIDs are registered on the shadow GATT, and requests name them as strings.
     */
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;
    /**
     * The engine is built through its private no-argument constructor, and deliver invokes its
     * private callback on it.
     */
    private Object engine;
    /** Messages sent to the cloud before this test, and those a check has already taken. */
    private int before;
    /**
     * These are indexes into the recorded call list, not counts, so a matched message is never
     * matched again by a later check for the same id and sequence.
     */
    private final Set<Integer> taken = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        // The permissions are granted before the emulation layer starts, since the requests below
        // query the adapter, scan and connect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BSLog.ensureInstalled();
        IPlayer.setFeature(IPlayer.ACS_PLAYER);
        // One emulation layer per screen: forget the one an earlier test's screen made.
        Field instance = EmulationTransport.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The bridge and connection helper keep this state in static fields that outlive a test.
        // It is cleared so each test starts with no GATT link, response codes or sockets from
        // another test.
        BluetoothBridge.responseCodes.clear();
        BluetoothBridge.gatt = null;
        BluetoothConnHelper.sockets.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmulationTransport.init(activity);
        // The adapter is taken from the bridge after init and turned on through its shadow, so
        // requests see Bluetooth as on unless a test switches it off.
        adapter = BluetoothBridge.bluetoothAdapter;
        shadowOf(adapter).setEnabled(true);
        // The engine class is loaded by name because the test must reach its private extend-data
        // callback.
        Constructor<?> ctor = Class.forName("com.cylara.acsdk.stats.HmtpNativePlayer").getDeclaredConstructor();
        ctor.setAccessible(true);
        engine = ctor.newInstance();
        // This records how many nativeExtend2 calls exist so far, so event only searches calls
        // made during this test.
        before = ShadowAcsPlayer.calls("nativeExtend2").size();
    }

    @Test
    public void adapterStateBondedDevicesAndDeviceQueryAreAnswered() throws Exception {
        // A bonded device named Pad lets the bonded-list reply be checked by count and name.
        BluetoothDevice bonded = adapter.getRemoteDevice(MAC);
        shadowOf(bonded).setName("Pad");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bonded)));

        // Each request is answered under a separate reply id with the same sequence string. This
        // reply is one byte, 1 while the adapter is on.
        deliver(10100010, "s1", null);
        Parcel enabled = reply(10102010, "s1");
        assertEquals(1, enabled.readByte());

        deliver(10100037, "s2", null);
        // With one bonded device the reply begins with two ints that both read 1, followed by the
        // device name.
        Parcel list = reply(10102036, "s2");
        assertEquals(1, list.readInt());
        assertEquals(1, list.readInt());
        assertEquals("Pad", list.readString());

        // The request carries a name and an address, and the reply starts with that device's name.
        deliver(10100046, "s3", parcel(p -> { p.writeString("Pad"); p.writeString(MAC); }));
        Parcel info = reply(10102041, "s3");
        assertEquals("Pad", info.readString());

        // With the adapter switched off, the same request now yields byte 0, so the answer
        // reflects the adapter's current state.
        shadowOf(adapter).setEnabled(false);
        deliver(10100010, "s4", null);
        assertEquals(0, reply(10102010, "s4").readByte());
    }

    @Test
    public void leScanWithFiltersPushesEachResult() throws Exception {
        // The filter and settings are written the way the cloud writes them, a typed list and then
        // a Parcelable, and they must reach the scanner unchanged.
        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(MAC).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        deliver(10100002, "scan1", parcel(p -> {
            p.writeTypedList(Collections.singletonList(filter));
            p.writeParcelable(settings, 0);
        }));

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The shadow scanner keeps the filters, settings and callback the bridge passed, so the
        // first active scan can be checked field by field.
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        assertEquals(MAC, scan.scanFilters().get(0).getDeviceAddress());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());

        ScanCallback callback = scan.scanCallback();
        // A result fed into the recorded callback is pushed as an event tagged with the scan
        // request's sequence. The event carries the callback type and then the device address.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice(MAC), null, -40, 1L));
        Parcel result = event(10101001, "scan1");
        assertEquals(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result.readInt());
        assertEquals(MAC, result.readString());

        // A stop request with no payload leaves no active scan.
        deliver(10100003, "scan2", null);
        assertTrue(scanner.getActiveScans().isEmpty());

        // A later scan runs its own 30 s: the stopped scan's auto-stop does not end it.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        deliver(10100002, "scan3", null);
        // The new scan starts at 20 s, so the stopped scan's 30 s timer would land 10 s into it.
        // At 35 s the new scan is still running, and it has ended by 50 s, after its own 30 s.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(1, scanner.getActiveScans().size());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void aScanAskedWhileBluetoothIsOffDoesNotBlockTheNextOne() throws Exception {
        // Bluetooth off, and scanning while off not allowed: the adapter has no LE scanner.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // With no scanner this request cannot start a scan. The next request, sent once Bluetooth
        // is back on, must still start exactly one scan.
        deliver(10100002, "scan1", null);
        shadowOf(adapter).setEnabled(true);
        deliver(10100002, "scan2", null);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void gattConnectDiscoverReadWriteNotifyAndDescriptors() throws Exception {
        // connect returns the GATT object the bridge opened, already reported as connected under
        // sequence c1.
        BluetoothGatt gatt = connect("c1");
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        ch.addDescriptor(ccc);
        service.addCharacteristic(ch);
        // Discovery returns this service, and notifications are allowed on the characteristic in
        // the shadow.
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ch);

        // Link callbacks come back as events tagged with the sequence of the connect request, here
        // c1, not with the sequence of the request that triggered them.
        deliver(10100012, "d1", device());
        assertEquals(BluetoothGatt.GATT_SUCCESS, event(10101003, "c1").readInt());

        // Characteristic requests carry the address, the service and the characteristic one field on.
        deliver(10100007, "g1", characteristic(null, false));
        // Replies begin with five strings and a number of bytes that differs per reply: six here,
        // one for read, three for write, five for notify and two or four for descriptors. skip
        // passes over these before the field under test.
        Parcel chars = reply(10102007, "g1");
        skip(chars, 5, 6);
        assertEquals(Collections.singletonList(CHARACTERISTIC.toString()), chars.createStringArrayList());

        // The value set here is what the shadow returns for the read. After the skipped fields,
        // the reply holds a success byte of 1, and the read callback follows as an event carrying
        // GATT_SUCCESS.
        ch.setValue(new byte[]{7});
        deliver(10100006, "r1", characteristic(null, false));
        Parcel read = reply(10102006, "r1");
        skip(read, 5, 1);
        assertEquals(1, read.readByte());
        assertEquals(BluetoothGatt.GATT_SUCCESS, event(10101006, "c1").readInt());

        // The write carries bytes 1 and 2 in its value field, and the shadow records them as the
        // latest written bytes.
        deliver(10100008, "w1", characteristic(new byte[]{1, 2}, false));
        Parcel written = reply(10102008, "w1");
        skip(written, 5, 3);
        assertEquals(1, written.readByte());
        assertArrayEquals(new byte[]{1, 2}, shadow.getLatestWrittenBytes());
        assertEquals(BluetoothGatt.GATT_SUCCESS, event(10101004, "c1").readInt());

        // The request's final byte is 1 here, and the reply's success byte follows five strings
        // and five bytes.
        deliver(10100009, "n1", characteristic(null, true));
        Parcel notify = reply(10102009, "n1");
        skip(notify, 5, 5);
        assertEquals(1, notify.readByte());

        // Descriptor requests give the descriptor UUID before the characteristic UUID. Writing
        // ENABLE_NOTIFICATION_VALUE after the int reaches the shadow as its latest written bytes.
        deliver(10100011, "dw1", parcel(p -> {
            p.writeString(MAC);
            p.writeString(SERVICE.toString());
            p.writeString(CCC.toString());
            p.writeString(CHARACTERISTIC.toString());
            p.writeInt(0);
            p.writeByteArray(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }));
        Parcel descWrite = reply(10102011, "dw1");
        skip(descWrite, 5, 2);
        assertEquals(1, descWrite.readByte());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadow.getLatestWrittenBytes());
        assertNotNull(event(10101011, "c1"));

        // A descriptor read carries the same four strings with no int or value, and only the
        // arrival of its event is checked.
        deliver(10100015, "dr1", parcel(p -> {
            p.writeString(MAC);
            p.writeString(SERVICE.toString());
            p.writeString(CCC.toString());
            p.writeString(CHARACTERISTIC.toString());
        }));
        Parcel descRead = reply(10102013, "dr1");
        skip(descRead, 5, 4);
        assertEquals(1, descRead.readByte());
        assertNotNull(event(10101010, "c1"));
    }

    @Test
    public void gattLinkParametersAndReliableWrite() throws Exception {
        BluetoothGatt gatt = connect("c2");
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The shadow's results are set before the requests, so the RSSI, reliable-write and
        // priority calls report success.
        shadow.setRssi(-55);
        shadow.setBeginReliableWriteResult(true);
        shadow.setRequestConnectionPriorityResult(true);

        // A request carrying the address twice and the int 185 gets a success byte, and the event
        // that follows echoes 185.
        deliver(10100021, "m1", parcel(p -> { p.writeString(MAC); p.writeString(MAC); p.writeInt(185); }));
        assertEquals(1, reply(10102018, "m1").readByte());
        assertEquals(185, event(10101014, "c2").readInt());

        // The PHY request names the device in its tag, after the address.
        deliver(10100014, "p1", parcel(p -> {
            p.writeString(MAC);
            p.writeString(MAC);
            p.writeInt(BluetoothDevice.PHY_LE_2M);
            p.writeInt(BluetoothDevice.PHY_LE_2M);
            p.writeInt(0);
        }));
        assertEquals(BluetoothDevice.PHY_LE_2M, event(10101008, "c2").readInt());
        // The PHY is changed on the shadow before the read request, so the event reports the coded
        // PHY and not the 2M value requested earlier.
        shadow.setPhy(BluetoothDevice.PHY_LE_CODED, BluetoothDevice.PHY_LE_CODED);
        deliver(10100023, "p2", device());
        assertEquals(BluetoothDevice.PHY_LE_CODED, event(10101009, "c2").readInt());

        // The value given to setRssi comes back in an event that follows the success reply.
        deliver(10100020, "rs1", device());
        assertEquals(1, reply(10102017, "rs1").readByte());
        assertEquals(-55, event(10101013, "c2").readInt());

        // The int 1 becomes the link's priority, and CONNECTION_PRIORITY_HIGH equals 1.
        deliver(10100022, "cp1", parcel(p -> { p.writeString(MAC); p.writeString(MAC); p.writeInt(1); }));
        assertEquals(1, reply(10102019, "cp1").readByte());
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadow.getConnectionPriority());

        // The begin and execute requests each get a success byte, and the completion event
        // carrying GATT_SUCCESS follows the second.
        deliver(10100016, "b1", device());
        assertEquals(1, reply(10102014, "b1").readByte());
        deliver(10100017, "e1", device());
        assertEquals(1, reply(10102015, "e1").readByte());
        assertEquals(BluetoothGatt.GATT_SUCCESS, event(10101012, "c2").readInt());
    }

    @Test
    public void gattDisconnectCloseAndConnectAgain() throws Exception {
        BluetoothGatt first = connect("c3");

        // The disconnect produces a state event under the connect sequence, GATT_SUCCESS then
        // STATE_DISCONNECTED, and removes the response code kept for the address.
        deliver(10100005, "x1", device());
        Parcel state = event(10101002, "c3");
        assertEquals(BluetoothGatt.GATT_SUCCESS, state.readInt());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, state.readInt());
        assertNull(BluetoothBridge.responseCodes.get(MAC));

        BluetoothGatt second = connect("c4");
        // The close request marks the second link's shadow as closed.
        deliver(10100024, "x2", device());
        assertTrue(shadowOf(second).isClosed());

        // After a close the next connect opens a new link.
        BluetoothGatt third = connect("c5");
        // Reference inequality shows a new BluetoothGatt was created, and the request after it is
        // answered through that new link.
        assertTrue(third != second && third != first);
        deliver(10100020, "rs2", device());
        assertEquals(1, reply(10102017, "rs2").readByte());
    }

    @Test
    public void aDisconnectedLinkIsClosed() throws Exception {
        BluetoothGatt gatt = connect("c7");
        deliver(10100005, "x3", device());
        // skipInt drops the status so the connection state is compared. A disconnect alone, with
        // no close request, already closes the link.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, skipInt(event(10101002, "c7")));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aFailedReadIsAnsweredWithItsStatus() throws Exception {
        BluetoothGatt gatt = connect("c10");
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic has no properties or permissions, and the failure is fed straight
        // into the bridge's GATT callback instead of going through a request.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC, 0, 0);
        service.addCharacteristic(ch);
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, ch, BluetoothGatt.GATT_READ_NOT_PERMITTED);
        // The event carries the callback's status unchanged, not a fixed success or failure code.
        assertEquals(BluetoothGatt.GATT_READ_NOT_PERMITTED, event(10101006, "c10").readInt());
    }

    @Test
    public void gattRequestsForUnknownDeviceOrBadPriorityAreRefused() throws Exception {
        // No link exists yet, so this request is answered with 0.
        deliver(10100020, "u1", device());
        assertEquals(0, reply(10102017, "u1").readByte());

        BluetoothGatt gatt = connect("c6");
        shadowOf(gatt).setRequestConnectionPriorityResult(true);
        // Priority 3 is answered with 0 even though the shadow was set to accept priority
        // requests.
        deliver(10100022, "cp2", parcel(p -> { p.writeString(MAC); p.writeString(MAC); p.writeInt(3); }));
        assertEquals(0, reply(10102019, "cp2").readByte());
    }

    @Test
    public void classicSocketConnectWriteReadLoopAndClose() throws Exception {
        // classicSocket opens the socket through a request and returns it from the connection
        // helper's map.
        BluetoothSocket socket = classicSocket("k0");

        // Unlike GATT events, the connect result is tagged with this request's own sequence, and
        // it carries a byte of 1.
        deliver(10100048, "k1", device());
        Parcel connected = event(10102043, "k1");
        assertEquals(1, connected.readByte());

        // Data 9,8,7,6 with offset 1 and length 2 writes bytes 8 and 7. The reply's fourth field,
        // after a string, a byte array and an int, is the count written.
        deliver(10100051, "k2", socketData(new byte[]{9, 8, 7, 6}, 1, 2));
        Parcel wrote = reply(10102045, "k2");
        wrote.readString();
        wrote.createByteArray();
        wrote.readInt();
        assertEquals(2, wrote.readInt());
        byte[] sink = new byte[2];
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sink));
        assertArrayEquals(new byte[]{8, 7}, sink);

        // A write whose range lies outside its data is refused.
        deliver(10100051, "k3", socketData(new byte[]{1}, 1, 4));
        // With one byte of data, offset 1 plus length 4 reaches 5, past the end of the array, so
        // the count field reads 0.
        Parcel refused = reply(10102045, "k3");
        refused.readString();
        refused.createByteArray();
        refused.readInt();
        assertEquals(0, refused.readInt());

        // A read request with no data and length 3 starts reading. The bytes fed into the socket's
        // input come back as an event with this request's sequence.
        deliver(10100050, "k4", socketData(null, 0, 3));
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{5, 6, 7});
        shadowOf(socket).getInputStreamFeeder().flush();
        Parcel data = event(10102044, "k4");
        data.readString();
        assertArrayEquals(new byte[]{5, 6, 7}, data.createByteArray());

        // The close request leaves the socket disconnected.
        deliver(10100049, "k5", device());
        assertFalse(socket.isConnected());
    }

    @Test
    public void closingAClassicSocketEndsItsReaderThread() throws Exception {
        // Read-loop threads from earlier tests may still be alive, so they are recorded first and
        // newReader accepts only a thread not in this set.
        Set<Thread> earlier = readers();
        classicSocket("q0");
        deliver(10100048, "q1", device());
        assertEquals(1, event(10102043, "q1").readByte());
        Thread reader = newReader(earlier);
        deliver(10100049, "q2", device());
        // The join waits up to 5 s. A thread still alive after that means the close did not
        // release its blocked read.
        reader.join(5000);
        assertFalse("the reader thread still waits after the close", reader.isAlive());
    }

    /** Live threads running ClassicSocketHandler's read loop. */
    private static Set<Thread> readers() {
        // Every live thread's stack is scanned for a readLoop frame of ClassicSocketHandler, so
        // the set reflects the moment of the call.
        Set<Thread> out = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(ClassicSocketHandler.class.getName()) && frame.getMethodName().equals("readLoop")) {
                    out.add(thread);
                }
            }
        });
        return out;
    }

    /** Waits (bounded) for a read-loop thread that was not running before. */
    private static Thread newReader(Set<Thread> earlier) throws InterruptedException {
        // This polls at most 1000 times with a 5 ms sleep between polls before failing.
        for (int tries = 0; tries < 1000; tries++) {
            for (Thread thread : readers()) {
                if (!earlier.contains(thread)) {
                    return thread;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reader thread started");
    }

    // --- requests as the cloud builds them ---

    private void deliver(int msgId, String seq, byte[] payload) throws Exception {
        // The JSON carries msgType, msgId and msgSeq. msgData is added only when there is a
        // payload, as the Base64 of the Parcel bytes.
        JSONObject json = new JSONObject();
        json.put("msgType", "bluetooth");
        json.put("msgId", msgId);
        json.put("msgSeq", seq);
        if (payload != null) {
            json.put("msgData", Base64.getEncoder().encodeToString(payload));
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        // The private callback is found by name and parameter types, and the byte length is passed
        // as its third argument.
        Method callback = engine.getClass().getDeclaredMethod("onRemoteExtendData", String.class, byte[].class, int.class);
        callback.setAccessible(true);
        callback.invoke(engine, "cloud", bytes, bytes.length);
        // Idling the main looper runs work the callback posted, so answers produced on the main
        // thread are recorded before deliver returns.
        ShadowLooper.idleMainLooper();
    }

    private static byte[] parcel(Consumer<Parcel> writer) {
        // A pooled Parcel is filled by the writer, marshalled to bytes and then recycled, so only
        // the bytes are used afterwards.
        Parcel p = Parcel.obtain();
        writer.accept(p);
        byte[] bytes = p.marshall();
        p.recycle();
        return bytes;
    }

    private static byte[] device() {
        // The name and then the address: the layout of requests that name just a device.
        return parcel(p -> { p.writeString("Pad"); p.writeString(MAC); });
    }

    private static byte[] characteristic(byte[] value, boolean responseNeeded) {
        // The layout is the address twice, the service and characteristic UUIDs, a null string,
        // the value (which may be null) and a one-byte flag.
        return parcel(p -> {
            p.writeString(MAC);
            p.writeString(MAC);
            p.writeString(SERVICE.toString());
            p.writeString(CHARACTERISTIC.toString());
            p.writeString(null);
            p.writeByteArray(value);
            p.writeByte((byte) (responseNeeded ? 1 : 0));
        });
    }

    private static byte[] socketData(byte[] data, int offset, int length) {
        // The layout is the address, data, offset and length, followed by an int of 0.
        return parcel(p -> {
            p.writeString(MAC);
            p.writeByteArray(data);
            p.writeInt(offset);
            p.writeInt(length);
            p.writeInt(0);
        });
    }

    /** The cloud asks for an RFCOMM (SPP) socket to the device. */
    private BluetoothSocket classicSocket(String seq) throws Exception {
        UUID spp = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        deliver(10100047, seq, parcel(p -> {
            p.writeString(MAC);
            p.writeInt(0);
            p.writeByte((byte) 1);
            p.writeInt(1);
            p.writeParcelable(new ParcelUuid(spp), 0);
        }));
        // The socket the request created is read back from the helper's static map, which is keyed
        // by address and cleared in setUp.
        return BluetoothConnHelper.sockets.get(MAC).getSocket();
    }

    /** Connects through the cloud request, then lets the remote device accept the link. */
    private BluetoothGatt connect(String seq) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // An earlier connect in the same test leaves its link in the device's list, so the count
        // is taken first and the new link is the last entry.
        int before = shadowOf(device).getBluetoothGatts().size();
        deliver(10100004, seq, device());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertEquals(before + 1, gatts.size());
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // notifyConnection acts as the remote device accepting, which makes the bridge send a
        // state event under the connect request's sequence.
        shadowOf(gatt).notifyConnection(MAC);
        Parcel state = event(10101002, seq);
        assertEquals(BluetoothGatt.GATT_SUCCESS, state.readInt());
        assertEquals(BluetoothProfile.STATE_CONNECTED, state.readInt());
        return gatt;
    }

    // --- what went back to the cloud ---

    private Parcel reply(int msgId, String seq) throws Exception {
        // Replies and events are found the same way, and the separate name only marks which kind
        // the test expects.
        return event(msgId, seq);
    }

    /**
     * Waits (bounded) for the next message with this id and sequence at the engine's extend-data
     * call; answers from threads arrive late.
     */
    private Parcel event(int msgId, String seq) throws Exception {
        // Counted steps (30 s or more): Robolectric holds System.currentTimeMillis still here.
        for (int tries = 0; ; tries++) {
            // Each pass runs queued main-thread work, then scans the calls recorded since setUp
            // for indexes not yet taken.
            shadowOf(Looper.getMainLooper()).idle();
            List<Object[]> sent = ShadowAcsPlayer.calls("nativeExtend2");
            for (int i = before; i < sent.size(); i++) {
                JSONObject json = new JSONObject((String) sent.get(i)[0]);
                // A match needs both the id and the sequence. Marking the index as taken lets a
                // later check for the same pair find the next message.
                if (!taken.contains(i) && json.getInt("msgId") == msgId && seq.equals(json.getString("msgSeq"))) {
                    taken.add(i);
                    assertEquals("bluetooth", json.getString("msgType"));
                    byte[] data = Base64.getDecoder().decode(json.getString("msgData"));
                    Parcel p = Parcel.obtain();
                    // The Base64 payload is unmarshalled into a fresh Parcel and rewound to
                    // position 0, so the caller reads from the first field.
                    p.unmarshall(data, 0, data.length);
                    p.setDataPosition(0);
                    return p;
                }
            }
            // After more than 6000 passes without a match the test fails, naming the id and
            // sequence it waited for.
            if (tries > 6000) {
                throw new AssertionError("no message " + msgId + "/" + seq);
            }
            Thread.sleep(5);
        }
    }

    private static int skipInt(Parcel p) {
        // The first int, the status in a state event, is dropped and the second is returned.
        p.readInt();
        return p.readInt();
    }

    /** Skips the leading strings and flag bytes of a characteristic reply. */
    private static void skip(Parcel p, int strings, int bytes) {
        // Reading and discarding moves the Parcel's position. Strings are read before bytes, since
        // the fixed part of each reply is all strings followed by all flag bytes.
        for (int i = 0; i < strings; i++) {
            p.readString();
        }
        for (int i = 0; i < bytes; i++) {
            p.readByte();
        }
    }
}

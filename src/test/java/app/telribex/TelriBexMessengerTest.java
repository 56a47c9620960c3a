/*
 * Checks the remote debug messenger end to end. connectDevices opens a WebSocket link to each
 * device in a JSON config and requests screenshots. It saves received image frames and reports
 * them through the client callback, and forwards remote shell commands as JSON text. It reopens
 * closed links on its own loop, but after a close with code 4000 it reports an auth failure and
 * stays away. Device, a local Java-WebSocket server, plays the cloud device and queues what it
 * sees so the test thread can poll with timeouts. Timers run on the Robolectric main looper, so
 * tests advance it with idleFor.
 */
package app.telribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.websocket.WebSocketClientBase;

import com.cylara.acsdk.adapter.JniNative;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Remote debug messenger: TelriBexClient.connectDevices and the remote commands against a
 * Java-WebSocket server on 127.0.0.1 that plays the cloud device.
 */
@RunWith(RobolectricTestRunner.class)
public class TelriBexMessengerTest {
    /**
     * Payload after the frame header; the saved file must hold exactly these bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Filled by the callback methods and drained by nextCallback with timed polls.
     */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
    private final TelriBexClient.Callback callback = new TelriBexClient.Callback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(int code, String message) {
        }

        @Override
        public void onScreenshotUpdate(String devId, String path) {
            callbacks.add("update " + devId + "," + path);
        }

        @Override
        public void onScreenshotAuthFailed(String devId) {
            callbacks.add("kicked " + devId);
        }
    };
    private Device device;
    private File screenshot;

    @Before
    public void setUp() throws Exception {
        TelriBexClient.init(RuntimeEnvironment.getApplication(), callback);
        device = new Device(freePort());
        device.start();
        assertTrue(device.started.await(30, TimeUnit.SECONDS));
        // The device entry in the config names this path, and the messenger writes received images
        // there.
        screenshot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shots/dev1.png");
    }

    @After
    public void tearDown() throws Exception {
        TelriBexClient.disconnectDevices();
        // Waits up to 2000 ms for the server to shut down and free its port.
        device.stop(2000);
    }

    private void connectDevices() throws Exception {
        JSONObject dev = new JSONObject().put("devId", "dev1").put("screenshotPath", screenshot.getPath())
                .put("address", "127.0.0.1").put("aport", device.getPort() - 1);
        JSONObject config = new JSONObject().put("userId", "u1").put("token", "t1").put("compressRatio", 50)
                .put("devices", new JSONArray().put(dev));
        TelriBexClient.connectDevices(config, 5);
    }

    /**
     * The link the messenger opened, once open at both ends: the device's side opens first, and
     * the messenger sends only on a link its side has seen open (a ping is answered after that).
     */
    private WebSocket openedLink() throws InterruptedException {
        WebSocket conn = device.opened.poll(30, TimeUnit.SECONDS);
        assertNotNull(conn);
        conn.sendPing();
        assertNotNull("no pong", device.pongs.poll(30, TimeUnit.SECONDS));
        return conn;
    }

    /** Runs the main looper until a callback arrives from the messenger thread (bounded: 30 s or more). */
    private String nextCallback() throws InterruptedException {
        // 600 rounds of a 50 ms poll bound the wait to 30 s plus the looper work.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String c = callbacks.poll(50, TimeUnit.MILLISECONDS);
            if (c != null)
                return c;
        }
        return null;
    }

    @Test
    public void screenshotIsSavedAndRemoteCommandsReachTheDevice() throws Exception {
        connectDevices();
        WebSocket conn = openedLink();
        // The handshake path carries userId and token from the config as the userid and token
        // query parameters.
        assertEquals("/?userid=u1&token=t1", device.paths.get(0));

        // The first screenshot request comes 2 s after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject request = new JSONObject(device.texts.poll(30, TimeUnit.SECONDS));
        assertEquals("screenshot", request.getString("action"));
        // The request asks for a forced screenshot and copies compressRatio and userId from the
        // config.
        assertEquals(1, request.getInt("force"));
        assertEquals(50, request.getInt("compressRatio"));
        assertEquals("u1", request.getString("userId"));

        // A binary frame with a 4-byte big-endian int 203 as header, then the payload. flip makes
        // the buffer readable from its start before sending.
        conn.send(ByteBuffer.allocate(4 + PNG.length).putInt(203).put(PNG).flip());
        // The update names the device and its configured path, and the file holds the payload
        // without the header.
        assertEquals("update dev1," + screenshot.getPath(), nextCallback());
        assertArrayEquals(PNG, Files.readAllBytes(screenshot.toPath()));

        // The four screenshot and XML commands send the app's package name as data. The exec
        // commands send their argument string.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        TelriBexClient.takeRemoteScreenshot();
        TelriBexClient.takeRemoteScreenshotToLocal();
        TelriBexClient.takeRemoteXml();
        TelriBexClient.takeRemoteXmlToLocal();
        TelriBexClient.execAmStart(11, "-n a/.B");
        TelriBexClient.execAmForceStop(12, "a");
        TelriBexClient.execAmBroadcast(13, "-a X");
        TelriBexClient.execInput(14, "tap 1 2");
        TelriBexClient.execIme(15, "list");
        TelriBexClient.execSettingsGet(16, "global adb_enabled");
        String[][] expected = {{"get_screenshot", pkg}, {"get_screenshot_to_local", pkg}, {"get_xml", pkg},
                {"get_xml_to_local", pkg}, {"am_start", "-n a/.B"}, {"am_force_stop", "a"}, {"am_broadcast", "-a X"},
                {"input", "tap 1 2"}, {"ime", "list"}, {"settings_get", "global adb_enabled"}};
        // Commands arrive in the order they were called. Each is wrapped as an extend_message
        // whose data.message is itself a JSON string holding params.shellCmd and params.data. The
        // numeric ids are not checked.
        for (String[] cmd : expected) {
            JSONObject msg = new JSONObject(device.texts.poll(30, TimeUnit.SECONDS));
            assertEquals("extend_message", msg.getString("action"));
            assertEquals("_sdk2cloudapp", msg.getJSONObject("data").getString("action"));
            JSONObject params = new JSONObject(msg.getJSONObject("data").getString("message")).getJSONObject("params");
            assertEquals(cmd[0], params.getString("shellCmd"));
            assertEquals(cmd[1], params.getString("data"));
        }
    }

    @Test
    public void closedSocketIsReconnectedAndKickReportsAuthFailure() throws Exception {
        connectDevices();
        // No ping here: only the device side's open matters before it closes the link.
        WebSocket conn = device.opened.poll(30, TimeUnit.SECONDS);
        assertNotNull(conn);

        // A normal close, code 1000, from the device side.
        conn.close(1000, "bye");
        assertNotNull(device.closed.poll(30, TimeUnit.SECONDS));
        // The connect loop runs every 5 s and opens the link again.
        WebSocket again = null;
        // Up to ten rounds, each moving the main looper 5 s on and then waiting 2 s for a new
        // link.
        for (int i = 0; i < 10 && again == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            again = device.opened.poll(2, TimeUnit.SECONDS);
        }
        assertNotNull(again);

        // Close code 4000 is taken as a kick, which fires the auth-failure callback.
        again.close(4000, "kicked");
        assertEquals("kicked dev1", nextCallback());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds of looper time open no new link, so the connect loop leaves a kicked
        // device alone.
        assertTrue(device.opened.poll(500, TimeUnit.MILLISECONDS) == null);
    }

    @Test
    public void screenshotTlsConnectsWithTheEngineKeyStore() throws Exception {
        // Replaces the plain server from setUp with a TLS one on a new port.
        device.stop(2000);
        device = new Device(freePort());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server's key comes from JniNative's key store, the one the messenger's TLS link is
        // tested against.
        kmf.init(JniNative.getKeyStore(), "keypassword".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(kmf.getKeyManagers(), null, null);
        device.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        device.start();
        assertTrue(device.started.await(30, TimeUnit.SECONDS));

        // Set before connectDevices, which opens the link.
        TelriBexClient.enableScreenShotTls(true);
        connectDevices();
        openedLink();
        TelriBexClient.execIme(1, "list");
        // A command reaching the device shows the TLS link carries text frames.
        assertTrue(device.texts.poll(30, TimeUnit.SECONDS).contains("ime"));
    }

    @Test
    public void aLateCloseOfAReplacedSocketLeavesTheNewLinkOpen() throws Exception {
        // The first device holds a message for a second before it reads the close behind it, so
        // the old socket hears of its close after close(0) and connect opened the second link.
        device.messageDelay = 1000;
        // The link is moved to this second device while the first still holds the old socket's
        // close.
        Device second = new Device(freePort());
        second.start();
        assertTrue(second.started.await(30, TimeUnit.SECONDS));
        List<Integer> closes = new CopyOnWriteArrayList<>();
        // A client base that exposes its current socket client and records every onClosed code.
        var link = new WebSocketClientBase() {
            WebSocketClient current() {
                return client;
            }

            @Override
            protected void onClosed(int code, String reason) {
                closes.add(code);
            }

            @Override
            protected void onJsonMessage(JSONObject message) {
            }

            @Override
            protected void onBinaryMessage(ByteBuffer bytes) {
            }
        };
        try {
            link.connect("ws://127.0.0.1:" + device.getPort(), null);
            TestSession.await(link::isConnected);
            WebSocketClient old = link.current();
            // This text frame parks the first device's reader for messageDelay, so the close frame
            // from close(0) behind it is read late.
            link.send("hold");
            link.close(0);
            link.connect("ws://127.0.0.1:" + second.getPort(), null);
            TestSession.await(link::isConnected);
            // Only now has the old client finished closing, after the new link was already open.
            TestSession.await(old::isClosed);
            // Gives any late close handling time to run before the checks.
            Thread.sleep(500);
            assertTrue(link.isConnected());
            // Neither the deliberate close nor the old socket's late close reached onClosed, and
            // the new link stayed connected.
            assertEquals(List.of(), closes);
        } finally {
            // Closes the test's own link; tearDown stops the first device.
            link.close(0);
            second.stop(2000);
        }
    }

    /**
     * Binds an ephemeral loopback port and releases it so Device can bind it next; setReuseAddr
     * lets the server rebind it at once.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** The cloud device end of the link. */
    static final class Device extends WebSocketServer {
        final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
        final BlockingQueue<WebSocket> pongs = new LinkedBlockingQueue<>();
        final List<String> paths = new ArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Milliseconds each text message is held before being queued, zero unless a test sets it.
         * It is volatile because the test thread writes it while the server thread reads it.
         */
        volatile long messageDelay;

        Device(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The resource descriptor is the handshake request's path with its query string.
            paths.add(handshake.getResourceDescriptor());
            opened.add(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed.add(code);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // A link's frames are read in order, so a held message holds the frames behind it.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(messageDelay));
            texts.add(message);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            pongs.add(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            // Released once the server is listening; setUp and the TLS test wait on it before any
            // client connects.
            started.countDown();
        }
    }
}

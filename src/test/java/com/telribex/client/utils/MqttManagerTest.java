/*
 * Tests the push-notification connection against a local MQTT broker process that each test starts
 * on a fresh loopback port. Each connect shares one receiver, which puts every callback into one
 * queue: a Boolean for a connection change and a String for a payload. next() takes these in
 * arrival order and keeps a count of connected clients, and stopBroker uses that count to drain
 * the loss reports. A separate Paho client publishes to topic "dev1" to drive delivery. Broker
 * writes a listener config, runs the broker with its output in a log file, and probes the port
 * until it accepts.
 */
package com.telribex.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.receiver.NotificationReceiver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notification server: TelriBexClient.connectNotificationServer against a real mosquitto on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MqttManagerTest {
    /**
     * Unbounded queue filled from the client's callback threads and read only by the test thread;
     * reads poll with a timeout, so an event that never comes shows up as null instead of
     * blocking.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Both callbacks only enqueue, so a test asserts events in the order they arrived, whichever
     * client sent them.
     */
    private final NotificationReceiver receiver = new NotificationReceiver() {
        @Override
        public void onConnected(Context context, boolean connected) {
            events.add(connected);
        }

        @Override
        public void onNotifyMessageArrived(Context context, String payload) {
            events.add(payload);
        }
    };
    private Broker broker;
    /** Clients still connected: each will report its loss when the broker stops. */
    private int connected;

    @Before
    public void startBroker() throws Exception {
        // Each test gets a new port from freePort; within a test the same Broker, and so the same
        // port and config, is stopped and started again.
        broker = new Broker(freePort());
        broker.start();
    }

    @After
    public void stopBroker() throws InterruptedException {
        // stop() returns at once when the test already stopped the broker. The drain loop ends
        // when the count reaches zero or when a 30 s poll returns null.
        broker.stop();
        // Takes the loss reports here, so that none reaches the receiver of the next test.
        while (connected > 0 && next() != null) {
        }
    }

    /**
     * Device "dev1" and key "key1" come back in the broker log as the username 'dev1_key1', and
     * this client's messages are published on topic "dev1".
     */
    private void connect(String clientId, boolean autoReconnect) {
        TelriBexClient.connectNotificationServer(RuntimeEnvironment.getApplication(), broker.uri(), "dev1", "key1",
                "secret", clientId, receiver, autoReconnect);
    }

    /**
     * Waits up to 30 s and returns null on timeout. A true adds one to connected and a false takes
     * one away, so connect then loss goes 1 then 0. Strings leave the count alone.
     */
    private Object next() throws InterruptedException {
        Object event = events.poll(30, TimeUnit.SECONDS);
        if (event instanceof Boolean)
            connected += (Boolean) event ? 1 : -1;
        return event;
    }

    @Test
    public void publishedMessageReachesReceiver() throws Exception {
        connect("client-msg", true);
        assertEquals(Boolean.TRUE, next());
        // Matches the username exactly as the broker log quotes it.
        assertTrue(broker.log().contains("u'dev1_key1'"));

        publish("hello");
        assertEquals("hello", next());
    }

    private void publish(String text) throws Exception {
        // A fresh client per message, kept in memory. QoS 1 and not retained, so only a client
        // already subscribed gets the text, which is why each test waits for true before it
        // publishes.
        MqttClient publisher = new MqttClient(broker.uri(), "publisher", new MemoryPersistence());
        publisher.connect();
        publisher.publish("dev1", text.getBytes(StandardCharsets.UTF_8), 1, false);
        publisher.disconnect();
        publisher.close();
    }

    @Test
    public void brokerDownReportsNotConnected() throws Exception {
        // With nothing listening the connect fails, and next() takes the count to -1, so the drain
        // loop in stopBroker does not run.
        broker.stop();
        connect("client-down", true);
        assertEquals(Boolean.FALSE, next());
    }

    @Test
    public void lostConnectionIsReportedAndRetriedOnlyWhenAllowed() throws Exception {
        // No auto-reconnect, so after the restart the log must not show this client within 2.5 s;
        // start() empties the log, so older lines cannot match.
        connect("client-once", false);
        assertEquals(Boolean.TRUE, next());
        broker.stop();
        assertEquals(Boolean.FALSE, next());
        broker.start();
        assertFalse(broker.awaitLog("as client-once", 2_500));

        // Same test, new client id with auto-reconnect, so its reconnect line cannot be confused
        // with the first client's.
        connect("client-auto", true);
        assertEquals(Boolean.TRUE, next());
        broker.stop();
        assertEquals(Boolean.FALSE, next());
        broker.start();
        // Up to 30 s, because the client retries on its own schedule.
        assertTrue(broker.awaitLog("as client-auto", 30_000));
        // The reconnected client subscribes again and still gets notifications.
        assertEquals(Boolean.TRUE, next());
        publish("again");
        assertEquals("again", next());
    }

    @Test
    public void aSecondConnectReplacesTheFirstClient() throws Exception {
        connect("client-first", true);
        assertEquals(Boolean.TRUE, next());
        // The second connect also reports true, so next() counts 2 while only one client remains.
        connect("client-second", true);
        assertEquals(Boolean.TRUE, next());
        connected--; // the first client was closed: it reports no loss

        publish("once");
        assertEquals("once", next());
        // No second copy within 2 s: only one subscription delivers to the receiver.
        assertNull(events.poll(2, TimeUnit.SECONDS));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free loopback port. The socket closes on return so the
        // broker can bind the port.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Debian's mosquitto on 127.0.0.1, its log in a temporary file. */
    static final class Broker {
        private final int port;
        private final File conf;
        private final File log;
        /**
         * Null while the broker is stopped; start() sets it and stop() clears it.
         */
        private Process process;

        Broker(int port) throws IOException {
            this.port = port;
            conf = File.createTempFile("mosquitto", ".conf");
            log = File.createTempFile("mosquitto", ".log");
            // Listens on loopback only and allows anonymous clients, so the publisher connects
            // without credentials.
            Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n")
                    .getBytes(StandardCharsets.UTF_8));
        }

        String uri() {
            return "tcp://127.0.0.1:" + port;
        }

        void start() throws Exception {
            // A fresh log per start: awaitLog then sees only what came after this start.
            Files.write(log.toPath(), new byte[0]);
            // stderr is merged into stdout and both go to the log file, so log() and awaitLog see
            // the broker's messages.
            process = new ProcessBuilder("mosquitto", "-c", conf.getPath())
                    .redirectErrorStream(true).redirectOutput(log).start();
            // Counted steps: Robolectric holds System.currentTimeMillis still in this class.
            for (int i = 0; i < 600; i++) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                    // A completed TCP connect means the broker is listening; the probe socket
                    // closes at once.
                    return;
                } catch (IOException e) {
                    // A dead process ends the wait early, and the exception carries the log to
                    // show why it died.
                    if (!process.isAlive())
                        break;
                    Thread.sleep(50);
                }
            }
            throw new IllegalStateException("mosquitto did not start: " + log());
        }

        void stop() {
            // Registered on every stop; the files stay in place for restarts within the same test.
            conf.deleteOnExit();
            log.deleteOnExit();
            if (process == null)
                return;
            process.destroy();
            try {
                // Waits at most 10 s for the process to end, then clears the process whatever
                // happened, so the next start() launches a new one.
                process.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            process = null;
        }

        String log() throws IOException {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }

        /**
         * Counts 100 ms steps instead of reading the clock, for the same reason as start(): for
         * 2_500 it checks 25 times and once more after the loop, and it returns true on the first
         * match.
         */
        boolean awaitLog(String text, long millis) throws Exception {
            for (long waited = 0; waited < millis; waited += 100) {
                if (log().contains(text))
                    return true;
                Thread.sleep(100);
            }
            return log().contains(text);
        }
    }
}

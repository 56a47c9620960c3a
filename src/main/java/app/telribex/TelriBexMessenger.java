/*
 * Polls configured devices for screenshots over WebSocket links and stores each returned image at
 * that device's path. A config message fills userId, token, the scalar extra fields and the device
 * table, then queues a start. Start runs a connect pass every 5 seconds and sends a screenshot
 * request 2 seconds later, then every interval seconds. Each binary reply of type 203 is written
 * to the device's screenshotPath and reported to TelriBexClientInternal. A close with code 4000
 * marks the messenger kicked, which stops device connects until the next config; stops cancel both
 * loops and close links, and stopAndClear also forgets the devices.
 */
package app.telribex;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.IoUtils;
import com.cylara.utils.Log;

import app.websocket.WebSocketClientBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that keeps screenshot WebSocket links to each configured device. Public methods only
 * post messages, so config, polling and stops run in post order on the one "TelriBexMsgHandler"
 * thread.
 */
public class TelriBexMessenger implements Handler.Callback {

    private final static int MSG_APPLY_CONFIG = 100;
    private final static int MSG_STOP_AND_CLEAR = 101;
    private final static int MSG_START_POLLING = 102;
    private final static int MSG_STOP = 103;
    private final static int MSG_CONNECT_ALL_DEVICES = 104;
    private final static int MSG_SEND_SCREENSHOT_REQUEST = 105;
    private final static int MSG_SCREENSHOT_SAVED = 106;
    private final static int MSG_SEND_EXTEND_MESSAGE = 107;
    private final static int MSG_DEVICE_KICKED_OFF = 108;
    private final static int MSG_RECONNECT = 109;

    /**
     * userId and token are sent as the userid and token headers on each new connection; empty
     * values are left out.
     */
    private String userId;
    private String token;
    /**
     * Holds the top-level scalar config fields, which are copied into every screenshot request;
     * each stop empties it, stop(false) included.
     */
    private Map extraParams = new HashMap<>();

    /**
     * Gates the connect loop and the rescheduling of screenshot requests; startPolling sets it and
     * stop clears it.
     */
    private boolean running = false;
    private final HandlerThread msgThread;
    private final Handler msgHandler;

    /**
     * Set by onClosed on close code 4000; only applyConfig resets it.
     */
    private boolean kicked;

    /**
     * Seconds between screenshot requests; stays 5 until a config with devices supplies another
     * value.
     */
    private int screenshotIntervalSec = 5;
    /**
     * Both maps are keyed by devId and are concurrent, because connection callbacks also read
     * devices and remove entries from connections.
     */
    private final Map devices = new ConcurrentHashMap<>();
    private final Map connections = new ConcurrentHashMap<>();


    public static TelriBexMessenger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The looper exists once start() returns, so the handler can bind to it right away.
     */
    private TelriBexMessenger() {
        msgThread = new HandlerThread("TelriBexMsgHandler");
        msgThread.start();
        msgHandler = new Handler(msgThread.getLooper(), this);
    }

    /**
     * The interval travels in arg1 and the config object in obj; applyConfig reads both on
     * msgThread.
     */
    public synchronized void startWithConfig(JSONObject devsInfo, int screenshotInterval) {
        msgHandler.sendMessage(Message.obtain(null, MSG_APPLY_CONFIG, screenshotInterval, 0, devsInfo));
    }

    public synchronized void stopAndClear() {
        msgHandler.sendEmptyMessage(MSG_STOP_AND_CLEAR);
    }

    public synchronized void start() {
        msgHandler.sendEmptyMessage(MSG_START_POLLING);
    }

    /**
     * Wraps message as {action: extend_message, boxid?, data: {action: _sdk2cloudapp, message}} on
     * the caller's thread. A blank boxid is left out, which makes forwardExtendMessage send to
     * every connected device; JSON errors are logged and nothing is queued.
     */
    public synchronized void sendExtendMessage(String message, String boxid) {
        try {
            JSONObject sdk2Cloudapp = new JSONObject();
            sdk2Cloudapp.putOpt("action", "_sdk2cloudapp");
            sdk2Cloudapp.putOpt("message", message);

            JSONObject msg = new JSONObject();
            msg.putOpt("action", "extend_message");
            if (!TextUtils.isEmpty(boxid)) {
                msg.putOpt("boxid", boxid);
            }
            msg.putOpt("data", sdk2Cloudapp);

            msgHandler.sendMessage(Message.obtain(null, MSG_SEND_EXTEND_MESSAGE, msg));

        } catch (Exception e) {
            Log.error("TelriBexMsgHandler", e.toString());
        }
    }

    public synchronized void stop() {
        msgHandler.sendEmptyMessage(MSG_STOP);
    }

    public synchronized void stopAndReconnect() {
        // Both go on the same queue, so the stop completes before reconnect runs.
        msgHandler.sendEmptyMessage(MSG_STOP);
        msgHandler.sendEmptyMessage(MSG_RECONNECT);
    }

    /**
     * Runs after the queued MSG_STOP, so links are already closed while the device table is kept.
     */
    private void reconnect() {
        Log.info("TelriBexClient", "------------- reconnect() -------------");
        PlayerUtils.startFolderCleanTimer( AppContext.getContext(), "remoteFile", 3000);

        // A restart happens only if a bundle was kept, 1 second later on the client handler, with
        // the bundle and fragment kept now (the SDK screen's terminate dialog clears them meanwhile).
        // It is posted under this class as token, so TelriBexClient.stop can cancel it.
        final Bundle bundle = TelriBexClient.getBundle();
        final PlayerFragment fragment = TelriBexClient.getFragment();
        if(bundle != null) {
            HandlerCompat.postDelayed(TelriBexClientInternal.getHandler(), () -> {
                Log.info("TelriBexClient", " reconnect() -> TelriBexClientInternal.start");
                TelriBexClientInternal.startPlayer(fragment, bundle);
            }, TelriBexMessenger.class, 1000);
        }
    }

    private void applyConfig(JSONObject devsInfo, int screenshotInterval) {
        // Closes old links and empties devices and extraParams before the new config fills them,
        // so nothing from an earlier config remains.
        stop(true);
        this.userId = devsInfo.optString("userId");
        this.token = devsInfo.optString("token");
        this.kicked = false;
        // Only scalar values are kept, so nested arrays and objects such as devices stay out of
        // screenshot requests; userId and token, being strings, are copied too.
        for (Iterator<String> it = devsInfo.keys(); it.hasNext(); ) {
            String key = it.next();
            Object val = devsInfo.opt(key);
            if (val instanceof JSONArray) {
                continue;
            }
            if (val instanceof JSONObject) {
                continue;
            }
            extraParams.put(key, val);
        }

        JSONArray devList = devsInfo.optJSONArray("devices");
        if (devList == null) {
            // Without a devices array, the interval is not stored and polling is not started.
            return;
        }
        int devCount = devList.length();
        for (int i = 0; i < devCount; i++) {
            JSONObject dev = devList.optJSONObject(i);
            if (dev == null) {
                continue;
            }
            DeviceInfo device = new DeviceInfo();
            device.devId = dev.optString("devId");
            device.screenshotPath = dev.optString("screenshotPath");
            device.address = dev.optString("address");
            // The screenshot port is aport plus one: aport 8000 gives 8001, while a missing aport
            // gives -1 + 1 = 0, which the check below rejects.
            device.port = dev.optInt("aport", -1) + 1;
            // Entries missing an id, path or address are skipped, and a later entry with the same
            // devId replaces an earlier one.
            if (TextUtils.isEmpty(device.devId) || TextUtils.isEmpty(device.screenshotPath)
                    || TextUtils.isEmpty(device.address) || device.port <= 0) {
                continue;
            }
            devices.put(device.devId, device);
        }
        this.screenshotIntervalSec = screenshotInterval;
        // Posts MSG_START_POLLING instead of calling startPolling, so polling begins after this
        // message finishes.
        start();
    }

    private void startPolling() {
        Log.info("TelriBexMsgHandler", "doStart enter");
        running = true;
        // Removing pending loop messages first keeps a single connect loop and a single request
        // chain when start is called repeatedly.
        msgHandler.removeMessages(MSG_CONNECT_ALL_DEVICES);
        msgHandler.removeMessages(MSG_SEND_SCREENSHOT_REQUEST);
        //开始驱动心跳链接
        msgHandler.sendEmptyMessage(MSG_CONNECT_ALL_DEVICES);
        // The first request goes out 2 seconds after the first connect pass, with force 1; every
        // rescheduled request carries force 0.
        msgHandler.sendMessageDelayed(Message.obtain(null, MSG_SEND_SCREENSHOT_REQUEST, 1, 1), 2000);
    }

    private void stop(boolean clearData) {
        Log.info("TelriBexMsgHandler", "doStop enter");
        running = false;
        msgHandler.removeMessages(MSG_CONNECT_ALL_DEVICES);
        msgHandler.removeMessages(MSG_SEND_SCREENSHOT_REQUEST);

        // ConcurrentHashMap iteration tolerates onClosed removing entries meanwhile; links that
        // are not connected are dropped without a close.
        for (Iterator it = connections.entrySet().iterator(); it.hasNext(); ) {
            DeviceConnection conn = (DeviceConnection) ((Map.Entry) it.next()).getValue();
            if (conn.isConnected()) {
                // waitConnected closes the link with close(200L), and its onClosed may also remove
                // the same entry.
                conn.waitConnected();
            }
            it.remove();
        }

        // This also empties entries added during the loop; extraParams is cleared for both kinds
        // of stop, unlike devices.
        connections.clear();
        extraParams.clear();
        if (clearData) {
            devices.clear();
        }
    }

    private void connectAllDevices() {
        // After a stop the 5-second loop ends here, since nothing is rescheduled.
        if (!running) {
            return;
        }
        //对盒子连接心跳
        for (DeviceInfo device : (Collection<DeviceInfo>) devices.values()) {
            // Once kicked, no device is connected, yet the pass still reschedules itself below.
            if (kicked) {
                break;
            }
            connectDevice(device);
        }
        msgHandler.sendEmptyMessageDelayed(MSG_CONNECT_ALL_DEVICES, 5_000);
    }

    private void connectDevice(DeviceInfo device) {
        // Reuses the map's connection object when there is one; an entry removed by onClosed is
        // replaced by a fresh object.
        DeviceConnection conn = (DeviceConnection) connections.get(device.devId);
        if (conn == null) {
            conn = new DeviceConnection(device.devId);
        }
        if (!conn.isConnected()) {
            Map headers = new HashMap<>();
            if (!TextUtils.isEmpty(userId)) {
                headers.put("userid", userId);
            }
            if (!TextUtils.isEmpty(token)) {
                headers.put("token", token);
            }
            // The wait inside connect adds up to 200 ms on msgThread per unconnected device, e.g.
            // about 600 ms for three devices that never signal.
            conn.connect(device.address, device.port, headers);
            // Stored even when the link is not yet open, so the next pass retries with this same
            // object.
            connections.put(device.devId, conn);
        }
    }

    private void forwardExtendMessage(JSONObject message) {
        String targetDevId = message.optString("boxid");
        for (DeviceConnection conn : (Collection<DeviceConnection>) connections.values()) {
            if (!conn.isConnected()) {
                continue;
            }
            // A blank boxid sends to every connected link; otherwise only the link whose deviceId
            // equals it gets the message.
            if (TextUtils.isEmpty(targetDevId) || !TextUtils.isEmpty(targetDevId) && targetDevId.equals(conn.deviceId)) {
                Log.info("TelriBexMsgHandler", "send extend_message to " + conn.deviceId);
                conn.send(message.toString());
            }
        }
    }

    private void sendScreenshotRequest(int override, int force) {
        // Clears any queued request so that only one request chain stays pending.
        msgHandler.removeMessages(MSG_SEND_SCREENSHOT_REQUEST);

        try {
            JSONObject js = new JSONObject();
            js.putOpt("action", "screenshot");
            // Null values are skipped; every other extra field, userId and token included, rides
            // along in each request.
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) extraParams.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                js.putOpt(entry.getKey(), entry.getValue());
            }
            // When override > 0 the configured compressRatio is kept, otherwise 0 is sent; putOpt
            // adds nothing when no ratio is configured. Every request queued in this class passes
            // override 1.
            js.putOpt("compressRatio", override > 0 ? extraParams.get("compressRatio") : 0);
            js.putOpt("force", force);
            for (DeviceConnection conn : (Collection<DeviceConnection>) connections.values()) {
                if (conn.isConnected()) {
                    conn.send(js.toString());
                }
            }

        } catch (Exception e) {
            Log.error("TelriBexMsgHandler", e.toString());
        }
        if (running) {
            // Converts the interval to milliseconds: the default 5 seconds gives 5000.
            msgHandler.sendMessageDelayed(Message.obtain(null, MSG_SEND_SCREENSHOT_REQUEST, 1, 0), screenshotIntervalSec * 1000);
        }
    }

    private void saveScreenshot(String devId, byte[] data, int dataSize) {
        // Replies for devices no longer in the table, e.g. after stopAndClear, are dropped.
        DeviceInfo device = (DeviceInfo) devices.get(devId);
        if (device == null) {
            return;
        }

        File file = new File(device.screenshotPath);
        FileOutputStream fos = null;
        try {

            if (!file.exists()) {
                File parentDir = file.getParentFile();
                if (parentDir != null) {
                    if (!parentDir.exists()) {
                        boolean mkdirs = parentDir.mkdirs();
                        if (!mkdirs && !parentDir.exists()) {
                            Log.info("TelriBexMsgHandler", "Failed to create parent directory: " + parentDir.getCanonicalPath());
                        }
                    }
                }
                file.createNewFile();
            }
            // FileOutputStream truncates the file, so each reply replaces the previous image at
            // the same path.
            fos = new FileOutputStream(file);
            // Only the first dataSize bytes are valid, because the shared receive buffer may be
            // longer.
            fos.write(data, 0, dataSize);
        } catch (Exception e) {
            Log.error("TelriBexMsgHandler", e.toString());
        } finally {
            IoUtils.closeQuietly(fos);
        }
        // Reported as "devId,path" through msgThread to TelriBexClientInternal.
        msgHandler.sendMessage(Message.obtain(null, MSG_SCREENSHOT_SAVED, device.devId + "," + device.screenshotPath));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every case runs on msgThread in queue order, and returning true marks each message as
        // handled.
        switch (msg.what) {
            case MSG_APPLY_CONFIG:
                applyConfig((JSONObject) msg.obj, msg.arg1);
                break;
            case MSG_STOP_AND_CLEAR:
                stop(true);
                break;
            case MSG_START_POLLING:
                startPolling();
                break;
            case MSG_STOP:
                stop(false);
                break;
            case MSG_CONNECT_ALL_DEVICES:
                connectAllDevices();
                break;
            case MSG_SEND_SCREENSHOT_REQUEST:
                sendScreenshotRequest(msg.arg1, msg.arg2);
                break;
            case MSG_SCREENSHOT_SAVED:
                TelriBexClientInternal.postScreenshotUpdate((String) msg.obj);
                break;
            case MSG_SEND_EXTEND_MESSAGE:
                forwardExtendMessage((JSONObject) msg.obj);
                break;
            case MSG_DEVICE_KICKED_OFF:
                TelriBexClientInternal.postScreenshotAuthFailed((String) msg.obj);
                break;
            case MSG_RECONNECT:
                reconnect();
                break;
        }
        return true;
    }

    /**
     * Holder-class idiom: the instance and its thread are created on the first getInstance call,
     * and class initialization guarantees that only one is made.
     */
    private static abstract class InstanceHolder {
        private static final TelriBexMessenger INSTANCE = new TelriBexMessenger();
    }

    // 盒子信息
    private static class DeviceInfo {
        public String devId;
        public String screenshotPath;
        public String address;
        /**
         * Holds aport + 1 from the config; it is positive for every stored entry.
         */
        public int port;
    }

    // 盒子连接
    private class DeviceConnection extends WebSocketClientBase {
        /**
         * Reused receive buffer: it starts at 10240 bytes and grows to the largest payload seen,
         * e.g. 50000 bytes after a 50000-byte image.
         */
        private byte[] buffer;
        private final String deviceId;
        /**
         * onConnected signals this condition to end the wait in connect early.
         */
        private final Condition ready;
        private final ReentrantLock lock;

        private void openTls() {
            try {
                Log.info(this.tag, "== openTLS ==");
                // The key store comes from JniNative; a failure is only logged and the wss
                // connection is still attempted.
                setKeyStore(JniNative.getKeyStore(), "keypassword");
            } catch (Exception ex) {
                Log.error(this.tag, ex.toString());
            }
        }

        public void connect(String address, int port, Map iheaders) {
            Log.info(tag, "connect to device[%s:%d]", address, port);
            // TLS is chosen on each connect call, so a change to the setting applies to the next
            // connection.
            boolean enableScreenShotTls = TelriBexClient.isEnableScreenShotTls();
            if (enableScreenShotTls) {
                openTls();
            }
            String url = (enableScreenShotTls ? "wss://" : "ws://") + address + ":" + port;
            Log.info(tag, " open url " + url);
            connect(url, iheaders);
            try {
                lock.lock();
                try {
                    // Returns when onConnected signals or after 200 ms, whichever comes first; the
                    // outcome is not checked here, and isConnected decides on the next pass.
                    ready.await(200, TimeUnit.MILLISECONDS);
                } finally {
                    lock.unlock();
                }
            } catch (Exception e) {
                Log.error(tag, e.toString());
                Log.error(tag, e.toString());
            }
        }

        public void waitConnected() {
            // Closes the link rather than waiting; stop(...) calls it for each connected link
            // before dropping the entry.
            this.close(200L);
        }

        @Override
        protected void onConnected() {
            super.onConnected();
            lock.lock();
            try {
                ready.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
        protected void onClosed(int code, String reason) {
            Log.info(tag, "onCloseImpl[%d:%s]", code, reason);
            // Code 4000 is treated as a kick-off: kicked blocks further connects, and the device
            // id reaches postScreenshotAuthFailed via msgThread.
            if (4000 == code) {
                kicked = true;
                msgHandler.sendMessage(Message.obtain(null, MSG_DEVICE_KICKED_OFF, deviceId));
            }
            // Removing the entry lets the next connect pass build a new connection for this
            // device.
            connections.remove(deviceId);
        }

        @Override
        protected void onBinaryMessage(ByteBuffer msg) {
            // Each frame starts with a 4-byte protocol type, so shorter frames are ignored.
            if (msg.remaining() < 4) {
                return;
            }

            int protocolType = msg.getInt();
            int size = msg.remaining();
            if (size > 0) {
                if (buffer.length < size) {
                    buffer = new byte[size];
                }
                msg.get(buffer, 0, size);
            }
            // Type 203 carries image bytes, and other types are read and discarded; a 203 frame
            // with nothing after the type writes an empty file.
            if (protocolType == 203) {
                saveScreenshot(deviceId, buffer, size);
            }
        }

        @Override
        protected void onJsonMessage(JSONObject js) {
            Log.info(this.tag, "onMessageImpl:" + js.toString());
        }

        private DeviceConnection(String deviceId) {
            // The condition is bound to this lock, which connect and onConnected both hold around
            // await and signal.
            this.ready = (this.lock = new ReentrantLock()).newCondition();
            this.buffer = new byte[10240];
            this.deviceId = deviceId;
        }
    }
}

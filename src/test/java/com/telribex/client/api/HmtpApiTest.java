/*
 * Tests TelriBexClient calls on the HMTP player path in a joined room, with
 * ShadowKPCloudTransferDriver recording what reaches the transport. Before each test, joinRoom
 * resets the session and the driver, selects player type 2, sets a play callback and launches the
 * player. It then idles the main looper until the join has run. After each test, leaveRoom quits
 * and sets the player type back to 0. The tests read the driver's recorded buffers, params, calls
 * and commands to see what was forwarded and what was refused before it got there.
 */
package com.telribex.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.huawei.kp.ShadowKPCloudTransferDriver;
import com.huawei.kp.ShadowKPSocks5Server;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TelriBexClient calls with the HMTP player (setPlayerType(2)) in a joined room. */
@RunWith(RobolectricTestRunner.class)
public class HmtpApiTest {

    @Before
    public void joinRoom() {
        TestSession.init();
        // The driver is reset before the launch, so the join is the first thing it records for
        // this test; invalidTransportSettings counts params from that join as its baseline.
        ShadowKPCloudTransferDriver.reset();
        TelriBexClient.setPlayerType(2);
        // The play callback is in place before launch so the player has somewhere to report
        // status, events and samples; these tests ignore all of them.
        IPlayer.player().setPlayCallback(new AcsPlayer.PlayCallback() {
            @Override public void onStatus(int state, int cmd, AcsPlayer.AcsArgs args) { }
            @Override public void onEvent(int event, String data) { }
            @Override public void onPlayStart(int trackId, MediaInfo mediaInfo) { }
            @Override public void onPlayStop(int trackId) { }
            @Override public void onPlaySample(int trackId, StreamSample sample) { }
        });
        // The launch is posted to a main-looper handler, so TestSession.idle runs it and every
        // test starts with the room already joined.
        IPlayer.player().launch(room(), new Handler(Looper.getMainLooper()));
        TestSession.idle();
    }

    /**
     * Room fields for launch; useProxyStartsTheProxy relaunches with this same bundle.
     */
    private static Bundle room() {
        Bundle room = new Bundle();
        room.putString("address", "127.0.0.1");
        room.putInt("aport", 8000);
        room.putString("rtsaRoomId", "room1");
        room.putString("userId", "user1");
        room.putString("token", "tok");
        return room;
    }

    @After
    public void leaveRoom() {
        // The quit is idled through before the player type goes back to 0, so the quit still runs
        // on the HMTP path.
        IPlayer.player().quit();
        TestSession.idle();
        TelriBexClient.setPlayerType(0);
    }

    /**
     * Builds a one-pointer MotionEvent whose X axis is 0.5, with the given source and action,
     * device id 0, and meta, button and edge flags all 0.
     */
    private static MotionEvent stick(int source, int action) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, props, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, source, 0);
    }

    /**
     * Of the three events, only the joystick-source ACTION_MOVE produces a buffer; the touchscreen
     * source and the ACTION_DOWN send nothing.
     */
    @Test
    public void onlyJoystickMovesReachTheTransport() {
        TelriBexClient.sendJoyStickEvent(stick(InputDevice.SOURCE_JOYSTICK, MotionEvent.ACTION_MOVE));
        TelriBexClient.sendJoypadEvent(stick(InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.ACTION_MOVE));
        TelriBexClient.sendJoypadEvent(stick(InputDevice.SOURCE_JOYSTICK, MotionEvent.ACTION_DOWN));

        List<byte[]> out = ShadowKPCloudTransferDriver.buffers();
        assertEquals(1, out.size());
        // The buffer starts with a 2-byte short, which must be 7. The X value 0.5 follows at
        // absolute byte offset 2, read with getFloat(2).
        ByteBuffer joypad = ByteBuffer.wrap(out.get(0));
        assertEquals(7, joypad.getShort());
        assertEquals(0.5f, joypad.getFloat(2), 0f);
    }

    /**
     * Each bad setting returns 1, adds no transport param, and no KPSetVideoDecodeMode call is
     * made. Examples are decode mode 2, a video upper without a lower, an audio upper below its
     * lower, an upper of 100001, a heartbeat of 999 and text that is not JSON.
     */
    @Test
    public void invalidTransportSettingsAreRefusedBeforeTheTransport() {
        int joined = ShadowKPCloudTransferDriver.params().size();
        assertEquals(1, TelriBexClient.setDecodeMode(2));
        assertEquals(1, TelriBexClient.setJitterBuffer("{\"videoJitterUpper\":200}"));
        assertEquals(1, TelriBexClient.setJitterBuffer("{\"audioJitterUpper\":50,\"audioJitterLower\":60}"));
        assertEquals(1, TelriBexClient.setJitterBuffer("{\"videoJitterUpper\":100001,\"videoJitterLower\":0}"));
        assertEquals(1, TelriBexClient.setHeartbeatTimeoutMs("{\"heartbeatTimeoutMs\":999}"));
        assertEquals(1, TelriBexClient.setHeartbeatTimeoutMs("not json"));
        assertEquals(joined, ShadowKPCloudTransferDriver.params().size());
        assertTrue(ShadowKPCloudTransferDriver.calls().stream().noneMatch(c -> c.startsWith("KPSetVideoDecodeMode")));

        // An audio upper equal to its lower (60 and 60) is accepted: it returns 0 and adds exactly
        // one params entry.
        assertEquals(0, TelriBexClient.setJitterBuffer("{\"audioJitterUpper\":60,\"audioJitterLower\":60}"));
        assertEquals(joined + 1, ShadowKPCloudTransferDriver.params().size());
    }

    @Test
    public void protocolParamsReadBackWhatWasSet() {
        TelriBexConst.ProtocolScientificValue v = new TelriBexConst.ProtocolScientificValue();
        v.mantissa = 15;
        v.exponent = 2;
        // The pair mantissa 15, exponent 2 must come back unchanged from getProtocolParams with a
        // second argument of 0.
        assertTrue(TelriBexClient.setProtocolParams(TelriBexConst.ProtocolGlobalParam.CONNECTION_MAX_MTU, v));

        TelriBexConst.ProtocolScientificValue read = TelriBexClient.getProtocolParams(TelriBexConst.ProtocolGlobalParam.CONNECTION_MAX_MTU, 0);
        assertEquals(15, read.mantissa);
        assertEquals(2, read.exponent);
    }

    @Test
    public void qualityPreferenceSetsTheDecodeModeAndTellsTheCloud() throws Exception {
        // Preference 0 gives decode mode 1 and level 0, and preference 2 gives decode mode 0 and
        // level 2. Preference 3 produces neither a decode change nor a modeChange command, so only
        // two of each are recorded.
        TelriBexClient.setQualityPreference(0);
        TelriBexClient.setQualityPreference(2);
        TelriBexClient.setQualityPreference(3);

        assertEquals(List.of("nativeDecodeModeChange(1)", "nativeDecodeModeChange(0)"),
                ShadowKPCloudTransferDriver.calls().stream().filter(c -> c.startsWith("nativeDecode")).collect(Collectors.toList()));
        List<String> levels = new ArrayList<>();
        for (String json : ShadowKPCloudTransferDriver.commands()) {
            JSONObject sent = new JSONObject(json);
            if ("modeChange".equals(sent.getString("action"))) {
                // The level is read with get().toString(), so the check passes whether the command
                // carries it as a number or as a string.
                levels.add(sent.getJSONObject("data").get("level").toString());
            }
        }
        assertEquals(List.of("0", "2"), levels);
    }

    @Test
    public void sendFileReachesTheTransportAndAnIncompleteRequestSendsNothing() {
        // Only the first two requests reach the driver. A synchronous send with a job id goes to
        // sendFile. An async send with a note goes to sendFileAsync. A null job id, or an async
        // send with a null note, sends nothing.
        TelriBexClient.sendFile(false, "/sdcard/a.apk", "/data/local/a.apk", "job-1", null);
        TelriBexClient.sendFile(true, "/sdcard/b.txt", "/data/b.txt", "job-2", "note");
        TelriBexClient.sendFile(false, "/sdcard/c.txt", "/data/c.txt", null, null);
        TelriBexClient.sendFile(true, "/sdcard/d.txt", "/data/d.txt", "job-4", null);
        // The sends are idled through before the calls are read.
        TestSession.idle();

        assertEquals(List.of("sendFile(/sdcard/a.apk,/data/local/a.apk,job-1)", "sendFileAsync(/sdcard/b.txt,/data/b.txt,job-2,note)"),
                ShadowKPCloudTransferDriver.calls().stream().filter(c -> c.startsWith("sendFile")).collect(Collectors.toList()));
    }

    @Test
    public void theCloudOpensTheCameraRecordOnlyOnceTheCameraIsConfigured() {
        List<String> records = new ArrayList<>();
        IPlayer.player().setRecordCallback(new AcsPlayer.RecordCallback() {
            // Each start is recorded as the track id and the fps from the config's data object.
            // The expected "start2:15" means track 2 and the 15 fps of the open command.
            @Override public void onRecordStart(int trackId, JSONObject config) { records.add("start" + trackId + ":" + config.optJSONObject("data").optInt("fps")); }
            @Override public void onRecordStop(int trackId) { records.add("stop" + trackId); }
            @Override public void onRecordEnd(int trackId) { records.add("end" + trackId); }
        });
        String open = "{\"action\":\"cameraOpen\",\"data\":{\"width\":1280,\"height\":960,\"fps\":15}}";
        // A cameraOpen that arrives before configCamera(true) reaches no record callback.
        ShadowKPCloudTransferDriver.receiveCommand(open);
        TestSession.idle();
        assertTrue(records.isEmpty());

        TelriBexClient.configCamera(true, null);
        try {
            ShadowKPCloudTransferDriver.receiveCommand(open);
            ShadowKPCloudTransferDriver.receiveCommand("{\"action\":\"cameraClose\"}");
            TestSession.idle();
        } finally {
            // The camera config is cleared in finally, so later tests never start with a
            // configured camera.
            TelriBexClient.configCamera(false, null);
        }
        assertEquals(List.of("start2:15", "stop2"), records);
    }

    @Test
    public void useProxyStartsTheProxyWhenTheCloudSideComesOnline() {
        assertFalse(ShadowKPSocks5Server.running());
        // The proxy flag is only read at launch here, so the test quits first, sets useProxy(true)
        // and then relaunches.
        IPlayer.player().quit();
        TestSession.idle();
        TelriBexClient.useProxy(true);
        try {
            IPlayer.player().launch(room(), new Handler(Looper.getMainLooper()));
            // Waits until the SOCKS5 server shadow reports running. The finally block turns the
            // proxy off whether or not the wait succeeds.
            TestSession.await(ShadowKPSocks5Server::running);
        } finally {
            TelriBexClient.useProxy(false);
        }
    }
}

/*
 * Drives the HMTP player wrapper as a daemon would and checks what reaches the KP transport driver
 * and the play callback. setUp clears TestSession and the recording ShadowKPCloudTransferDriver,
 * sets player type 2 so that IPlayer.player() yields an HmtpPlayerWrapper, and hooks one Recorder
 * to both play and record callbacks. Every callback appends one line to calls, and tests compare
 * those lines as ordered lists. Launch gets a main-looper Handler, so work it posts runs only when
 * idle() drains the Robolectric main looper. Commands the player sends are kept as JSON strings
 * and read back by index through sent() or lastAction().
 */
package com.cylara.acsdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.JoypadSample;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.huawei.kp.ShadowKPCloudTransferDriver;
import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TelriBexConst;
import com.telribex.client.api.TestSession;
import com.telribex.client.player.TelriBexClientInternal;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HMTP player (TelriBexClient.setPlayerType(2)) as the daemon drives it: launch joins the room
 * through the KP transport, the transport's callbacks and the cloud's command packets reach the
 * play callback, and input, control calls and statistics pass through.
 */
@RunWith(RobolectricTestRunner.class)
public class HmtpPlayerTest {
    /**
     * Ordered log of callback lines. Equality checks depend on the exact order, so tests that only
     * care about later events clear it first.
     */
    private final List<String> calls = new ArrayList<>();
    private HmtpPlayerWrapper player;

    /**
     * onStatus records args.code, args.value and args.msg joined by commas and ignores state and
     * cmd, so two statuses that differ only in those look the same here.
     */
    private class Recorder implements AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {
        @Override public void onStatus(int state, int cmd, AcsPlayer.AcsArgs args) { calls.add("status " + args.code + "," + args.value + "," + args.msg); }
        @Override public void onEvent(int event, String data) { calls.add("event " + event); }
        @Override public void onPlayStart(int trackId, MediaInfo mediaInfo) { calls.add("playStart " + trackId); }
        @Override public void onPlayStop(int trackId) { calls.add("playStop " + trackId); }
        @Override public void onPlaySample(int trackId, StreamSample sample) { calls.add("playSample " + trackId); }
        @Override public void onRecordStart(int trackId, JSONObject config) { calls.add("recordStart " + trackId); }
        @Override public void onRecordStop(int trackId) { calls.add("recordStop " + trackId); }
        @Override public void onRecordEnd(int trackId) { calls.add("recordEnd " + trackId); }
    }

    /**
     * The player type must be set before IPlayer.player() is called, because the cast to
     * HmtpPlayerWrapper assumes that type 2 yields it.
     */
    @Before
    public void setUp() {
        TestSession.init();
        ShadowKPCloudTransferDriver.reset();
        TelriBexClient.setPlayerType(2);
        player = (HmtpPlayerWrapper) IPlayer.player();
        Recorder recorder = new Recorder();
        player.setPlayCallback(recorder);
        player.setRecordCallback(recorder);
    }

    /**
     * idle() drains whatever quit left on the main looper before the player type goes back to 0.
     */
    @After
    public void tearDown() {
        player.quit();
        idle();
        TelriBexClient.setPlayerType(0); // the player type outlives the test in this class loader
    }

    /**
     * Smallest launch bundle. Removing address or aport makes launch fail, as the bad-bundle test
     * shows. With aport 8000, the join test expects the P2P config to name port 8003.
     */
    private Bundle room() {
        Bundle b = new Bundle();
        b.putString("address", "127.0.0.1");
        b.putInt("aport", 8000);
        b.putString("rtsaRoomId", "room1");
        b.putString("userId", "user1");
        b.putString("token", "tok");
        b.putString("pkgs", "pkg");
        return b;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * After a join, index 0 is the auth command and index 1 is startStreaming. Later indexes
     * follow the order in which the player sent them.
     */
    private JSONObject sent(int index) throws Exception {
        return new JSONObject(ShadowKPCloudTransferDriver.commands().get(index));
    }

    private String lastAction() throws Exception {
        List<String> sent = ShadowKPCloudTransferDriver.commands();
        return new JSONObject(sent.get(sent.size() - 1)).getString("action");
    }

    /**
     * Launch posts to the given main-looper handler, so joinRoom, auth and startStreaming show up
     * only after idle().
     */
    private void joined() {
        player.launch(room(), new Handler(Looper.getMainLooper()));
        idle();
    }

    /**
     * receiveCommand delivers the packet as if it came from the cloud. The idle runs the player's
     * reaction before the caller asserts on it.
     */
    private void cloud(String json) {
        ShadowKPCloudTransferDriver.receiveCommand(json);
        idle();
    }

    /**
     * Join passes the room and user to the transport and builds the join token from token, pkgs
     * and userId separated by '|', followed by one more part that is not checked. It sends auth
     * with a default heartbeatTimeoutMs of 3000 before startStreaming.
     */
    @Test
    public void joinSendsAuthThenStartStreaming() throws Exception {
        joined();
        assertEquals("room1", ShadowKPCloudTransferDriver.lastJoin().channelID);
        assertEquals("user1", ShadowKPCloudTransferDriver.lastJoin().userID);
        assertEquals("{\"udpServer\":{\"ip\":\"127.0.0.1\",\"port\":8003}}", ShadowKPCloudTransferDriver.lastP2pConfig());
        assertTrue(ShadowKPCloudTransferDriver.lastJoinParams().token.startsWith("tok|pkg|user1|"));
        assertEquals("auth", sent(0).getString("action"));
        assertEquals(3000, sent(0).getJSONObject("data").getInt("heartbeatTimeoutMs"));
        assertEquals("startStreaming", sent(1).getString("action"));
        assertEquals("user1", player.slotInfo().uid);
        assertEquals("tok", player.slotInfo().token);
    }

    /**
     * A profile set on TelriBexClient before launch is read when the auth is built: setProfile(1)
     * is expected to show up as profileLevel 2.
     */
    @Test
    public void profileGroupSetBeforeTheJoinGoesIntoTheAuth() throws Exception {
        assertTrue(TelriBexClient.setProfile(1));
        joined();
        assertEquals(2, sent(0).getJSONObject("data").getJSONObject("videoParams").getInt("profileLevel"));
        player.reqProfile(2); // resets the network stats: the player outlives the test
    }

    /**
     * Address and aport are each checked. A bundle missing either one gives exactly one status
     * -1000 with value 100001, and joinRoom never reaches the transport.
     */
    @Test
    public void badBundleIsRejectedAsInvalidParamsBeforeTheTransport() {
        Bundle noAddress = room();
        noAddress.remove("address");
        Bundle noPort = room();
        noPort.remove("aport");
        // calls is cleared on each round, so each bad bundle must produce exactly one status line
        // of its own.
        for (Bundle bad : new Bundle[] {noAddress, noPort}) {
            calls.clear();
            player.launch(bad, new Handler(Looper.getMainLooper()));
            idle();
            assertEquals(List.of("status -1000,100001,Invalid parameters"), calls);
        }
        assertFalse(ShadowKPCloudTransferDriver.calls().contains("joinRoom"));
    }

    @Test
    public void cloudMessagesReachThePlayerCallbacks() throws Exception {
        joined();
        // An auth reply with version 2 makes the player ask for both formats. These go out as
        // commands 2 and 3, after auth and startStreaming.
        cloud("{\"action\":\"_auth\",\"data\":{\"version\":\"2\"}}");
        assertEquals("audioFormat", sent(2).getString("action"));
        assertEquals("videoFormat", sent(3).getString("action"));
        // Each format reply starts a track. The audio reply comes first and gives playStart 1; the
        // video reply gives playStart 2.
        cloud("{\"action\":\"_audioFormat\",\"data\":{\"error\":1000,\"codec\":62,\"sampleRate\":48000,\"channels\":2}}");
        cloud("{\"action\":\"_videoFormat\",\"data\":{\"error\":1000,\"codec\":31,\"width\":720,\"height\":1280}}");
        // getProfile(2) reads the video track's size from the format reply: 1280 high.
        assertEquals(1280, player.getProfile(2).height);
        cloud("{\"action\":\"_startStreaming\"}");
        assertTrue(ShadowKPCloudTransferDriver.calls().contains("startRemoteVideoStream(1)"));
        cloud("{\"action\":\"reqSensors\",\"data\":{\"s\":1}}");
        cloud("{\"action\":\"_KICKOUT_ACOUNT\",\"data\":{\"message\":\"bye\"}}");
        // A profile change sends videoFormat again with the new size, so the last command carries
        // height 360.
        cloud("{\"action\":\"_change_profile\",\"data\":{\"width\":640,\"height\":360}}");
        assertEquals("videoFormat", lastAction());
        assertEquals(360, sent(ShadowKPCloudTransferDriver.commands().size() - 1).getJSONObject("data").getInt("height"));
        // Expected order follows the cloud messages above. The reqSensors data object passes
        // through as the message text, and the kick-out's message becomes msg.
        assertEquals(List.of("playStart 1", "playStart 2", "status 2001,0,{\"player\":{\"profile\":{\"video\":\"31,720,1280,0,-1,0\"}}}",
                "status 5,0,null", "status 11,0,{\"s\":1}", "status 6,1013,bye", "status 26,0,v,-1,8"), calls);
    }

    @Test
    public void inputAndExtendDataGoOut() throws Exception {
        joined();
        TelriBexClient.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        AcsInput.TouchSample touch = new AcsInput.TouchSample();
        touch.fingerCount = 1;
        player.sendTouchEvent(touch);
        player.sendSensorEvent(new AcsInput.SensorSample());
        player.sendJoypadSample(new JoypadSample());
        TelriBexClient.sendExtMessageToCloud("hello");
        idle();
        List<byte[]> out = ShadowKPCloudTransferDriver.buffers();
        // Key, touch, sensor and joypad input each give one binary buffer. The extend message
        // travels through extendData instead, which leaves four buffers.
        assertEquals(4, out.size());
        // Each buffer starts with a 16-bit tag. The tags are checked in the order the inputs were
        // sent.
        int[] tags = {4, 5, 8, 7};
        for (int i = 0; i < 4; i++) {
            assertEquals(tags[i], ByteBuffer.wrap(out.get(i)).getShort());
        }
        // The key code sits at byte 33 of the key buffer, because 2+2+4+1+8+8+4+4 bytes of fields
        // come before it.
        assertEquals(KeyEvent.KEYCODE_A, ByteBuffer.wrap(out.get(0)).getInt(2 + 2 + 4 + 1 + 8 + 8 + 4 + 4));
        // The fourth buffer, from the joypad sample, is 34 bytes long.
        assertEquals(34, out.get(3).length);
        List<byte[]> extend = ShadowKPCloudTransferDriver.extendData();
        assertEquals("hello", new String(extend.get(extend.size() - 1), StandardCharsets.UTF_8));
    }

    @Test
    public void controlCallsReachTheTransport() throws Exception {
        joined();
        TelriBexConst.ProtocolScientificValue v = new TelriBexConst.ProtocolScientificValue();
        v.mantissa = 15;
        v.exponent = 2;
        // What reached the transport is checked below (the stand-in's answers are not).
        TelriBexClient.setProtocolParams(TelriBexConst.ProtocolGlobalParam.CONNECTION_MAX_MTU, v);
        TelriBexClient.setVideoDecoder("h265");
        TelriBexClient.setDecodeMode(1);
        TelriBexClient.setJitterBuffer("{\"videoJitterUpper\":200,\"videoJitterLower\":50}");
        TelriBexClient.setHeartbeatTimeoutMs("{\"heartbeatTimeoutMs\":5000}");
        // pause(true) sends the third command, after auth and startStreaming, with data.paused set
        // to true.
        player.pause(true);
        assertEquals(true, sent(2).getJSONObject("data").getBoolean("paused"));
        // ModeChange and reqIframe each send one command. reqIframe also calls requestKeyFrame(1)
        // on the transport, as the calls list below shows.
        player.ModeChange(1);
        assertEquals("modeChange", lastAction());
        player.reqIframe();
        assertEquals("forceIframe", lastAction());
        // Part of stop runs on the main looper, so idle() comes before stopStreaming and leaveRoom
        // are checked. The code 17 passed to stop comes back as the first status.
        player.stop(17, null);
        idle();
        assertEquals("stopStreaming", lastAction());
        // Protocol params, decoder and decode mode each reach the transport once;
        // CONNECTION_MAX_MTU shows as 1, alongside mantissa 15 and exponent 2. The jitter-buffer
        // and heartbeat calls add no entry to this list.
        assertEquals(List.of("joinRoom", "KPSetProtocolParams(1,15,2)", "KPSetVideoDecoder(h265)",
                "KPSetVideoDecodeMode(1)", "requestKeyFrame(1)", "leaveRoom"), ShadowKPCloudTransferDriver.calls());
        // The heartbeat JSON goes into the params list and is its latest entry.
        List<String> params = ShadowKPCloudTransferDriver.params();
        assertEquals("{\"heartbeatTimeoutMs\":5000}", params.get(params.size() - 1));
        assertEquals(List.of("status 17,0,null", "status 14,0,null"), calls);
    }

    @Test
    public void statisticsReachTheApp() {
        List<Object> stats = new ArrayList<>();
        // The callback is registered before the join, and the same two objects handed to the
        // transport are expected to arrive in order.
        TelriBexClientInternal.addCallback(new TelriBexClient.Callback() {
            @Override public void onSuccess() { }
            @Override public void onFailure(int code, String message) { }
            @Override public void onCloudStatistics(KPCloudStat stat) { stats.add(stat); }
            @Override public void onClientStatistics(KPClientStat stat) { stats.add(stat); }
        });
        joined();
        // The driver the player created is cast to RemoteSessionDriver so that its statistics
        // callbacks can be called directly.
        RemoteSessionDriver transport = (RemoteSessionDriver) ShadowKPCloudTransferDriver.driver();
        KPClientStat client = new KPClientStat();
        client.rtt = 42;
        KPCloudStat cloud = new KPCloudStat();
        transport.onClientStatistics(client);
        transport.onCloudStatistics(cloud);
        transport.onRemoteVideoStatsNotify(2500, 30);
        assertEquals(List.of(client, cloud), stats);
        // The client statistic's rtt of 42 and the 2500 from onRemoteVideoStatsNotify are also
        // kept on the player, where getRtt and getRecvBitRate read them back.
        assertEquals(42, player.getRtt());
        assertEquals(2500, player.getRecvBitRate());
    }

    @Test
    public void streamSamplesReachThePlayerWithFirstFrameAndNetworkStats() throws Exception {
        joined();
        cloud("{\"action\":\"_auth\",\"data\":{}}");
        cloud("{\"action\":\"_videoFormat\",\"data\":{\"error\":1000,\"codec\":31,\"width\":720,\"height\":1280}}");
        calls.clear();
        HmtpNativePlayer transport = (HmtpNativePlayer) ShadowKPCloudTransferDriver.driver();
        // Advancing six seconds runs the timed tasks left over from the join and the formats. The
        // clear that follows drops what they reported, so only the frame callbacks remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        calls.clear();
        // Two 1000-byte video frames go out on track 2, the first with subtype 1 and the second
        // with 0. Each is followed by two seconds of looper time.
        for (int i = 0; i < 2; i++) {
            StreamSample frame = new StreamSample();
            frame.trackId = 2;
            frame.subtype = i == 0 ? 1 : 0;
            frame.data = ByteBuffer.allocate(1000);
            transport.onRemoteVideoStream("room1", 1, frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        }
        transport.OnFirstFrame();
        idle();
        // Only the first frame is followed by status 15. After the second frame, a status 20
        // report shows fps:1 and br:8Kb, and 1000 bytes are 8000 bits. OnFirstFrame then gives
        // status 15 with value 1.
        assertEquals(List.of("playSample 2", "status 15,0,null", "playSample 2",
                "status 20,0,fps:1, br:8Kb, wifi:0ms, raw:1,8,0,0", "status 15,1,OnFirstFrame"), calls);
    }

    @Test
    public void aLaterStartWithoutTraceIdClearsTheOldOne() {
        // PlayerDaemon.handlePlayerLaunch passes the bundle's traceId, null when absent.
        PlayerConfigHelper.setTraceId("trace1");
        // The null replaces the earlier trace1 instead of being ignored, so getConfig then reads
        // the empty string.
        PlayerConfigHelper.setTraceId(null);
        assertEquals("", player.getConfig("traceId"));
    }
}

package com.cylara.acsdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.cylara.acsdk.core.StreamSample;
import com.huawei.kp.KPCloudTransferDriver;
import com.huawei.kp.ShadowKPCloudTransferDriver;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A session an app starts after TelriBexClient.setPlayerType(2) runs on the HMTP player: the
 * transport joins the room, the cloud answers auth, formats and start streaming, the first frame
 * reaches the app, and stop leaves the room.
 */
@RunWith(RobolectricTestRunner.class)
public class HmtpSessionTest {

    @After
    public void tearDown() {
        // The session and the player type outlive the test in this class loader.
        TelriBexClient.stop();
        TestSession.await(() -> ShadowKPCloudTransferDriver.calls().contains("leaveRoom"));
        TestSession.idlePlayer();
        TelriBexClient.setPlayerType(0);
    }

    @Test
    public void sessionOnPlayerType2JoinsStreamsAndStops() throws Exception {
        TestSession.Recorder app = TestSession.init();
        ShadowKPCloudTransferDriver.reset();
        TelriBexClient.setPlayerType(2);
        TelriBexClient.start(null, TestSession.bundle(9000));
        TestSession.await(() -> ShadowKPCloudTransferDriver.commands().size() >= 2);
        assertEquals("auth", new JSONObject(ShadowKPCloudTransferDriver.commands().get(0)).getString("action"));

        ShadowKPCloudTransferDriver.receiveCommand("{\"action\":\"_auth\",\"data\":{}}");
        ShadowKPCloudTransferDriver.receiveCommand("{\"action\":\"_videoFormat\",\"data\":{\"error\":1000,\"codec\":31,\"width\":720,\"height\":1280}}");
        ShadowKPCloudTransferDriver.receiveCommand("{\"action\":\"_startStreaming\"}");
        StreamSample keyFrame = new StreamSample();
        keyFrame.trackId = 2;
        keyFrame.subtype = 1;
        keyFrame.data = ByteBuffer.allocate(16);
        HmtpNativePlayer transport = (HmtpNativePlayer) ShadowKPCloudTransferDriver.driver();
        transport.onRemoteVideoStream(TestSession.USER, 1, keyFrame);
        transport.OnFirstFrame();
        TestSession.await(() -> app.has("onSuccess") && app.has("onFirstFrame") && app.has("onStreamStarted"));

        TelriBexClient.stop();
        TestSession.await(() -> ShadowKPCloudTransferDriver.calls().contains("leaveRoom"));
        List<String> sent = ShadowKPCloudTransferDriver.commands();
        assertEquals("stopStreaming", new JSONObject(sent.get(sent.size() - 1)).getString("action"));
        assertEquals("the app hears of the first frame once", 1, Collections.frequency(app.events, "onFirstFrame"));
    }

    /** The auth requests sent so far (a copy, as the transport's thread may add to the list). */
    private static long auths() {
        return List.copyOf(ShadowKPCloudTransferDriver.commands()).stream().filter(c -> c.contains("\"auth\"")).count();
    }

    /** Starts on player type 2 and answers the auth as soon as it is sent, then formats and start streaming. */
    private static TestSession.Recorder promptlyAnswered(Bundle bundle, String... formats) throws Exception {
        TestSession.Recorder app = TestSession.init();
        ShadowKPCloudTransferDriver.reset();
        TelriBexClient.setPlayerType(2);
        TelriBexClient.start(null, bundle);
        for (int tries = 0; ShadowKPCloudTransferDriver.lastJoin() == null
                || auths() == 0; tries++) {
            assertTrue(tries < 30000);
            Thread.sleep(1);
        }
        ShadowKPCloudTransferDriver.receiveCommand("{\"action\":\"_auth\",\"data\":{}}");
        for (String format : formats) {
            ShadowKPCloudTransferDriver.receiveCommand(format);
        }
        ShadowKPCloudTransferDriver.receiveCommand("{\"action\":\"_startStreaming\"}");
        TestSession.await(() -> app.has("onStreamStarted"));
        return app;
    }

    @Test
    public void anAuthAnsweredAtOnceIsNotSentAgainAndTheSessionStays() throws Exception {
        TestSession.Recorder app = promptlyAnswered(TestSession.bundle(9000),
                "{\"action\":\"_videoFormat\",\"data\":{\"error\":1000,\"codec\":31,\"width\":720,\"height\":1280}}");
        long auths = auths();
        // Past the 4 s auth expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSession.idlePlayer();
        assertEquals(auths, auths());
        assertFalse(app.events.toString(), app.hasPrefix("onFailure"));
    }

    @Test
    public void audioOnTheAudioTrackPlayerStartsWhenTheSdkScreenBindsItsService() throws Exception {
        Bundle bundle = TestSession.bundle(9000);
        bundle.putInt("aplayerType", 0); // the AudioTrack player
        promptlyAnswered(bundle,
                "{\"action\":\"_audioFormat\",\"data\":{\"error\":1000,\"codec\":62,\"sampleRate\":48000,\"channels\":2}}",
                "{\"action\":\"_videoFormat\",\"data\":{\"error\":1000,\"codec\":31,\"width\":720,\"height\":1280}}");
        TestSession.openActivity();
        // The transport's PCM is played on the driver's AudioTrack, which the audio service's start creates.
        TestSession.await(() -> KPCloudTransferDriver.getAudioTrackInst() != null);
    }
}

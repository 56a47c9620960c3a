package com.cylara.acsdk.stats;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.cylara.acsdk.core.StreamSample;
import com.huawei.kp.ShadowKPCloudTransferDriver;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import java.nio.ByteBuffer;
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
        TelriBexClient.setPlayerType(0); // the player type outlives the test in this class loader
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
}

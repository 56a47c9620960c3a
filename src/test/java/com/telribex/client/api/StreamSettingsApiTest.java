/*
 * Tests TelriBexClient's stream, player and audio settings against sessions started through
 * TestSession. Results are read from the engine shadow: nativeExtend2 calls carry the JSON each
 * cloud setting sends, while config shadows and reflected fields show local effects. mark and sent
 * bracket a test's outgoing messages: mark counts the nativeExtend2 calls so far, and sent parses
 * just the ones after that count. The @After hook resets the player type, stops the session, and
 * waits for the engine to quit and the player thread to drain, so no leftover state reaches the
 * next test.
 */
package com.telribex.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.ShadowAcsConfigEx;
import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.acsdk.stats.HmtpPlayerWrapper;
import com.telribex.client.player.AcsPlayerService;
import com.telribex.client.player.TelriBexPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Stream and player settings from TelriBexClient, through a running session with the default player. */
@RunWith(RobolectricTestRunner.class)
public class StreamSettingsApiTest {

    @After
    public void stopSession() {
        // The player type is reset before stopping, since a test that switched to type 2 and then
        // failed would leave it set for the next session.
        TelriBexClient.setPlayerType(0);
        TelriBexClient.stop();
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
        // The engine quits after the stop: wait for it, so no later test sees this session's quit.
        TestSession.await(() -> ShadowAcsPlayer.calls("nativeLaunch").isEmpty() || !ShadowAcsPlayer.calls("nativeQuit").isEmpty());
        // The player's thread finishes the stop (its UI messages too) before the next test starts.
        TestSession.idlePlayer();
    }

    /** What went to the cloud as extend data since the last mark, as JSON. */
    private static List<JSONObject> sent(int from) throws Exception {
        List<Object[]> all = ShadowAcsPlayer.calls("nativeExtend2");
        List<JSONObject> out = new ArrayList<>();
        // Parses only calls after the mark: with from = 5 and 8 recorded calls, calls 5, 6 and 7
        // are returned. Each call's first argument is the JSON string.
        for (Object[] args : all.subList(from, all.size())) {
            out.add(new JSONObject((String) args[0]));
        }
        return out;
    }

    private static int mark() {
        return ShadowAcsPlayer.calls("nativeExtend2").size();
    }

    @Test
    public void sessionStateVersionAndDeviceId() throws Exception {
        assertFalse(TelriBexClient.isPlaying());
        TestSession.start();
        assertTrue(TelriBexClient.isPlaying());
        // The device id is the user id given to createBundle.
        assertEquals(TestSession.USER, TelriBexClient.getDeviceId());
        assertTrue(TelriBexClient.version().matches("\\d+\\.\\d+\\.\\d+.*"));
    }

    @Test
    public void setProfileSetsTheProfileGroupWithinZeroToThree() throws Exception {
        TestSession.start();
        assertTrue(TelriBexClient.setProfile(3));
        // Values 0 to 3 are accepted; 4 and -1 return false and leave the group at 3.
        assertEquals(3, ShadowAcsConfigEx.group());
        assertFalse(TelriBexClient.setProfile(4));
        assertFalse(TelriBexClient.setProfile(-1));
        assertEquals(3, ShadowAcsConfigEx.group());
    }

    @Test
    public void cloudVideoAudioAndRenderConfigsReachTheCloud() throws Exception {
        TestSession.start();
        int from = mark();

        assertEquals(0, TelriBexClient.setCloudVideoConfig("{\"bitrate\":2.5,\"fps\":30,\"width\":1080,\"height\":1920}"));
        assertEquals(0, TelriBexClient.setCloudAudioConfig("{\"bitrate\":64000,\"audioUpper\":256,\"audioLower\":64}"));
        assertEquals(0, TelriBexClient.setCloudRenderRepeat("{\"enable\":true,\"durationMs\":500,\"frameRate\":25}"));

        List<JSONObject> out = sent(from);
        assertEquals("videoConfig", out.get(0).getString("action"));
        // The bitrate is scaled by 1000 and renamed: 2.5 is sent as videoBitrate 2500, while fps,
        // width and height pass through unchanged.
        assertEquals("{\"videoBitrate\":2500,\"fps\":30,\"width\":1080,\"height\":1920}", out.get(0).getJSONObject("config").toString());
        assertEquals("audioConfig", out.get(1).getString("action"));
        // The audio bitrate is only renamed to audioBitrate (64000 stays 64000). The render config
        // is sent exactly as given.
        assertEquals("{\"audioBitrate\":64000,\"audioUpper\":256,\"audioLower\":64}", out.get(1).getJSONObject("config").toString());
        assertEquals("renderConfig", out.get(2).getString("action"));
        assertEquals("{\"enable\":true,\"durationMs\":500,\"frameRate\":25}", out.get(2).getJSONObject("config").toString());
        // Exactly three messages, so each accepted setting sent one and nothing else went out.
        assertEquals(3, out.size());
    }

    @Test
    public void invalidCloudConfigsReturnOneAndSendNothing() throws Exception {
        TestSession.start();
        int from = mark();

        // Each entry, and "x", which is not JSON at all, must return 1; the message names the
        // rejected input.
        String[] video = {"{\"bitrate\":0.5}", "{\"fps\":61}", "{\"width\":1080}", "{\"width\":1078,\"height\":1920}",
                "{\"rcMode\":4}", "{\"gop\":29}", "{\"videoUpper\":10,\"videoLower\":20}", "{\"fps\":30,\"gop\":1}", "x"};
        for (String cfg : video) {
            assertEquals(cfg, 1, TelriBexClient.setCloudVideoConfig(cfg));
        }
        String[] audio = {"{\"bitrate\":13199}", "{\"audioUpper\":100}", "{\"audioUpper\":513,\"audioLower\":0}", "x"};
        for (String cfg : audio) {
            assertEquals(cfg, 1, TelriBexClient.setCloudAudioConfig(cfg));
        }
        String[] render = {"{\"durationMs\":0}", "{\"frameRate\":24}", "{\"frameRate\":65}", "x"};
        for (String cfg : render) {
            assertEquals(cfg, 1, TelriBexClient.setCloudRenderRepeat(cfg));
        }
        // An empty object is accepted with 0 but sends nothing, as the zero count below shows.
        assertEquals(0, TelriBexClient.setCloudVideoConfig("{}"));
        assertEquals(0, sent(from).size());
    }

    @Test
    public void screenAspectAndStreamTypeReachTheCloud() throws Exception {
        TestSession.start();
        int from = mark();

        TelriBexClient.setCloudScreenAspect(TelriBexAspect.ASPECT_18_9);
        TelriBexClient.setCloudScreenAspect(1080, 2400);
        TelriBexClient.switchStreamType(TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.AUDIO);

        List<JSONObject> out = sent(from);
        assertEquals("{\"action\":\"setFrameAspect\",\"value\":\"18:9\"}", out.get(0).toString());
        // 1080 by 2400 reduces by their common factor 120 to 9:20 and is sent long side first as
        // "20:9".
        assertEquals("{\"action\":\"setFrameAspect\",\"value\":\"20:9\"}", out.get(1).toString());
        assertEquals("{\"action\":\"switchStreamType\",\"value\":\"AUDIO\"}", out.get(2).toString());
    }

    @Test
    public void playerTypeAndTextureViewChoosePlayerAndVideoOutput() throws Exception {
        // No session is started; these settings act on static player state.
        TelriBexClient.playerForceTextureView(false);
        assertEquals(101, FilterManager.getVideoPlayFeature());
        TelriBexClient.playerForceTextureView(true);
        assertEquals(102, FilterManager.getVideoPlayFeature());

        TelriBexClient.setPlayerType(2);
        assertTrue(IPlayer.player() instanceof HmtpPlayerWrapper);
        try {
            // Type 1 throws IllegalArgumentException, and the catch puts the default player back
            // before its provider is checked.
            TelriBexClient.setPlayerType(1);
            fail("player type 1 accepted");
        } catch (IllegalArgumentException expected) {
            TelriBexClient.setPlayerType(0);
        }
        assertEquals("ACSDK", IPlayer.player().provider());
    }

    @Test
    public void theBackgroundTimeoutClosesThePlayerScreenSession() throws Exception {
        TestSession.start();
        // One minute, 60,000 ms, of background time; the countdown starts at the pause.
        TelriBexClient.setAppBackgroundTimeout(1);
        ActivityController<TelriBexPlayerActivity> controller = TestSession.openActivity();

        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // At 50 s the session still plays. The next 15 s reach 65 s, past the minute, so it ends.
        assertTrue(TelriBexClient.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        TestSession.await(() -> !TelriBexClient.isPlaying());
    }

    @Test
    public void theDefaultPlayerRefusesTransportSettingsAndSendsNothing() throws Exception {
        TestSession.start();
        int from = mark();
        TelriBexConst.ProtocolScientificValue v = new TelriBexConst.ProtocolScientificValue();
        v.mantissa = 15;

        // The default player refuses each transport setting: false, null, or a return code of 1.
        // setQualityPreference returns nothing but also sends nothing.
        assertFalse(TelriBexClient.setProtocolParams(TelriBexConst.ProtocolGlobalParam.CONNECTION_MAX_MTU, v));
        assertNull(TelriBexClient.getProtocolParams(TelriBexConst.ProtocolGlobalParam.CONNECTION_MAX_MTU, 0));
        assertFalse(TelriBexClient.setVideoDecoder("h265"));
        assertEquals(1, TelriBexClient.setDecodeMode(1));
        assertEquals(1, TelriBexClient.setJitterBuffer("{\"videoJitterUpper\":200,\"videoJitterLower\":50}"));
        assertEquals(1, TelriBexClient.setHeartbeatTimeoutMs("{\"heartbeatTimeoutMs\":5000}"));
        TelriBexClient.setQualityPreference(0);
        assertEquals(0, sent(from).size());
    }

    @Test
    public void muteAndAudioKeepingActOnThePlayersAudioOutput() throws Exception {
        TestSession.start();
        ActivityController<TelriBexPlayerActivity> controller = TestSession.openActivity();
        // The player's filters are private and read by reflection; the audio output is the
        // AudioTrackPlayerService among them.
        FilterManager filters = ReflectionHelpers.getField(AcsPlayerService.getInstance(), "playMediaFilters");
        AudioTrackPlayerService audio = (AudioTrackPlayerService) filters.getFilters(1).stream()
                .filter(f -> f instanceof AudioTrackPlayerService).findFirst().get();

        TelriBexClient.mute(true);
        // Mute is applied asynchronously, so the test waits for the field to change.
        TestSession.await(() -> ReflectionHelpers.<Boolean>getField(audio, "muted"));

        TelriBexClient.enableAudioKeeping(true);
        int pauses = ShadowAcsPlayer.calls("nativePauseByTrackId").size();
        controller.pause();
        // With audio keeping on, pausing the screen sends one track pause to the engine.
        TestSession.await(() -> ShadowAcsPlayer.calls("nativePauseByTrackId").size() == pauses + 1);
        TelriBexClient.mute(false); // handled on the player thread after the pause
        TestSession.await(() -> !ReflectionHelpers.<Boolean>getField(audio, "muted"));
        // While audio keeping is on, the local audio output is not paused during the background
        // pause.
        assertFalse(ReflectionHelpers.<Boolean>getField(audio, "paused"));

        controller.resume();
        // Resuming sends a second track pause call to the engine.
        TestSession.await(() -> ShadowAcsPlayer.calls("nativePauseByTrackId").size() == pauses + 2);
        TelriBexClient.enableAudioKeeping(false);
        controller.pause();
        // With keeping off, the same pause now pauses the local audio output.
        TestSession.await(() -> ReflectionHelpers.<Boolean>getField(audio, "paused"));
    }
}

/*
 * Tests key, sensor and orientation input sent from TelriBexClient through a session started by
 * TestSession.start. The input reaching the engine is read back from ShadowAcsInputEx samples and
 * ShadowAcsPlayer's recorded native calls. Each test starts its own session and resets the input
 * shadow, so samples from the start itself are not counted. stopSession stops the client and waits
 * until it no longer plays, the engine session is gone, and the engine has quit if it was
 * launched. It then drains the player's thread.
 */
package com.telribex.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.cylara.acsdk.adapter.ShadowAcsInputEx;
import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.core.AcsInput;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Input from TelriBexClient to the cloud device, through a running session. */
@RunWith(RobolectricTestRunner.class)
public class InputApiTest {

    @After
    public void stopSession() {
        TelriBexClient.stop();
        // The stop finishes asynchronously, so the test polls until both the client and the engine
        // shadow report it ended.
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
        // The engine quits after the stop: wait for it, so no later test sees this session's quit.
        TestSession.await(() -> ShadowAcsPlayer.calls("nativeLaunch").isEmpty() || !ShadowAcsPlayer.calls("nativeQuit").isEmpty());
        // The player's thread finishes the stop (its UI messages too) before the next test starts.
        TestSession.idlePlayer();
    }

    /**
     * Formats each recorded key as "action:keyCode", separated by spaces and trimmed, so no keys
     * gives "". For example, sendKeyEvent(KEYCODE_A) records a down and an up, which gives "0:29
     * 1:29".
     */
    private static String keys() {
        StringBuilder out = new StringBuilder();
        for (AcsInput.KeySample key : ShadowAcsInputEx.keys()) {
            out.append(key.action).append(':').append(key.keyCode).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void keysReachTheCloudDeviceAndMediaKeysGoToTheCloudApp() throws Exception {
        TestSession.start();
        ShadowAcsInputEx.reset();

        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_A);
        TelriBexClient.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B);
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY);

        // Play (126) is missing from the keys. KEYCODE_A gives down and up, and ACTION_UP with B
        // (30) gives "1:30" alone.
        assertEquals("0:29 1:29 1:30", keys());
        List<Object[]> extend = ShadowAcsPlayer.calls("nativeExtend2");
        // The last nativeExtend2 call carries the media key as a CA_ctrlMusic message to the cloud
        // app, and its params contain 126.
        JSONObject sent = new JSONObject((String) extend.get(extend.size() - 1)[0]);
        assertEquals("_sdk2cloudapp", sent.getString("action"));
        JSONObject message = new JSONObject(sent.getString("message"));
        assertEquals("CA_ctrlMusic", message.getString("funcName"));
        assertTrue(message.getJSONObject("params").toString().contains("126"));
    }

    @Test
    public void aDisabledKeyIsNotSentUntilEnabledAgain() throws Exception {
        TestSession.start();
        ShadowAcsInputEx.reset();
        // Before any enableKeyEvent call, isKeyEventEnable reports false for C.
        assertFalse(TelriBexClient.isKeyEventEnable(KeyEvent.KEYCODE_C));

        TelriBexClient.enableKeyEvent(KeyEvent.KEYCODE_C, false);
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_C);
        // While C is disabled, neither the one-argument form nor the ACTION_DOWN form sends
        // anything.
        TelriBexClient.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C);
        assertEquals("", keys());
        assertFalse(TelriBexClient.isKeyEventEnable(KeyEvent.KEYCODE_C));

        TelriBexClient.enableKeyEvent(KeyEvent.KEYCODE_C, true);
        TelriBexClient.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C);
        assertTrue(TelriBexClient.isKeyEventEnable(KeyEvent.KEYCODE_C));
        // After re-enabling, the single ACTION_DOWN gives one sample, "0:31".
        assertEquals("0:31", keys());
    }

    @Test
    public void setDirectionSendsGravityForTheOrientationForAboutFiveSeconds() throws Exception {
        TestSession.start();
        ShadowAcsInputEx.reset();

        TelriBexClient.setDirection(true);
        TestSession.idle();
        AcsInput.SensorSample landscape = ShadowAcsInputEx.sensors().get(0);
        assertEquals(android.hardware.Sensor.TYPE_ACCELEROMETER, landscape.sensorType);
        // Landscape gravity is mostly on X, with x above 9 and y below 1; portrait below swaps the
        // axes.
        assertTrue(landscape.values[0] > 9 && landscape.values[1] < 1);

        TelriBexClient.setDirection(false);
        TestSession.idle();
        List<AcsInput.SensorSample> sent = ShadowAcsInputEx.sensors();
        AcsInput.SensorSample portrait = sent.get(sent.size() - 1);
        assertTrue(portrait.values[1] > 9 && portrait.values[0] < 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        int total = ShadowAcsInputEx.sensors().size();
        // After six seconds the sample count lies between 166 and 168, and one more second adds
        // none, so sending has stopped.
        assertTrue("sent " + total, total >= 166 && total <= 168);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(total, ShadowAcsInputEx.sensors().size());

        // setDirection(null) sends no further samples.
        TelriBexClient.setDirection(null);
        TestSession.idle();
        assertEquals(total, ShadowAcsInputEx.sensors().size());
    }

    @Test
    public void playerOrientationFollowsTheCloudDisplayFormat() throws Exception {
        TestSession.start();
        assertEquals(0, TelriBexClient.getPlayerOrientation());

        // Engine status 10 changes the player orientation from 0 to 1, which is seen
        // asynchronously.
        ShadowAcsPlayer.status(10, 0, null);

        TestSession.await(() -> TelriBexClient.getPlayerOrientation() == 1);
    }
}

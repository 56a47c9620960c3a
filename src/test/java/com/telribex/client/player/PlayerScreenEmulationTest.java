/*
 * Tests that the player activity answers a bluetooth request from the cloud and forwards joystick
 * motion, starting from an emulation layer whose static instance has been cleared. Both answers
 * are checked as messages on the engine's extend channel, recorded by ShadowAcsPlayer as
 * nativeExtend2 calls. Each check counts the recorded calls before acting and reads only the new
 * ones. The teardown waits until playback and the shadow session have both ended, so the next test
 * starts from nothing.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.emulation.EmulationTransport;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's screen starts the bluetooth emulation and the gamepad input; both answer through the engine. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenEmulationTest {

    @After
    public void stopSession() {
        TelriBexClient.stop();
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
    }

    @Test
    public void screenAnswersCloudBluetoothRequestsAndSendsGamepadInput() throws Exception {
        // No emulation layer from an earlier screen: this screen has to make its own.
        Field instance = EmulationTransport.class.getDeclaredField("instance");
        // Clears the private static "instance" by reflection; passing null as the target is how a
        // static field is set.
        instance.setAccessible(true);
        instance.set(null, null);
        TestSession.start();
        TelriBexPlayerActivity activity = TestSession.openActivity().get();

        // Baseline count, so the bluetooth reply is found at index before and the motion packet at
        // before + 1.
        int before = ShadowAcsPlayer.calls("nativeExtend2").size();
        EmulationTransport.getInstance().handle(
                new JSONObject().put("msgType", "bluetooth").put("msgId", 10100041).put("msgSeq", "q1").toString());
        List<Object[]> sent = ShadowAcsPlayer.calls("nativeExtend2");
        // Exactly one reply; its msgSeq echoes the request's "q1", which ties the reply to its
        // request.
        assertEquals(before + 1, sent.size());
        JSONObject reply = new JSONObject((String) sent.get(before)[0]);
        assertEquals(10102020, reply.getInt("msgId"));
        assertEquals("q1", reply.getString("msgSeq"));

        // A single pointer whose x axis is -0.5; the SOURCE_JOYSTICK source makes this a generic
        // motion event rather than a touch.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, -0.5f);
        long now = SystemClock.uptimeMillis();
        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        // A true result means the activity consumed the joystick event.
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        sent = ShadowAcsPlayer.calls("nativeExtend2");
        assertEquals(before + 2, sent.size());
        // A motion packet, byte for byte: 4-byte length 89, type 3, the stick's x (bytes BF 00 00 00) at 21.
        ByteBuffer packet = ByteBuffer.wrap(((String) sent.get(before + 1)[0]).getBytes(StandardCharsets.ISO_8859_1));
        // The packet travels as a String of ISO-8859-1 characters, one per byte, so re-encoding
        // gives the bytes back unchanged; ByteBuffer reads them big-endian by default.
        assertEquals(89, packet.getInt(0));
        assertEquals(3, packet.get(4));
        assertEquals(-0.5f, packet.getFloat(21), 0f);
    }
}

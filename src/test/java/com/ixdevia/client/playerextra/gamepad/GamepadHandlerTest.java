/*
 * Checks how GamepadHandler turns gamepad key and motion events into packets handed to a sink,
 * which here copies each packet into packets. A mapping JSON written to external storage for a
 * cloud package turns mapped buttons into touch packets, at points scaled by the mapping's width
 * and height. Without a mapping, events go out as raw packets. The mapping loads on its own
 * thread, so tests that need it call pressUntilMapped first. Packets are read as ByteBuffers at
 * fixed offsets: byte 4 is the kind (1 touch, 2 raw key, 3 raw motion), and in touch packets 13 is
 * the action, 17 the pointer count, and 19 and 23 the first x and y.
 */
package com.ixdevia.client.playerextra.gamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamepadHandlerTest {
    /**
     * Every packet the handler emits, copied to its given length, in the order emitted.
     */
    private final List<byte[]> packets = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void mappedButtonsBecomeTouchesAtTheirPoints() throws Exception {
        writeMapping("com.game", "{\"width\":1280,\"height\":720,\"mapping\":["
                + "{\"mapId\":1,\"eventType\":2,\"keyCode\":" + KeyEvent.KEYCODE_BUTTON_A + ",\"x\":640,\"y\":360},"
                + "{\"mapId\":2,\"eventType\":2,\"keyCode\":" + KeyEvent.KEYCODE_BUTTON_B + ",\"x\":320,\"y\":180}]}");
        // The sink copies only the first length bytes, so each stored packet keeps its content
        // whatever later happens to the array.
        GamepadHandler handler = new GamepadHandler(context, "com.game", (data, length) -> packets.add(Arrays.copyOf(data, length)));

        // A at 640,360 on a 1280 by 720 mapping normalizes to 0.5,0.5, with one pointer down.
        ByteBuffer aDown = pressUntilMapped(handler, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(MotionEvent.ACTION_DOWN, aDown.getInt(13));
        assertEquals(1, aDown.get(17));
        assertEquals(0.5f, aDown.getFloat(19), 1e-6);
        assertEquals(0.5f, aDown.getFloat(23), 1e-6);

        // While A is held, B becomes a second pointer: the action carries pointer index 1 and the
        // count is 2. Its x, 320/1280 = 0.25, reads at offset 28, nine bytes after the first
        // pointer's x.
        assertTrue(handler.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        ByteBuffer bDown = last();
        assertEquals((1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_DOWN, bDown.getInt(13));
        assertEquals(2, bDown.get(17));
        assertEquals(0.25f, bDown.getFloat(28), 1e-6);

        // Releasing A while B is held gives a pointer-up. Releasing B last gives ACTION_UP with
        // one pointer left in the packet.
        handler.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(MotionEvent.ACTION_POINTER_UP, last().getInt(13));
        handler.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        assertEquals(MotionEvent.ACTION_UP, last().getInt(13));
        assertEquals(1, last().get(17));
    }

    @Test
    public void withoutMappingGamepadInputIsSentRaw() {
        GamepadHandler handler = new GamepadHandler(context, "com.none", (data, length) -> packets.add(Arrays.copyOf(data, length)));

        // Without a mapping, a stick move goes out as an 89-byte raw packet, with the X axis value
        // as a float at offset 21.
        assertTrue(handler.dispatchGenericMotionEvent(stick(0.5f)));
        assertEquals(89, packets.get(0).length);
        assertEquals(3, packets.get(0)[4]);
        assertEquals(0.5f, last().getFloat(21), 1e-6);

        // A raw gamepad key is kind 2, with the key code as an int at offset 17.
        assertTrue(handler.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
        assertEquals(2, last().get(4));
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, last().getInt(17));

        // Keys that are no gamepad buttons are left to the screen.
        assertFalse(handler.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Only the stick move and the X button produced packets.
        assertEquals(2, packets.size());
    }

    @Test
    public void aStickRestingAtZeroPressesNothingWhileTheDpadIsUsed() throws Exception {
        writeMapping("com.pad", "{\"width\":1280,\"height\":720,\"mapping\":["
                + "{\"mapId\":1,\"eventType\":0,\"keyCode\":0,\"x\":200,\"y\":500,\"radius\":100},"
                + "{\"mapId\":2,\"eventType\":2,\"keyCode\":" + KeyEvent.KEYCODE_BUTTON_A + ",\"x\":1100,\"y\":600},"
                + "{\"mapId\":3,\"eventType\":1,\"keyCode\":3,\"x\":1000,\"y\":300}]}");
        GamepadHandler handler = new GamepadHandler(context, "com.pad", (data, length) -> packets.add(Arrays.copyOf(data, length)));
        // Pressing A until it maps waits for the mapping to load. Releasing A and clearing then
        // leaves no pointer down and no packets before the d-pad events.
        pressUntilMapped(handler, KeyEvent.KEYCODE_BUTTON_A);
        handler.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        packets.clear();

        // The d-pad pressed and let go while both sticks rest at 0,0: only the d-pad's touch goes down and up.
        handler.dispatchGenericMotionEvent(hat(1f));
        handler.dispatchGenericMotionEvent(hat(0f));
        // Setting the hat to 1 and back to 0 gives exactly one down and one up. The sticks resting
        // at 0,0 add no touches.
        assertEquals(2, packets.size());
        assertEquals(MotionEvent.ACTION_DOWN, ByteBuffer.wrap(packets.get(0)).getInt(13));
        assertEquals(MotionEvent.ACTION_UP, last().getInt(13));
    }

    private void writeMapping(String cloudPackage, String json) throws Exception {
        // The mapping file sits under external storage, then qcom, then this app's package, and is
        // named mapping.<cloud package>.json. The directory is created if it is missing.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/qcom/"
                + context.getPackageName() + "/mapping." + cloudPackage + ".json");
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The mapping loads on its own thread; until then presses go out raw (bounded wait). */
    private ByteBuffer pressUntilMapped(GamepadHandler handler, int keyCode) throws InterruptedException {
        // Counted steps (30 s or more): Robolectric holds System.currentTimeMillis still here.
        for (int tries = 0; tries < 6000; tries++) {
            handler.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, keyCode));
            // Kind byte 1 means the press came back as a touch, so the mapping is in use.
            // Otherwise the raw press is released before retrying, so that no key stays down.
            if (last().get(4) == 1) {
                return last();
            }
            handler.dispatchKeyEvent(key(KeyEvent.ACTION_UP, keyCode));
            Thread.sleep(5);
        }
        // 6000 tries, each sleeping at least 5 ms, bound the wait at 30 s or more before failing.
        throw new AssertionError("mapping never loaded");
    }

    private ByteBuffer last() {
        return ByteBuffer.wrap(packets.get(packets.size() - 1));
    }

    private static KeyEvent key(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        // Key event with no repeat and no meta state, device id 1, and source SOURCE_GAMEPAD, so
        // the handler sees it as gamepad input.
        return new KeyEvent(now, now, action, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * One-pointer ACTION_MOVE from a joystick source that sets only AXIS_HAT_X. 1f presses the hat
     * along x and 0f lets it go.
     */
    private static MotionEvent hat(float x) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, x);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * Same as hat, but it sets AXIS_X and marks the pointer's tool type as unknown.
     */
    private static MotionEvent stick(float x) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void aNullEntryInTheMappingSkipsOnlyThatEntry() throws Exception {
        // A null first entry must not stop the second entry from loading. Even with no width or
        // height in the file, x 640 still normalizes to 0.5.
        writeMapping("com.gap", "{\"mapping\":[null,{\"mapId\":1,\"eventType\":2,\"keyCode\":"
                + KeyEvent.KEYCODE_BUTTON_A + ",\"x\":640,\"y\":360}]}");
        GamepadHandler handler = new GamepadHandler(context, "com.gap", (data, length) -> packets.add(Arrays.copyOf(data, length)));
        assertEquals(0.5f, pressUntilMapped(handler, KeyEvent.KEYCODE_BUTTON_A).getFloat(19), 1e-6);
    }
}

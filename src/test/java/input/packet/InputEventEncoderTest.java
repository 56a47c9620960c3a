/*
 * Checks the byte layout that InputEventEncoder.writeKeyEvent writes for a key event and the cases
 * where it writes nothing.
 */
package input.packet;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputEventEncoderTest {

    @Test
    public void keyEventPacketCarriesSizeFlagAndKey() {
        byte[] buffer = new byte[64];
        KeyEvent key = new KeyEvent(100, 200, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);

        int size = InputEventEncoder.writeKeyEvent(buffer, 0, key);

        // The packet is 45 bytes: its size as an int at 0, the one-byte flag 2 at 4, then down
        // time, event time, action and key code as ints at 5, 9, 13 and 17. ByteBuffer reads
        // big-endian.
        assertEquals(45, size);
        assertEquals(2, buffer[4]);
        ByteBuffer packet = ByteBuffer.wrap(buffer);
        assertEquals(45, packet.getInt(0));
        assertEquals(100, packet.getInt(5));
        assertEquals(200, packet.getInt(9));
        assertEquals(KeyEvent.ACTION_UP, packet.getInt(13));
        assertEquals(KeyEvent.KEYCODE_BACK, packet.getInt(17));
    }

    @Test
    public void bufferTooSmallWritesNothing() {
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // 44 bytes is one short of the 45-byte packet, so the result is 0; a null key also gives
        // 0.
        assertEquals(0, InputEventEncoder.writeKeyEvent(new byte[44], 0, key));
        assertEquals(0, InputEventEncoder.writeKeyEvent(new byte[64], 0, null));
    }
}

/*
 * Serializes Android input events into byte packets inside a caller-supplied buffer at a given
 * offset. Each packet begins with its total length as a 4-byte big-endian int and a 1-byte type (1
 * touch, 2 key, 3 motion), followed by down time, event time and action as ints. All multi-byte
 * fields go through writeInt and writeFloat. Each packet method checks for room first: it writes
 * nothing and returns 0 when the event is null or the packet would not fit, and otherwise returns
 * the packet length, which is the number of bytes written.
 */
package input.packet;

import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class InputEventEncoder {
    /**
     * Writes the most significant byte first and does no bounds check, e.g. 0x12345678 becomes 12
     * 34 56 78; the byte cast keeps only the low 8 bits, so sign extension from >> has no effect.
     */
    public static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) ((value & 0xFF000000) >> 24);     // 高8位
        buffer[offset++] = (byte) ((value & 0x00FF0000) >> 16);     // 中高8位
        buffer[offset++] = (byte) ((value & 0x0000FF00) >> 8);      // 中低8位
        buffer[offset++] = (byte) ((value & 0x000000FF));           // 低8位
    }

    public static void writeFloat(byte[] buffer, int offset, float value) {
        // Writes nothing, without any error, when four bytes do not fit.
        if (buffer.length < offset + 4) {
            return;
        }
        // Sends the IEEE 754 bit pattern, e.g. 1.0f becomes 3F 80 00 00.
        int intBits = Float.floatToIntBits(value);
        writeInt(buffer, offset, intBits);
    }

    /**
     * 触摸包（标识 1）：每个触点占 9 字节，坐标按给定区域归一化。
     * 返回包长度，缓冲区放不下时返回 0。
     */
    public static int writeTouchEvent(byte[] buffer, int offset, MotionEvent touchEvent, int x, int y, int width, int height) {
        // The size is 18 header bytes plus 9 per pointer, the same as 9 * (n - 1) + 27: one
        // pointer needs 27 bytes and two need 36.
        if (touchEvent == null || buffer.length < offset + 9 * (touchEvent.getPointerCount() - 1) + 27) {
            return 0;
        }

        int pointCount = touchEvent.getPointerCount();
        int totalSize = 9 * (pointCount - 1) + 27;
        writeInt(buffer, offset, totalSize);
        offset += 4;
        // flags
        buffer[offset++] = 1;

        // Uptime milliseconds are cut to an int, which keeps the low 32 bits.
        int startTime = (int) touchEvent.getDownTime();
        writeInt(buffer, offset, startTime);
        offset += 4;

        int logicalTime = (int) touchEvent.getEventTime();
        writeInt(buffer, offset, logicalTime);
        offset += 4;

        // getAction keeps the pointer index bits, so pointer down and up actions go out unmasked.
        int eventAction = touchEvent.getAction();
        writeInt(buffer, offset, eventAction);
        offset += 4;
        // The pointer count is sent as a single byte.
        buffer[offset++] = (byte) pointCount;

        for (int i = 0; i < pointCount; i++) {
            // Each pointer record holds a 1-byte id, then the x and y floats at +1 and +5.
            buffer[offset + i * 9] = (byte) touchEvent.getPointerId(i);

            // width and height act as right and bottom edges, not sizes: x = 100, width = 1100 and
            // getX = 600 give 500 / 1000 = 0.5.
            float screenX = (float) (touchEvent.getX(i) - x) / (float) (width - x);
            float screenY = (float) (touchEvent.getY(i) - y) / (float) (height - y);

            // Negative values clamp to 0, but positions past the edge stay above 1.
            if (screenX < 0) {
                screenX = 0;
            }
            if (screenY < 0) {
                screenY = 0;
            }
            writeFloat(buffer, offset + i * 9 + 1, screenX);
            writeFloat(buffer, offset + i * 9 + 5, screenY);
        }
        return totalSize;
    }

    /**
     * MotionEvent 包（标识 3），共 89 字节。
     * 返回包长度，缓冲区放不下时返回 0。
     */
    public static int writeMotionEvent(byte[] buffer, int offset, MotionEvent motionEvent) {
        // Fixed 89 bytes: 5 for length and type, 12 for the times and action, 4 for the pointer
        // id, 32 for eight axis floats and 36 for nine ints.
        if (motionEvent == null || buffer.length < offset + 89) {
            return 0;
        }

        int totalSize = 89;
        writeInt(buffer, offset, totalSize);
        offset += 4;
        // flags
        buffer[offset++] = 3;

        int startTime = (int) motionEvent.getDownTime();
        writeInt(buffer, offset, startTime);
        offset += 4;

        int logicalTime = (int) motionEvent.getEventTime();
        writeInt(buffer, offset, logicalTime);
        offset += 4;

        int eventAction = motionEvent.getAction();
        writeInt(buffer, offset, eventAction);
        offset += 4;

        // Only the first pointer's id, axis values and tool type are sent; getAxisValue without an
        // index reads pointer 0.
        writeInt(buffer, offset, motionEvent.getPointerId(0));
        offset += 4;

        writeFloat(buffer, offset, motionEvent.getAxisValue(MotionEvent.AXIS_X));
        offset += 4;

        writeFloat(buffer, offset, motionEvent.getAxisValue(MotionEvent.AXIS_Y));
        offset += 4;

        writeFloat(buffer, offset, motionEvent.getAxisValue(MotionEvent.AXIS_Z));
        offset += 4;

        writeFloat(buffer, offset, motionEvent.getAxisValue(MotionEvent.AXIS_RZ));
        offset += 4;

        writeFloat(buffer, offset, motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X));
        offset += 4;

        writeFloat(buffer, offset, motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y));
        offset += 4;

        writeFloat(buffer, offset, motionEvent.getAxisValue(MotionEvent.AXIS_LTRIGGER));
        offset += 4;

        writeFloat(buffer, offset, motionEvent.getAxisValue(MotionEvent.AXIS_RTRIGGER));
        offset += 4;

        writeInt(buffer, offset, motionEvent.getToolType(0));
        offset += 4;

        writeInt(buffer, offset, motionEvent.getButtonState());
        offset += 4;

        writeInt(buffer, offset, motionEvent.getMetaState());
        offset += 4;

        writeInt(buffer, offset, motionEvent.getFlags());
        offset += 4;

        writeInt(buffer, offset, motionEvent.getEdgeFlags());
        offset += 4;

        // The pointer and history counts are sent, but not the data behind them.
        writeInt(buffer, offset, motionEvent.getPointerCount());
        offset += 4;

        writeInt(buffer, offset, motionEvent.getHistorySize());
        offset += 4;

        writeInt(buffer, offset, motionEvent.getDeviceId());
        offset += 4;

        writeInt(buffer, offset, motionEvent.getSource());
        offset += 4;

        return totalSize;
    }

    /**
     * 按键包（标识 2），共 45 字节。
     * 返回包长度，缓冲区放不下时返回 0。
     */
    public static int writeKeyEvent(byte[] buffer, int offset, KeyEvent keyEvent) {
        if (keyEvent == null || buffer.length < offset + 45) {
            return 0;
        }
        // 45 bytes: 17 for length, type, times and action, plus seven 4-byte key fields.
        int totalSize = 45;
        writeInt(buffer, offset, totalSize);
        offset += 4;
        // flags
        buffer[offset++] = 2;

        int startTime = (int) keyEvent.getDownTime();
        writeInt(buffer, offset, startTime);
        offset += 4;

        int logicalTime = (int) keyEvent.getEventTime();
        writeInt(buffer, offset, logicalTime);
        offset += 4;

        int eventAction = keyEvent.getAction();
        writeInt(buffer, offset, eventAction);
        offset += 4;

        writeInt(buffer, offset, keyEvent.getKeyCode());
        offset += 4;

        writeInt(buffer, offset, keyEvent.getScanCode());
        offset += 4;

        writeInt(buffer, offset, keyEvent.getMetaState());
        offset += 4;

        writeInt(buffer, offset, keyEvent.getFlags());
        offset += 4;

        writeInt(buffer, offset, keyEvent.getRepeatCount());
        offset += 4;

        writeInt(buffer, offset, keyEvent.getDeviceId());
        offset += 4;

        writeInt(buffer, offset, keyEvent.getSource());
        offset += 4;

        return totalSize;
    }
}

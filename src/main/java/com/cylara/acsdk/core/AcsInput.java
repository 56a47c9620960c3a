/*
 * Converts Android touch and key events into mutable samples and back, and captures sensor and
 * location readings. Each sample can write itself into a ByteBuffer as a type tag, a length and
 * fixed-order fields. Two static TimeCheckers, one for touches and one for keys, hold the offset
 * that maps event times between the local uptime clock and the native NTP-based timeline.
 * Capturing an event fills that offset when it is unset, while rebuilding an event starts it on
 * ACTION_DOWN. normalize and denormalize rescale finger positions using the view size and axis
 * swap kept in static fields, so those settings apply to every sample in the process.
 */
package com.cylara.acsdk.core;

import android.hardware.SensorEvent;
import android.location.Location;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.Locale;

public class AcsInput {
    public static native void nativeClassInit();
    /**
     * Until both width and height are positive, normalize and denormalize leave coordinates
     * unchanged.
     */
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    private static boolean reverseXY = false;
    
    /**
     * touchTimer serves all TouchSamples and keyTimer all KeySamples, so their offsets are shared
     * process-wide by capture and rebuild alike.
     */
    private static final TimeChecker touchTimer = new TimeChecker();
    private static final TimeChecker keyTimer = new TimeChecker();

    /**
     * Clears both offsets, so the next capture resyncs and the next ACTION_DOWN can start a new
     * mapping.
     */
    public static void reset(){
        keyTimer.reset();
        touchTimer.reset();
    }

    public static void setViewSize(int width, int height) {
        Log.info("AcsInput", "viewUpdate(" + width + ", " + height + ")");
        viewWidth = width;
        viewHeight = height;
    }

    public static void setReverseXY(boolean reverse) {
        reverseXY = reverse;
        Log.info("AcsInput", "reverseXY = " + reverseXY);
    }

    /**
     * Keeps one offset plus the start and latest mapped times of the current gesture; an offset of
     * exactly zero counts as unset, which isStarted and the start logic rely on.
     */
    static class TimeChecker {
        final Clock clock = new Clock();
        long startTime,maxTime;

        void reset() {
            clock.setOffset(0);
            startTime = maxTime = 0;
        }

        boolean isStarted() {
            return clock.getOffset() != 0;
        }

        long toUptime(long time) { return clock.toUptime(time); }

        long toUtcTime(long time) { return clock.toUtcTime(time);}

        /**
         * Keeps a running maximum so event times handed on never go backwards: mapped times 1005
         * then 1003 both return 1005.
         */
        long trackMaxTime(long time) {
            long ntpTime = clock.toNtpTime(time);
            if (ntpTime > maxTime) maxTime = ntpTime;
            return maxTime;
        }

        /**
         * Sets the offset only while it is unset, so the first capture after a reset fixes the
         * mapping for later ones: uptime 10000 and native time 500000 give an offset of -490000.
         */
        void syncClock() {
            if (clock.getOffset() == 0) {
                synchronized (clock) {
                    clock.setOffset(Clock.uptimeMillis() - Clock.currentNtpTime());
                }
            }
        }

        /**
         * Only ACTION_DOWN can start a gesture: it sets the offset so the given time maps to the
         * current uptime and records that as startTime, or returns false if a gesture is already
         * running. Every other action returns true and is left to isStarted.
         */
        boolean tryStart(int action, long downTime) {
            if (action == MotionEvent.ACTION_DOWN) {
                synchronized (clock) {
                    if (clock.getOffset() == 0) {
                        clock.setOffset(Clock.uptimeMillis() - downTime);
                        startTime = maxTime = clock.toNtpTime(downTime);
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Ending the gesture on UP or CANCEL lets the next ACTION_DOWN start a new mapping.
         */
        void resetIfUp(int action) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
                synchronized (clock) {
                    reset();
                }
            }
        }
    }

    /**
     * The fingers are preallocated and reused across events; only the first fingerCount entries
     * are meaningful.
     */
    public static class TouchSample {
        public final TouchFinger[] fingers = createFingers(12);
        public int fingerCount, action,id;
        public long downTime, eventTime;

        private static TouchFinger[] createFingers(int count) {
            TouchFinger[] array = new TouchFinger[count];
            for (int i = 0; i < array.length; i++) {
                array[i] = new TouchFinger();
            }
            return array;
        }

        /**
         * id is not touched here and keeps its previous value.
         */
        public TouchSample fromMotionEvent(MotionEvent event) {
            touchTimer.syncClock();
            // With offset -490000, an event at uptime 9990 is stored as 9990 + 490000 = 499990, a
            // time on the native timeline.
            downTime = touchTimer.toUptime(event.getDownTime());
            eventTime = touchTimer.toUptime(event.getEventTime());
            action = event.getAction();
            // The pointer count must not exceed the 12 preallocated fingers, or the loop throws
            // ArrayIndexOutOfBoundsException.
            fingerCount = event.getPointerCount();
            for (int i = 0; i < fingerCount; i++) {
                fingers[i].id = event.getPointerId(i);
                fingers[i].x = event.getX(i);
                fingers[i].y = event.getY(i);
            }
            return this;
        }

        /**
         * Rebuilds the event on the local uptime clock. It returns null on a second ACTION_DOWN
         * before the gesture ended, or on any other action before a DOWN has started a gesture.
         */
        public MotionEvent toMotionEvent(){
            if (!touchTimer.tryStart(action, downTime)) {
                Log.warn("AcsInput", "Already MotionEvent.ACTION_DOWN");
                return null;
            }

            if (!touchTimer.isStarted()){
                Log.warn("AcsInput", "Already MotionEvent.ACTION_UP");
                return null;
            }

            {
                MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[fingerCount];
                MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[fingerCount];
                for (int i = 0; i < fingerCount; i++) {
                    pp[i] = createPointerProperties(fingers[i].id);
                    pc[i] = createPointerCoords(action, fingers[i].x, fingers[i].y);
                }

                // startTime and the tracked time are read before resetIfUp, because ending the
                // gesture zeroes both along with the offset.
                long downTick = touchTimer.startTime;
                // A stored eventTime 30 ms after the stored downTime maps to the start uptime plus
                // 30.
                long curTick = touchTimer.trackMaxTime(eventTime);
                touchTimer.resetIfUp(action);
                // Passes metaState and buttonState 0, x and y precision 1, device id 1 and edge
                // flags 0.
                return MotionEvent.obtain(
                        downTick, curTick,
                        action, fingerCount,
                        pp, pc,
                        0, 0,
                        1, 1, 1, 0,
                        InputDevice.SOURCE_TOUCHSCREEN,
                        0);
            }
        }

        /**
         * Writes tag 5, then a length field patched in afterwards, then the fields. The length
         * counts from the length field itself, so two fingers give 29 + 24 = 53. flip makes the
         * readable range start at index 0, so any bytes already in buf before the call are
         * returned too.
         */
        public ByteBuffer serialize(ByteBuffer buf) {
            buf.putShort((short)5);
                int beginPos = buf.position();
                // Placeholder, overwritten by the absolute putInt below, which leaves the position
                // unchanged.
                buf.putInt(0);//skip
                
                // Only the low 8 bits of id are written.
                buf.put((byte)id);
                buf.putLong(downTime);
                buf.putLong(eventTime);
                buf.putInt(action);
                buf.putInt(fingerCount);
                for (int i=0; i<fingerCount; ++i) {
                    buf.putInt(fingers[i].id);
                    buf.putFloat(fingers[i].x);
                    buf.putFloat(fingers[i].y);
                }
                int len = buf.position() - beginPos;
                buf.putInt(beginPos, len);
                // header is 29 bytes, each finger adds 12, at most 12 fingers
                if (len < 29 || len > 173) {
                    // Thrown after the bytes are written, with buf left unflipped.
                    throw new IllegalStateException("serialize error");
                }
            return (ByteBuffer)buf.flip();
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder(String.format(Locale.ROOT, "%d,%d,%d,%d,%d", id, downTime, eventTime, action, fingerCount));
            for (int i = 0; i < fingerCount; i++) {
                str.append(",{").append(fingers[i]).append("}");
            }
            return str.toString();
        }
    }

    public static class TouchFinger {
        public int id;
        public float x, y;

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d,%.3f,%.3f", id, x, y);
        }
    }
    
    
    /**
     * Holds up to eight float values with a type and accuracy; the timestamp comes from the native
     * clock at capture, not from the event.
     */
    public static class SensorSample {
        public long timestamp;
        public final float[] values = new float[8];
        public int sensorType,valueCount,id, accuracy;


        public SensorSample fromSensorEvent(int type, SensorEvent event){
        	this.timestamp = Clock.currentNtpTime();
        	this.sensorType = type;
            // Values beyond eight are dropped.
            this.valueCount = Math.min(this.values.length, event.values.length);
            this.accuracy = event.accuracy;
            for (int i = 0; i< this.valueCount; ++i) {
                this.values[i] = event.values[i];
            }
            return this;
        }

        public void fromLocation(int type, Location location) {
            this.timestamp = Clock.currentNtpTime();
            this.sensorType = type;
            Bundle bundle = location.getExtras();
            // For a location, accuracy carries the "satellites" extra, or 0 when the location has
            // no extras.
            this.accuracy = (null != bundle) ? bundle.getInt("satellites") : 0;
            this.valueCount = 0;
            // Exactly six values in this order; longitude, latitude and altitude are narrowed from
            // double to float.
            values[this.valueCount++] = location.getAccuracy();
            values[this.valueCount++] = (float)location.getLongitude();
            values[this.valueCount++] = (float)location.getLatitude();
            values[this.valueCount++] = (float)location.getAltitude();
            values[this.valueCount++] = location.getBearing();
            values[this.valueCount++] = location.getSpeed();
        }

        /**
         * accuracy is not set here and keeps its previous value.
         */
        public void fromValues(int type, float[] vals)
        {
            this.timestamp = Clock.currentNtpTime();
            this.sensorType = type;

            this.valueCount = Math.min(vals.length, this.values.length);
            System.arraycopy(vals, 0, this.values, 0, this.valueCount);
        }

        /**
         * Same layout scheme as TouchSample.serialize, with tag 8; a location sample with six
         * values gives a length of 25 + 24 = 49.
         */
        public ByteBuffer serialize(ByteBuffer buf) {
            buf.putShort((short)8);
                int beginPos = buf.position();
                buf.putInt(0);//skip
                
                buf.put((byte)id);
                buf.putLong(timestamp);
                buf.putInt(sensorType);
                buf.putInt(valueCount);
                buf.putInt(accuracy);
                for (int i=0; i<valueCount; ++i) {
                    buf.putFloat(values[i]);
                }
                int len = buf.position() - beginPos;
                buf.putInt(beginPos, len);
                // header is 25 bytes, each value adds 4, at most 8 values
                if (len < 25 || len > 57) {
                    throw new IllegalStateException("serialize error");
                }
            return (ByteBuffer)buf.flip();
        }
    }

    public static class KeySample {
        public long downTime, eventTime;
        public int action,keyCode,scanCode,modifiers,id;

        public KeySample fromKeyEvent(KeyEvent event) {
           // Follows the same capture scheme as touches: the key offset is fixed on first use, and
           // times are stored on the native timeline.
           keyTimer.syncClock();
        	downTime = keyTimer.toUptime(event.getDownTime());
        	eventTime = keyTimer.toUptime(event.getEventTime());
        	action = event.getAction();
        	modifiers = event.getModifiers();
        	keyCode = event.getKeyCode();
        	scanCode = event.getScanCode();
            return this;
        }

        /**
         * KeyEvent.ACTION_DOWN and MotionEvent.ACTION_DOWN are both 0, so a key down starts the
         * key timer. Its result is ignored, and nothing here resets the timer on ACTION_UP, so the
         * first mapping lasts until AcsInput.reset.
         */
        public KeyEvent toKeyEvent() {
            keyTimer.tryStart(action, downTime);
            long downTick = keyTimer.toUtcTime(downTime);
            long curTick = keyTimer.toUtcTime(eventTime);
            // Arguments after keyCode: repeat count 0, meta state from modifiers, device id -1,
            // scan code 0, flags 0.
            return new KeyEvent(
                    downTick, curTick, 
                    action, keyCode, 0, modifiers, -1, 0, 0, InputDevice.SOURCE_KEYBOARD);
        }

        /**
         * Writes tag 4, then a fixed length of 4 + 1 + 8 + 8 + 4 * 4 = 37, which is checked below.
         */
        public ByteBuffer serialize(ByteBuffer buf) {
            buf.putShort((short)4);
                int beginPos = buf.position();
                buf.putInt(0);//skip
                
                buf.put((byte)id);
                buf.putLong(downTime);
                buf.putLong(eventTime);
                buf.putInt(action);
                buf.putInt(modifiers);
                buf.putInt(keyCode);
                buf.putInt(scanCode);
                buf.putInt(beginPos, buf.position()-beginPos);
                if ((Integer.BYTES+1+Long.BYTES+Long.BYTES+Integer.BYTES*4)!=(buf.position()-beginPos)) {
                    throw new IllegalStateException("serialize error");
                }
            return (ByteBuffer)buf.flip();
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d", id, downTime, eventTime, action, modifiers, keyCode, scanCode);
        }
    }

    /**
     * Scales to fractions of the view, then with reverseXY maps (x, y) to (y, 1 - x): in a
     * 1000x500 view, (250, 100) becomes (0.25, 0.2) and then (0.2, 0.75).
     */
    public static TouchSample normalize(TouchSample sample) {
        if (viewWidth > 0 && viewHeight > 0) {
            for (int i = 0; i < sample.fingerCount; i++) {
                sample.fingers[i].x = sample.fingers[i].x / viewWidth;
                sample.fingers[i].y = sample.fingers[i].y / viewHeight;
                if (reverseXY) {
                    float tmp = sample.fingers[i].x;
                    sample.fingers[i].x = sample.fingers[i].y;
                    sample.fingers[i].y = 1.0f - tmp;
                }
            }
        }
        return sample;
    }

    /**
     * With reverseXY, applies the same (x, y) to (y, 1 - x) swap as normalize, but before scaling:
     * (0.2, 0.75) becomes (0.75, 0.8), then (750, 400) in a 1000x500 view.
     */
    public static TouchSample denormalize(TouchSample sample) {
        if (viewWidth > 0 && viewHeight > 0) {
            for (int i = 0; i < sample.fingerCount; i++) {
                if (reverseXY) {
                    float tmp = sample.fingers[i].y;
                    sample.fingers[i].y = 1.0f - sample.fingers[i].x;
                    sample.fingers[i].x = tmp;
                }
                sample.fingers[i].x = sample.fingers[i].x * viewWidth;
                sample.fingers[i].y = sample.fingers[i].y * viewHeight;
            }
        }
        return sample;
    }

    private static MotionEvent.PointerProperties createPointerProperties(int id) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = id;
        pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
        return pp;
    }

    private static MotionEvent.PointerCoords createPointerCoords(int action, float x, float y) {
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        // Pressure is 0 only for an action equal to ACTION_UP; every other action value gets 1.
        pc.pressure = (action==MotionEvent.ACTION_UP ? 0.0f : 1.0f);
        return pc;
    }
}

// Stand-in for the native input sender behind AcsInputEx (library "acsplayer"): a record of the key, touch and sensor samples that reach it.
package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.AcsInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * AcsInputEx reuses one sample object per kind, so each sample that reaches the engine is kept as
 * a copy of what it carried then, in order.
 */
@Implements(AcsInputEx.class)
public class ShadowAcsInputEx {

    private static final List<AcsInput.KeySample> keys = Collections.synchronizedList(new ArrayList<>());
    private static final List<AcsInput.SensorSample> sensors = Collections.synchronizedList(new ArrayList<>());
    private static final List<Integer> touches = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeHandleKeyEvent(AcsInput.KeySample sample) {
        AcsInput.KeySample copy = new AcsInput.KeySample();
        copy.downTime = sample.downTime;
        copy.eventTime = sample.eventTime;
        copy.action = sample.action;
        copy.keyCode = sample.keyCode;
        copy.scanCode = sample.scanCode;
        copy.modifiers = sample.modifiers;
        copy.id = sample.id;
        keys.add(copy);
    }

    @Implementation
    protected static void nativeHandleSensorEvent(AcsInput.SensorSample sample) {
        AcsInput.SensorSample copy = new AcsInput.SensorSample();
        copy.timestamp = sample.timestamp;
        System.arraycopy(sample.values, 0, copy.values, 0, sample.values.length);
        copy.sensorType = sample.sensorType;
        copy.valueCount = sample.valueCount;
        copy.id = sample.id;
        copy.accuracy = sample.accuracy;
        sensors.add(copy);
    }

    /** Touches are kept by their action. */
    @Implementation
    protected static void nativeHandleTouchEvent(AcsInput.TouchSample sample) {
        touches.add(sample.action);
    }

    public static List<AcsInput.KeySample> keys() {
        synchronized (keys) {
            return new ArrayList<>(keys);
        }
    }

    public static List<AcsInput.SensorSample> sensors() {
        synchronized (sensors) {
            return new ArrayList<>(sensors);
        }
    }

    public static List<Integer> touches() {
        synchronized (touches) {
            return new ArrayList<>(touches);
        }
    }

    @Resetter
    public static void reset() {
        keys.clear();
        sensors.clear();
        touches.clear();
    }
}

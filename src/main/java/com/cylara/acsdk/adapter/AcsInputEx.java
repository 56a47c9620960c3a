/*
 * Feeds user input and device signals to the player. View key and touch callbacks, sensor and
 * location listeners, and static entry points each check the static controllable switch, refill
 * one reused static sample and hand it to IPlayer.player(). The instance flag inputPaused gates
 * only the listener callbacks, so static calls such as injectKey, onJoypadEvent and
 * handleCellSample still send while paused. Depending on IPlayer.getFeature(), a location update
 * goes out as a sensor-style sample plus a base-station action, or as a GPS string.
 * simulateSensorOrientation runs a main-looper task that resends a fixed accelerometer sample
 * every 30 ms, sharing fakeSensorTask and fakeSensorCount with stopFakeSensor under the class
 * lock.
 */
package com.cylara.acsdk.adapter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;

import app.sensor.LocationControl;
import app.sensor.SensorControl;

import java.util.Locale;

import org.json.JSONObject;

public final class AcsInputEx extends AcsInput implements View.OnTouchListener, View.OnKeyListener,
        SensorEventListener, LocationListener {

    /**
     * Checked by every handle and report method, which drop input when it is false, injected keys
     * included. The fake sensor task sends regardless of it.
     */
    private static boolean controllable = true;

    /**
     * Decides in handleSensorEvent which sensor types are forwarded; it is changed by setLandscape
     * and by simulateSensorOrientation.
     */
    private static boolean landscapeMode = false;

    /**
     * Each sample is refilled in place for every event of its kind instead of being allocated, so
     * an object already sent carries the newest data after the next event.
     */
    private static final KeySample keySample = new KeySample();
    private static final JoypadSample joypadSample = new JoypadSample();
    private static final TouchSample touchSample = new TouchSample();
    private static final SensorSample sensorSample = new SensorSample();
    private static final SensorSample locationSample = new SensorSample();
    private static final SensorSample cellSample = new SensorSample();
    private static final TouchSample unusedTouchSample = new TouchSample();
    /**
     * Cleared by reset() and synced before each touch sample is built.
     */
    private static final ClockSync inputHelper = new ClockSync();

    private static String gpsInfo = "";

    /**
     * Volatile so the repeating task sees the sample prepared by simulateSensorOrientation, which
     * replaces it only when it is null.
     */
    private static volatile SensorSample fakeSensorSample = new SensorSample();

    /**
     * Delay in milliseconds between posts of the fake sensor task.
     */
    private static final long FAKE_SENSOR_INTERVAL = 30;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Identifies the single live fake sensor task. A run whose own reference differs returns
     * without sending or reposting, which retires older tasks.
     */
    private static volatile Runnable fakeSensorTask;
    /**
     * Counts the fake samples sent by the current task; the task stops itself once this reaches
     * 166.
     */
    private static long fakeSensorCount = 0;
    /**
     * Set per listener instance; it gates only the four listener callbacks below.
     */
    private boolean inputPaused = false;

    public static native void nativeReset(int width, int height);

    static native void nativeHandleKeyEvent(KeySample sample);

    static native void nativeHandleTouchEvent(TouchSample sample);

    static native void nativeHandleSensorEvent(SensorSample sample);

    public static void reset() {
        inputHelper.reset();
    }

    private static void handleKeyEvent(KeyEvent keyEvent) {
        if (controllable) {
            KeySample keySample = AcsInputEx.keySample;

            keySample.fromKeyEvent(keyEvent);
            IPlayer.player().sendKeyEvent(keySample);
        }
    }

    private static void handleJoypadEvent(MotionEvent ev) {
        if (controllable) {
            JoypadSample joypadSample = AcsInputEx.joypadSample;

            joypadSample.readEvent(ev);
            IPlayer.player().sendJoypadSample(joypadSample);
        }
    }

    /**
     * Acts only when controllable. It syncs the clock helper, converts the event, normalizes it
     * through AcsInput and sends it, then may post a scroll scene hint.
     */
    private static void handleTouchEvent(MotionEvent motionEvent) {
        if (controllable) {
            inputHelper.sync();

            TouchSample touchSample = AcsInputEx.touchSample;
            TouchSample s = touchSample;

            s.fromMotionEvent(motionEvent);
            // a cancelled gesture is delivered as a release
            if (s.action == MotionEvent.ACTION_CANCEL)
                s.action = MotionEvent.ACTION_UP;
            IPlayer.player().sendTouchEvent(AcsInput.normalize(s));

            // getAction() is unmasked, so secondary-pointer events never match: a second finger
            // going down gives 0x105 (ACTION_POINTER_DOWN with pointer index 1), not ACTION_DOWN
            // (0). With highPerfFrame the hint fires on the first down and the last up; otherwise
            // it fires only on up.
            int action = motionEvent.getAction();
            if (IPlayer.highPerfFrame()) {
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    ExtendHandler.postSceneData("scroll", "on");
                }
            } else {
                if (action == MotionEvent.ACTION_UP) {
                    ExtendHandler.postSceneData("scroll", "on");
                }
            }
        }
    }


    /**
     * Only events passing SensorControl.shouldDeliver are handled. In landscape, every type except
     * TYPE_ACCELEROMETER is forwarded, and uncalibrated accelerometer events go out unchanged. In
     * portrait, every event is forwarded, but uncalibrated accelerometer events are first
     * rewritten as a plain three-value accelerometer sample.
     */
    private static void handleSensorEvent(SensorEvent sensorEvent) {
        if (controllable && SensorControl.shouldDeliver(sensorEvent)) {
            SensorSample sensorSample = AcsInputEx.sensorSample;

            sensorSample.fromSensorEvent(sensorEvent.sensor.getType(), sensorEvent);
            if (AcsInputEx.isLandscape()) {
                if (sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    IPlayer.player().sendSensorEvent(sensorSample);
                }
            } else {
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER
                        || sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER_UNCALIBRATED) {
                    // uncalibrated readings are forwarded as a plain accelerometer sample
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER_UNCALIBRATED) {
                        sensorSample.sensorType = Sensor.TYPE_ACCELEROMETER;
                        sensorSample.valueCount = 3;
                        sensorSample.accuracy = sensorEvent.accuracy;
                        sensorSample.timestamp = sensorEvent.timestamp;

                        // Keeps only the first three values of the uncalibrated reading and drops
                        // the trailing bias entries. sensorSample.values must hold at least three
                        // floats, or arraycopy throws.
                        float[] destValues = new float[3];
                        destValues[0] = sensorEvent.values[0];
                        destValues[1] = sensorEvent.values[1];
                        destValues[2] = sensorEvent.values[2];
                        System.arraycopy(destValues, 0, sensorSample.values, 0, destValues.length);
                    }
                    IPlayer.player().sendSensorEvent(sensorSample);
                } else {
                    IPlayer.player().sendSensorEvent(sensorSample);
                }
            }
        }
    }

    /**
     * Also runs from onLocationChanged when the feature is 0. The log reads values[0] through
     * values[5], so fromLocation must leave at least six entries.
     */
    public static void handleLocationSample(Location location) {
        if (controllable) {
            SensorSample locationSample = AcsInputEx.locationSample;

            locationSample.fromLocation(100, location);
            Log.info("AcsInputEx", "Location = %.2f, %.2f, %.2f, %.2f, %.2f, %.2f",
                    locationSample.values[0],
                    locationSample.values[1],
                    locationSample.values[2],
                    locationSample.values[3],
                    locationSample.values[4],
                    locationSample.values[5]);
            IPlayer.player().sendSensorEvent(locationSample);
        }
    }

    /**
     * Drops the sample unless exactly six values are given. A cellType of 1 or 2 only chooses the
     * log labels; any other type is still sent, just without a log line. The int casts apply only
     * to logging, and the float array itself is sent.
     */
    public static void handleCellSample(int cellType, float[] values) {
        if (controllable && values.length == 6) {
            SensorSample cellInfoSample = AcsInputEx.cellSample;

            cellInfoSample.fromValues(101, values);

            if (cellType == 1) {
                Log.info("AcsInputEx", String.format(Locale.ROOT,"cell_type=%d:mcc=%d:mnc=%d:lac=%d:cid=%d",
                        (int) values[0], (int) values[1], (int) values[2], (int) values[3], (int) values[4]));
            } else if (cellType == 2) {
                Log.info("AcsInputEx", String.format(Locale.ROOT, "cell_type=%d:mcc=%d:sid=%d:nid=%d:bid=%d",
                        (int) values[0], (int) values[1], (int) values[2], (int) values[3], (int) values[4]));
            }
            IPlayer.player().sendSensorEvent(cellInfoSample);
        }
    }

    /**
     * Sends a _BASE_STATION_INFO action only when the info string is non-empty. Any exception,
     * such as one from JSONObject.put, is logged and swallowed.
     */
    public static void reportBaseStation() {
        try {
            if (controllable) {
                String baseInfo = LocationControl.getBaseStationInfo();
                if (!baseInfo.isEmpty()) {
                    JSONObject data = new JSONObject();
                    data.put("action", "_BASE_STATION_INFO");
                    data.put("data", baseInfo);
                    IPlayer.player().sendAction(data);
                }
            }
        } catch (Exception e) {
            Log.error("AcsInputEx", e.toString());
        }
    }

    /**
     * Builds a colon-separated string such as
     * latitude=1.5:longitude=2.5:altitude=0.0:speed=0.0:bearing=0.0:accuracy=3.0, adding a colon
     * and the base-station text when present. It keeps the result in the static gpsInfo and sends
     * it as a _GPS_INFO action; exceptions are logged, not thrown.
     */
    public static void reportGps(Location location) {
        try {
            if (controllable) {
                StringBuilder gpsInfoStr = new StringBuilder();
                gpsInfoStr.append("latitude=").append(location.getLatitude());
                gpsInfoStr.append(":longitude=").append(location.getLongitude());
                gpsInfoStr.append(":altitude=").append(location.getAltitude());
                gpsInfoStr.append(":speed=").append(location.getSpeed());
                gpsInfoStr.append(":bearing=").append(location.getBearing());
                gpsInfoStr.append(":accuracy=").append(location.getAccuracy());
                String baseInfo = LocationControl.getBaseStationInfo();
                if (!baseInfo.isEmpty()) {
                    gpsInfo = gpsInfoStr.toString() + ":" + baseInfo;
                } else {
                    gpsInfo = gpsInfoStr.toString();
                }
                JSONObject data = new JSONObject();
                data.put("action", "_GPS_INFO");
                data.put("data", gpsInfo);
                IPlayer.player().sendAction(data);
            }
        } catch (Exception e) {
            Log.error("AcsInputEx", e.toString());
        }
    }

    /**
     * Builds a synthetic key with down time and event time both set to Clock.uptimeMillis(),
     * repeat count 0, the virtual keyboard device and the keyboard source.
     */
    private static KeyEvent createKeyEvent(int action, int keyCode, int metaState) {
        long time = Clock.uptimeMillis();
        return new KeyEvent(time, time, action, keyCode, 0, metaState,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD);
    }

    public static void setControllable(boolean enable) {
        controllable = enable;
        Log.info("AcsInputEx", "mControllable=" + controllable);
    }

    public static boolean isControllable() {
        return controllable;
    }

    /**
     * Goes straight to handleKeyEvent, so controllable applies but inputPaused does not.
     */
    public static void injectKey(int action, int keyCode, int metaState) {
        handleKeyEvent(createKeyEvent(action, keyCode, metaState));
    }

    public static void sendKey(int action, int keyCode) {
        injectKey(action, keyCode, 0);
    }

    /**
     * Sends down and then up as two separate events, each timestamped when it is created.
     */
    public static void pressKey(int keyCode) {
        sendKey(KeyEvent.ACTION_DOWN, keyCode);
        sendKey(KeyEvent.ACTION_UP, keyCode);
    }

    public static void onJoypadEvent(MotionEvent ev) {
        handleJoypadEvent(ev);
    }

    /**
     * Returns true even while paused, so the view consumes keys it does not forward; onTouch does
     * the same for touches.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        if (!inputPaused) {
            handleKeyEvent(keyEvent);
        }

        return true;
    }

    @Override
    public boolean onTouch(View android_view_View, MotionEvent android_view_MotionEvent) {
        if (!inputPaused) {
            handleTouchEvent(android_view_MotionEvent);
        }

        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!inputPaused && event != null) {
            handleSensorEvent(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Feature 0 sends the location sample and then the base-station report, and feature 2 sends
     * the GPS string. Any other feature value sends nothing.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!inputPaused && location != null) {
            if(IPlayer.getFeature() == 0) {
                handleLocationSample(location);
                reportBaseStation();
            }
            if(IPlayer.getFeature() == 2) {
                reportGps(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.info("AcsInputEx", "status = " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.info("AcsInputEx", provider + " ON");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.info("AcsInputEx", provider + " OFF");
    }

    public void setInputPaused(boolean paused) {
        this.inputPaused = paused;
    }

    public static boolean isLandscape() {
        return landscapeMode;
    }

    public static void setLandscape(boolean mode) {
        landscapeMode = mode;
    }

    /**
     * A null argument does nothing. The landscape flag is set before the lock is taken. Under the
     * lock, any pending task is removed and the shared sample is filled with a fixed accelerometer
     * reading for the orientation. The counter is then cleared and a fresh task is posted.
     */
    public static void simulateSensorOrientation(Boolean isLandscape) {
        if (isLandscape == null) {
            return;
        }

        setLandscape(isLandscape);

        synchronized (AcsInputEx.class) {
            Runnable task = fakeSensorTask;
            if (task != null) {
                mainHandler.removeCallbacks(task);
            }

            SensorSample dummy = fakeSensorSample;
            if (dummy == null)
                dummy = newSensorSample();
            fakeSensorSample = dummy;

            if (AcsInputEx.isLandscape()) {
                dummy.fromValues(Sensor.TYPE_ACCELEROMETER, new float[]{9.805292f, 0.055096008f, 0.11618071f});
                Log.info("AcsInputEx", "sending fake land sensor data");
            } else {
                dummy.fromValues(Sensor.TYPE_ACCELEROMETER, new float[]{0.1f, 9.8f, 0.1f});
                Log.info("AcsInputEx", "sending fake PORTRAIT sensor data");
            }

            fakeSensorCount = 0;

            // Runs on the main looper. The first run is posted immediately and each later run 30
            // ms after the previous one, so 166 samples span about 4.95 s (165 × 30 ms). The 167th
            // run sees the count at 166 and calls stopFakeSensor.
            task = new Runnable() {
                @Override
                public void run() {
                    synchronized (AcsInputEx.class) {
                        if (fakeSensorTask != this) {
                            return;
                        }

                        if (fakeSensorCount >= 166) {
                            stopFakeSensor();
                            return;
                        }

                        IPlayer.player().sendSensorEvent(fakeSensorSample);
                        fakeSensorCount++;

                        mainHandler.postDelayed(this, FAKE_SENSOR_INTERVAL);
                    }
                }
            };

            // Published before posting so that the first run passes its identity check.
            fakeSensorTask = task;
            mainHandler.post(task);
        }
    }

    /**
     * Removes the queued run and clears the task reference, so any later run of that task returns
     * at its identity check.
     */
    public static void stopFakeSensor() {
        synchronized (AcsInputEx.class) {
            Runnable task = fakeSensorTask;
            if (task != null) {
                mainHandler.removeCallbacks(task);
                fakeSensorTask = null;
            }
        }

        fakeSensorCount = 0;
    }

    /**
     * Returns null, after logging, if construction throws.
     */
    private static SensorSample newSensorSample() {
        SensorSample result = null;

        try {
            result = new SensorSample();
        } catch (Exception e) {
            Log.info("AcsInputEx", e.toString());
        }

        return result;
    }

    /**
     * Reverses X and Y only when locked is true and the player activity does not auto-rotate;
     * every other combination passes false.
     */
    public static void updateRotationLock(boolean locked) {
        setReverseXY(locked && !PlayerFragment.activityAutoRotate());
    }
}

/*
 * Checks how cloud messages make the client register and release Android sensor and location
 * listeners, and how readings reach the session as AcsInput samples. The messages are injected as
 * engine status 11 through the player shadow, and ShadowAcsInputEx records the samples. Each test
 * runs inside a session that start opens and stopSession closes, waiting until the player has
 * finished so no handler spills into the next test. Messages are handled on the player thread.
 * Checks go through await, which idles the main looper between polls so work posted there runs
 * before each check.
 */
package app.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.cylara.acsdk.adapter.ShadowAcsInputEx;
import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.core.AcsInput;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Sensors and location the cloud asks for go up the running session. */
@RunWith(RobolectricTestRunner.class)
public class SensorControlTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        TestSession.start();
        // Clears samples recorded by earlier tests, so samples() starts empty.
        ShadowAcsInputEx.reset();
    }

    @After
    public void stopSession() {
        TelriBexClient.stop();
        // Waits until both the client and the player shadow show no running session.
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
        // The player's thread finishes the stop (its UI messages too) before the next test starts.
        TestSession.idlePlayer();
    }

    /** The cloud's message, as the engine hands it on (status 11), handled on the player thread. */
    private static void cloud(String json) {
        ShadowAcsPlayer.status(11, 0, json);
    }

    /** Idles the main looper until the condition holds; counted steps (30 s or more), since this class's clock stands still. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    private static List<AcsInput.SensorSample> samples() {
        return ShadowAcsInputEx.sensors();
    }

    @Test
    public void registeredSensorValuesGoUpUntilUnregistered() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));

        // sensorType 4 is Sensor.TYPE_GYROSCOPE. The accuracy 20000 is the sampling interval in
        // microseconds, 20 ms, which the throttling check below relies on.
        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":4,\"accuracy\":20000}");
        assertTrue(await(() -> !shadow.getListeners().isEmpty()));

        SensorEventBuilder event = SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setValues(new float[] {0.5f, 0f, -1.5f});
        // Timestamps are nanoseconds: this first event at 1.000 s goes up, and the next at 1.010 s
        // is only 10 ms later.
        shadow.sendSensorEventToListeners(event.setTimestamp(1_000_000_000L).build());
        // Within the 20 ms interval: throttled.
        shadow.sendSensorEventToListeners(event.setTimestamp(1_010_000_000L).build());

        // Only the first event became a sample, with values in order: index 0 is 0.5 and index 2
        // is -1.5.
        assertEquals(1, samples().size());
        assertEquals(Sensor.TYPE_GYROSCOPE, samples().get(0).sensorType);
        assertEquals(0.5f, samples().get(0).values[0], 0f);
        assertEquals(-1.5f, samples().get(0).values[2], 0f);

        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_UNREGISTER\",\"sensorType\":4}");
        // Unregistering removes the listener from the sensor manager; await polls until it is
        // gone.
        assertTrue(await(() -> shadow.getListeners().isEmpty()));
    }

    @Test
    public void aSensorAskedEveryThreeSecondsIsThrottledAndCanBeUnregistered() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // sensorType 2 is Sensor.TYPE_MAGNETIC_FIELD, and 3000000 µs gives a 3 s interval.
        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":2,\"accuracy\":3000000}");
        assertTrue(await(() -> !shadow.getListeners().isEmpty()));

        SensorEventBuilder event = SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {1f, 2f, 3f});
        // 100 s in nanoseconds; the next event at 101 s is 1 s later.
        shadow.sendSensorEventToListeners(event.setTimestamp(100_000_000_000L).build());
        // One second later, within the 3 s interval: throttled.
        shadow.sendSensorEventToListeners(event.setTimestamp(101_000_000_000L).build());
        assertEquals(1, samples().size());

        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_UNREGISTER\",\"sensorType\":2}");
        assertTrue(await(() -> shadow.getListeners().isEmpty()));
    }

    @Test
    public void onTheListedXiaomiModelTheAccelerometerIsServedUncalibratedAndCanBeUnregistered() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("23043RP34C");
        ShadowSensorManager shadow = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Only the uncalibrated accelerometer exists on this manager. A listener appearing after a
        // request for type 1, the accelerometer, shows that this model is served from the
        // uncalibrated sensor.
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED));

        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":1}");
        assertTrue(await(() -> !shadow.getListeners().isEmpty()));
        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_UNREGISTER\",\"sensorType\":1}");
        assertTrue(await(() -> shadow.getListeners().isEmpty()));
    }

    @Test
    public void endedSessionReleasesSensorsForTheNextOne() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":4}");
        assertTrue(await(() -> !shadowOf(manager).getListeners().isEmpty()));

        // stopSession runs here in mid-test and again in tearDown after the second session.
        stopSession();
        assertTrue(await(() -> shadowOf(manager).getListeners().isEmpty()));
        // A fresh session can register the same sensor again, so nothing left from the first
        // session blocks it.
        TestSession.start();
        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":4}");
        assertTrue(await(() -> !shadowOf(manager).getListeners().isEmpty()));
    }

    @Test
    public void openedLocationGoesUpFromTheAllowedProvider() throws Exception {
        // Fine-location permission is granted here. The test without it shows that no provider is
        // listened to otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With this configuration, only the network provider gets a listener, as the checks after
        // the open event show.
        TelriBexClient.initLocationConfig(false, true);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Operator "46001" splits into mcc 460 and mnc 01 in the base-station report; the cell
        // gives lac 4660 and cid 17.
        shadowOf(phone).setNetworkOperator("46001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 17);
        shadowOf(phone).setCellLocation(cell);

        cloud("{\"action\":\"android.intent.action.LOCATION_EVENT\",\"event\":\"open\",\"activated\":1}");
        assertTrue(await(() -> !shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()));
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(121.25);
        fix.setAccuracy(8f);
        shadowOf(manager).simulateLocation(fix);
        // The fix goes up as a sample of type 100, with longitude at index 1 and latitude at index
        // 2, so 121.25 and 31.5.
        assertTrue(await(() -> !samples().isEmpty()));
        AcsInput.SensorSample sample = samples().get(0);
        assertEquals(100, sample.sensorType);
        assertEquals(121.25f, sample.values[1], 0f);
        assertEquals(31.5f, sample.values[2], 0f);
        // and the base-station report, as extend data
        List<Object[]> extend = ShadowAcsPlayer.calls("nativeExtend2");
        // The newest nativeExtend2 call carries the report as a JSON string in its first argument.
        JSONObject report = new JSONObject((String) extend.get(extend.size() - 1)[0]);
        assertEquals("_BASE_STATION_INFO", report.getString("action"));
        // Only the start of the data string is fixed: mcc, mnc, cid and lac in that order.
        // Anything after lac is not checked.
        assertTrue(report.getString("data"), report.getString("data").startsWith("mcc=460:mnc=01:cid=17:lac=4660"));

        cloud("{\"action\":\"android.intent.action.LOCATION_EVENT\",\"event\":\"close\",\"activated\":0}");
        // The close event removes the network listener again.
        assertTrue(await(() -> shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()));
    }

    @Test
    public void locationIsNotOpenedWithoutPermission() throws Exception {
        // No permission grant here, unlike the test above.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        cloud("{\"action\":\"android.intent.action.LOCATION_EVENT\",\"event\":\"open\",\"activated\":1}");
        // A later message on the same player thread marks the first one as handled.
        cloud("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":4}");
        assertTrue(await(() -> !shadowOf(sensors).getListeners().isEmpty()));
        // Neither provider has a listener, even after the later message was handled.
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}

/*
 * Registers Android sensors on demand from JSON requests and throttles the events they produce.
 * One shared input adapter receives every sensor callback. intervals records which types are
 * registered and their sampling periods, and shouldDeliver uses it with lastEventTimes to drop
 * events that arrive before the period has passed. Registration and unregisterAll act only while
 * enabled, and teardown also notifies the location registry.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;

import prefs.SdkCore;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SensorControl {
	/**
	 * Valid sensor types are 0 through 63, and others are refused with a warning.
	 */
	private static final int MAX_SENSOR_TYPE = 64;

	/**
	 * Throttle per sensor type in microseconds. Nonzero means the type is registered, and 0 means
	 * it is free.
	 */
	private static final int[] intervals = new int[MAX_SENSOR_TYPE];
	/**
	 * Holds, for each type, the earliest timestamp in nanoseconds at which the next event may be
	 * delivered.
	 */
	private static final long[] lastEventTimes = new long[MAX_SENSOR_TYPE];
	private static final AcsInputEx inputAdapter = new AcsInputEx();
	private static final LocationControl dynamicRegistry = new LocationControl();
	private static boolean enabled = false;

	public static void setEnabled(boolean enable) { enabled = enable; }

	private static boolean isValidSensorType(int sensor_type)
	{
		return sensor_type >= 0 && sensor_type < MAX_SENSOR_TYPE;
	}

	private synchronized static void registerSensor(int sensor_type, int interval)
	{
		if (!isValidSensorType(sensor_type))
		{
			Log.warn("SensorControl","[SensorControl.register] unsupported sensor=" + sensor_type);
			return;
		}

		// A type already holding a nonzero interval is left as is, so a repeated request keeps the
		// first period, and a zero interval is stored as 0, leaving the type marked free.
		if (enabled && intervals[sensor_type] == 0)
		{
			SensorManager sensorManager = SdkCore.getSensorManager();
			Sensor sensor = sensorManager.getDefaultSensor(sensor_type);
			if (sensor != null)
			{
				Log.info("SensorControl","[SensorControl.register] sensor=" + sensor_type + "," + interval);

				// Stores the sampling period in microseconds, as passed to registerListener. It is
				// converted to nanoseconds when compared with event timestamps. For example,
				// 200000 us becomes 200,000,000 ns.
				intervals[sensor_type] = interval;
				sensorManager.registerListener(inputAdapter, sensor, interval);
			}
			else
			{
				Log.warn("SensorControl","getDefaultSensor(" + sensor_type + ") = " + sensor);
			}
		}
	}

	private synchronized static void unregisterSensor(int sensor_type)
	{
		if (!isValidSensorType(sensor_type))
		{
			Log.warn("SensorControl","[SensorControl.unregister] unsupported sensor=" + sensor_type);
			return;
		}

		// Runs whether or not enabled is set, and clears the slot even when no default sensor
		// exists.
		if (intervals[sensor_type] > 0)
		{
			SensorManager sensorManager = SdkCore.getSensorManager();
			Sensor sensor = sensorManager.getDefaultSensor(sensor_type);
			if (sensor != null)
			{
				sensorManager.unregisterListener(inputAdapter, sensor);
				Log.info("SensorControl","[SensorControl.unregister] sensor=" + sensor_type);
			}

			intervals[sensor_type] = 0;
		}
	}

	private synchronized static void unregisterAll()
	{
		if (enabled)
		{
			SensorManager sensorManager = SdkCore.getSensorManager();
			// One call detaches the adapter from every sensor, so the slots are cleared in bulk
			// below.
			sensorManager.unregisterListener(inputAdapter);

			for (int i = 0; i < intervals.length; i++)
			{
				intervals[i] = 0;
			}

			try
			{
				JSONObject obj = new JSONObject();
				obj.put("event", "close");
				obj.put("activated", 0);

				// After the sensors, a close event with activated 0 goes to the location registry.
				dispatchDynamic(obj);
			}
			catch (JSONException e)
			{
				Log.error("SensorControl", e.toString());
			}

			Log.info("SensorControl", "SensorControl.unregisterAll()");
		}
	}

	public static void release()
	{
		unregisterAll();
		// Stopping location updates runs even while disabled, unlike unregisterAll.
		dynamicRegistry.stopLocationUpdates(inputAdapter);
	}

	public static void setActive(boolean active)
	{
		if (enabled)
			inputAdapter.setInputPaused(active);
	}

	public static boolean shouldDeliver(SensorEvent event)
	{
		int type = event.sensor.getType();
		// Example: with 20000 us stored, an event at 5,000,000,000 ns passes and sets the next
		// allowed time to 5,020,000,000, so one at 5,010,000,000 is dropped. Unregistering does
		// not reset this entry.
		if (event.timestamp > lastEventTimes[type])
		{
			lastEventTimes[type] = event.timestamp + intervals[type] * 1000L;
			return true;
		}
		return false;
	}

	public static void handleRegister(JSONObject objInfo) throws JSONException
	{
		int sensorType = objInfo.getInt("sensorType");
		int accuracy = objInfo.optInt("accuracy", 200000);

		int delay = com.cylara.acsdk.adapter.PlayerConfigHelper.getSensorInterval();

		// A positive configured interval overrides the request, and otherwise the request's value
		// or the 200000 us default is used.
		if (delay > 0) {
			accuracy = delay;
		}
		// On one specific manufacturer and model, an accelerometer request registers the
		// uncalibrated accelerometer instead.
		if (accelerometerServedUncalibrated()) {
			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				Log.info("SensorControl", "handleDynamicSensorRegister, sensorType = " + sensorType + ", accuracy = " + accuracy);
				sensorType = Sensor.TYPE_ACCELEROMETER_UNCALIBRATED;
				registerSensor(sensorType, accuracy);
				return;
			}
		}
		Log.info("SensorControl", "handleDynamicSensorRegister, sensorType = " + sensorType + ", accuracy = " + accuracy);
		registerSensor(sensorType, accuracy);
	}

	private static boolean accelerometerServedUncalibrated()
	{
		return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && Build.MODEL.equalsIgnoreCase("23043RP34C");
	}

	public static void handleUnregister(JSONObject objInfo) throws JSONException
	{
		int sensorType = objInfo.getInt("sensorType");
		// Keyed as handleRegister keyed it.
		if (sensorType == Sensor.TYPE_ACCELEROMETER && accelerometerServedUncalibrated())
			sensorType = Sensor.TYPE_ACCELEROMETER_UNCALIBRATED;

		// Zero or a negative type clears every registration rather than one.
		if (sensorType > 0)
			unregisterSensor(sensorType);
		else
			unregisterAll();
	}

	public static void dispatchDynamic(JSONObject objInfo)
	{
		dynamicRegistry.handleLocationEvent(objInfo, inputAdapter);
	}

	public static void releaseDynamic()
	{
		dynamicRegistry.reportLastKnownLocation(inputAdapter);
	}
}

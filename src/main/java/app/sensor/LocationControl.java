/*
 * Keeps location state in static fields for the cloud device. configure picks the GPS and network
 * providers, requestLastKnownLocation caches the newest fix they hold, and handleLocationEvent
 * starts or stops per-second updates to an AcsInputEx listener. Each system call first goes
 * through locationManager, which returns null when there is no context or no location permission,
 * and callers then do nothing. getBaseStationInfo builds the serving-cell string on its own and
 * turns any failure into an empty string.
 */
package app.sensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Local location for the cloud device: the providers the app allows (initLocationConfig), the last
 * known fix, location updates the cloud opens and closes, and the base-station string.
 */
public class LocationControl {
	private static final String TAG = "LocationControl";
	/**
	 * Minimum time between updates given to requestLocationUpdates; the distance argument there is
	 * 0, so distance never holds updates back.
	 */
	private static final long UPDATE_INTERVAL_MS = 1000;

	private static boolean useGps = true;
	private static boolean useNetwork = true;
	/**
	 * Volatile, so a fix cached on one thread is seen by reportLastKnownLocation on another; it
	 * stays null until a fix is found and is never cleared afterwards.
	 */
	private static volatile Location lastKnownLocation;

	/**
	 * Synchronized together with providers, so a provider list is always built from one matching
	 * pair of flags.
	 */
	public static synchronized void configure(boolean gps, boolean network) {
		Log.info(TAG, "configure gps=" + gps + ", network=" + network);
		useGps = gps;
		useNetwork = network;
	}

	/**
	 * Builds a new list on each call, in the order GPS then network; it is empty when both flags
	 * are off, and callers then just skip their loop.
	 */
	private static synchronized List<String> providers() {
		List<String> list = new ArrayList<>();
		if (useGps)
			list.add(LocationManager.GPS_PROVIDER);
		if (useNetwork)
			list.add(LocationManager.NETWORK_PROVIDER);
		return list;
	}

	private static boolean hasLocationPermission(Context context) {
		// Either the fine or the coarse grant is enough for the location paths.
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private static LocationManager locationManager() {
		Context context = AppContext.getContext();
		if (context == null || !hasLocationPermission(context)) {
			Log.info(TAG, "no context or no location permission");
			return null;
		}
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Caches the newest last known fix of the allowed providers.
	 */
	@SuppressLint("MissingPermission")
	public static void requestLastKnownLocation() {
		LocationManager manager = locationManager();
		if (manager == null)
			return;

		// Keeps the fix with the largest getTime; a provider that throws is logged and skipped,
		// and when no provider yields a fix the earlier cached value stays.
		Location best = null;
		for (String provider : providers()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			} catch (Exception e) {
				Log.warn(TAG, provider + ": " + e);
			}
		}
		if (best != null)
			lastKnownLocation = best;
		Log.info(TAG, "last known location " + (best != null ? "found" : "none"));
	}

	public static Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	/**
	 * Serving cell as "mcc=460:mnc=00:cid=1:lac=2:psc=3" (GSM) or "mcc=..:mnc=..:bid=..:nid=..:sid=.."
	 * (CDMA); "" when there is no permission, operator or cell.
	 */
	@SuppressLint("MissingPermission")
	public static String getBaseStationInfo() {
		try {
			Context context = AppContext.getContext();
			// Unlike the location paths, the cell lookup needs the fine permission; coarse alone
			// gives an empty string.
			if (context == null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				return "";
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null)
				return "";
			String plmn = telephonyManager.getNetworkOperator();
			// The operator code is split after three digits, e.g. "46000" gives mcc=460 and
			// mnc=00.
			if (plmn == null || plmn.length() < 3)
				return "";

			StringBuilder sb = new StringBuilder();
			sb.append("mcc=").append(plmn.substring(0, 3));
			sb.append(":mnc=").append(plmn.substring(3));
			Object cell = telephonyManager.getCellLocation();
			if (cell instanceof GsmCellLocation) {
				GsmCellLocation gsm = (GsmCellLocation) cell;
				sb.append(":cid=").append(gsm.getCid());
				sb.append(":lac=").append(gsm.getLac());
				sb.append(":psc=").append(gsm.getPsc());
			} else if (cell instanceof CdmaCellLocation) {
				CdmaCellLocation cdma = (CdmaCellLocation) cell;
				sb.append(":bid=").append(cdma.getBaseStationId());
				sb.append(":nid=").append(cdma.getNetworkId());
				sb.append(":sid=").append(cdma.getSystemId());
			} else {
				// A null or unknown cell type returns an empty string, even though mcc and mnc
				// were already built.
				return "";
			}
			return sb.toString();
		} catch (Exception e) {
			Log.warn(TAG, e.toString());
			return "";
		}
	}

	/**
	 * Cloud LOCATION_EVENT: {"event":"open","activated":1} starts updates to the listener, anything
	 * else stops them.
	 */
	@SuppressLint("MissingPermission")
	public void handleLocationEvent(JSONObject ev, AcsInputEx listener) {
		// A missing activated key defaults to 1, so {"event":"open"} alone also starts updates.
		boolean open = "open".equals(ev.optString("event")) && ev.optInt("activated", 1) == 1;
		if (!open) {
			stopLocationUpdates(listener);
			return;
		}

		LocationManager manager = locationManager();
		if (manager == null)
			return;
		for (String provider : providers()) {
			try {
				// Callbacks arrive on the main looper; a provider that refuses is logged while the
				// others still start.
				manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, listener, Looper.getMainLooper());
				Log.info(TAG, "location updates started: " + provider);
			} catch (Exception e) {
				Log.warn(TAG, provider + ": " + e);
			}
		}
	}

	/**
	 * No permission check here; removeUpdates detaches the listener from all providers at once.
	 */
	public void stopLocationUpdates(AcsInputEx listener) {
		Context context = AppContext.getContext();
		if (context == null)
			return;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			manager.removeUpdates(listener);
			Log.info(TAG, "location updates stopped");
		}
	}

	public void reportLastKnownLocation(AcsInputEx listener) {
		// Reads the volatile field once, so the null check and the call see the same fix.
		Location location = lastKnownLocation;
		if (location != null)
			listener.onLocationChanged(location);
	}
}

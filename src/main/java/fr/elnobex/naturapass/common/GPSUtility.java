package fr.elnobex.naturapass.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

public class GPSUtility {

	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	/**
	 * Check GPS or network is on
	 */
	public static boolean isGPSOn(Context c) {
		LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		return isGPSEnabled || isNetworkEnabled;
	}

	/**
	 * Get location from GPS or network
	 * </br>
	 * </br>
	 * If both GPS and network are off return null<br/>
	 * If both GPS and network are on and get location from GPS and return
	 * otherwise location from Network, if both fail return null
	 * </br>
	 */
	public static Location getLocationUpdate(LocationManager locationManager, LocationListener locationListener) throws SecurityException {
		Location location = null;
		if (locationManager == null)
			return null;

		try {
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!isGPSEnabled && !isNetworkEnabled) {
			} else {

				if (isGPSEnabled) {
					Log.d("GPS Enabled", "GPS Enabled");
					if (locationListener != null) {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
					}
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}

				if (isNetworkEnabled) {
					if (location == null) {
						Log.d("Network", "Network");
						if (locationListener != null) {
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
						}
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}

			}
		} catch (SecurityException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return location;
	}
}

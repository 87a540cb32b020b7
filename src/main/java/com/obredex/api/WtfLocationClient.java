/*
 * Reads the device's last known location from Android's LocationManager and reports it through a
 * listener, with a separate static check on whether the network location provider is enabled.
 */
package com.obredex.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class WtfLocationClient {
	
	/**
	 * Checks only the network provider; GPS being enabled does not make this return true.
	 */
	public static boolean checkLocationProvider(Context context, WtfLocationClientListener callback) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean isNetworkLocationProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if (isNetworkLocationProviderEnabled) {
			return true;
		}
		return false;
	}

	/**
	 * Get last known location from the network provider, falling back to GPS.
	 */
	public static void getCurrentLocation(Context context, final WtfLocationClientListener callback) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		String provider = LocationManager.NETWORK_PROVIDER;
		// Uses only the cached last fix and requests no new update, so a device with no recent fix
		// from either provider reports onLocationError.
		Location loc = locationManager.getLastKnownLocation(provider);
		
		if (loc == null) {
			loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (loc != null) {
			// A null callback is allowed; the result is then dropped.
			if (callback != null) {
				callback.onLocationChanged(loc);
			}
		} else {
			if (callback != null) {
				callback.onLocationError();
			}
		}
	}
	
	public static interface WtfLocationClientListener {
		public void onLocationChanged(Location location);
		public void onLocationError();
	} 
	
}

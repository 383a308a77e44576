/*
 * Tracks the device position for other code through lastLat, lastLong and status. init picks the
 * first enabled provider, gps before network, seeds the coordinates from its last known fix and
 * registers this object for updates. Real coordinate changes, and any provider being enabled or
 * disabled, ask TuneLinkAuto.stBuilder to rebuild its speed tune list. stopLocationServices
 * unregisters this listener, and restartLocationServices registers it again with both providers.
 */
package dravimex;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import dravimex.tunelink.TuneLinkAuto;

public class LocationServices implements LocationListener {

	private LocationManager locationManager;
	public static final int LOC_SERVICE_NO_INIT		= 0;		// uninitialized and not ready
	public static final int LOC_SERVICE_NONE		= 1;		// uninitialized but no provider available
	public static final int LOC_SERVICE_DISABLED	= 2;		// uninitialized but disabled
	public static final int LOC_SERVICE_OK			= 3;		// we have coordinates
	public static final int LOC_SERVICE_NO_COORDS	= 4;		// active but no coordinates
	public double lastLat = 0;
	public double lastLong = 0;
	/**
	 * Moves from NO_INIT to NONE when init starts, then to OK or NO_COORDS once a provider is
	 * found; onLocationChanged sets OK.
	 */
	public int status = LOC_SERVICE_NO_INIT;
	/**
	 * The array order sets the priority: gps is tried before network.
	 */
	private String [] providers = {"gps", "network"};
	
	public void init(LocationManager locMgr) {
		status = LOC_SERVICE_NONE;
		
		// A null argument keeps the manager from an earlier call, which is how the provider
		// callbacks re-run init.
		if(locMgr != null) {
			this.locationManager = locMgr;
		}
		
		for(int i=0; i < providers.length; i++) {
			if(locationManager.isProviderEnabled(providers[i])) {
				Log.i("LocationServices", "Using " + providers[i]);
				Location lastKnown = TryProvider(providers[i]);
				// fetch most recent coords right away
				if(lastKnown != null) {
					lastLat = lastKnown.getLatitude();
					lastLong = lastKnown.getLongitude();
					status = LOC_SERVICE_OK;
				}
				else {
					// The provider is enabled but has no cached fix, so the coordinates stay at
					// their previous values until an update arrives.
					status = LOC_SERVICE_NO_COORDS;
				}
				// then wait for updates for minTime milliseconds OR minDistance meters
				try {
					// A SecurityException here is only logged, so status keeps the value set from
					// the last known fix.
					locationManager.requestLocationUpdates(providers[i], 60000, 16000, this);
				} catch (SecurityException e) {
					Log.e("LocationServices", "Permission denied");
				}
				// use first one we find
				return;
			}
		}
		
		Log.e("LocationServices", "No provider found");
	}
	
	/**
	 * Returns null when the provider is unknown or permission is missing, which init reports as
	 * NO_COORDS.
	 */
	private Location TryProvider(String type) {
		Location result = null;
		try {
			result = locationManager.getLastKnownLocation(type);
		} catch (IllegalArgumentException e) {
			Log.e("Location Services", "No " + type + " provider");
		} catch (SecurityException e) {
			Log.e("Location Services", "Permission denied");
		}
		
		return result;
	}
	
	/**
	 * Fixes at the same coordinates are ignored, so the tune list is rebuilt only when latitude or
	 * longitude actually differs.
	 */
	@Override
    public void onLocationChanged(Location location) {
        // If the location changed then rebuild the speed tune list
		if(this.lastLat != location.getLatitude() ||
				this.lastLong != location.getLongitude()) {
			this.lastLat = location.getLatitude();
			this.lastLong = location.getLongitude();
			status = LOC_SERVICE_OK;
			TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
		}		
    }

    public void onProviderDisabled(String provider) {
    	Log.i("LocationServices", provider + " disabled");
    	// Re-running init lets the code fall back to network when gps goes away, and the list is
    	// rebuilt even if the coordinates did not change.
    	init(locationManager);
    	TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
    }

    public void onProviderEnabled(String provider) {
    	Log.i("LocationServices", provider + " enabled");
    	init(locationManager);
    	TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    
    public void stopLocationServices() {
    	for(int i=0; i < providers.length; i++) {
    		if(locationManager != null) {
    			// removeUpdates drops every registration of this listener, whichever provider it
    			// was made with.
    			locationManager.removeUpdates(this);
    		}
    	}
    }
    
    public void restartLocationServices() {
    	for(int i=0; i < providers.length; i++) {
    		try {
				// Unlike init, this registers with both providers, and each failure is logged
				// separately so one provider does not stop the other.
				locationManager.requestLocationUpdates(providers[i], 60000, 16000, this);
			} catch (IllegalArgumentException e) {
				Log.e("restartLocationServices", "IllegalArgument");
			} catch (SecurityException e) {
				Log.e("restartLocationServices", "SecurityExecption");
			}
    	}
    }
}

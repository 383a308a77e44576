package dravimex.tunelink;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import dravimex.Accessory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Makes the Robolectric host look like the phone the app is installed on, and clears the app's
 * process-wide state, which Robolectric keeps from one test to the next.
 */
public class Phone {
	/** The folder the database helpers write to, which a device has and Robolectric does not. */
	public static final File DATABASES = new File("/data/data/dravimex.tunelink/databases/");

	public static void prepare() {
		DATABASES.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		// permissions an install of this target grants
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setLocationEnabled(true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		TuneLinkAuto.alBuilder = null;
		TuneLinkAuto.stBuilder = null;
		TuneLinkAuto.fBuilder = null;
		TuneLinkAuto.LocSrv = null;
		TuneLinkAuto.AskDialog = null;
		TuneLinkAuto.showAccessoryWarn = false;
		FMActivity.notConnectedWasDisplayed = false;
		AccessoryTuneLink.CurrentFrequency = 885;
		AccessoryTuneLink.otherSettings = 0x03800000;
		AccessoryTuneLink.SetRegionParams(0);
		AccessoryTuneLink.ShareMode = 1;
		AccessoryTuneLink.PacketSeqNum = 0;
		ReflectionHelpers.setStaticField(AccessoryTuneLink.class, "ActivityCount", 0);
		ReflectionHelpers.setStaticField(Accessory.class, "g_FastAuthenticateTimes", 0);
		Accessory.ServerStatus = Accessory.ACC_NO_LINK;
	}

	/** Ends the link and the server threads that a test left running. */
	public static void shutDown() {
		Accessory.accCallback = null;
		Accessory.Stop(false);
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
	}

	/** A fix from the GPS, as the phone reports one. */
	public static void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(l);
	}
}

package dravimex.tunelink;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dravimex.Accessory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Makes the Robolectric host look like the phone the app is installed on, and clears the app's
 * process-wide state, which Robolectric keeps from one test to the next. Tests extend it to have
 * that done around each test.
 */
public class Phone {
	@Before
	public void setUpPhone() {
		prepare();
	}

	@After
	public void tearDownPhone() {
		shutDown();
	}

	/** The folder the database helpers write to, which a device has and Robolectric does not. */
	public static final File DATABASES = new File("/data/data/dravimex.tunelink/databases/");

	public static void prepare() {
		// Without this folder the database helpers fail on the first write.
		DATABASES.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		// permissions an install of this target grants
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setLocationEnabled(true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		// These statics outlive a test, so they are cleared to keep lists, dialogs and builders of
		// an earlier test from being reused.
		TuneLinkAuto.alBuilder = null;
		TuneLinkAuto.stBuilder = null;
		TuneLinkAuto.fBuilder = null;
		TuneLinkAuto.LocSrv = null;
		TuneLinkAuto.AskDialog = null;
		TuneLinkAuto.showAccessoryWarn = false;
		FMActivity.notConnectedWasDisplayed = false;
		// 885 is the 88.5 that the tests expect to find at start.
		AccessoryTuneLink.CurrentFrequency = 885;
		AccessoryTuneLink.otherSettings = 0x03800000;
		// The tests rely on region 0: a band from 88.1 to 107.9 in steps of 0.2.
		AccessoryTuneLink.SetRegionParams(0);
		AccessoryTuneLink.ShareMode = 1;
		AccessoryTuneLink.PacketSeqNum = 0;
		// ActivityCount is private, so it is reset by reflection.
		ReflectionHelpers.setStaticField(AccessoryTuneLink.class, "ActivityCount", 0);
		ReflectionHelpers.setStaticField(Accessory.class, "g_FastAuthenticateTimes", 0);
		Accessory.ServerStatus = Accessory.ACC_NO_LINK;
	}

	/** Starts the app from the launcher; a touch cuts the splash short, and the screen it hands on to is built. */
	public static ActivityController<FMActivity> launch() throws InterruptedException {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dravimex.tunelink");
		TuneLinkActivity splash = Robolectric.buildActivity(TuneLinkActivity.class, launcher).setup().get();
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next = nextStarted(3000);
		assertEquals(FMActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(FMActivity.class, next).setup();
	}

	/** The next activity the app started within ms of real time, or null; the main looper runs meanwhile. */
	public static Intent nextStarted(long ms) throws InterruptedException {
		Intent next = null;
		// waited counts only the sleeps and not the time spent idling, so the real wait can be
		// longer than ms.
		for(long waited = 0; next == null && waited < ms; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if(next == null)
				Thread.sleep(20);
		}
		return next;
	}

	/** Waits up to ms of real time for a background thread of the app, running the main looper meanwhile. */
	public static boolean await(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
		for(long waited = 0; waited < ms; waited += 20) {
			// Posted main-thread work is run before each check, so that its results count.
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Installs an app that plays audio, as AppListBuilder looks for them, with a launcher activity. */
	public static void installPlayer(String pkg) {
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = pkg;
		player.activityInfo.name = pkg + ".Main";
		player.activityInfo.applicationInfo = new ApplicationInfo();
		player.activityInfo.applicationInfo.packageName = pkg;
		player.nonLocalizedLabel = pkg;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		Intent play = new Intent(Intent.ACTION_VIEW);
		// The player query that AppListBuilder makes is an audio item opened with ACTION_VIEW.
		play.setData(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "1"));
		pm.addResolveInfoForIntent(play, player);
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), player);
		// The launcher query scoped to pkg is what lets a launch intent for pkg resolve to its
		// Main activity.
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), player);
	}

	/** The texts of the shown text views under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> found = new ArrayList<String>();
		if(root instanceof TextView && root.isShown())
			found.add(((TextView) root).getText().toString());
		if(root instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(texts(((ViewGroup) root).getChildAt(i)));
		return found;
	}

	/** Ends the link and the server threads that a test left running. */
	public static void shutDown() {
		// Cleared before Stop, so that nothing Stop reports reaches a screen of the finished test.
		Accessory.accCallback = null;
		Accessory.Stop(false);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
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

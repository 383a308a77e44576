/*
 * Tests SpeedTune's channel list, the zip dialog it falls back to, and the location service that
 * feeds it. The tests work through the tuner activity and the static TuneLinkAuto objects. A test
 * sets a GPS position or a stored zip, launches the tuner, and waits for the builder's haveResults
 * or for its prog field to go null. It then reads the list through rows, which turns each row into
 * frequency*stars text to compare with CHICAGO. rows, openSpeedTune and CHICAGO are also used by
 * SettingsTest.
 */
package dravimex.tunelink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dravimex.LocationServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SpeedTune, the zip code entry and the location it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTuneTest extends Phone {
	/**
	 * Expected rows for the Chicago position and for zip 60601. There are fifteen channels, in
	 * groups from four stars down to one: six, two, three and four.
	 */
	static final String CHICAGO = "[106.5*4, 107.7*4, 107.9*4, 107.5*4, 106.7*4, 107.1*4, 107.3*3, 106.9*3, "
			+ "105.9*2, 106.3*2, 106.1*2, 93.9*1, 94.3*1, 90.9*1, 91.3*1]";

	/** The rows of a SpeedTune tab as the user reads them: frequency*stars. */
	static String rows(ListView list) {
		StringBuilder rows = new StringBuilder("[");
		// Each row is built fresh from the adapter with no recycled view, so the list need not be
		// laid out.
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			ImageView stars = (ImageView) row.findViewById(R.id.speed_tune_row_rating_image_view);
			// The star count is the drawable's resource id minus star_1, plus one, so star_1 gives
			// 1. This holds only while the star drawables have consecutive ids in rating order.
			int rating = shadowOf(stars.getDrawable()).getCreatedFromResId() - R.drawable.star_1 + 1;
			// Frequency and rating are joined with '*', and rows are separated by a comma and a
			// space, as in CHICAGO.
			rows.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.speed_tune_row_freq_text_view)).getText()).append('*').append(rating);
		}
		return rows.append(']').toString();
	}

	static SpeedTuneDialog openSpeedTune(FMActivity fm) {
		fm.findViewById(R.id.speedtune).performClick();
		// The test fails here if the button opened something else, such as the zip dialog.
		assertTrue(fm.speedTuneDialog.isShowing());
		return fm.speedTuneDialog;
	}

	/** The SpeedTune button with no fix and no zip opens the zip dialog. */
	static Dialog openZipDialog(FMActivity fm) {
		fm.findViewById(R.id.speedtune).performClick();
		// Returns whichever dialog was shown last. Callers rely on it being the zip dialog.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aGpsFixListsTheLeastInterferedChannelsFirstWithStars() throws Exception {
		// The position is set before launch, so the location service finds it when the tuner
		// starts.
		fix(41.8858, -87.6181);
		FMActivity fm = launch().get();
		// With a position present, the service reports OK, and the rows are then built in the
		// background.
		assertEquals(LocationServices.LOC_SERVICE_OK, TuneLinkAuto.LocSrv.status);
		assertTrue(await(3000, TuneLinkAuto.stBuilder::haveResults));
		SpeedTuneDialog speedTune = openSpeedTune(fm);
		assertEquals(CHICAGO, rows((ListView) speedTune.findViewById(R.id.speedTuneListView)));
	}

	@Test
	public void aStoredZipStandsInForAMissingFix() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("zipCodePref", "60601").commit();
		FMActivity fm = launch().get();
		// There are no coordinates, yet the stored zip still produces results, and they match the
		// GPS case.
		assertEquals(LocationServices.LOC_SERVICE_NO_COORDS, TuneLinkAuto.LocSrv.status);
		assertTrue(await(3000, TuneLinkAuto.stBuilder::haveResults));
		assertEquals(CHICAGO, rows((ListView) openSpeedTune(fm).findViewById(R.id.speedTuneListView)));
	}

	@Test
	public void withNoFixAndNoZipTheZipDialogStoresAKnownZipAndRefusesOthers() throws Exception {
		FMActivity fm = launch().get();
		Dialog zipDialog = openZipDialog(fm);
		EditText zip = (EditText) zipDialog.findViewById(R.id.zip_code_dialog_edit_text);

		// 00000 is refused with an alert that names the entry.
		zip.setText("00000");
		zipDialog.findViewById(R.id.zip_code_dialog_button_1).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("00000 is not a valid zip code.", shadowOf(refused).getMessage());
		zip.setText("");
		zipDialog.findViewById(R.id.zip_code_dialog_button_1).performClick();
		// An empty entry raises a new alert of its own, with the empty text placed before the
		// message. The zip dialog stays open.
		assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(" is not a valid zip code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(zipDialog.isShowing());

		zip.setText("60601");
		// A known zip closes the dialog and is stored under zipCodePref, the same key that
		// Settings' zip item uses.
		zipDialog.findViewById(R.id.zip_code_dialog_button_1).performClick();
		assertFalse(zipDialog.isShowing());
		assertEquals("60601", PreferenceManager.getDefaultSharedPreferences(fm).getString("zipCodePref", null));
		// Waits for results and for the rebuild the new zip starts to end, so the rows read come
		// from 60601.
		assertTrue(await(3000, () -> TuneLinkAuto.stBuilder.haveResults() && TuneLinkAuto.stBuilder.prog == null));
		assertEquals(CHICAGO, rows((ListView) openSpeedTune(fm).findViewById(R.id.speedTuneListView)));
	}

	@Test
	public void cancellingTheZipDialogOpensSpeedTuneWithItsPlaceholder() throws Exception {
		FMActivity fm = launch().get();
		Dialog zipDialog = openZipDialog(fm);
		// The second button cancels. SpeedTune then opens with no rows, and its current tab view
		// shows the placeholder image.
		zipDialog.findViewById(R.id.zip_code_dialog_button_2).performClick();
		assertFalse(zipDialog.isShowing());
		assertTrue(fm.speedTuneDialog.isShowing());
		View empty = ((TabHost) fm.speedTuneDialog.findViewById(R.id.TabHost01)).getCurrentView();
		assertEquals(R.drawable.bananapeel_speedtune, shadowOf(((ImageView) empty).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theFavoritesTabListsFavouritesAndDeleteRemovesOne() throws Exception {
		// Favourites are stored as a comma-separated list in favChansPref. A zip is stored too, so
		// the button opens SpeedTune rather than the zip dialog.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("zipCodePref", "60601").putString("favChansPref", "88.5,101.3").commit();
		FMActivity fm = launch().get();
		SpeedTuneDialog speedTune = openSpeedTune(fm);
		((TabHost) speedTune.findViewById(R.id.TabHost01)).setCurrentTab(1);
		// Tab 1 holds the favourites, with one row per stored frequency in the stored order.
		ListView favourites = (ListView) speedTune.findViewById(R.id.favoritesListView);
		assertEquals(2, favourites.getAdapter().getCount());
		View second = favourites.getAdapter().getView(1, null, favourites);
		assertEquals("101.3", ((TextView) second.findViewById(R.id.favorites_row_freq_text_view)).getText().toString());

		// Idling lets the list lay out its rows, so getChildAt(1) returns a view that can be
		// long-pressed.
		shadowOf(Looper.getMainLooper()).idle();
		favourites.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first menu item deletes the pressed channel. Only 88.5 stays stored, and the
		// SpeedTune dialog closes.
		shadowOf(menu).clickOnItem(0);
		assertEquals("88.5", PreferenceManager.getDefaultSharedPreferences(fm).getString("favChansPref", null));
		assertFalse(speedTune.isShowing());
	}

	@Test
	public void eachProviderChangeChoosesTheFirstEnabledOfGpsAndNetworkAgain() throws Exception {
		launch();
		LocationServices location = TuneLinkAuto.LocSrv;
		LocationManager manager = locationManager();
		// Austin becomes the network provider's last known location before either provider is
		// switched.
		Location austin = new Location(LocationManager.NETWORK_PROVIDER);
		austin.setLatitude(30.2711);
		austin.setLongitude(-97.7437);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, austin);

		// Enabling network changes nothing while GPS, which comes first, is still chosen and has
		// no location.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationServices.LOC_SERVICE_NO_COORDS, location.status);

		// With GPS off, the network provider is chosen and its last location, Austin, is taken at
		// once.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationServices.LOC_SERVICE_OK, location.status);
		assertEquals(30.2711, location.lastLat, 1e-9);

		// With neither provider enabled, the status becomes NONE.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationServices.LOC_SERVICE_NONE, location.status);
	}

	@Test
	public void aStoredZipThatIsNotANumberFindsNothingAndLaterRebuildsStillRun() throws Exception {
		launch();
		SpeedTuneBuilder builder = TuneLinkAuto.stBuilder;
		assertTrue(await(3000, () -> builder.prog == null));
		// 60601-1234 is not a plain number, so the rebuild ends without results.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("zipCodePref", "60601-1234").commit();
		builder.rebuildSpeedTuneList();
		assertTrue(await(3000, () -> builder.prog == null));
		assertFalse(builder.haveResults());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("zipCodePref", "60601").commit();
		// A rebuild with a valid zip must still produce results after the failed one.
		builder.rebuildSpeedTuneList();
		assertTrue(await(3000, builder::haveResults));
	}

	@Test
	public void aNewFixRebuildsSpeedTuneAndUpdatesRunOnlyWhileTheTunerIsInFront() throws Exception {
		ActivityController<FMActivity> fm = launch();
		LocationServices location = TuneLinkAuto.LocSrv;
		// Before any position is set, the service is at NO_COORDS and the builder has no results.
		assertEquals(LocationServices.LOC_SERVICE_NO_COORDS, location.status);
		assertFalse(TuneLinkAuto.stBuilder.haveResults());

		// A position set after launch reaches the service once the looper runs, and it starts a
		// rebuild.
		fix(41.8858, -87.6181);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationServices.LOC_SERVICE_OK, location.status);
		assertEquals(-87.6181, location.lastLong, 1e-9);
		assertTrue(await(3000, TuneLinkAuto.stBuilder::haveResults));

		// Pausing the tuner removes the service as a location listener, and resuming adds it back.
		fm.pause();
		assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(location));
		fm.resume();
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().contains(location));
	}
}

/*
 * Drives the settings screen the way a user reaches it from the tuner's menu. setUp starts
 * FMActivity, picks the settings item and builds SettingsActivity from the intent that click
 * started. Each test then works on preferences by key: click calls their click listeners directly,
 * and enter types into the zip preference's dialog. The zip tests share the static SpeedTune
 * builder with the tuner, so enter waits for it before and after each entry. speedTune then reads
 * the tuner's rows to show that the new zip took effect.
 */
package dravimex.tunelink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Phone {
	FMActivity fm;
	SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		fm = launch().get();
		shadowOf(fm).clickMenuItem(R.id.settings);
		// The activity is built from the intent the menu click started, so the test follows the
		// app's own path to the screen.
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(fm).getNextStartedActivity()).setup().get();
	}

	private Intent click(String key) {
		Preference item = settings.findPreference(key);
		// The listener must report the click as handled. The intent it started is returned, or
		// null if it started none.
		assertTrue(item.getOnPreferenceClickListener().onPreferenceClick(item));
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void whileNotConnectedTheDongleControlsAreDisabled() {
		// The status item must read not connected, and each listed dongle control must then be
		// disabled. The key doubles as the failure message.
		assertEquals("TuneLink NOT connected", settings.findPreference("isConnectedPref").getSummary());
		for(String key : new String[] {"stereoPref", "fmVolPref", "fmRegionPref", "devNamePref", "shareModePref", "autoConnectPref", "autoPlayPref", "smartChargePref"})
			assertFalse(key, settings.findPreference(key).isEnabled());
	}

	@Test
	public void theItemsStartTheirScreens() {
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, click("bluetoothPref").getAction());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, click("locationPref").getAction());
		// The mail item's intent carries the mail in EXTRA_INTENT, as a chooser does, so the send
		// action and text are read from that inner intent.
		Intent mail = click("emailPref").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String details = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The text must contain the app version line and end with the firmware line, which here
		// reads N/A.
		assertTrue(details, details.contains("App Version: 1.0\n") && details.endsWith("Firmware Version: N/A"));
		assertEquals("http://www.vendor.example/Company/Find_Retailers/find_retailers.html", click("wtbPref").getDataString());
		assertEquals("http://www.vendor.example", click("nptWebPref").getDataString());
		assertEquals("http://www.facebook.com/VendorPage", click("nptFBPref").getDataString());
		assertEquals("http://www.youtube.com/vendorchannel", click("nptYouTubePref").getDataString());
		assertEquals(SetupActivity.class.getName(), click("helpPref").getComponent().getClassName());
	}

	@Test
	public void resettingTheDefaultPlayerAsksFirst() {
		// A default player is stored first so the item has something to reset.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("mediaPlayer", "org.example.player").commit();
		click("mediaPlayer");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the dismissal and any posted work run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		// Cancelling keeps the stored player. The second round confirms, and the player is
		// removed.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).contains("mediaPlayer"));

		click("mediaPlayer");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("mediaPlayer"));
	}

	/** Types a zip into the item's dialog, presses OK, and waits for the rebuild it may start. */
	private void enter(EditTextPreference zip, String entry) throws InterruptedException {
		// Waits for any running SpeedTune rebuild to end, so the entry is not judged against an
		// older build.
		assertTrue(await(3000, () -> TuneLinkAuto.stBuilder.prog == null));
		// DialogPreference.onClick is protected, so reflection opens the dialog as a tap on the
		// item would.
		ReflectionHelpers.callInstanceMethod(zip, "onClick");
		AlertDialog dialog = (AlertDialog) zip.getDialog();
		zip.getEditText().setText(entry);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// DialogPreference acts on the pressed button through onDialogClosed when its dialog is
		// dismissed. Dismissing after OK is what makes the preference take the entry.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// A valid zip may start a rebuild. Waiting again lets speedTune read the rows built from
		// it.
		assertTrue(await(3000, () -> TuneLinkAuto.stBuilder.prog == null));
	}

	private String speedTune() {
		String rows = SpeedTuneTest.rows((ListView) SpeedTuneTest.openSpeedTune(fm).findViewById(R.id.speedTuneListView));
		// Dismissing lets the next call open the dialog again and read fresh rows.
		fm.speedTuneDialog.dismiss();
		return rows;
	}

	@Test
	public void aZipCodeIsCheckedAgainstTheZipDatabaseAndSpeedTuneUsesItAtOnce() throws Exception {
		EditTextPreference zip = (EditTextPreference) settings.findPreference("zipCodePref");
		enter(zip, "60601");
		assertEquals("60601\nClick to change", zip.getSummary());
		// Zip 60601 yields the same rows as the Chicago position in SpeedTuneTest.
		assertEquals(SpeedTuneTest.CHICAGO, speedTune());
		enter(zip, "78704");
		assertEquals("[88.1*4, 88.3*4, 88.5*4, 88.7*4, 88.9*4, 89.1*4, 89.3*4, 89.5*4, 89.7*4, 89.9*4, 90.1*4, 90.9*4, 91.1*4, 91.3*4, 91.5*4]", speedTune());
		enter(zip, "02139");
		assertEquals("02139\nClick to change", zip.getSummary());

		// An unknown zip raises an alert and leaves both the stored text and the summary at the
		// last accepted zip, 02139.
		enter(zip, "00000");
		assertEquals("00000 is not a valid zip code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("02139\nClick to change", zip.getSummary());
		assertEquals("02139", zip.getText());

		// An empty entry is stored as empty text rather than refused.
		enter(zip, "");
		assertEquals("", zip.getText());
	}
}

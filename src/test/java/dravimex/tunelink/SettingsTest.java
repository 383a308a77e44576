package dravimex.tunelink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Phone {
	SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		FMActivity fm = launch().get();
		shadowOf(fm).clickMenuItem(R.id.settings);
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(fm).getNextStartedActivity()).setup().get();
	}

	private Intent click(String key) {
		Preference item = settings.findPreference(key);
		assertTrue(item.getOnPreferenceClickListener().onPreferenceClick(item));
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void whileNotConnectedTheDongleControlsAreDisabled() {
		assertEquals("TuneLink NOT connected", settings.findPreference("isConnectedPref").getSummary());
		for(String key : new String[] {"stereoPref", "fmVolPref", "fmRegionPref", "devNamePref", "shareModePref", "autoConnectPref", "autoPlayPref", "smartChargePref"})
			assertFalse(key, settings.findPreference(key).isEnabled());
	}

	@Test
	public void theItemsStartTheirScreens() {
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, click("bluetoothPref").getAction());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, click("locationPref").getAction());
		Intent mail = click("emailPref").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String details = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(details, details.contains("App Version: 1.0\n") && details.endsWith("Firmware Version: N/A"));
		assertEquals("http://www.vendor.example/Company/Find_Retailers/find_retailers.html", click("wtbPref").getDataString());
		assertEquals("http://www.vendor.example", click("nptWebPref").getDataString());
		assertEquals("http://www.facebook.com/VendorPage", click("nptFBPref").getDataString());
		assertEquals("http://www.youtube.com/vendorchannel", click("nptYouTubePref").getDataString());
		assertEquals(SetupActivity.class.getName(), click("helpPref").getComponent().getClassName());
	}

	@Test
	public void resettingTheDefaultPlayerAsksFirst() {
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("mediaPlayer", "org.example.player").commit();
		click("mediaPlayer");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).contains("mediaPlayer"));

		click("mediaPlayer");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("mediaPlayer"));
	}

	@Test
	public void aZipCodeIsCheckedAgainstTheZipDatabase() {
		Preference zip = settings.findPreference("zipCodePref");
		assertTrue(zip.getOnPreferenceChangeListener().onPreferenceChange(zip, "60601"));
		assertEquals("60601\nClick to change", zip.getSummary());

		assertFalse(zip.getOnPreferenceChangeListener().onPreferenceChange(zip, "00000"));
		assertEquals("00000 is not a valid zip code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("60601\nClick to change", zip.getSummary());

		assertTrue(zip.getOnPreferenceChangeListener().onPreferenceChange(zip, ""));
	}
}

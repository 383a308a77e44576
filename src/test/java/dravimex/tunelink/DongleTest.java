/*
 * Drives the app's accessory link end to end against a DongleStandIn that connects to the app's
 * server, and also feeds hand-built packets straight to the parsers. Each test starts on the tuner
 * screen through Phone.launch, and most call connect, which waits until the app has read all
 * settings so later checks do not race the link thread. Results are polled with await or arrives,
 * which run the main looper while real time passes, because the link runs on background threads.
 * The helpers tuneLink and frame build the two packet layers, and receive feeds a frame byte by
 * byte through the reader's ring buffer.
 */
package dravimex.tunelink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import dravimex.Accessory;
import dravimex.dongle.DongleStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The link to the dongle, with the stand-in at the other end. */
@RunWith(RobolectricTestRunner.class)
public class DongleTest extends Phone {
	/**
	 * A six-byte address used as the sender of share requests and as a play-queue entry.
	 */
	static final byte[] ANNA = {0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};
	final DongleStandIn dongle = new DongleStandIn();
	ActivityController<FMActivity> screen;
	FMActivity fm;

	@Before
	public void setUp() throws Exception {
		// launch goes through the splash screen, so each test begins on the tuner screen the app
		// would show.
		screen = launch();
		fm = screen.get();
	}

	/** Ends the app's side first, so the dongle leaving does not start the server again. */
	@Override
	@After
	public void tearDownPhone() {
		// shutDown clears Accessory.accCallback and stops the link and server before the dongle
		// side closes.
		shutDown();
		dongle.disconnect();
	}

	private void connect() throws Exception {
		// Ten seconds of real time allows for the handshake and the settings poll; a false result
		// fails the test rather than hanging it.
		dongle.connect();
		assertTrue(await(10000, () -> Accessory.g_bGotAllSettings));
	}

	private boolean arrives(java.util.function.BooleanSupplier done) throws Exception {
		// Three seconds is the budget for a single command once the link is up; longer waits call
		// await directly.
		return await(3000, done);
	}

	@Test
	public void theHandshakeOpensTheSessionAndThePollFillsTheSettings() throws Exception {
		// The region sits in bits 16 to 19 of the other settings word, so 0x00060000 should give
		// region 6 with its band of 760 to 900 and step 1.
		dongle.otherSettings = 0x00060000;
		connect();
		assertTrue(dongle.sessionOpen);
		assertEquals("101.3", ((TextView) fm.findViewById(R.id.freq)).getText().toString());
		assertEquals("Car TuneLink", AccessoryTuneLink.GetDeviceName());
		assertEquals("1234ABCD", AccessoryTuneLink.GetSerialNumber());
		assertEquals("1.0.2", AccessoryTuneLink.GetSoftwareVersion());
		assertEquals("2.1.0", AccessoryTuneLink.GetHardwareVersion());
		assertEquals("Dravimex", AccessoryTuneLink.GetManufacturer());
		assertEquals("TuneLink", AccessoryTuneLink.GetAccessoryname());
		assertEquals(6, AccessoryTuneLink.GetRegionSetting());
		assertEquals(760, AccessoryTuneLink.minFreq);
		assertEquals(900, AccessoryTuneLink.maxFreq);
		assertEquals(1, AccessoryTuneLink.stepSize);
		// A completed connect records in preferences that a dock has connected, the flag
		// FMActivityTest shows keeps the accessory warning hidden.
		assertTrue(fm.getSharedPreferences("DockEverConnected", 0).getBoolean("DockEverConnected", false));
	}

	@Test
	public void aWrongSdkTokenOpensNoSession() throws Exception {
		// A token other than Accessory.SDKToken should leave the session shut.
		dongle.sdkToken = "com.dravimex.bluefinautx";
		dongle.connect();
		// There is no flag to poll for a session that never opens, so the test waits a fixed 1.5 s
		// and then checks that nothing reached the dongle.
		Thread.sleep(1500);
		assertFalse(dongle.sessionOpen);
		assertFalse(AccessoryTuneLink.IsDeviceConnected());
		assertTrue(dongle.received.isEmpty());
	}

	@Test
	public void tuningAndEachSettingsChangeReachTheDongle() throws Exception {
		connect();
		// One leftward step raises the frequency by 0.2 MHz, so the 101.3 shown after connect
		// becomes 1015 at the dongle.
		FMActivityTest.drag(FMActivityTest.knob(fm), 1, -20);
		FMActivityTest.release(FMActivityTest.knob(fm));
		assertTrue(arrives(() -> dongle.frequency == 1015));

		shadowOf(fm).clickMenuItem(R.id.settings);
		// clickMenuItem only records the intent, so the settings screen is built from it here.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(fm).getNextStartedActivity()).setup().get();
		assertEquals("TuneLink is connected: click for info", settings.findPreference("isConnectedPref").getSummary());
		assertEquals("1234ABCD", settings.findPreference("serialNumPref").getSummary());
		assertEquals("1.0.2", settings.findPreference("devSoftVerPref").getSummary());
		assertEquals("Car TuneLink\nClick to rename your device", settings.findPreference("devNamePref").getSummary());
		assertEquals("Ask Mode\nClick to change", settings.findPreference("shareModePref").getSummary());
		assertTrue(settings.findPreference("stereoPref").isEnabled());

		// change calls each preference's listener directly, as a click in the settings screen
		// would; each wait then checks the field the dongle decoded from the packet, here stereo 1
		// for stereoPref false.
		change(settings, "stereoPref", false);
		assertTrue(arrives(() -> dongle.stereo == 1));
		change(settings, "fmVolPref", "2");
		assertTrue(arrives(() -> dongle.volumeLevel == 2));
		change(settings, "fmRegionPref", "2");
		// The mask checks region 2 in bits 16 to 19 together with bit 0; the region change also
		// raises the FM warning dialog asserted next.
		assertTrue(arrives(() -> (dongle.otherSettings & 0x000f0001) == 0x00020001));
		assertEquals(settings.getText(R.string.FMWarning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		change(settings, "devNamePref", "Kitchen");
		assertTrue(arrives(() -> dongle.name.equals("Kitchen")));
		change(settings, "autoConnectPref", false);
		assertTrue(arrives(() -> dongle.autoConnect == 0));
		change(settings, "autoPlayPref", true);
		assertTrue(arrives(() -> dongle.autoPlay == 1));
		change(settings, "smartChargePref", "1");
		assertTrue(arrives(() -> (dongle.otherSettings & 0x08) != 0));

		// the share mode is picked from its list dialog
		ListPreference shareMode = (ListPreference) settings.findPreference("shareModePref");
		// onClick is protected in the preference, so reflection opens the list dialog the user
		// would tap.
		ReflectionHelpers.callInstanceMethod(shareMode, "onClick");
		ListView modes = ((AlertDialog) shareMode.getDialog()).getListView();
		// Row 3 is the fourth entry, which the summary below names TuneLink Mode, and should reach
		// the dongle as share mode 3.
		modes.performItemClick(modes.getAdapter().getView(3, null, modes), 3, 3);
		// the list's own dismiss is posted to a frame that does not come under Robolectric
		shareMode.getDialog().dismiss();
		// Idling the main looper runs the dialog close, where CustomListPreference stores the
		// value, sends the settings and rewrites the summary.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(arrives(() -> dongle.shareMode == 3));
		assertEquals("TuneLink Mode\nClick to change", shareMode.getSummary());
	}

	private static void change(SettingsActivity settings, String key, Object value) {
		Preference item = settings.findPreference(key);
		// A listener returning false would reject the value, so the assertion also checks the
		// preference accepts it.
		assertTrue(item.getOnPreferenceChangeListener().onPreferenceChange(item, value));
	}

	@Test
	public void aShareRequestAsksOnTheVisibleScreenAndYesAnswersWithItsAddress() throws Exception {
		connect();
		dongle.sendShareRequest(ANNA, "Anna");
		// The request reaches the app on the link thread, while the dialog is built on the main
		// looper, which arrives runs.
		assertTrue(arrives(() -> TuneLinkAuto.AskDialog != null && TuneLinkAuto.AskDialog.isShowing()));
		AlertDialog ask = TuneLinkAuto.AskDialog;
		assertEquals("Anna " + fm.getText(R.string.ShareRequest), shadowOf(ask).getMessage());
		// A repeat of the same address and name must neither add a second entry nor replace the
		// dialog; the 300 ms sleep gives the link thread time to deliver it before the looper is
		// idled.
		dongle.sendShareRequest(ANNA, "Anna");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AccessoryTuneLink.ShareRequests.size());
		assertSame(ask, TuneLinkAuto.AskDialog);

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(arrives(() -> dongle.received(0x10, 0x18).size() == 1));
		// A yes answer is a 0x10/0x18 packet whose payload is 1 followed by the six address bytes.
		assertArrayEquals(new byte[] {1, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f}, dongle.received(0x10, 0x18).get(0).payload);

		dongle.sendShareRequest(new byte[] {1, 2, 3, 4, 5, 6}, "Ben");
		assertTrue(arrives(() -> TuneLinkAuto.AskDialog != ask && TuneLinkAuto.AskDialog.isShowing()));
		TuneLinkAuto.AskDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dongle.sendTuneLink(0x00, 0x00, new byte[0]);
		Thread.sleep(300);
		// The 300 ms pause lets any packet the refusal of Ben produced reach the dongle; the count
		// staying at one shows no answer went out.
		assertEquals(1, dongle.received(0x10, 0x18).size());

		// with no screen in front the request is only kept, and the link goes on reading
		screen.pause();
		dongle.sendShareRequest(new byte[] {6, 5, 4, 3, 2, 1}, "Cara");
		// Three entries means Anna and Ben stay in ShareRequests after being answered, and Cara is
		// added with no screen to ask on.
		assertTrue(arrives(() -> AccessoryTuneLink.ShareRequests.size() == 3));
		AccessoryTuneLink.SetVolume(4);
		AccessoryTuneLink.GetVolumeSettings();
		// A volume round trip after that shows the link thread is still reading.
		assertTrue(arrives(() -> AccessoryTuneLink.CurrentVolume == 4));

		// a second screen coming up keeps the requests
		Robolectric.buildActivity(SettingsActivity.class).setup();
		// Building SettingsActivity runs its setup, which must leave the pending list as it was.
		assertEquals(3, AccessoryTuneLink.ShareRequests.size());
	}

	@Test
	public void aTunerFrequencyQueuedWhileNotConnectedIsSentWhenTheLinkComesUp() throws Exception {
		FMActivityTest.drag(FMActivityTest.knob(fm), 1, -20);
		FMActivityTest.release(FMActivityTest.knob(fm));
		// With no link, the tune from 88.5 up one step is held in queuedFreq as 887 rather than
		// sent.
		assertEquals(887, fm.queuedFreq);
		dongle.connect();
		assertTrue(arrives(() -> dongle.frequency == 887));
		// Once sent, the queue is cleared to -1 so it is not sent again.
		assertEquals(-1, fm.queuedFreq);
	}

	@Test
	public void aSpeedTunePickQueuedWhileNotConnectedIsSentWhenTheLinkComesUpAndOneTunesOnceConnected() throws Exception {
		// A zip code lets the speed-tune builder look up stations; the list is rebuilt in the
		// background, hence the wait on haveResults.
		PreferenceManager.getDefaultSharedPreferences(fm).edit().putString("zipCodePref", "60601").commit();
		TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
		assertTrue(await(3000, TuneLinkAuto.stBuilder::haveResults));
		ListView stations = (ListView) SpeedTuneTest.openSpeedTune(fm).findViewById(R.id.speedTuneListView);
		stations.performItemClick(stations.getAdapter().getView(0, null, stations), 0, 0);
		// A pick while unconnected is queued on the speed-tune dialog, not on the activity.
		assertEquals(1065, fm.speedTuneDialog.queuedFreq);
		dongle.connect();
		assertTrue(arrives(() -> dongle.frequency == 1065));

		// The second pick waits for the settings so it is sent straight away rather than queued.
		assertTrue(await(10000, () -> Accessory.g_bGotAllSettings));
		stations = (ListView) SpeedTuneTest.openSpeedTune(fm).findViewById(R.id.speedTuneListView);
		stations.performItemClick(stations.getAdapter().getView(1, null, stations), 1, 1);
		assertTrue(arrives(() -> dongle.frequency == 1077));
		// The tuner display follows a speed-tune pick, 1077 shown as 107.7.
		assertEquals("107.7", ((TextView) fm.findViewById(R.id.freq)).getText().toString());
	}

	@Test
	public void aClosedStreamStopsTheServerAndStartsItAgain() throws Exception {
		connect();
		dongle.disconnect();
		// After the stream closes the app must drop the link and be listening again, which a set
		// ssock shows.
		assertTrue(arrives(() -> !AccessoryTuneLink.IsDeviceConnected() && Accessory.IsServerStarted()
				&& ReflectionHelpers.getStaticField(Accessory.class, "ssock") != null));
		DongleStandIn again = new DongleStandIn();
		again.connect();
		assertTrue(await(10000, () -> Accessory.g_bGotAllSettings));
		assertTrue(again.sessionOpen);
		// The second dongle is closed here in the same order as tearDownPhone uses.
		shutDown();
		again.disconnect();
	}

	@Test
	public void aQueueAnswerFillsTheDeviceQueue() throws Exception {
		// Each entry is an address and a name, which the dongle returns in its queue answer.
		dongle.queue.add(new Object[] {ANNA, "Anna"});
		dongle.queue.add(new Object[] {new byte[] {1, 2, 3, 4, 5, 6}, "Ben"});
		connect();
		AccessoryTuneLink.SendGetPlayQueue();
		assertTrue(arrives(() -> AccessoryTuneLink.DeviceQueue.size() == 2));
		assertEquals("Anna", AccessoryTuneLink.DeviceQueue.get(0).DeviceName);
		assertTrue(AccessoryTuneLink.DeviceQueue.get(0).IsBdAddrEqual(ANNA));
		assertEquals(0x09, AccessoryTuneLink.DeviceQueue.get(0).Flags);
		assertEquals("Ben", AccessoryTuneLink.DeviceQueue.get(1).DeviceName);

		// Skipping to Ben and removing Anna leaves Ben alone in the next answer.
		AccessoryTuneLink.SendSkipToQueue(new byte[] {1, 2, 3, 4, 5, 6});
		AccessoryTuneLink.SendRemoveFromQueue(ANNA);
		AccessoryTuneLink.SendGetPlayQueue();
		assertTrue(arrives(() -> AccessoryTuneLink.DeviceQueue.size() == 1));
		assertEquals("Ben", AccessoryTuneLink.DeviceQueue.get(0).DeviceName);

		// flag bytes with the top bit set
		byte[] answer = tuneLink(0x10, 0x19, 0x13, 1, 1, 2, 3, 4, 5, 6, 3, 'D', 'a', 'n', 0x80, 0x40, 0x00, 0x81, 0, 1);
		// The packet goes straight to HandleUserMsg on this thread, so the result can be checked
		// at once.
		AccessoryTuneLink.HandleUserMsg(answer.length, answer);
		// The four flag bytes are joined most significant first; 0x81 in the low byte must be read
		// unsigned, or sign extension would set every upper bit and the int would not equal
		// 0x80400081.
		assertEquals(0x80400081, AccessoryTuneLink.DeviceQueue.get(0).Flags);
	}

	/** A TuneLink packet inside a data transfer: session, 0xFE, length, sequence, type, command, payload, checksum. */
	static byte[] tuneLink(int type, int cmd, int... payload) {
		// Eight bytes besides the payload: two of session, the 0xFE marker, length, sequence,
		// type, command and checksum, so four payload bytes give a 12-byte packet.
		byte[] d = new byte[payload.length + 8];
		d[0] = 0;
		d[1] = 1;
		d[2] = (byte) 0xfe;
		// The length counts sequence, type and command with the payload, so four payload bytes
		// give 7.
		d[3] = (byte) (payload.length + 3);
		// Index 4, the sequence number, stays 0.
		d[5] = (byte) type;
		d[6] = (byte) cmd;
		for(int i = 0; i < payload.length; i++)
			d[7 + i] = (byte) payload[i];
		// The checksum covers from the length byte up to, not including, the checksum itself.
		d[d.length - 1] = DongleStandIn.checksum(d, 3, d.length - 1);
		return d;
	}

	@Test
	public void theRemainingCommandsPutWellFormedPacketsOnTheLink() throws Exception {
		connect();
		// The calls go out back to back; the waits below give the link thread time, while expect
		// checks at once without waiting.
		AccessoryTuneLink.SetVolume(5);
		AccessoryTuneLink.GetVolumeSettings();
		AccessoryTuneLink.SendGetRemoteInfo();
		AccessoryTuneLink.SendFMWriteRegister((byte) 1, (byte) 2, (byte) 3);
		AccessoryTuneLink.SendFMReadRegister((byte) 4);
		AccessoryTuneLink.SendDACWriteRegister((byte) 5, (byte) 6);
		AccessoryTuneLink.SendDACReadRegister((byte) 7);
		AccessoryTuneLink.SendHciCmd(3, new byte[] {8, 9, 10});
		AccessoryTuneLink.SendResetDatabase();
		AccessoryTuneLink.SendBluetoothRepairCmd();
		AccessoryTuneLink.CurrentFrequency = 881;
		// 881 lowered by 2 falls below the region 0 band set in Phone.prepare, so it wraps to the
		// top, 1079.
		AccessoryTuneLink.ChangeFrequency(-2);
		assertTrue(arrives(() -> dongle.received(0x30, 1).size() == 1));
		assertTrue(arrives(() -> AccessoryTuneLink.CurrentVolume == 5));
		assertEquals(5, dongle.ampVolume);
		expect(0x10, 0x18, 3, 0, 0, 0, 0, 0, 0);
		expect(0x10, 0x20, 1, 2, 3);
		expect(0x10, 0x21, 4);
		expect(0x10, 0x23, 5, 6);
		expect(0x10, 0x24, 7);
		expect(0x10, 0x26, 8, 9, 10);
		expect(0x00, 0x03);
		assertTrue(arrives(() -> dongle.frequency == 1079));
	}

	private void expect(int type, int cmd, int... payload) {
		List<DongleStandIn.Packet> got = dongle.received(type, cmd);
		// Requiring exactly one packet catches a command sent twice as well as one not sent.
		assertEquals(1, got.size());
		byte[] bytes = new byte[payload.length];
		for(int i = 0; i < payload.length; i++)
			bytes[i] = (byte) payload[i];
		// Comparing the Arrays.toString forms makes a failure print both byte lists.
		assertEquals(Arrays.toString(bytes), Arrays.toString(got.get(0).payload));
	}

	@Test
	public void aPacketWithABadChecksumIsDropped() {
		AccessoryTuneLink.Init();
		byte[] good = tuneLink(0x00, 0x02, 0x12, 0x34, 0x56, 0x78);
		byte[] bad = good.clone();
		// Index 8 is the second payload byte, 0x34; changing it breaks the checksum.
		bad[8] = 0x35;
		Accessory.SerialNumber = null;
		AccessoryTuneLink.HandleUserMsg(bad.length, bad);
		// The dropped packet must leave SerialNumber untouched, still null.
		assertEquals(null, Accessory.SerialNumber);
		AccessoryTuneLink.HandleUserMsg(good.length, good);
		// The four payload bytes read as hex digits give the serial number 12345678.
		assertEquals("12345678", Accessory.SerialNumber);
	}

	/** Hands bytes to the app's iAP reader one at a time, as its read thread does. */
	private static void receive(byte[] bytes) {
		// Bytes go straight into the reader's ring buffer, whose write index wraps at
		// ACC_PKT_BUFF_SZ.
		byte[] buff = ReflectionHelpers.getStaticField(Accessory.class, "PktInputBuff");
		for(byte b : bytes) {
			int w = ReflectionHelpers.getStaticField(Accessory.class, "PktInputIdxW");
			buff[w] = b;
			ReflectionHelpers.setStaticField(Accessory.class, "PktInputIdxW", (w + 1) % Accessory.ACC_PKT_BUFF_SZ);
			// handleiAP runs after every byte, so it has to hold a partial frame until the rest
			// arrives.
			Accessory.handleiAP();
		}
	}

	/** An iAP frame of the general lingo, with the length in one byte or in the three-byte form. */
	private static byte[] frame(boolean extended, int transaction, int cmd, byte[] data) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		// The length counts the lingo, the command and the two transaction bytes with the data.
		int length = data.length + 4;
		f.write(0xff);
		f.write(0x55);
		// The long form is a zero byte and then the length in two bytes, so a 12-byte TuneLink
		// packet gives 0, 0, 16.
		if(extended) {
			f.write(0);
			f.write(length >> 8);
		}
		f.write(length);
		f.write(0);
		f.write(cmd);
		// Transaction ID high byte first.
		f.write(transaction >> 8);
		f.write(transaction);
		f.write(data, 0, data.length);
		byte[] b = f.toByteArray();
		// The checksum covers everything after the 0xFF 0x55 start.
		f.write(DongleStandIn.checksum(b, 2, b.length));
		return f.toByteArray();
	}

	@Test
	public void theFrameReaderTakesTheLongLengthFormDropsABadChecksumAndKeepsTheTransactionId() {
		AccessoryTuneLink.Init();
		// A fresh buffer and indices keep bytes left by another test out of these frames.
		ReflectionHelpers.setStaticField(Accessory.class, "PktInputBuff", new byte[Accessory.ACC_PKT_BUFF_SZ]);
		ReflectionHelpers.setStaticField(Accessory.class, "PktInputIdxR", 0);
		ReflectionHelpers.setStaticField(Accessory.class, "PktInputIdxW", 0);
		receive(frame(true, 0, 66, tuneLink(0x00, 0x02, 0x12, 0x34, 0x56, 0x78)));
		assertEquals("12345678", Accessory.SerialNumber);

		byte[] bad = frame(false, 0, 66, tuneLink(0x00, 0x02, 0x11, 0x22, 0x33, 0x44));
		// Raising the last byte breaks the checksum; the good frame after it must still be found,
		// so the serial ends as 55667788, not 11223344.
		bad[bad.length - 1]++;
		receive(bad);
		receive(frame(false, 0, 66, tuneLink(0x00, 0x02, 0x55, 0x66, 0x77, 0x88)));
		assertEquals("55667788", Accessory.SerialNumber);

		receive(frame(false, 0x0180, 65, new byte[0]));
		// Command 65 with transaction 0x0180 and no data checks the reader keeps the ID; both
		// sides are compared as short.
		assertEquals((short) 0x0180, (short) ReflectionHelpers.getStaticField(Accessory.class, "currTransID"));
	}

	@Test
	public void theSdkTokenMustCarryTheProtocolNameAndTokensAfterItAreRead() {
		byte[] sdk = Accessory.SDKToken.getBytes();
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// The list starts with a count of two; each token is a length byte and that many bytes.
		t.write(2);
		// The first token holds SDKToken with a zero terminator, so its length is the token plus
		// four.
		t.write(sdk.length + 4);
		t.write(new byte[] {0x00, 0x04, 1}, 0, 3);
		t.write(sdk, 0, sdk.length);
		t.write(0);
		// The second token, six bytes long, ends in the name Zed that the parser reads into
		// accessoryName.
		t.write(new byte[] {6, 0x00, 0x02, 0x01, 'Z', 'e', 'd'}, 0, 7);
		Accessory.processFIDTokens(t.size(), t.toByteArray());
		assertTrue((boolean) ReflectionHelpers.getStaticField(Accessory.class, "g_bAllowSession"));
		assertEquals("Zed", ReflectionHelpers.getStaticField(Accessory.class, "accessoryName"));

		// The same layout with an empty token: count 1, length 4 and the terminator at once, which
		// must not allow a session.
		byte[] empty = {1, 4, 0x00, 0x04, 1, 0};
		Accessory.processFIDTokens(empty.length, empty);
		assertFalse((boolean) ReflectionHelpers.getStaticField(Accessory.class, "g_bAllowSession"));
	}
}

/*
 * Tests FCCDBHelper in two ways: CreateDatabase installing fcc_db.db from the assets and handling
 * a file already there, and GetBestStationResults turning found stations into rated channels.
 * count opens the file directly with SQLite to tell whether CreateDatabase kept or replaced it.
 * station builds bare FCCDB entries with only frequency and power set.
 */
package dravimex.tunelink;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import dravimex.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The station database: its copy from the assets, and the rating of channels. */
@RunWith(RobolectricTestRunner.class)
public class StationDatabaseTest extends Phone {
	final File fcc = new File(DATABASES, "fcc_db.db");

	/**
	 * The file is opened read-write and closed in finally, so it is not held open when
	 * CreateDatabase runs next.
	 */
	private static int count(File db, String table) {
		SQLiteDatabase open = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			return (int) android.database.DatabaseUtils.queryNumEntries(open, table);
		} finally {
			open.close();
		}
	}

	@Test
	public void theDatabaseIsCopiedOnFirstRunKeptWhenCurrentAndRecopiedWhenItFailsTheSchemaCheck() throws Exception {
		fcc.delete();
		assertTrue(new FCCDBHelper(app()).CreateDatabase());
		// A fresh copy records FCC_DB_VERSION in the preferences, and the kept-file check below
		// relies on that.
		assertEquals(DBHelper.FCC_DB_VERSION, PreferenceManager.getDefaultSharedPreferences(app()).getInt("FCC_DB_Version", -1));
		int stations = count(fcc, "Stations");
		assertTrue(stations > 24);

		// the stored version is current: the installed file is opened and kept as it is
		SQLiteDatabase db = SQLiteDatabase.openDatabase(fcc.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Removing the stations above 1000 marks this copy, so a replacement would show up as a
		// changed count.
		db.execSQL("DELETE FROM Stations WHERE freq > ?", new Object[] {1000});
		db.close();
		int kept = count(fcc, "Stations");
		assertTrue(new FCCDBHelper(app()).CreateDatabase());
		assertEquals(kept, count(fcc, "Stations"));

		// a file without the Stations table fails the schema check and is copied again
		fcc.delete();
		// This is a valid SQLite file that holds only an unrelated table.
		db = SQLiteDatabase.openOrCreateDatabase(fcc, null);
		db.execSQL("CREATE TABLE other (x INTEGER)");
		db.close();
		assertTrue(new FCCDBHelper(app()).CreateDatabase());
		assertEquals(stations, count(fcc, "Stations"));

		// and so is a file that is no database at all
		FileOutputStream junk = new FileOutputStream(fcc);
		// Plain text is not SQLite at all, yet CreateDatabase must still succeed and restore every
		// station.
		junk.write("not a database".getBytes());
		junk.close();
		assertTrue(new FCCDBHelper(app()).CreateDatabase());
		assertEquals(stations, count(fcc, "Stations"));
	}

	private static FCCDB station(int freq, float power) {
		FCCDB s = new FCCDB();
		s.frequency = freq;
		s.PowerCalculation = power;
		return s;
	}

	@Test
	public void eachChannelSumsItsStationsAndAFifthOfItsNeighboursBeforeItIsRated() {
		ArrayList<FCCDB> found = new ArrayList<FCCDB>();
		found.add(station(901, 4.0f));
		found.add(station(951, 0.2f));
		found.add(station(1001, 0.01f));
		found.add(station(1001, 0.01f));
		// The 100 entries match the odd channels from 881 to 1079 in steps of 2. The loop below
		// checks that they come back sorted by rising power.
		FCCDB[] rated = new FCCDBHelper(app()).GetBestStationResults(found);

		assertEquals(100, rated.length);
		for(int i = 1; i < rated.length; i++)
			assertTrue(rated[i - 1].PowerCalculation <= rated[i].PowerCalculation);
		// Both arrays have 1080 slots indexed by frequency, so every rated frequency must be below
		// 1080.
		float[] power = new float[1080];
		int[] stars = new int[1080];
		for(FCCDB channel : rated) {
			power[(int) channel.frequency] = channel.PowerCalculation;
			stars[(int) channel.frequency] = channel.rating;
		}
		// 901 keeps its own 4.0, and its neighbours 899 and 903 each get a fifth of it, 0.8. The
		// two 0.01 stations on 1001 add up to 0.02. 881 has no station near it and stays at 0.
		assertEquals(4.0f, power[901], 1e-6);
		assertEquals(0.8f, power[899], 1e-6);
		assertEquals(0.8f, power[903], 1e-6);
		assertEquals(0.02f, power[1001], 1e-6);
		assertEquals(0f, power[881], 0);
		// Stars fall as power rises. 901 at 4.0 gets 1; 899 at 0.8 and 951 at 0.2 get 2; 949, with
		// a fifth of 951's power, 0.04, gets 3; 1001 at 0.02, 1003 at 0.004 and 881 at 0 get 4.
		assertEquals(1, stars[901]);
		assertEquals(2, stars[899]);
		assertEquals(2, stars[951]);
		assertEquals(3, stars[949]);
		assertEquals(4, stars[1001]);
		assertEquals(4, stars[1003]);
		assertEquals(4, stars[881]);
	}
}

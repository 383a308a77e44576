/*
 * Supplies a read-only SQLite database that ships as one or more asset files and is copied into
 * app storage. CreateDatabase decides whether that copy is needed. It recopies when the
 * preference-stored version for one of the two known file names is missing or older than the
 * constant here, when the file cannot be opened, or when the caller's schema query fails.
 * CopyDatabase joins every file in the asset folder, in listed order, into the target path.
 * OpenDatabase then opens that path into theDB, which subclasses query directly. The expected
 * order is CreateDatabase, then OpenDatabase, then close.
 */
package dravimex;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Shared with subclasses and holds the current read-only handle; it stays null until an open
	 * succeeds.
	 */
	protected SQLiteDatabase theDB = null;
	private Context AppContext;
	private String DatabaseName;
	private String DatabasePath;
	private String DatabaseAsset;
	private String DatabaseNamePath;
	private String SchemaCheck;
	
	/**
	 * These are compared with the versions stored in default shared preferences, so raising one
	 * forces a fresh copy on the next CreateDatabase call.
	 */
	public static final int FCC_DB_VERSION = 1;
	public static final int ZIP_DB_VERSION = 1;
	
	public DBHelper(Context context, String DBName, String DBPath, String DBAsset, String DBSchemaQuery) {
		super(context, DBName, null, 1);
		this.AppContext = context;
		this.DatabaseName = DBName;
		this.DatabasePath = DBPath;
		this.DatabaseAsset = DBAsset;
		this.SchemaCheck = DBSchemaQuery;
		// Built by plain concatenation, so DBPath must end with a separator, as in "/x/databases/"
		// + "a.db".
		this.DatabaseNamePath = this.DatabasePath + this.DatabaseName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void close() {
		if( theDB != null) {
			if( theDB.isOpen() ) {
				theDB.close();
				theDB = null;
			}
		}
		super.close();
	}
	
	public boolean CreateDatabase() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext);
		SharedPreferences.Editor editor = prefs.edit();
		boolean ForceCopy = false;
		boolean rc = true;
		
		// Only these two names carry a stored version; any other name never forces a copy and goes
		// straight to the open-and-check path.
		if(DatabaseName.equals("fcc_db.db")) {
			int FCCversion = prefs.getInt("FCC_DB_Version", -1);
			// A stored value of -1 means no version was ever saved. For example, with 1 stored and
			// a constant of 1 no copy happens, but a constant of 2 would force one.
			if(FCCversion == -1 || FCCversion < FCC_DB_VERSION) {
				ForceCopy = true;
			}
		}
		else if(DatabaseName.equals("zipcode_db.sql")) {
			int ZIPversion = prefs.getInt("ZIP_DB_Version", -1);
			if(ZIPversion == -1 || ZIPversion < ZIP_DB_VERSION) {
				ForceCopy = true;
			}
		}

		if(ForceCopy) {
			// The new version is committed before the copy runs, so later calls rely on the open
			// and schema checks rather than the version to notice an unusable file.
			if(DatabaseName.equals("fcc_db.db")){
				editor.putInt("FCC_DB_Version", FCC_DB_VERSION); editor.commit();
			}
			else if(DatabaseName.equals("zipcode_db.sql")) {
				editor.putInt("ZIP_DB_Version", ZIP_DB_VERSION); editor.commit();
			}
			rc = CopyDatabase();
			
		}
		else {
			// If the DB doesn't exist or exists by the wrong name or is a bad DB name,
			// an exception will be thrown and we will not be able to open the DB
			try {
				theDB = SQLiteDatabase.openDatabase(DatabaseNamePath, null, 
						SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			}
			catch (SQLiteException e) {
				Log.e("DBHelper", "CreateDatabase: couldn't open...copying orig over");
				rc = CopyDatabase();
				return rc;
			}
			
			try {
				// Runs the caller's query only to prove the expected table and columns exist; the
				// cursor itself is not used, so it is closed at once.
				theDB.rawQuery(this.SchemaCheck, null).close();
			}
			catch (SQLiteException e) {
				Log.e("DBHelper", "CreateDatabase: schema check failed...copying orig over");
				// Handles are closed before the file is deleted, so the copy writes a fresh file
				// instead of appending to a broken one.
				this.close();
				File delDBFile = new File(DatabaseNamePath);
				delDBFile.delete();
				rc = CopyDatabase();
				return rc;
			}
			
			// The check path leaves no handle open, so callers still need OpenDatabase before
			// querying.
			this.close();
		}
		
		return rc;		
	}
	
	/**
	 * Returns false instead of throwing when the file is missing or not a database; theDB then
	 * keeps whatever value it had before.
	 */
	public boolean OpenDatabase() {
		boolean rc = true;		
		try {
			theDB = SQLiteDatabase.openDatabase(DatabaseNamePath, null, 
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException e) {
			Log.e("DBHelper", "Couldn't open database");
			rc = false;
		}
		
		return rc;	
	}
	
	private boolean CopyDatabase() {
		boolean rc = true;
		// Opening and closing the helper's own database makes SQLiteOpenHelper create its file if
		// it does not exist yet.
		SQLiteDatabase originalDB = this.getReadableDatabase();
		originalDB.close();
		
		try {
			String[] assetList = AppContext.getAssets().list(this.DatabaseAsset);
			// An empty asset folder is treated like a copy failure and makes the method return
			// false.
			if(assetList.length == 0) {
				throw new IOException("No DB files found");
			}
			
			for(int i=0; i < assetList.length; i++) {
				// With assets a and b, for example, a replaces any existing file and b is appended
				// after it, so one database can be split across several asset files.
				boolean append = true;	// the first asset overwrites, the rest are appended
				if(i == 0) {
					append = false;
				}
				InputStream istream = AppContext.getAssets().open(this.DatabaseAsset + "/" + assetList[i]); 
				OutputStream ostream = new FileOutputStream(DatabaseNamePath, append);
				byte[] buff = new byte[1024];
				int length;
				while((length = istream.read(buff)) > 0) {
					ostream.write(buff, 0, length);
				}
				
				istream.close();
				ostream.flush();
				ostream.close();
			}
			File dbsz = new File(DatabaseNamePath);
			Log.i("DBHelper", "New DB sz: " + dbsz.length() + " bytes");
		}
		catch (IOException e) {
			// Any IOException from listing, opening, reading or writing ends the copy, and the
			// method returns false.
			Log.e("DBHelper", "Couldn't copy database");
			rc = false;
		}
		
		return rc;
	}
}

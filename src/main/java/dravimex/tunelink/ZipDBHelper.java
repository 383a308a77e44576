/*
 * Reads rows of the zips table through the theDB handle that DBHelper provides, passing its file
 * name, directory, asset path and query to the base class.
 */
package dravimex.tunelink;

import android.content.Context;
import android.database.Cursor;

import dravimex.DBHelper;

public class ZipDBHelper extends DBHelper
{
	public ZipDBHelper(Context context)
	{
		super(context, "zipcode_db.sql", "/data/data/dravimex.tunelink/databases/", "database/zipcodes", "SELECT zip,city,state,lat,lon FROM zips");
	}
	
	/**
	 * Returns null when no row matches; otherwise only lat and lon of the first matching row are
	 * set, and the other fields keep their defaults.
	 */
	public ZipDB GetLocationFromZip(int zip)
	{
		ZipDB result = null;
		
		Cursor cur = theDB.rawQuery("SELECT lat, lon FROM zips WHERE zip == " + zip, null);
		if( cur.getCount() > 0 )
		{
		    result = new ZipDB();
		    
		    cur.moveToNext();
		    result.lat = cur.getDouble(0);
		    result.lon = cur.getDouble(1);
		}
		cur.close();
		
		return result;
	}
	
	public boolean isValidZip(int zip)
	{
		boolean result = false;
		
		// -1 counts as invalid without touching the database.
		if( zip == -1 )
		{
			result = false;
		}
		else
		{
			Cursor cur = theDB.rawQuery("SELECT zip FROM zips WHERE zip == " + zip, null);
			if( cur.getCount() > 0 )
			{
				result = true;
			}
			cur.close();
		}
		
		return result;
	}
}

/*
 * Finds up to 15 nearby stations, each with a frequency and rating, for the current position on a
 * background thread, and keeps them as the list callers read. The position comes from the shared
 * LocationServices when its status is OK, otherwise from the zip code stored in preferences,
 * looked up in a zip database; the stations come from the FCC database helper. The prog field is
 * the guard shared by both rebuild methods: while one rebuild thread runs, further calls to either
 * do nothing. The progress variant adds a second thread with its own Looper that shows a spinner
 * dialog while the query runs.
 */
package dravimex.tunelink;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import dravimex.LocationServices;

public class SpeedTuneBuilder {
	
	Context mContext;
	/**
	 * Replaced by a new list at the end of each rebuild that found coordinates rather than filled
	 * in place, so a list obtained earlier keeps its old contents; empty until then.
	 */
	List<SpeedTuneResult> speedTuneResults;
	public boolean gotGoodCoords = false;
	
	public class SpeedTuneResult extends DataSetObservable {
		public double freq;
		public int rating;
		
		public SpeedTuneResult(double f, int r)
		{
			this.freq = f;
			this.rating = r;
			// Runs inside the constructor, before the new result is returned to anyone who could
			// register an observer on it.
			notifyInvalidated();
		}
	}
	
	public void setContext(Context c) {
		mContext = c;
	}
	
	public SpeedTuneBuilder()
	{
		speedTuneResults = new ArrayList<SpeedTuneResult>();
	}
	
	/**
	 * Non-null while a rebuild thread is running; each thread sets it back to null as its last
	 * step.
	 */
	Thread prog;
    ProgressDialog busyDialog;
    /**
     * Volatile because the spinner thread writes it and the rebuild thread polls it.
     */
    volatile Looper busyLooper;
	
	public void rebuildSpeedTuneList()
	{
		// A call made while a rebuild is in progress returns without starting or queueing another
		// one.
		if(prog == null)
		{
			prog = new Thread(){
				@Override
				public void run(){
					
					double lat = 0;
					double lon = 0;
					boolean gotGoodCoords = false;
					
					FCCDBHelper fccDB = new FCCDBHelper(mContext);
					// If the FCC database does not open, nothing else runs and the previous
					// results stay.
					if(!fccDB.OpenDatabase()){
						Log.e("SpeedTuneDialog", "ERROR fcc code opening database");
					}
					else
					{		
						// Get coords from internal GPS
						if(TuneLinkAuto.LocSrv.status == LocationServices.LOC_SERVICE_OK)
						{
							lat = TuneLinkAuto.LocSrv.lastLat;
							lon = TuneLinkAuto.LocSrv.lastLong;
							gotGoodCoords = true;
						}
						else
						{
				            // Check to see if we have zip code set up
				            SharedPreferences prefs =
				            		 PreferenceManager.getDefaultSharedPreferences(mContext);
				        	String zipStr = prefs.getString("zipCodePref", null);
				            
				            // A null or empty preference leaves gotGoodCoords false, so the stored
				            // results are left as they were.
				            if(zipStr != null)
				            {
				            	if(zipStr.length() > 0)
				            	{

				            		// Look up coordinates 
		    			    		ZipDBHelper zipDB = new ZipDBHelper(mContext);
		    						if(!zipDB.OpenDatabase()){
		    							Log.e("SpeedTuneDialog", "ERROR zip code opening database");
		    						}
		    						else
		    						{
		    							Scanner zipScanner = new Scanner(zipStr);
		    							// The zip string is read as an integer by nextInt; any other text finds
		    							// no location.
		    							ZipDB loc = zipScanner.hasNextInt() ? zipDB.GetLocationFromZip(zipScanner.nextInt()) : null;
		    							if(loc != null)
		    							{
		    								lat = loc.lat;
		    								lon = loc.lon;
		    								gotGoodCoords = true;
		        						}
		    						}
		    						// Closed whether or not the open succeeded.
		    						zipDB.close();
				            	}
				            }
						}
						
						if(gotGoodCoords)
						{
							List<SpeedTuneResult> newSpeedTuneResults = new ArrayList<SpeedTuneResult>();
							
							FCCDB[] list = fccDB.GetEntriesAroundLocation(lat, lon);	
							if(list != null)
							{
								int listSize;
								
								// Only the first 15 entries the query returns are kept; for
								// example 40 entries give 15 results and 6 give 6.
								if(list.length < 15)
									listSize = list.length;
								else
									listSize = 15;
									
								for(int i = 0; i < listSize; i++)
								{
									SpeedTuneResult result = new SpeedTuneResult(list[i].frequency, list[i].rating);
									newSpeedTuneResults.add(result);
								}
							}
							// Assigned whenever coordinates were found, so a null query result
							// turns the stored results into an empty list.
							speedTuneResults = newSpeedTuneResults;
						}
						fccDB.close();
					}
					// Cleared last, so a new rebuild can start only after this one has stored its
					// results and closed the database.
					prog = null;
				}
			};
			prog.setName("RebuildSTThread");
			prog.start();
		}
	}



	public void rebuildSpeedTuneListWithProgress(Context context)
	{
		// dContext hosts the progress dialog, while the databases still open with the mContext set
		// through setContext.
		final Context dContext = context;
		if(prog == null)
		{
			prog = new Thread(){
				@Override
				public void run(){
					
					double lat = 0;
					double lon = 0;
					boolean gotGoodCoords = false;
					
					FCCDBHelper fccDB = new FCCDBHelper(mContext);
					if(!fccDB.OpenDatabase()){
						Log.e("SpeedTuneDialog", "ERROR fcc code opening database");
					}
					else
					{		
						// Get coords from internal GPS
						if(TuneLinkAuto.LocSrv.status == LocationServices.LOC_SERVICE_OK)
						{
							lat = TuneLinkAuto.LocSrv.lastLat;
							lon = TuneLinkAuto.LocSrv.lastLong;
							gotGoodCoords = true;
						}
						else
						{
				            // Check to see if we have zip code set up
				            SharedPreferences prefs =
				            		 PreferenceManager.getDefaultSharedPreferences(mContext);
				        	String zipStr = prefs.getString("zipCodePref", null);
				            
				            if(zipStr != null)
				            {
				            	if(zipStr.length() > 0)
				            	{

				            		// Look up coordinates 
		    			    		ZipDBHelper zipDB = new ZipDBHelper(mContext);
		    						if(!zipDB.OpenDatabase()){
		    							Log.e("SpeedTuneDialog", "ERROR zip code opening database");
		    						}
		    						else
		    						{
		    							Scanner zipScanner = new Scanner(zipStr);
		    							// Same parsing as in rebuildSpeedTuneList: "02134" reaches
		    							// GetLocationFromZip as 2134, and text that is not an
		    							// integer gives no location.
		    							ZipDB loc = zipScanner.hasNextInt() ? zipDB.GetLocationFromZip(zipScanner.nextInt()) : null;
		    							if(loc != null)
		    							{
		    								lat = loc.lat;
		    								lon = loc.lon;
		    								gotGoodCoords = true;
		        						}
		    						}
		    						zipDB.close();
				            	}
				            }
						}
						
						if(gotGoodCoords)
						{
							List<SpeedTuneResult> newSpeedTuneResults = new ArrayList<SpeedTuneResult>();
							
							// The dialog is created on this extra thread, which gets its own
							// Looper so the dialog can be shown and later dismissed while the
							// rebuild thread keeps querying.
							Thread spinnerThread = new Thread(){
								@Override
								public void run(){
									Looper.prepare();

				                    busyDialog = new ProgressDialog(dContext);
				                    busyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				                    busyDialog.setMessage("Finding stations..");
				                    busyDialog.show();
				                    busyLooper = Looper.myLooper();
									Looper.loop();
								}
							};
							spinnerThread.setName("STProgressThread");
							spinnerThread.start();
							
							
							FCCDB[] list = fccDB.GetEntriesAroundLocation(lat, lon);	
							if(list != null)
							{
								int listSize;
								
								if(list.length < 15)
									listSize = list.length;
								else
									listSize = 15;
									
								for(int i = 0; i < listSize; i++)
								{
									SpeedTuneResult result = new SpeedTuneResult(list[i].frequency, list[i].rating);
									newSpeedTuneResults.add(result);
								}
							}
							speedTuneResults = newSpeedTuneResults;
							// busyDialog and busyLooper are set by the spinner thread, so this
							// waits until that thread has set them.
							while(busyLooper == null)
								SystemClock.sleep(10);
							busyDialog.dismiss();
							// queued behind the dismiss, so the dismiss is handled first
							new Handler(busyLooper).post(new Runnable() {
								public void run() { Looper.myLooper().quit(); }
							});
							// Reset so the wait loop in a later run blocks until that run's
							// spinner thread has published its own Looper.
							busyLooper = null;
						}
						fccDB.close();
					}
					prog = null;
				}
			};
			prog.setName("RebuildSTPThread");
			prog.start();
		}
	}
	
	public List<SpeedTuneResult> getSpeedTuneResults()
	{
		// Returns the stored list itself, so clearResults empties it for every caller holding it.
		return speedTuneResults;
	}
	
	public boolean haveResults()
	{
		// False before any rebuild has found coordinates and after one that found no stations.
		return !speedTuneResults.isEmpty();
	}
	
	public void clearResults() {
		speedTuneResults.clear();
		
	}
}

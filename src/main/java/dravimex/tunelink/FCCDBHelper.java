package dravimex.tunelink;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;

import dravimex.DBHelper;

public class FCCDBHelper extends DBHelper {

	/**
	 * Lower summed power earns more stars: below 0.025 is four stars, below 0.05 three, below 1.0
	 * two, anything else one.
	 */
	public final static float FOUR_STAR_MAX = 0.025f;
	public final static float THREE_STAR_MAX = 0.05f;
	public final static float TWO_STAR_MAX = 1.0f;
	
	public FCCDBHelper(Context context) {
		super(context, "fcc_db.db", "/data/data/dravimex.tunelink/databases/", "database/fcc", "SELECT freq,lat,long,erp,haat,agl FROM Stations");
	}
	
	public FCCDB[] GetEntriesAroundLocation(double lat, double lon) {
		FCCDB[] dbResult = null;
		
		// determine distance we'll use for pseudo-square search area
		double distAvg = 1 / Math.cos(3.14159265 * lat / 180.0);
		
		if(theDB != null) {
			if(theDB.isOpen()) {
				// Box of plus or minus 1 degree of latitude and plus or minus distAvg of longitude
				// around the location.
				String queryStr = "SELECT * FROM stations WHERE lat >= " + lat + " - 1" +
						" AND lat <= " + lat + " + 1" +
						" AND long >= " + lon + " - " + distAvg +
						" AND long <= " + lon + " + " + distAvg +
						" ORDER BY freq ASC";
				
				Cursor cur = theDB.rawQuery(queryStr, null);
				
				// An empty result returns null, not a list of zero-power bands.
				if(cur.getCount() > 0) {
					// Default the list full of zero strengths
					ArrayList<FCCDB> resultList = new ArrayList<FCCDB>();
					// One zero-power record per channel, so every band appears even with no
					// station on it.
					float freqStart = AccessoryTuneLink.minFreq;
					do {
						FCCDB defaultRec = new FCCDB();
						defaultRec.PowerCalculation = 0f;
						defaultRec.erp = 0;
						defaultRec.frequency = freqStart;
						defaultRec.freqString = String.format("%.01f", defaultRec.frequency / 10.0);
						resultList.add(defaultRec);
						freqStart = freqStart + (float) AccessoryTuneLink.stepSize;
					} while(freqStart <= AccessoryTuneLink.maxFreq);
					
					for(int i=0; i < cur.getCount(); i++) {
						FCCDB dbRec = new FCCDB();
						
						cur.moveToNext();
						dbRec.frequency = cur.getDouble(0);
						dbRec.freqString = String.format("%.01f", dbRec.frequency / 10.0);
						dbRec.lat = cur.getDouble(1);
						dbRec.lon = cur.getDouble(2);
						dbRec.erp = cur.getDouble(3);
						dbRec.haat = cur.getDouble(4);
						dbRec.agl = cur.getDouble(5);
						
						dbRec.DistanceFromCurrentLocation = GetDistanceBetweenPoints(lat, lon, dbRec);
						// Power falls with the square of distance in miles; a station at distance
						// 0 makes this infinite.
						dbRec.PowerCalculation = (float) ((50 * dbRec.erp) / (dbRec.DistanceFromCurrentLocation * dbRec.DistanceFromCurrentLocation));
						if(dbRec.PowerCalculation > 0) {
							// scale the power logarithmically
							dbRec.PowerCalculation = (float) (10 * Math.log(dbRec.PowerCalculation + 1));
						}
						resultList.add(dbRec);
					}
					
					// Now, sort by lower frequency to higher frequency
					FCCDB.SortField = FCCDB.SORT_BY_FREQ;
					Collections.sort(resultList);
					
					dbResult = GetBestStationResults(resultList);
				}
				
				cur.close();
			}
		}
		
		return dbResult;
	}

	public float GetDistanceBetweenPoints(double q_lat, double q_lon, FCCDB loc) {
		float [] result = new float[1];
		Location.distanceBetween(q_lat, q_lon, loc.lat, loc.lon, result);
		// Convert to miles and return
		return result[0] / 1609.344f;
	}
	
	public FCCDB[] GetBestStationResults(ArrayList<FCCDB> resultList) {
		// At this point we should have a list of stations around the current location
		// Next step: sum up multiple stations for each freq
		ArrayList<FCCDB> sortableList = new ArrayList<FCCDB>();

		// Matching uses exact equality between the float step values and the stored frequencies,
		// so both must land on the same values.
		float freq = AccessoryTuneLink.minFreq;
		int pos = 0;
		
		do {
			float sum = 0f;
			for(int j=0; j < resultList.size(); j++) {
				FCCDB rec = resultList.get(j);
				if(freq == rec.frequency) {
					sum = sum + rec.PowerCalculation;
				}
				else if(rec.frequency > freq) {
					// Relies on resultList being sorted by frequency, so later records cannot
					// match.
					break;
				}
			}
			FCCDB summedRec = new FCCDB();
			summedRec.frequency = freq;
			summedRec.freqString = String.format("%.01f", freq / 10.0f);
			summedRec.PowerCalculation = sum;
			sortableList.add(pos++, summedRec);
			freq = freq + (float) AccessoryTuneLink.stepSize;
		} while(freq <= AccessoryTuneLink.maxFreq);
		
		ArrayList<FCCDB> originalPowerList = new ArrayList<FCCDB>();
		for(int i=0; i < sortableList.size(); i++) {
			FCCDB src = sortableList.get(i);
			FCCDB dst = new FCCDB();
			dst.frequency = src.frequency;
			dst.PowerCalculation = src.PowerCalculation;
			originalPowerList.add(dst);
		}

		// At this point, you have a list of the stations in freq order and strength totals
		// Now adjust the strength totals by adding 20% of the power of each adjacent freq
		for(int i=0; i < sortableList.size(); i++) {
			FCCDB currentStation = sortableList.remove(i);

			// as we grab these here, we're grabbing the ORIGINAL power values so adjustments to powers don't
			// interfere with adjacent station power values
			FCCDB prevStation = null;
			FCCDB nextStation = null;
			if(i > 0) {
				prevStation = originalPowerList.get(i-1);
			}
			if(i < originalPowerList.size() - 1) {
				nextStation = originalPowerList.get(i+1);
			}

			
			double currentPowerTotal = currentStation.PowerCalculation;
			double prevNextTotal = 0;
			if(prevStation != null) {
				prevNextTotal = prevStation.PowerCalculation * 0.2;
			}
			
			if(nextStation != null) {
				prevNextTotal = prevNextTotal + (nextStation.PowerCalculation * 0.2);
			}
			
			float newPowerTotal = (float) (currentPowerTotal + prevNextTotal);
			currentStation.PowerCalculation = newPowerTotal;
			sortableList.add(i, currentStation);
		}
		

		// Now, the list contains bands and their accumulated totals
		// Next step: sort the list by increasing power and calculate stars
		FCCDB.SortField = FCCDB.SORT_BY_POWER;
		Collections.sort(sortableList);
		
		// Now, go calculate 1-4 stars
		for(int i=0; i < sortableList.size(); i++) {
			// Remove and re-insert at the same index keeps the order while the rating is set.
			FCCDB station = sortableList.remove(i);
			if(station.PowerCalculation < FOUR_STAR_MAX) {
				station.rating = 4;
			}
			else if(station.PowerCalculation < THREE_STAR_MAX) {
				station.rating = 3;
			}
			else if(station.PowerCalculation < TWO_STAR_MAX) {
				station.rating = 2;
			}
			else {
				station.rating = 1;
			}
			sortableList.add(i, station);
		}
		
		return sortableList.toArray(new FCCDB[sortableList.size()]);
	}
}

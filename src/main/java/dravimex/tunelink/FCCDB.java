/*
 * Holds one station or frequency slot with its position, power figures and rating. compareTo
 * orders entries by the static SortField, which all instances share, so callers set it before
 * sorting.
 */
package dravimex.tunelink;

public class FCCDB implements Comparable<FCCDB> {
	static public final int SORT_BY_POWER = 0;
	static public final int SORT_BY_FREQ = 1;
	static public int SortField = 0;
	
	public double frequency;
	public double lat;
	public double lon;
	public double erp;
	public double haat;
	public double agl;
	public float DistanceFromCurrentLocation;
	public float PowerCalculation;
	public String freqString;
	public int rating;
	
	public int compareTo(FCCDB another) {
		float rc;
		if(SortField == SORT_BY_POWER) {
			rc = this.PowerCalculation - another.PowerCalculation;
		}
		else {
			rc = (float) (this.frequency - another.frequency);
		}
		
		// Only the sign of the difference is returned, so float differences smaller than one still
		// order correctly.
		if(rc < 0) {
			return -1;
		}
		else if(rc > 0) {
			return 1;
		}
		else {
			return 0;
		}		
	}
}

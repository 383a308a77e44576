/*
 * Plain record for one row of the zips table.
 */
package dravimex.tunelink;

public class ZipDB {
	public int zip;
	public String city;
	public String state;
	public double lat;
	public double lon;
}

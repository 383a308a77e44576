/*
 * Keeps favorite frequencies in memory and mirrors them to the default shared preference
 * "favChansPref" as comma-separated text with one decimal place. Stored text is ten times smaller
 * than the in-memory value: "98.1,101.5" loads as 981 and 1015. getFavorites must run before
 * addFavorite or removeFavorite, because it sets prefs and editor. Each change rewrites the whole
 * string and calls AccessoryTuneLink.accCallback.OnShowFavOverlay, with 1 for an add and 2 for a
 * removal.
 */
package dravimex.tunelink;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FavoritesBuilder {
	
	List<FavoriteResult> favoritesResults = new ArrayList<FavoriteResult>();
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context mContext;
	
	public void setContext(Context c) {
		mContext = c;
	}
	
	public class FavoriteResult {
		public double freq;
		
		public FavoriteResult(double frequency) {
			freq = frequency;			
		}
	}
	
	public List<FavoriteResult> getFavorites() {

		// The in-memory list is rebuilt from the stored text on each call, so it always matches
		// the preference after this runs.
		favoritesResults.clear();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = prefs.edit();
		// The "-1" default marks that nothing has been stored yet, and the method then returns an
		// empty list.
		String favChannels = prefs.getString("favChansPref", "-1");
				
		if(!favChannels.equals("-1")) {
			String [] favsStringArray;
			if(favChannels.contains(",")) {
				favsStringArray = favChannels.split(",");		
			}
			else {
				favsStringArray = new String[1];
				favsStringArray[0] = favChannels;
			}
			double dlValue = 0;
			for(int i = 0; i < favsStringArray.length; i++) {
				try {
					dlValue = Double.valueOf(favsStringArray[i]);
				} catch(NumberFormatException e) {
					// An unparseable entry is skipped and the remaining entries are still loaded.
					continue;
				}
				
				dlValue = dlValue * 10.0d;
				FavoriteResult newFav = new FavoriteResult(dlValue);
				favoritesResults.add(newFav);
			}
			
		}
		
		return favoritesResults;
	}

	public void removeFavorite(double frequency) {
		if(favoritesResults.size() == 0) {
			return;
		}
		else if(favoritesResults.size() == 1) {
			favoritesResults.clear();
			editor.remove("favChansPref");
			editor.commit();
			
			AccessoryTuneLink.accCallback.OnShowFavOverlay(2, frequency);
			return;
		}
		
		// Find the freq in the array and remove it
		int i = 0;
		for(i = 0; i < favoritesResults.size(); i++) {
			// Matching uses exact double equality. If nothing matches, the list is unchanged, but
			// the string is still rewritten and the overlay is still shown.
			if(favoritesResults.get(i).freq == frequency) {
				favoritesResults.remove(i);
				break;
			}			
		}
		
		// Now, rebuild the string for the SharedPref
		String favChannelsString = "";
		for(i = 0; i < favoritesResults.size(); i++) {
			if(i != (favoritesResults.size() - 1)) {
				// Locale.US keeps "." as the decimal mark, so the comma separator stays
				// unambiguous and Double.valueOf can read the text back; 1015.0 becomes "101.5".
				favChannelsString = favChannelsString.concat(String.format(Locale.US, "%.01f", favoritesResults.get(i).freq / 10)).concat(",");
			}
			else {
				favChannelsString = favChannelsString.concat(String.format(Locale.US, "%.01f", favoritesResults.get(i).freq / 10));
			}								
		}
		editor.putString("favChansPref", favChannelsString);
		editor.commit();
		
		AccessoryTuneLink.accCallback.OnShowFavOverlay(2, frequency);
	}
	
	public void addFavorite(double frequency) {
		// Duplicates are not checked here; isFavorite is the way to test membership first.
		FavoriteResult newFav = new FavoriteResult(frequency);
		favoritesResults.add(newFav);
		String favChannelsString = "";
		for(int i = 0; i < favoritesResults.size(); i++) {
			if(i != (favoritesResults.size() - 1)) {
				favChannelsString = favChannelsString.concat(String.format(Locale.US, "%.01f", favoritesResults.get(i).freq / 10)).concat(",");
			}
			else {
				favChannelsString = favChannelsString.concat(String.format(Locale.US, "%.01f", favoritesResults.get(i).freq / 10));
			}								
		}
		editor.putString("favChansPref", favChannelsString);
		editor.commit();
		
		AccessoryTuneLink.accCallback.OnShowFavOverlay(1, frequency);
	}
	
	/**
	 * A linear scan with exact double equality, over the list as last loaded or changed.
	 */
	public boolean isFavorite(double frequency) {
		boolean isFav = false;
		
		for(int i = 0; i < favoritesResults.size(); i++) {
			if(favoritesResults.get(i).freq == frequency) {
				isFav = true;
				break;
			}			
		}
		
		return isFav;
	}
}

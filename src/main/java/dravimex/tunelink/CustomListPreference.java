package dravimex.tunelink;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The share-mode list of the settings: a pick is sent to the dongle as its share mode.
 */
public class CustomListPreference extends ListPreference {
	public CustomListPreference thePref;

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if(positiveResult) {
			// Byte.valueOf throws NumberFormatException unless every entry value of the list is a
			// whole number from -128 to 127.
			AccessoryTuneLink.ShareMode = Byte.valueOf(getValue());
			AccessoryTuneLink.SendSetSettingsExt();
			setSummary(getEntry() + "\nClick to change");
		}
	}
}

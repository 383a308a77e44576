package dravimex.tunelink;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DecimalFormat;

import dravimex.IAccessory;
import dravimex.LocationServices;

/** This is the main settings screen for the TuneLink app */
public class SettingsActivity extends PreferenceActivity implements
		IAccessory{

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context mContext;
	AlertDialog.Builder alt_bld;
	PreferenceManager pm;
	BroadcastReceiver screenReceiver;
	IntentFilter screenFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this; //lets us easily access this context in inner classes
		// The receiver listens for both screen-on and screen-off. It is registered in onResume and
		// unregistered in onStop, so it is only created once here.
		screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		
		pm = getPreferenceManager(); //used for doing manual modifications to the SharedPreferences

		// keep an editor so the preference values can be written manually
		this.prefs = pm.getSharedPreferences();
        this.editor = prefs.edit();
		
		addPreferencesFromResource(R.xml.preferences);
		
		setOnPreferenceClickListeners(); //set all of the preferences that require direct click-through behavior (ie: launch a browser/email, restore to default)
		setOnPreferenceChangeListeners(); //set all of the value preferences
	
		// This builder is built once and reused. Every FM region change calls create() on it
		// again, so each change shows a fresh copy of the same warning.
		alt_bld = new AlertDialog.Builder(this);
	    alt_bld.setMessage(getText(R.string.FMWarning)).setCancelable(false)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                }
	        });
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// This must stay paired with decrementActivityCount in onStop, or the shared count drifts.
		AccessoryTuneLink.incrementActivityCount(); //increment the activity count in the main bluetooth object
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		//set this activity as the callback when the accessory status is updated
		AccessoryTuneLink.accCallback = this;
		
		//keep track of the most recent activity
		AccessoryTuneLink.ParentActivity = this;
		
		// Every registerReceiver call here has to be matched by the unregisterReceiver in onStop.
		registerReceiver(screenReceiver, screenFilter );
		
		//create the location services
		if(TuneLinkAuto.LocSrv == null){
			TuneLinkAuto.LocSrv = new LocationServices();
			// Location services need a LocationManager before RefreshPreferences reads status and
			// lastLat/lastLong from them.
			TuneLinkAuto.LocSrv.init((LocationManager)getSystemService(Context.LOCATION_SERVICE));
		}

		//create the speed tune builder
		if(TuneLinkAuto.stBuilder == null){
			TuneLinkAuto.stBuilder = new SpeedTuneBuilder();
			TuneLinkAuto.stBuilder.setContext(getApplicationContext());
			// The speed tune list is built here once. After that it is only rebuilt when a valid
			// zip code is accepted.
			TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
		}

		//create the favorites builder
		if(TuneLinkAuto.fBuilder == null){
			TuneLinkAuto.fBuilder = new FavoritesBuilder();
			TuneLinkAuto.fBuilder.setContext(getApplicationContext());
		}
		
		//create the app list builder
		if(TuneLinkAuto.alBuilder == null){
			TuneLinkAuto.alBuilder = new AppListBuilder(getPackageManager());
			TuneLinkAuto.alBuilder.rebuildMediaPlayerList();
			TuneLinkAuto.alBuilder.rebuildAllAppsList();
		}
		// This runs after the helpers above exist, because RefreshPreferences reads
		// TuneLinkAuto.LocSrv.
		RefreshPreferences();
		
	}
	
	@Override
	public void onPause()
	{
		// Clearing both static references below stops status updates and share requests from
		// reaching an activity that is no longer in front.
		super.onPause();
		
		//clear the parent activity
		AccessoryTuneLink.ParentActivity = null;
		
		//clear the accessory callback
		AccessoryTuneLink.accCallback = null;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if(screenReceiver != null)
			unregisterReceiver(screenReceiver);
		
		// This mirrors incrementActivityCount in onStart.
		AccessoryTuneLink.decrementActivityCount(); //decrement the activity count in the main bluetooth object
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		//DO NOT CALL System.exit(0); !!!!!!!!!!!!!!!!!!!!!!!
	}
	
	/** Set all of the preferences that can be "clicked" on.  These preferences either put up an "Are you sure?" dialog,
	 * restore a setting to its default, or start other activities */
	public void setOnPreferenceClickListeners(){
		
		//Set up the media player restore to default
        Preference mediaPlayerPref = findPreference("mediaPlayer");
        // Nothing is removed until the user confirms with Yes. No only closes the dialog.
        mediaPlayerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
    
        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        		builder.setMessage("Are you sure?")
        			.setCancelable(false)
        			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        				
        				public void onClick(DialogInterface dialog, int id) {
        					// Removing the key makes the next read fall back to the default media
        					// player. The change is written through the activity-wide editor.
        					editor.remove("mediaPlayer");
        					editor.commit();
        				}
        			})	
        			.setNegativeButton("No", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        				}
        			});
        		AlertDialog alert = builder.create();
        		alert.show();
				// Returning true marks the click as handled.
				return true;
            }
        });
        
        //Set up the "Turn on Bluetooth settings"
        Preference bluetoothPref = findPreference("bluetoothPref");
        bluetoothPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
                return true;
            }
        });
        
        //Set up the "Turn on GPS settings"
        Preference locationPref = findPreference("locationPref");
        locationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                return true;
            }
        });
        
        //Set up the "Contact App Support"
        Preference emailPref = findPreference("emailPref");
        emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        		emailIntent.setType("plain/text");
        		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TuneLink Android Support");
        		
        		SharedPreferences dockPrefs;
        		SharedPreferences firmwarePrefs;
        		String FirmwareVersion;
        		// Two separate preference files are read, each holding the single key it is named
        		// after.
        		dockPrefs = getSharedPreferences("DockEverConnected", MODE_PRIVATE);
        		firmwarePrefs = getSharedPreferences("FirmwareVersion", MODE_PRIVATE);
        		// If the dock has never connected, the firmware line always says "N/A", even if a
        		// stale version string is stored.
        		if(!dockPrefs.getBoolean("DockEverConnected", false))
        			FirmwareVersion = "N/A";
        		else
        			FirmwareVersion = firmwarePrefs.getString("FirmwareVersion", "N/A");
        		
        		// The leading blank lines leave room for the user's own message above the device
        		// details.
        		String extraInfo = "\n\n\n\n\n\n";
        		extraInfo += "Phone: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
        		extraInfo += "Carrier: " + Build.BRAND + "\n";
        		extraInfo += "Android Version: " + Build.VERSION.RELEASE + "\n";
        		extraInfo += "App Version: " + mContext.getString(R.string.AppVersion) + "\n";
        		extraInfo += "Firmware Version: " + FirmwareVersion;
        		
        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraInfo);
        		// The chooser lets the user pick which mail app sends the message.
        		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                return true;
            }
        });
        
        //Set up the "Where to Buy"
        Preference wtbPref = findPreference("wtbPref");
        wtbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		Uri uri = Uri.parse("http://www.vendor.example/Company/Find_Retailers/find_retailers.html");
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(intent);
                return true;
            }
        });
        
        //"Launch Help"
        Preference helpPref = findPreference("helpPref");
        helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		Intent intent = new Intent(mContext,SetupActivity.class);
        		startActivity(intent);
                return true;
            }
        });
		
		//"Visit the company website" button
        Preference nptWebPref = findPreference("nptWebPref");
        nptWebPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		Uri uri = Uri.parse("http://www.vendor.example");
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(intent);
                return true;
            }
        });
		 
        //"Check us out on Facebook"
        Preference nptFBPref = findPreference("nptFBPref");
        nptFBPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		Uri uri = Uri.parse("http://www.facebook.com/VendorPage");
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(intent);
                return true;
            }
        });
        
        //"See us on YouTube"
        Preference nptYouTubePref = findPreference("nptYouTubePref");
        nptYouTubePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		Uri uri = Uri.parse("http://www.youtube.com/vendorchannel");
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(intent);
                return true;
            }
        });
        
        // The field is final so the anonymous listener below can refer to it.
        final CustomListPreference shareModePref = (CustomListPreference) findPreference("shareModePref");
        shareModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		shareModePref.thePref = shareModePref;
        		return true;
            }
        });
	}
	
	/** Sets the "Change value" behavior for all of the preferences which allow entry of a custom value into a field or dialog */
	public void setOnPreferenceChangeListeners(){
		
		// The field is final so the listener can update its summary directly.
		final Preference devNamePref = findPreference("devNamePref");
        devNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {

        		String name = (String) newValue;
        		// An empty name sends nothing to the device and leaves the summary as it was.
        		// Returning true below still stores the empty string.
        		if(name.length() != 0){
        			// The name is sent to the device as a char array. SendSetName then pushes it.
        			AccessoryTuneLink.SetTheDongleName(newValue.toString().toCharArray()); //set the dongle name
        			AccessoryTuneLink.SendSetName();
        		
        			///change the summary text directly since this return doesn't do it automatically
        			devNamePref.setSummary(name + "\n" + "Click to rename your device");
        		}
        		return true;
            }
        });
		
        Preference stereoPref = findPreference("stereoPref");
        stereoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {

        		// A checked box means stereo (0) and an unchecked box means mono (1).
        		// RefreshPreferences uses the same mapping when reading the value back.
        		if((Boolean)newValue)
        			AccessoryTuneLink.CurrentStereo = 0;
        		else
        			AccessoryTuneLink.CurrentStereo = 1;
        		AccessoryTuneLink.SetTransmitterControl();
        		return true;
            }
        });
        
        Preference fmVolPref = findPreference("fmVolPref");
        fmVolPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// The list values are the strings "0", "1" and "2". Byte.valueOf throws
        		// NumberFormatException for anything that is not numeric.
        		AccessoryTuneLink.CurrentVolumeLevel = Byte.valueOf((String) newValue);
        		AccessoryTuneLink.SetTransmitterControl();

        		//change the summary text directly since this return doesn't do it automatically
               		String fmVol = (String) newValue;
        		// A value outside "0".."2" is still sent to the device, but the summary keeps its
        		// old text.
        		if (fmVol.equals("0"))
        			preference.setSummary("Low\nClick to change the FM Volume");
        		else if (fmVol.equals("1"))
        			preference.setSummary("Med\nClick to change the FM Volume");
        		else if (fmVol.equals("2"))
        			preference.setSummary("High\nClick to change the FM Volume");
        		
        		return true;
            }
        });
        
        final Preference fmRegionPref = findPreference("fmRegionPref");
        fmRegionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// The warning is shown before the region command is sent. The user cannot cancel
        		// the change from this dialog.
        		AlertDialog alert = alt_bld.create();
        		alert.setTitle("FM Region");
        		alert.setIcon(R.drawable.icon);
        		alert.show();	
  		
        		// The values "0".."7" map to the regions listed below. The same mapping appears in
        		// RefreshPreferences.
        		AccessoryTuneLink.SetRegionSetting(Byte.valueOf((String) newValue)); //send the command to change region
        		
        		
        		//change the summary text directly since this return doesn't do it automatically
        		String regionValue = (String) newValue;
        		if (regionValue.equals("0"))
        			fmRegionPref.setSummary("North America\nClick to change your region");
        		else if (regionValue.equals("1"))
        			fmRegionPref.setSummary("South America\nClick to change your region");
        		else if (regionValue.equals("2"))
        			fmRegionPref.setSummary("Europe\nClick to change your region");
        		else if (regionValue.equals("3"))
        			fmRegionPref.setSummary("Africa\nClick to change your region");
        		else if (regionValue.equals("4"))
        			fmRegionPref.setSummary("South Pacific\nClick to change your region");
        		else if (regionValue.equals("5"))
        			fmRegionPref.setSummary("Asia\nClick to change your region");
        		else if (regionValue.equals("6"))
        			fmRegionPref.setSummary("Japan\nClick to change your region");
        		else if (regionValue.equals("7"))
        			fmRegionPref.setSummary("Middle East\nClick to change your region");
        		
        		return true;
            }
        });
        
        Preference autoConnectPref = findPreference("autoConnectPref");
        autoConnectPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
               	// The checkbox state is turned into a byte: true becomes 1 and false becomes 0.
               	// RefreshPreferences treats only 1 as on.
               	AccessoryTuneLink.AutoConnect = (byte)((((Boolean) newValue).booleanValue())?1:0);
               	AccessoryTuneLink.SendSetSettingsExt();
        		return true;
            }
        });
        
        Preference autoPlayPref = findPreference("autoPlayPref");
        autoPlayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
               	AccessoryTuneLink.AutoPlay = (byte)((((Boolean) newValue).booleanValue())?1:0);
               	AccessoryTuneLink.SendSetSettingsExt();
        		return true;
            }
        });
        
        Preference smartChargePref = findPreference("smartChargePref");
        smartChargePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// The value "0" means non-Android charging. Any other value is shown as Android.
        		AccessoryTuneLink.SetChargeMode(Byte.valueOf((String) newValue)); //send the command to change it on the dongle
               	
               	//change the summary text directly since this return doesn't do it automatically
        		Preference smartChargePref = findPreference("smartChargePref");
        		if(((String) newValue).equals("0"))
        			smartChargePref.setSummary("Non-Android\nClick to change");
        		else
        			smartChargePref.setSummary("Android\nClick to change");
        		return true;
            }
        });
        
        final Preference zipCodePref = findPreference("zipCodePref");
        zipCodePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {

        		// Returning false rejects the edit, so the previously stored zip stays in place.
        		boolean r = false;
        		String input = newValue.toString();
        		// A blank entry is accepted without a lookup. It clears the zip, and
        		// RefreshPreferences then shows the "enter a zip" prompt.
        		if(input.length() == 0) //the blank entry 
        			r = true;
        		else{
        			int zip = -1;
        			try {
        				// Text that is not a number leaves zip at -1, which is then passed to the
        				// lookup.
        				zip = Integer.parseInt(input);
        			} catch (NumberFormatException e) {
        				//zip stays -1
        			}

        			//look up this zip in the DB
        			ZipDBHelper zipDB = new ZipDBHelper(mContext);
        			// If the database cannot be opened, the entry is rejected with only a log line
        			// and no dialog.
        			if(zipDB.OpenDatabase() == false)
        				Log.e("SpeedTuneDialog","ERROR zip code opening database");
        			else{
        				if(zipDB.isValidZip(zip)){
        					// save the zip first so the rebuild reads it
        					editor.putString("zipCodePref", input);
        					editor.commit();
        					//rebuild the speed tune lists
        					TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
        					r = true;
        				}
        				else{
        					//not a valid zip code...show error dialog
        					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        					builder.setMessage(input + " is not a valid zip code.")
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {									
											dialog.dismiss();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();	
									r = false;
        				}
        					
        				//clean up
        				zipDB.close();
        			}
        			
        			if(r) //update the summary text since it won't change automatically 
        			{
        				Preference zipCodePref = findPreference("zipCodePref");
        				zipCodePref.setSummary(input + "\n" + "Click to change");
        			}
        		}
        		
        		return r;
            }
        });
	}
	
	/** Called when the accessory status is updated; refreshes the UI */
	public void AccessoryStatusWasUpdated(){
		// Status callbacks can come from a thread other than the UI thread, and preference views
		// may only be changed on the UI thread.
		this.runOnUiThread(new Runnable() {		 
			public void run()
			{
				//make the changes on the UI thread
				RefreshPreferences();
			}
		 
		});
		
	}
	
	/** This method re-populates all of the preferences values and enables/disables them based on the state of the connection to the dongle */
	public void RefreshPreferences(){
		// Get each preference so we can modify them later
		Preference isConnectedPref = findPreference("isConnectedPref");
		Preference mfgNamePref = findPreference("mfgNamePref");
		Preference mfgProdNamePref = findPreference("mfgProdNamePref");
		Preference devSoftVerPref = findPreference("devSoftVerPref");
		Preference devHardVerPref = findPreference("devHardVerPref");
		Preference serialNumPref = findPreference("serialNumPref");
		ConnectPreference ConnectPref = (ConnectPreference) findPreference("customPref");
		// The custom connect preference is given the list view so it can redraw itself from the
		// current connection state.
		ConnectPref.onCreateView(getListView()); 
		CheckBoxPreference stereoPref = (CheckBoxPreference) findPreference("stereoPref");
		ListPreference fmVolPref = (ListPreference) findPreference("fmVolPref");
		ListPreference fmRegionPref = (ListPreference)findPreference("fmRegionPref");
		EditTextPreference devNamePref = (EditTextPreference)findPreference("devNamePref");
		CustomListPreference shareModePref = (CustomListPreference)findPreference("shareModePref");
		CheckBoxPreference autoConnectPref = (CheckBoxPreference) findPreference("autoConnectPref");
		CheckBoxPreference autoPlayPref = (CheckBoxPreference) findPreference("autoPlayPref");
		ListPreference smartChargePref = (ListPreference)findPreference("smartChargePref");
		Preference currentLocPref = findPreference("currentLocPref");
		final EditTextPreference zipCodePref = (EditTextPreference)findPreference("zipCodePref");
		
		
		// Each value read from the device is written both to the editor and to its widget. The
		// editor holds all of these writes and commits them once at the end of this branch.
		if(AccessoryTuneLink.IsDeviceConnected()){
			//Enable all of the preferences since we are connected
			isConnectedPref.setEnabled(true);
			ConnectPref.setEnabled(true);
			stereoPref.setEnabled(true);
			fmVolPref.setEnabled(true);
			fmRegionPref.setEnabled(true);
			devNamePref.setEnabled(true);
			shareModePref.setEnabled(true);
			autoConnectPref.setEnabled(true);
			autoPlayPref.setEnabled(true);
			smartChargePref.setEnabled(true);
			
			//TuneLink IS connected
			isConnectedPref.setSummary("TuneLink is connected: click for info");

			//-Device Info
			mfgNamePref.setSummary(AccessoryTuneLink.GetManufacturer());
			mfgProdNamePref.setSummary(AccessoryTuneLink.GetAccessoryname());
			devSoftVerPref.setSummary(AccessoryTuneLink.GetSoftwareVersion());
			devHardVerPref.setSummary(AccessoryTuneLink.GetHardwareVersion());
			// Appending "" turns the serial number into a String for setSummary.
			serialNumPref.setSummary(AccessoryTuneLink.GetSerialNumber() + "");
						
			//-Transmitter
			
			//--Stereo/Mono
			if(AccessoryTuneLink.CurrentStereo == 0){ //stereo
				editor.putBoolean("stereoPref", true);
				stereoPref.setChecked(true);
			}
			else{ //mono
				editor.putBoolean("stereoPref", false);
				stereoPref.setChecked(false);
			}
			
			//--Volume
			editor.putString("fmVolPref", String.valueOf(AccessoryTuneLink.CurrentVolumeLevel));
			fmVolPref.setValue(String.valueOf(AccessoryTuneLink.CurrentVolumeLevel));
			
			if (AccessoryTuneLink.CurrentVolumeLevel == 0)
				fmVolPref.setSummary("Low\nClick to change the FM Volume");
			else if (AccessoryTuneLink.CurrentVolumeLevel == 1)
				fmVolPref.setSummary("Med\nClick to change the FM Volume");
			else if (AccessoryTuneLink.CurrentVolumeLevel == 2)
				fmVolPref.setSummary("High\nClick to change the FM Volume");
			
			//--BroadCast Region Setting
			editor.putString("fmRegionPref", String.valueOf(AccessoryTuneLink.GetRegionSetting()));
			fmRegionPref.setValue(String.valueOf(AccessoryTuneLink.GetRegionSetting()));
			
			if (AccessoryTuneLink.GetRegionSetting() == 0)
				fmRegionPref.setSummary("North America\nClick to change your region");
			else if (AccessoryTuneLink.GetRegionSetting() == 1)
				fmRegionPref.setSummary("South America\nClick to change your region");
			else if (AccessoryTuneLink.GetRegionSetting() == 2)
				fmRegionPref.setSummary("Europe\nClick to change your region");
			else if (AccessoryTuneLink.GetRegionSetting() == 3)
				fmRegionPref.setSummary("Africa\nClick to change your region");
			else if (AccessoryTuneLink.GetRegionSetting() == 4)
				fmRegionPref.setSummary("South Pacific\nClick to change your region");
			else if (AccessoryTuneLink.GetRegionSetting() == 5)
				fmRegionPref.setSummary("Asia\nClick to change your region");
			else if (AccessoryTuneLink.GetRegionSetting() == 6)
				fmRegionPref.setSummary("Japan\nClick to change your region");
			else if (AccessoryTuneLink.GetRegionSetting() == 7)
				fmRegionPref.setSummary("Middle East\nClick to change your region");
				
			//--Device Name
			editor.putString("devNamePref", String.valueOf(AccessoryTuneLink.GetDeviceName()));
			devNamePref.setText(AccessoryTuneLink.GetDeviceName());
			devNamePref.setSummary(String.valueOf(AccessoryTuneLink.GetDeviceName()) + "\n" + "Click to rename your device");
			
			//--Share Mode
			editor.putString("shareModePref", String.valueOf(AccessoryTuneLink.ShareMode));
			shareModePref.setValue(String.valueOf(AccessoryTuneLink.ShareMode));
			
			// Any ShareMode other than 0, 1 or 2 is shown as TuneLink Mode.
			if(AccessoryTuneLink.ShareMode == 0)
				shareModePref.setSummary("Off Mode\nClick to change");
			else if(AccessoryTuneLink.ShareMode == 1)
				shareModePref.setSummary("Free Mode\nClick to change");
			else if(AccessoryTuneLink.ShareMode == 2)
				shareModePref.setSummary("Ask Mode\nClick to change");
			else
				shareModePref.setSummary("TuneLink Mode\nClick to change");
			
			//-App Behavior
			if(Build.VERSION.SDK_INT <= 7){ //Auto-functions are NOT supported on sdk version 7 and below
				editor.putBoolean("autoConnectPref", false);
				autoConnectPref.setChecked(false);
				autoConnectPref.setEnabled(false);
				editor.putBoolean("autoPlayPref", false);
				autoPlayPref.setChecked(false);
				autoPlayPref.setEnabled(false);
			}
			else{
				//Auto-Connect
				boolean val;
				if(AccessoryTuneLink.AutoConnect == 1)
					val = true;
				else
					val = false;
				
				editor.putBoolean("autoConnectPref",val);
				autoConnectPref.setChecked(val);
				
				//Auto-Play
				if(AccessoryTuneLink.AutoPlay == 1)
					val = true;
				else
					val = false;
				
				editor.putBoolean("autoPlayPref",val);
				autoPlayPref.setChecked(val);
			}
			
			//--Smart Charging
			editor.putString("smartChargePref", AccessoryTuneLink.GetChargeMode() ? "1" : "0");
			// The smart charge list value is always "0" or "1", picked from the boolean returned
			// by the device.
			if(AccessoryTuneLink.GetChargeMode() == false){ //non-android
				smartChargePref.setSummary("Non-Android\nClick to change");
				smartChargePref.setValue("0");
			}
			else{
				smartChargePref.setSummary("Android\nClick to change");
				smartChargePref.setValue("1");
			}
					
			//- Speed Tune settings
			
			//setup currentLoc
			if(TuneLinkAuto.LocSrv.status == LocationServices.LOC_SERVICE_OK){
				double lat = TuneLinkAuto.LocSrv.lastLat;
    			double lon = TuneLinkAuto.LocSrv.lastLong;
    			// This format shows at most five decimal places and drops trailing zeros. For
    			// example, 42.123456 becomes "42.12346" and 42.1 stays "42.1".
    			DecimalFormat fiveD = new DecimalFormat("#.#####");
    			currentLocPref.setSummary(fiveD.format(lat) + "  ,  " + fiveD.format(lon));
			}
			else
    			currentLocPref.setSummary("No GPS coordinates available");
			
			//setup the zip code
			String zip = prefs.getString("zipCodePref", "-1");
			if(!zip.equals("-1") && zip.length() != 0)
				zipCodePref.setSummary(zip + "\n" + "Click to change");
			else
				zipCodePref.setSummary("Click to enter a zip code");
			
			// This single commit writes every editor change made above.
			editor.commit();
		}
		else{
			//TuneLink is NOT connected
			ConnectPref.setEnabled(false);
			isConnectedPref.setEnabled(false);
			isConnectedPref.setSummary("TuneLink NOT connected");
			devNamePref.setText("");
			devNamePref.setEnabled(false);//clear and disable the device name when we're not connected
			stereoPref.setEnabled(false);
			fmVolPref.setEnabled(false);
			fmRegionPref.setEnabled(false);
			shareModePref.setEnabled(false);
			autoConnectPref.setEnabled(false);
			autoPlayPref.setEnabled(false);
			smartChargePref.setEnabled(false);
			
			//don't clear the rest of the device info so the user can still see the info about the device they last connected
		}
	}
	
	/** This method puts up the "Share Request" dialog in response to a call from the Dongle notifiying us that somebody is trying to share */
	public void ShareRequestDialog(final byte [] BdAddr, final char [] Name)
	{
		//This should only be putting up a dialog if there isn't already one showing, if there is one already showing discard the request
		if(TuneLinkAuto.AskDialog == null || !TuneLinkAuto.AskDialog.isShowing())
		{
		
		String string = new String(Name);
		
		AlertDialog.Builder askBuilder = new AlertDialog.Builder(this);
		askBuilder.setMessage(string + " " + getText(R.string.ShareRequest)).setCancelable(false)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	 // Only Yes sends a response to the device. No just closes the dialog
		            	 // without answering the request.
		            	 AccessoryTuneLink.SendShareReqResponse(true,BdAddr);
		                 dialog.cancel();
		            }
		    })	
		    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		        }
		    });
		 // The dialog is kept in a static field so the showing check above works across
		 // activities.
		 TuneLinkAuto.AskDialog = askBuilder.create();
		 TuneLinkAuto.AskDialog.setTitle("Share Request");
		 TuneLinkAuto.AskDialog.setIcon(R.drawable.icon);
		 TuneLinkAuto.AskDialog.show();	
		}
	}

	/** This method shows the share request dialog on the UI thread */
	public void ShareAskRequest(final byte [] BdAddr, final char [] Name) {
		// Share requests come from the accessory callback, so the dialog has to be built on the UI
		// thread.
		this.runOnUiThread(new Runnable() {		 
			public void run()
			{
				//make the changes on the UI thread
				ShareRequestDialog(BdAddr,Name);
			}
		});
	}
	
	public void UpdateFMFreqScreen() {
		//SettingsAct isn't interested in this
	}
	
	public void OnShowFavOverlay(int overlayState, double freq) {
		//SettingsAct isn't interested in this
	}
	
	/**
	 * This receiver gets both screen-on and screen-off broadcasts but does nothing for either.
	 */
	public class ScreenReceiver extends BroadcastReceiver { 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
	        	
	        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { 

	        }
	    } 
	}
}

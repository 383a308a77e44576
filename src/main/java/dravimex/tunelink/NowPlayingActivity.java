/*
 * Shows the music screen and receives accessory events as the IAccessory registered in the static
 * AccessoryTuneLink.accCallback. onCreate sets a custom title bar when the window supports one;
 * onResume registers this instance and onDestroy clears the registration only if it still points
 * here. Most accessory callbacks do nothing; a share request arrives through ShareAskRequest,
 * moves to the UI thread and becomes a Yes/No dialog stored in the static TuneLinkAuto.AskDialog,
 * where Yes sends a positive reply with the device address. The options menu opens settings, FM or
 * a new music screen.
 */
package dravimex.tunelink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import dravimex.IAccessory;

public class NowPlayingActivity extends Activity implements IAccessory {
	boolean customTitleSupported; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView; the result decides whether customTitleBar installs the
        // title layout.
        customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.music);
        
        customTitleBar(this.getText(R.string.app_name).toString(),
				this.getText(R.string.beta).toString());    
       
        
    }
	
	public void onResume() {
		
		super.onResume();
		// Registering on each resume makes this screen the receiver again after another screen
		// took the slot.
		AccessoryTuneLink.accCallback = NowPlayingActivity.this;
		
	}
	
	@Override
	public void OnShowFavOverlay(int state, double freq) {
		// noop
	}
	
	public void onDestroy() {
		super.onDestroy();
		// The callback is cleared only when the activity is destroyed, not on pause, so a paused
		// instance keeps receiving events; another screen's registration is left in place.
		if (AccessoryTuneLink.accCallback == this)
			AccessoryTuneLink.accCallback = null;
	}


	public void customTitleBar(String titleLeft, String titleRight) {
	
	// Keeps the right title to at most 20 characters; a 25-character string keeps its first 20.
	if (titleRight.length() > 20)
		titleRight = titleRight.substring(0,20);
	
	if (customTitleSupported) {
		// The title layout is set only after the content view, and its TextViews can be found only
		// after this call.
		getWindow()
		.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		TextView titleTvLeft = (TextView) findViewById(R.id.titleTvLeft);
		TextView titleTvRight = (TextView) findViewById(R.id.titleTvRight);
		// Set Default title
		titleTvLeft.setText(titleLeft);
		titleTvLeft.setTextColor(Color.WHITE);
		titleTvRight.setText(titleRight);
		titleTvRight.setTextColor(Color.YELLOW);

	}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		 // Handled items report true; unknown ids fall back to the superclass result.
		 boolean result = true;
	    switch (item.getItemId()) {
	        case R.id.settings:
	            Intent myIntent = new Intent(NowPlayingActivity.this, SettingsActivity.class);
	            startActivity(myIntent); 
	        	break;
	        case R.id.fm_control:
	            myIntent = new Intent(NowPlayingActivity.this, FMActivity.class);
	            startActivity(myIntent);
	            break;
	        case R.id.music_control:
	            // Starts a fresh instance of this same activity.
	            myIntent = new Intent(NowPlayingActivity.this, NowPlayingActivity.class);
	            startActivity(myIntent);
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	        }
	        
	    
	    return result;
	}
	
	
	/**
	 * Builds and shows the dialog, so it must run on the UI thread; ShareAskRequest makes sure of
	 * that.
	 */
	public void ShareRequestDialog(final byte[] BdAddr, char[] Name) {
		
		// Ignore request if dialog is already showing
		if (TuneLinkAuto.AskDialog != null && TuneLinkAuto.AskDialog.isShowing()) return;
		
		String title = new String(Name);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled by back or an outside tap, so it closes only through Yes
		// or No.
		alt_bld.setMessage(title + " " + this.getText(R.string.ShareRequest)).setCancelable(
				false).setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Action for 'Yes' Button
								AccessoryTuneLink.SendShareReqResponse(true,BdAddr);
								dialog.cancel();
							}
						}).setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									// No just closes the dialog and sends no reply.
									public void onClick(DialogInterface dialog, int id) {
										// Action for 'No' Button
										dialog.cancel();
									}
								});
		// Stored in the shared static field so the isShowing check above also covers dialogs
		// opened by other screens.
		TuneLinkAuto.AskDialog = alt_bld.create();
		// Title for AlertDialog

		TuneLinkAuto.AskDialog.setTitle("Share Request");
		// Icon for AlertDialog
		TuneLinkAuto.AskDialog.setIcon(R.drawable.icon);
		TuneLinkAuto.AskDialog.show();
	}
		
	/**
	 * This screen ignores FM frequency and status updates.
	 */
	public void UpdateFMFreqScreen() {
	
	}
	
	public void AccessoryStatusWasUpdated() {
	
	}
	
	/**
	 * Posts to the UI thread because the dialog must be created there; the arguments are final so
	 * the Runnable can capture them.
	 */
	public void ShareAskRequest(final byte[] BdAddr, final char Name[]){
    	runOnUiThread(new Runnable() {
    	    public void run() {
    	    	ShareRequestDialog(BdAddr,Name);
    	    }
    	});
    	
    }
	
}

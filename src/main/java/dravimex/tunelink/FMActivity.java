/*
 * Shows and controls the tuning screen. It displays the shared frequency held in AccessoryTuneLink
 * and lets the knob, up/down buttons, favorites toggle, speed-tune dialog and options menu change
 * it or act on it. A knob release sends the new frequency to the accessory when connected;
 * otherwise it queues the frequency and runs a timed "not connected" sequence, and a later connect
 * callback delivers the queued value. The activity registers as AccessoryTuneLink's callback only
 * between onResume and onPause. Callbacks that may come from other threads are moved onto the UI
 * thread with runOnUiThread. Shared builders and location services live in static TuneLinkAuto
 * fields, and several timers restart or cancel one another.
 */
package dravimex.tunelink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import dravimex.IAccessory;
import dravimex.LocationServices;

public class FMActivity extends Activity implements IAccessory, KnobInterface, MediaPlayerListDialog.MediaPlayerDialogInterface{
	Animation anim;
	float rotate = 0.0f;
	
	SpeedTuneBuilder stBuilder;
	FavoritesBuilder fBuilder;
	List<ResolveInfo> playerList, allAppsList;
	MediaPlayerListDialog mediaPlayerListDialog;
	SpeedTuneDialog speedTuneDialog;
	CountDownTimer notConnectedTimer, accessoryWarnTimer;
	ProgressDialog busyDialog;
	/**
	 * Written on the helper thread that shows busyDialog and read on the UI thread, hence
	 * volatile. It stays null until that thread has shown the dialog, which is what the wait loops
	 * below poll for.
	 */
	volatile Looper busyLooper;
	AlertDialog notConnectedAlert;
	RelativeLayout FMActivityGroup;
	/**
	 * Static, so it outlives one instance; onResume resets it, so the not-connected sequence
	 * starts at most once per resume.
	 */
	static boolean notConnectedWasDisplayed;
	CountDownTimer knobBlockTimer;
	int SkipChangeCount = 0;
	/**
	 * queuedFreq of -1 means nothing is waiting to be sent. touchDownFreq holds the frequency at
	 * the start of a knob touch, so a release only sends when the value actually changed.
	 */
	int queuedFreq = -1, touchDownFreq;
	
	AnimationSet favOverlayAnimationSet;
	Animation favOverlayAnimation;
	LinearLayout favOverlayLayout;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.fm);

        FMActivityGroup = (RelativeLayout)findViewById(R.id.FMActivityGroup);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.LayoutKnobContainer);
        ImageView knobBackground = (ImageView)findViewById(R.id.KnobImageCenter);
        // The knob is created in code with the background image's layout params so it sits exactly
        // over KnobImageCenter. Setting knobCallback routes touch and turn events to
        // KnobTouchDown, KnobTurnedUp/Down and KnobReleased below.
        KnobView topKnob = new KnobView(getApplicationContext());
        topKnob.setImageDrawable(getResources().getDrawable(R.drawable.tuner_knurlded_ring));
        topKnob.setLayoutParams(knobBackground.getLayoutParams());
        topKnob.knobCallback = this;
        layout.addView(topKnob);
        
        // Starts the 60-second idle countdown that later covers the knob. The accessory warning
        // timer runs only while TuneLinkAuto.showAccessoryWarn is set, and that flag is cleared
        // once the warning has been shown.
        SetKnobBlockerTimer(true);
        if(TuneLinkAuto.showAccessoryWarn)
        	SetAccessoryWarnTimer(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with decrementActivityCount in onStop, so each started activity is counted once.
		AccessoryTuneLink.incrementActivityCount();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and clearing in onPause means accessory callbacks reach this activity
		// only while it is in the foreground.
		AccessoryTuneLink.accCallback = this;
		AccessoryTuneLink.ParentActivity = this;
		notConnectedWasDisplayed = false;
		// Each shared helper is created once and kept in a static TuneLinkAuto field. Later
		// resumes reuse it, so its lists are built only on first creation.
		if(TuneLinkAuto.LocSrv == null)
		{
	    	TuneLinkAuto.LocSrv = new LocationServices();
	    	TuneLinkAuto.LocSrv.init((LocationManager)getSystemService(Context.LOCATION_SERVICE));
		}
		
		if(TuneLinkAuto.stBuilder == null) {
	    	TuneLinkAuto.stBuilder = new SpeedTuneBuilder();
	    	TuneLinkAuto.stBuilder.setContext(getApplicationContext());
	    	TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
		}
		
		if(TuneLinkAuto.fBuilder == null) {
			TuneLinkAuto.fBuilder = new FavoritesBuilder();
			TuneLinkAuto.fBuilder.setContext(getApplicationContext());
		}
		
		if(TuneLinkAuto.alBuilder == null) {
			TuneLinkAuto.alBuilder = new AppListBuilder(getPackageManager());
			TuneLinkAuto.alBuilder.rebuildMediaPlayerList();
			TuneLinkAuto.alBuilder.rebuildAllAppsList();
		}
		
		stBuilder = TuneLinkAuto.stBuilder;
		fBuilder = TuneLinkAuto.fBuilder;
		

		// Location updates restart on every resume and stop in onPause.
		TuneLinkAuto.LocSrv.restartLocationServices();
		if(speedTuneDialog != null && speedTuneDialog.isShowing())
			speedTuneDialog.dismiss();
		// Any blocker left visible from the idle timer is hidden when the screen returns.
		RemoveKnobBlocker();
        UpdateScreen();
        UpdateFavoritesButton();
	}

	@Override
	public void onPause() {
		super.onPause();
		TuneLinkAuto.LocSrv.stopLocationServices();
		// HideNotConnected also sends any queued frequency and tears down the busy dialog and its
		// thread before the activity leaves the foreground.
		HideNotConnected();
		SetAccessoryWarnTimer(false);
		AccessoryTuneLink.ParentActivity = null;
		AccessoryTuneLink.accCallback = null;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AccessoryTuneLink.decrementActivityCount();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops onFinish from touching the views of a destroyed activity.
		if(knobBlockTimer != null)
			SetKnobBlockerTimer(false);
		if(accessoryWarnTimer != null)
			SetAccessoryWarnTimer(false);
	}
	
	 /**
	  * A state of 0 only removes any current banner. State 1 shows the green "added" banner and
	  * state 2 the red "removed" one. freq is in tenths, so 1011 is formatted as "101.1 is now a
	  * favorite".
	  */
	 public void showFavOverlay(int state, double freq) {

		 // The old banner is removed first, so quick repeated toggles replace the banner rather
		 // than stacking them.
		 if(favOverlayLayout != null) {
			 favOverlayLayout.setAnimation(null);
			 FMActivityGroup.removeView(favOverlayLayout);
			 favOverlayLayout = null;
		 }
		 
		 if(state != 0) {
			 // Timeline of the set: slide down from one own height above and fade in (0–200 ms and
			 // 0–400 ms), hold fully opaque from 400 to 2200 ms, then fade out and slide back up
			 // over 2200–2400 ms.
			 favOverlayAnimationSet = new AnimationSet(true);
			 favOverlayAnimation = new TranslateAnimation(       
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,       
		            TranslateAnimation.RELATIVE_TO_SELF, -1.0f,                                                        
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			 favOverlayAnimation.setDuration(200);
			 favOverlayAnimationSet.addAnimation(favOverlayAnimation);
			 
			 favOverlayAnimation = new AlphaAnimation(0.0f, 1.0f);
			 favOverlayAnimation.setDuration(400);
			 favOverlayAnimationSet.addAnimation(favOverlayAnimation);
			 
			 favOverlayAnimation = new AlphaAnimation(1.0f, 1.0f);
			 favOverlayAnimation.setDuration(1800);
			 favOverlayAnimation.setStartOffset(400);
			 favOverlayAnimationSet.addAnimation(favOverlayAnimation);
			 
			 favOverlayAnimation = new AlphaAnimation(1.0f, 0.0f);
			 favOverlayAnimation.setDuration(200);
			 favOverlayAnimation.setStartOffset(2200);
			 favOverlayAnimationSet.addAnimation(favOverlayAnimation);
			 
			 favOverlayAnimation = new TranslateAnimation(       
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,       
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,                                                        
		            TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			 favOverlayAnimation.setDuration(200);
			 favOverlayAnimation.setStartOffset(2200);
			 favOverlayAnimationSet.addAnimation(favOverlayAnimation);
			 
			 favOverlayAnimationSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					// Runs when the 2400 ms set ends and drops the banner. The null check covers a
					// banner that was already removed by a later call.
					if(favOverlayLayout != null) {
						FMActivityGroup.removeView(favOverlayLayout);
						favOverlayLayout = null;
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			 });
			 
			 String textTop = null, textBottom = null;
			 Drawable bg = null;
			 Drawable icon = null;
			 if(state == 1) {
				 textTop = String.format("%.01f", freq / 10.0) + " is now a favorite";
				 textBottom = "Tap the heart icon to remove";
				 bg = getResources().getDrawable(R.drawable.bg_notifier_green);
				 icon = getResources().getDrawable(R.drawable.ic_notifier_favorite_added);
			 }else if( state == 2) {
				 textTop = String.format("%.01f", freq / 10.0) + " is no longer a favorite";
				 textBottom = "Tap the heart icon to re-add";
				 bg = getResources().getDrawable(R.drawable.bg_notifier_red);
				 icon = getResources().getDrawable(R.drawable.ic_notifier_favorite_remove);
			 }
			 // Built in code as a horizontal row: the icon on the left, then a vertical column
			 // holding the two text lines, added to the root RelativeLayout.
			 favOverlayLayout = new LinearLayout(this);
			 favOverlayLayout.setPadding(0, 0, 0, 8);
			 favOverlayLayout.setOrientation(LinearLayout.HORIZONTAL);
			 LinearLayout.LayoutParams favOverlayLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 favOverlayLayout.setLayoutParams(favOverlayLayoutParams);
			 favOverlayLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			 favOverlayLayout.setBackgroundDrawable(bg);
			 
			 ImageView favOverlayImageView = new ImageView(this);
			 favOverlayImageView.setImageDrawable(icon);
			 LinearLayout.LayoutParams favOverlayLayoutImageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 favOverlayLayoutImageViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			 favOverlayLayoutImageViewParams.leftMargin = 5;
			 favOverlayLayoutImageViewParams.rightMargin = 10;
			 favOverlayImageView.setLayoutParams(favOverlayLayoutImageViewParams);
			 
			 LinearLayout favOverlayTextLayout = new LinearLayout(this);
			 favOverlayTextLayout.setPadding(0, 0, 0, 0);
			 favOverlayTextLayout.setOrientation(LinearLayout.VERTICAL);
			 LinearLayout.LayoutParams favOverlayTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 favOverlayTextLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			 favOverlayTextLayout.setLayoutParams(favOverlayTextLayoutParams);
			 
			 TextView favOverlayTextViewTop = new TextView(this);
			 favOverlayTextViewTop.setText(textTop);
			 favOverlayTextViewTop.setTextSize(18);
			 LinearLayout.LayoutParams favOverlayLayoutTextViewTopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 favOverlayLayoutTextViewTopParams.gravity = Gravity.CENTER_VERTICAL;
			 favOverlayTextViewTop.setLayoutParams(favOverlayLayoutTextViewTopParams);
			 favOverlayTextViewTop.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
			 favOverlayTextViewTop.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			 
			 
			 TextView favOverlayTextViewBottom = new TextView(this);
			 favOverlayTextViewBottom.setText(textBottom);
			 favOverlayTextViewBottom.setTextSize(15);
			 LinearLayout.LayoutParams favOverlayLayoutTextViewBottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 favOverlayLayoutTextViewBottomParams.gravity = Gravity.CENTER_VERTICAL;
			 favOverlayTextViewBottom.setLayoutParams(favOverlayLayoutTextViewBottomParams);
			 favOverlayTextViewBottom.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
			 
			 favOverlayTextLayout.addView(favOverlayTextViewTop);
			 favOverlayTextLayout.addView(favOverlayTextViewBottom);
			 favOverlayLayout.addView(favOverlayImageView);
			 favOverlayLayout.addView(favOverlayTextLayout);
			 FMActivityGroup.addView(favOverlayLayout);
			 favOverlayLayout.startAnimation(favOverlayAnimationSet);
		 	}
	}
	 /**
	  * Steps up with wrap-around. With, say, max 1079 and step 2, a value of 1079 becomes 1081,
	  * which is above max, so it jumps to minFreq. Only the display is updated; nothing is sent
	  * until the knob is released.
	  */
	 public void OnUp(View view) {
			AccessoryTuneLink.CurrentFrequency += AccessoryTuneLink.stepSize;

			if(AccessoryTuneLink.CurrentFrequency > AccessoryTuneLink.maxFreq)
			{
				AccessoryTuneLink.CurrentFrequency = AccessoryTuneLink.minFreq;
			}
			UpdateScreen();
	}
	 
	 /**
	  * Mirror of OnUp: going below minFreq wraps to maxFreq.
	  */
	 public void OnDown(View view){
			 AccessoryTuneLink.CurrentFrequency -= AccessoryTuneLink.stepSize;

			 if(AccessoryTuneLink.CurrentFrequency < AccessoryTuneLink.minFreq)
			 {
				 AccessoryTuneLink.CurrentFrequency = AccessoryTuneLink.maxFreq;
			 }
			UpdateScreen();
	}

	public void UpdateScreen() {
		TextView freqView = (TextView)findViewById(R.id.freq);
		freqView.setText(AccessoryTuneLink.GetFrequencyAsString());
	}
	
	/**
	 * Compares the current frequency with each favorite using exact double equality. It shows the
	 * minus icon on the first match and returns; with no match, or with an empty list, it shows
	 * the plus icon.
	 */
	public void UpdateFavoritesButton() {
		List<FavoritesBuilder.FavoriteResult> favChannels = fBuilder.getFavorites();
		double currentChannel = AccessoryTuneLink.CurrentFrequency;
		
		ImageButton favsButton = (ImageButton)findViewById(R.id.favorites);
		if(favsButton != null) {
			if(favChannels.isEmpty() != true)
			{
				for ( int i = 0; i < favChannels.size() ; i++)
				{
					if(currentChannel == favChannels.get(i).freq)
					{
						favsButton.setImageResource(R.drawable.favorites_minus_selector);
						return;
					}
				}
				favsButton.setImageResource(R.drawable.favorites_plus_selector);
			}
			else
			{
				favsButton.setImageResource(R.drawable.favorites_plus_selector);
			}
		}
	}
	
	/**
	 * The view's tag "1" marks the re-entry from the zip dialog's Cancel button, which opens the
	 * speed-tune dialog without asking for a zip code. Each call also restarts the knob idle
	 * timer.
	 */
	public void OnSpeedtune(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		SetKnobBlockerTimer(true);
		// "-1" is the default meaning no zip code has been stored.
		String zipCode = prefs.getString("zipCodePref", "-1");
		String CancelPressed = (String)v.getTag();
		if(CancelPressed == null)
			CancelPressed = "0";

		// Ask for a zip code only when neither the location nor a stored zip code is usable
		if(CancelPressed.equals("1") ||  TuneLinkAuto.LocSrv.status == LocationServices.LOC_SERVICE_OK || !(zipCode.equals("-1") || zipCode.equals(""))) {
                // Closing the dialog refreshes the frequency text and the favorites icon, since a
                // station may have been chosen inside it.
                speedTuneDialog = new SpeedTuneDialog(this);
                speedTuneDialog.ParentActivity = this;
                speedTuneDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                                UpdateScreen();
                                UpdateFavoritesButton();
                        }
                });
                speedTuneDialog.show();
		} else {
			// Old speed-tune results are cleared before asking for a location.
			stBuilder.clearResults();
			final Dialog dialog = new Dialog(this);
	        final Context dContext = dialog.getContext();
	        dialog.setContentView(R.layout.zip_code_dialog);
	        Button zipCodeOKButton = (Button) dialog.findViewById(R.id.zip_code_dialog_button_1);
	        Button zipCodeCancelButton = (Button) dialog.findViewById(R.id.zip_code_dialog_button_2);
	        final EditText zipCodeBox = (EditText) dialog.findViewById(R.id.zip_code_dialog_edit_text); 
	        dialog.setTitle("Zip Code");
	        
	        zipCodeOKButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String input = zipCodeBox.getText().toString();
			        // Input that is not a number leaves zip at -1, which then goes to isValidZip
			        // like any other value.
			        int zip = -1;
			        try {
			        	zip = Integer.parseInt(input); 
			        }catch( NumberFormatException e ) 
			        {              
			        }
			        ZipDBHelper zipDB = new ZipDBHelper(dContext);
		        	
		        	// If the database cannot be opened, the error is only logged and the dialog
		        	// stays open.
		        	if(zipDB.OpenDatabase() == false)
		        	{
		        		Log.e("SpeedTuneDialog", "ERROR zip code opening database");
		        	} else {
	        			if(zipDB.isValidZip(zip) == true)
			        	{
							// A valid zip code is stored and the list is rebuilt with progress.
							// The speed-tune dialog is not opened here; the next tap takes the
							// first branch because a zip code is now stored.
							editor.putString("zipCodePref", input);
							editor.commit();
							stBuilder.rebuildSpeedTuneListWithProgress(dContext);
							dialog.dismiss();
			        	} else {
			        			AlertDialog.Builder builder = new AlertDialog.Builder(dContext);
			        			builder.setMessage(input + " is not a valid zip code.")
			        			       .setCancelable(false)
			        			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        			           public void onClick(DialogInterface dialog, int id) {
			        			        	   dialog.dismiss();
			        			           }
			        			       });
			        			AlertDialog alert = builder.create();
			        			alert.show();
			        	}
			        	// Closed after both the valid and the invalid outcome.
			        	zipDB.close();
		        	}
				}
	        });
	        
	        zipCodeCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tagging the Cancel button with "1" and passing it back to OnSpeedtune makes
					// the condition true, so the speed-tune dialog opens without a zip code.
					v.setTag("1");
					dialog.dismiss();
					OnSpeedtune(v);
				}
			});
	 
	        dialog.show();
		}
	}
	
	/**
	 * Toggles the current frequency in the favorites list and restarts the idle timer, then
	 * refreshes the plus/minus icon.
	 */
	public void OnFavorites(View v) {
		double currentFreq = AccessoryTuneLink.CurrentFrequency;
		SetKnobBlockerTimer(true);
	
		if(fBuilder.isFavorite(currentFreq))
		{
			fBuilder.removeFavorite(currentFreq);
		}
		else
		{
			fBuilder.addFavorite(currentFreq);
		}
		UpdateFavoritesButton();
	}
	
	/**
	 * Tapping the blocker hides it again, so the knob can be used.
	 */
	public void OnKnobBlocker(View v) {
		v.setVisibility(View.INVISIBLE);
	}
	
	public void RemoveKnobBlocker() {
		findViewById(R.id.knobblockbiew).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Any running countdown is always cancelled first, so true restarts the full 60 s and false
	 * only cancels. When it expires, the blocker view covers the knob until tapped, until a
	 * resume, or until the options menu opens.
	 */
	public void SetKnobBlockerTimer(boolean start) {
		if(knobBlockTimer != null) {
			knobBlockTimer.cancel();
			knobBlockTimer = null;
		}
		
		if(start) {
			// The tick interval equals the duration, so onTick does nothing useful and only
			// onFinish matters.
			knobBlockTimer = new CountDownTimer(60000, 60000) {
		     	public void onTick(long millisUntilFinished) {
		     	}
		        public void onFinish() {
		        	findViewById(R.id.knobblockbiew).setVisibility(View.VISIBLE);
		        	if(knobBlockTimer != null) {
		        		knobBlockTimer.cancel();
		        		knobBlockTimer = null;
		        	}
		        }
		     	};
		     	knobBlockTimer.start();
		}
	}
	
	/**
	 * Three seconds after start, the warning image appears only if no accessory is connected now
	 * and the DockEverConnected preference was never set. Showing it clears showAccessoryWarn, so
	 * later onCreate calls skip this timer.
	 */
	public void SetAccessoryWarnTimer(boolean start) {
		if(accessoryWarnTimer != null) {
			accessoryWarnTimer.cancel();
			accessoryWarnTimer = null;
		}
		if(start)
		{
			accessoryWarnTimer = new CountDownTimer(3000, 3000) {
		     	public void onTick(long millisUntilFinished) {
		     	}
		        public void onFinish() {
		        	SharedPreferences deviceEverConnected = getSharedPreferences("DockEverConnected", Context.MODE_PRIVATE);
		        	if((AccessoryTuneLink.IsDeviceConnected() == false) && (deviceEverConnected.getBoolean("DockEverConnected", false) == false))
		        	{
		        		ImageView v = (ImageView) findViewById(R.id.accessorywarning);
			        	v.setVisibility(View.VISIBLE);
			        	
		        		TuneLinkAuto.showAccessoryWarn = false;
		        	}
		        	accessoryWarnTimer = null;
		        }
		     	};
		     	accessoryWarnTimer.start();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	RemoveKnobBlocker();
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every menu choice restarts the 60 s knob idle countdown.
    	SetKnobBlockerTimer(true);

    	switch(item.getItemId()){
    		case R.id.music_control:
    		{
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    			// "-1" means no default player is stored. If the stored package no longer has a
    			// launch intent, the preference is removed and the chooser is shown instead.
    			String packageName = prefs.getString("mediaPlayer", "-1");
    			
    			PackageManager packageManager = getPackageManager();
    			
    			boolean showDialog = true;

    			if(!packageName.equals("-1")) {
    				showDialog = false;
    				Intent newIntent = packageManager.getLaunchIntentForPackage(packageName);
    				if(newIntent != null)
    					startActivity(newIntent);
    				else
    				{
    					SharedPreferences.Editor editor = prefs.edit();
    					editor.remove("mediaPlayer");
    					editor.commit();
    					showDialog = true;
    				}
    			}

    			if(showDialog == true)
    			{
	    			playerList = TuneLinkAuto.alBuilder.getMediaPlayerList();
	    			allAppsList = TuneLinkAuto.alBuilder.getAllAppsList();
	    			mediaPlayerListDialog = new MediaPlayerListDialog(this, playerList, allAppsList, packageManager);
	    			mediaPlayerListDialog.setTitle("Choose A Media Player");
	    			mediaPlayerListDialog.mediaPlayerDialogInterface = this;
	    			mediaPlayerListDialog.show();
    			}
    			
    	        break;
    		}
    		case R.id.settings:
    		{
    			Intent myIntent = new Intent(this, SettingsActivity.class);
    			startActivity(myIntent);
    			break;
    		}
    		// Consumes the selection with no further action.
    		case R.id.fm_control:
    		{
    	        break;
    		}
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    	
        return true;
    }
    
    /**
     * The static AskDialog allows one share prompt at a time; requests that arrive while it is
     * showing are dropped. Only "Yes" sends a response to the accessory, and "No" just closes the
     * prompt.
     */
    public void ShareRequestDialog(final byte BdAddr[], char[] Name) {
    	if(TuneLinkAuto.AskDialog == null || TuneLinkAuto.AskDialog.isShowing() == false){
    		String string = new String(Name);
    		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
    		alt_bld.setMessage(string + " " + getText(R.string.ShareRequest))
    		       .setCancelable(false)
    		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   AccessoryTuneLink.SendShareReqResponse(true, BdAddr);
    		        	   dialog.cancel();
    		           }
    		       })
    		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   dialog.cancel();
    		           }
    		       });
    		   TuneLinkAuto.AskDialog = alt_bld.create();
    		   TuneLinkAuto.AskDialog.setTitle("Share Request");
    		   TuneLinkAuto.AskDialog.setIcon(R.drawable.icon);
    		   TuneLinkAuto.AskDialog.show();
    	}
	}
    
    @Override
    public void ShareAskRequest(final byte BdAddr[], final char[] Name){
    	// The request may arrive off the UI thread, so building the dialog is posted to the UI
    	// thread.
    	runOnUiThread(new Runnable() {
    	    public void run() {
    	    	ShareRequestDialog(BdAddr, Name);
    			}
    	});
    }

	@Override
	public void AccessoryStatusWasUpdated() {
		// Only a change to the connected state is acted on. Hiding the not-connected UI also sends
		// any frequency queued while disconnected.
		if(AccessoryTuneLink.ServerStatus == AccessoryTuneLink.ACC_SERVER_CONNECT)
		{
			runOnUiThread(new Runnable() {
			    public void run() {
					HideNotConnected();
					if(speedTuneDialog != null)
						speedTuneDialog.HideNotConnected();
			    	}
			});
		}
	}
	
	@Override
	public void UpdateFMFreqScreen() {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	UpdateScreen();
		    	UpdateFavoritesButton();
		    }
		});
	}
	
	@Override
	public void OnShowFavOverlay(final int type, final double freq) {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	showFavOverlay(type, freq);
		    }
		});
	}
	
	@Override
	public void KnobTurnedUp() {
		OnUp(null);
	}
	
	@Override
	public void KnobTurnedDown() {
		OnDown(null);
	}
	
	@Override
	public void KnobReleased() {
		// Sends only if the knob actually moved since touch-down. When disconnected, the latest
		// value replaces any earlier queued one and the not-connected sequence starts.
		if(touchDownFreq != AccessoryTuneLink.CurrentFrequency) {
			if(AccessoryTuneLink.ServerStatus == AccessoryTuneLink.ACC_SERVER_CONNECT) {
					AccessoryTuneLink.SetFrequency(AccessoryTuneLink.CurrentFrequency);
			} else {
				queuedFreq = AccessoryTuneLink.CurrentFrequency;
				ShowNotConnected();
			}
		}
		SetKnobBlockerTimer(true);
		UpdateFavoritesButton();
	}
	
	@Override
	public void KnobTouchDown() {
		touchDownFreq = AccessoryTuneLink.CurrentFrequency;
		// The idle countdown is cancelled while a finger is on the knob, so the blocker cannot
		// appear mid-turn; release restarts it.
		SetKnobBlockerTimer(false);
	}
	
	@Override
	public void onMediaPlayerListDismiss(int which, int index, boolean setDefault) {
		String packageName = null;
		
		if(which == 0) {
			packageName = playerList.get(index).activityInfo.packageName;
		} else if(which == 1) {
			packageName = allAppsList.get(index).activityInfo.packageName;
		}
		
		if(setDefault == true) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("mediaPlayer", packageName);
			editor.commit();
		}
		
		Intent newIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		if(newIntent != null)
			startActivity(newIntent);
	}
	
	/**
	 * Tapping the warning image hides it.
	 */
	public void OnHideAccWarning(View v) {
		ImageView warning = (ImageView)findViewById(R.id.accessorywarning);
		warning.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows a spinner on a helper thread for 5 s. If a connection arrives first, HideNotConnected
	 * sends the queued frequency and removes the spinner. Otherwise the timer removes it, drops
	 * the queued frequency and shows an alert. The static flag keeps this from starting twice per
	 * resume.
	 */
	public void ShowNotConnected() {
		if(notConnectedWasDisplayed == false) {
			notConnectedWasDisplayed = true;
			if(notConnectedTimer != null) {
				notConnectedTimer.cancel();
				notConnectedTimer = null;
			}
			notConnectedTimer = new CountDownTimer(5000, 5000) {
		     	public void onTick(long millisUntilFinished) {
		     	}
		        public void onFinish() {
		        	// The busy dialog is shown on the helper thread, so this waits until it is;
		        	// its looper is quit after the dismiss so the thread can exit.
		        	while(busyLooper == null)
		        		SystemClock.sleep(10);
		        	busyDialog.dismiss();
					new Handler(busyLooper).post(new Runnable() {
						public void run() { Looper.myLooper().quit(); }
					});
					busyLooper = null;
		        	if(AccessoryTuneLink.ServerStatus != AccessoryTuneLink.ACC_SERVER_CONNECT) {
		        		// The queued value is dropped so a later connection does not send a stale
		        		// frequency.
		        		queuedFreq = -1;
			        	LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        	// The alert's content comes from not_connected_layout; its OK button only
			        	// closes it.
			        	View layout = inflater.inflate(R.layout.not_connected_layout, (ViewGroup)findViewById(R.id.not_connected_layout));
			        	AlertDialog.Builder builder = new AlertDialog.Builder(FMActivity.this);
		    			builder.setView(layout)
		    			       .setCancelable(false)
		    			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			           public void onClick(DialogInterface dialog, int id) {
		    			           }
		    			       });
		    			notConnectedAlert = builder.create();
		    			notConnectedAlert.show();
		        	}
		        	// The timer is cleared so HideNotConnected does not cancel it or wait for
		        	// busyLooper again.
		        	if(notConnectedTimer != null) {
	        			notConnectedTimer.cancel();
	        		    notConnectedTimer = null;
		        	}
		        }
		     	};
	     	notConnectedTimer.start();
			     	
	     	// The busy dialog runs on its own looper thread until the timer or a connection ends it
	     	Thread prog = new Thread() {
		 		public void run() {
		 			Looper.prepare();
		 			busyDialog = new ProgressDialog(FMActivity.this);
		 			busyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 			busyDialog.setMessage("Connecting to TuneLink...");
		 			busyDialog.setCancelable(false);
		 			busyDialog.show();
		 			busyLooper = Looper.myLooper();
			 		Looper.loop();
		 		}
		 	};
		 	prog.setName("NotConnectedThread");
		 	prog.start();
		}
	}
	
	public void HideNotConnected() {
		// A frequency queued while disconnected is sent first and then cleared, so it is sent only
		// once.
		if(queuedFreq != -1) {
			AccessoryTuneLink.SetFrequency(queuedFreq);
			queuedFreq = -1;
		}
		// The alert exists only if the 5 s timer ran out without a connection.
		if(notConnectedAlert != null && notConnectedAlert.isShowing()) {
			notConnectedAlert.dismiss();
		}
		if(notConnectedTimer != null) {
			notConnectedTimer.cancel();
			notConnectedTimer = null;
			// the busy dialog's thread starts with the timer; wait until it has shown the dialog
			while(busyLooper == null)
				SystemClock.sleep(10);
		}
		// The busy dialog lives on the "NotConnectedThread" looper, so that looper is quit after
		// dismissing to let the thread end; the quit is queued behind the dismiss.
		if(busyDialog != null && busyDialog.isShowing()) {
			busyDialog.dismiss();
			new Handler(busyLooper).post(new Runnable() {
				public void run() { Looper.myLooper().quit(); }
			});
			busyLooper = null;
		}
	}
}

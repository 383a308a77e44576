/*
 * Runs a setup screen whose pages sit in a ViewFlipper and are changed by horizontal flings, and
 * which lets the user pick a media player to launch and optionally store as the default. On each
 * resume it creates any missing shared services held as static fields of TuneLinkAuto and starts
 * their list rebuilds. It also registers itself as AccessoryTuneLink's parent activity. The
 * activityCounted flag ties onResume, onStop and the screen-off receiver together, so
 * AccessoryTuneLink's activity count is raised and lowered at most once per visible period.
 * OnChooseMediaPlayer stores the two app lists the dialog shows, and the dialog's dismiss callback
 * indexes those same lists to pick a package.
 */
package dravimex.tunelink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import dravimex.LocationServices;

public class SetupActivity extends Activity implements
	MediaPlayerListDialog.MediaPlayerDialogInterface
{
	/**
	 * Both lists are copied from the shared AppListBuilder each time the chooser opens, so a
	 * position the dialog reports refers to these stored lists.
	 */
	List<ResolveInfo> allAppsList;
	IntentFilter screenFilter;
	BroadcastReceiver screenReceiver;
	MediaPlayerListDialog mediaPlayerListDialog;
	List<ResolveInfo> playerList;
	/**
	 * True while this activity holds one unit of AccessoryTuneLink's activity count; set in
	 * onResume and cleared by onStop or a screen-off broadcast.
	 */
	boolean activityCounted;
	
	
	/**
	 * Turns a mostly horizontal fling into a page change. Example: a drag from x=300 to x=150 with
	 * velocityX -400 moves 150 px (over 120) at speed 400 (over 200), so showNext runs with the
	 * slide-left animations; the same drag with 260 px of vertical drift is dropped.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					viewFlipper.setInAnimation(slideLeftIn);
					viewFlipper.setOutAnimation(slideLeftOut);
					viewFlipper.showNext();
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					viewFlipper.setInAnimation(slideRightIn);
					viewFlipper.setOutAnimation(slideRightOut);
					viewFlipper.showPrevious();
				}
			} catch (Exception e) {
			} finally {
				// Returning from finally means every fling, including one whose handling threw,
				// reports false to the GestureDetector.
				return false;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Receiver and filter are built here but registered only in onResume and unregistered in
		// onStop.
		screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		
		// The custom title has to be requested before setContentView; the result decides whether
		// customTitleBar fills in the title views.
		customTitleSupported =
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.setup);
		
		viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
		
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		// Touches reach this detector through onTouchEvent below; gestureListener wraps the same
		// detector for use as a view's touch listener.
		gestureDetector = new GestureDetector(new MyGestureDetector());
	    gestureListener = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            return gestureDetector.onTouchEvent(event);
	        }
	    };
		customTitleBar(getText(R.string.app_name).toString(), "BETA");
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
	}

	@Override
	public void onResume(){
		super.onResume();
		registerReceiver(screenReceiver, screenFilter);
		
		// The location service is created before the speed-tune builder because the builder's
		// rebuild thread reads TuneLinkAuto.LocSrv.status as soon as it runs.
		if(TuneLinkAuto.LocSrv == null)
		{
			TuneLinkAuto.LocSrv = new LocationServices();
			TuneLinkAuto.LocSrv.init((LocationManager)getSystemService(Context.LOCATION_SERVICE));
		}
		if(TuneLinkAuto.stBuilder == null)
		{
			// setContext has to come before rebuildSpeedTuneList, whose background thread opens
			// its databases with that context.
			TuneLinkAuto.stBuilder = new SpeedTuneBuilder();
			TuneLinkAuto.stBuilder.setContext(getApplicationContext());
			TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
		}
		if(TuneLinkAuto.fBuilder == null)
		{
			TuneLinkAuto.fBuilder = new FavoritesBuilder();
			TuneLinkAuto.fBuilder.setContext(this.getApplicationContext());
		}
		if(TuneLinkAuto.alBuilder == null)
		{
			TuneLinkAuto.alBuilder = new AppListBuilder(getPackageManager());
			TuneLinkAuto.alBuilder.rebuildMediaPlayerList();
			TuneLinkAuto.alBuilder.rebuildAllAppsList();
		}

		// Counted once until onStop or screen-off takes it back, so a resume after a pause alone
		// does not count again.
		AccessoryTuneLink.ParentActivity = this;
		if(!activityCounted)
			AccessoryTuneLink.incrementActivityCount();
		activityCounted = true;
	}
	
	@Override
	public void onPause(){
		
		super.onPause();
	}

	@Override
	public void onStop(){
		super.onStop();
		if(activityCounted)
			AccessoryTuneLink.decrementActivityCount();
		activityCounted = false;
		// Pairs with the registration in onResume.
		if(null != screenReceiver)
			unregisterReceiver(screenReceiver);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cleared only here, so AccessoryTuneLink keeps this activity as its parent between onStop
		// and onDestroy.
		AccessoryTuneLink.ParentActivity = null;
	}
	
	/**
	 * Swipe thresholds used by MyGestureDetector: 120 and 250 pixels of travel, and 200 pixels per
	 * second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 60*2;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	boolean customTitleSupported;
	private ViewFlipper viewFlipper;   
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private Animation slideLeftIn;   
	private Animation slideLeftOut;   
	private Animation slideRightIn;   
	private Animation slideRightOut;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	 }


	/**
	 * A right label longer than 20 characters is cut to its first 20; when the custom title
	 * feature was refused, neither label is set.
	 */
	public void customTitleBar(String left, String right){
		if (right.length() > 20){
			right = right.substring(0, 20);
		}

		if(customTitleSupported){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			TextView titleTvLeft = (TextView)findViewById(R.id.titleTvLeft);
			TextView titleTvRight = (TextView)findViewById(R.id.titleTvRight);
			titleTvLeft.setText(left);
			titleTvLeft.setTextColor(Color.WHITE);
			titleTvRight.setText(right);
			titleTvRight.setTextColor(Color.YELLOW);
		}
	}
	
	/**
	 * The dialog reports its choice back through onMediaPlayerListDismiss because this activity is
	 * set as its interface.
	 */
	public void OnChooseMediaPlayer(View v) {
		playerList = TuneLinkAuto.alBuilder.getMediaPlayerList();
		allAppsList = TuneLinkAuto.alBuilder.getAllAppsList();
		mediaPlayerListDialog = new MediaPlayerListDialog(this, playerList, allAppsList, getPackageManager());
		mediaPlayerListDialog.mediaPlayerDialogInterface = this;
		mediaPlayerListDialog.show();
	}

    @Override
	public void onMediaPlayerListDismiss(int ListId, int which, boolean makeDefault) {
    	// which is a position in the list that ListId names; with makeDefault the package is also
    	// saved under the mediaPlayer preference before the app is launched.
    	String defaultAppPackage = null;

		// 0: media player list, 1: all apps list
		if(ListId == 0)
		{
			defaultAppPackage = playerList.get(which).activityInfo.packageName;
		}
		else if(ListId == 1)
		{
	    	defaultAppPackage = allAppsList.get(which).activityInfo.packageName;
		}
    	
    	if(makeDefault)
    	{
    		// Write default play to shared prefs
    		SharedPreferences prefs =
    				 PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("mediaPlayer", defaultAppPackage);
    		// commit writes synchronously, so the preference is stored before the launch below.
    		editor.commit();
    	}

    	// Launch, hopefully music player
    	PackageManager packageManager = getPackageManager();
		// The launch intent is null for a package with no launcher activity; nothing is started then.
		Intent newIntent = packageManager.getLaunchIntentForPackage(defaultAppPackage);
		if(newIntent != null)
			startActivity(newIntent);
    }
    
    /**
     * Registered from onResume to onStop, so a screen-off broadcast only reaches it while the
     * activity is between those calls.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off takes back this activity's count as onStop does, once for both; screen-on
            // does nothing.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            	if(activityCounted)
            		AccessoryTuneLink.decrementActivityCount();
            	activityCounted = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            	
            }
        }
    }


};

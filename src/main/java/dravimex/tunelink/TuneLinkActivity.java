/*
 * Shows a splash screen with an animated disclaimer, then opens FMActivity after about 6 s unless
 * the user ends it early. A touch ends the wait but still moves on, while a key release ends it
 * and skips FMActivity. Both databases are created before the wait begins, and each resume creates
 * any shared TuneLinkAuto object that is still null.
 */
package dravimex.tunelink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import dravimex.LocationServices;

public class TuneLinkActivity extends Activity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        ImageView image = (ImageView)findViewById(R.id.disclaimer);
        image.bringToFront();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.disclaimer_anim);
        image.startAnimation(animation);
        
        // Both databases are created on the main thread before the splash thread starts.
        ZipDBHelper zip = new ZipDBHelper(getBaseContext());
    	zip.CreateDatabase();
    	FCCDBHelper fcc = new FCCDBHelper(getBaseContext());
    	fcc.CreateDatabase();
       
        Thread splashThread = new Thread()
        { 
        	@Override
        	public void run()
        	{
	        	try
	        	{ 
	        		int waited = 0; 
	        		// Waits in 100 ms steps: 60 steps reach the 6000 ms limit, and clearing
	        		// _active stops it at the next check.
	        		while(_active && (waited < _splashTime))
	        		{
	        			sleep(100); 
	        			if(_active)
	        			{ 
	        				waited += 100; 
	        			} 
	        		} 
	        	} 
	        	catch(InterruptedException e)
	        	{ 
	        		// do nothing
	        	}
	        	// The activity finishes in every case; FMActivity opens only if no key release
	        	// cleared gotoNextActivity.
	        	finish();
	        	if( gotoNextActivity )	{
		        	Intent myIntent = new Intent(TuneLinkActivity.this, FMActivity.class);
	                startActivity(myIntent);
	        	}
        	}
        };
        
        splashThread.setName("SplashThread");
        splashThread.start();
        // Sets the shared flag as the splash begins.
        TuneLinkAuto.showAccessoryWarn = true;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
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
        
        // Each null check makes its object be created once per process and then reused on later
        // resumes.
        if (TuneLinkAuto.LocSrv == null)
        {
            TuneLinkAuto.LocSrv = new LocationServices();
            TuneLinkAuto.LocSrv.init((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        }

        if (TuneLinkAuto.stBuilder == null)
        {
        	TuneLinkAuto.stBuilder = new SpeedTuneBuilder();
        	TuneLinkAuto.stBuilder.setContext(getApplicationContext());
            // The SpeedTune list is built at once, while the favorites builder only gets its
            // context.
            TuneLinkAuto.stBuilder.rebuildSpeedTuneList();
        }
        
        if ( TuneLinkAuto.fBuilder == null)
        {
        	TuneLinkAuto.fBuilder = new FavoritesBuilder();
        	TuneLinkAuto.fBuilder.setContext(getApplicationContext());
        }

        if (TuneLinkAuto.alBuilder == null)
        {
        	TuneLinkAuto.alBuilder = new AppListBuilder(getPackageManager());
        	TuneLinkAuto.alBuilder.rebuildMediaPlayerList();
        	TuneLinkAuto.alBuilder.rebuildAllAppsList();
        }
        
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

   @Override
   public void onDestroy()
   {
           super.onDestroy();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {  
       // Only a press ends the wait, and returning true consumes every touch event.
       if (event.getAction() == MotionEvent.ACTION_DOWN) {  
    	   _active = false;
      }	   
      return true;  
   }
   
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event)  
   {
	  // Any key release ends the wait and also cancels the move to FMActivity.
	  _active = false;
      gotoNextActivity = false;
	  return(true);
   }

   /** Member **/
   volatile boolean _active = true;
   int _splashTime = 6000;
   volatile boolean gotoNextActivity = true;
}

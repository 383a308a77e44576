/*
 * Shows a two-tab dialog, SpeedTune and Favorites, whose lists are read once from the shared
 * builders in TuneLinkAuto when the dialog is built. Tapping a row either sends that frequency
 * through AccessoryTuneLink at once or, when the server is not at ACC_SERVER_CONNECT, stores it in
 * queuedFreq and starts the not-connected sequence. ShowNotConnected runs a spinner on its own
 * thread and Looper alongside a 5 s timer, and HideNotConnected sends any queued frequency and
 * tears both down. ParentActivity must be assigned before that sequence runs, since the spinner
 * and the alert are both built on it.
 */
package dravimex.tunelink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.List;

import dravimex.tunelink.FavoritesBuilder.FavoriteResult;
import dravimex.tunelink.SpeedTuneBuilder.SpeedTuneResult;

public class SpeedTuneDialog extends Dialog
{
	/**
	 * Owner of the spinner and the not-connected alert; it must be set before ShowNotConnected, or
	 * building either dialog fails.
	 */
	public Activity ParentActivity;
	
	SpeedTuneAdapter speedTuneAdapter = null;
	FavoritesAdapter favoritesAdapter = null;
	SpeedTuneBuilder stBuilder = null;
	FavoritesBuilder fBuilder = null;
	/**
	 * Indexed by rating minus one, so rating 1 shows star_1 and rating 4 shows star_4; a rating
	 * outside 1 to 4 goes out of range.
	 */
	int[] ratingImages = { R.drawable.star_1, R.drawable.star_2, R.drawable.star_3, R.drawable.star_4 };
	/**
	 * Both lists are the builders' lists taken at construction, so later changes to the builders
	 * are not picked up by this dialog.
	 */
	List<SpeedTuneResult> speedTuneResults; 
	List<FavoriteResult> favoritesResults;
	/**
	 * -1 means nothing is queued; any other value is a frequency waiting for the server to
	 * connect.
	 */
	int queuedFreq = -1;
	AlertDialog notConnectedAlert;
    CountDownTimer notConnectedTimer;
    ProgressDialog busyDialog;
    /**
     * Written on the spinner thread and polled on the main thread; volatile lets the polling loops
     * see the write.
     */
    volatile Looper busyLooper;
	
    public SpeedTuneDialog(Context context)
    {
        super(context);
        
        //Set the position of dialog
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;//Define x in px
        params.y = 250;//Define y in px
        getWindow().setAttributes(params);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.speed_tune_layout);
        
        // The shared builders in TuneLinkAuto must already exist here, or these calls fail.
        stBuilder = TuneLinkAuto.stBuilder;
        speedTuneResults = stBuilder.getSpeedTuneResults();
        
        fBuilder = TuneLinkAuto.fBuilder;
        favoritesResults = fBuilder.getFavorites();
        
        final ListView speedTuneList = (ListView)findViewById(R.id.speedTuneListView);
        final ListView favoritesList = (ListView)findViewById(R.id.favoritesListView);
        
        // Only the favorites list gets a context menu, so onCreateContextMenu always deals with
        // favorites rows.
        registerForContextMenu(favoritesList);
        
        speedTuneAdapter = new SpeedTuneAdapter(context);
        speedTuneList.setAdapter(speedTuneAdapter);

        favoritesAdapter = new FavoritesAdapter(context);
        favoritesList.setAdapter(favoritesAdapter);
        
        OnItemClickListener speedTuneClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				int newFreqInt = 0;
				
				try
				{
					newFreqInt = (int)speedTuneResults.get(position).freq;
				}
				 catch( NumberFormatException nfe )
				 {
					 System.out.println( "NumberFormatException: " + nfe.getMessage() );
				 }
				
				// Tapping the frequency already in use sends nothing and only closes the dialog.
				if( newFreqInt != AccessoryTuneLink.CurrentFrequency )
				{
					// ACC_SERVER_CONNECT is the only state in which a frequency is sent right away;
					// any other value queues it and shows the connecting notice.
					if( AccessoryTuneLink.ServerStatus == AccessoryTuneLink.ACC_SERVER_CONNECT )
					{
						AccessoryTuneLink.SetFrequency(newFreqInt);
					}
					else
					{
						queuedFreq = newFreqInt;
						ShowNotConnected();
					}
				}
		        
				// The dialog closes in every case; the spinner and alert belong to ParentActivity,
				// so they stay up after it goes.
				dismiss();
			}
        };

        OnItemClickListener favoritesClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
		        // Guards a null favorites list before indexing it.
		        if( favoritesResults != null )
		        {
		        	final int newFreq = (int)favoritesResults.get(position).freq;
		        	
		        	if( newFreq != AccessoryTuneLink.CurrentFrequency )
		        	{
						if( AccessoryTuneLink.ServerStatus == AccessoryTuneLink.ACC_SERVER_CONNECT )
						{
							AccessoryTuneLink.SetFrequency(newFreq);
						}
						else
						{
							queuedFreq = newFreq;
							ShowNotConnected();
						}
		        	}
		        }
		        
				dismiss();
			}
        };
        
        speedTuneList.setOnItemClickListener(speedTuneClickListener);
        favoritesList.setOnItemClickListener(favoritesClickListener);
        
        final TabHost tabs = (TabHost)findViewById(R.id.TabHost01);
        
        tabs.setup();
        
        TabSpec tab1 = tabs.newTabSpec("tab1");
        // With no SpeedTune results the tab shows a placeholder image built on demand by the
        // factory instead of the empty list.
        if( TuneLinkAuto.stBuilder.haveResults() )
        {
	        tab1.setContent(R.id.speedTuneListView);
        }
        else
        {
        	final ImageView noSpeedTuneImage = new ImageView(context);
        	noSpeedTuneImage.setImageResource(R.drawable.bananapeel_speedtune);
        	tab1.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					return noSpeedTuneImage;
				}
        	});
        }
        tab1.setIndicator("SpeedTune");
        tabs.addTab(tab1);
        
        TabSpec tab2 = tabs.newTabSpec("tab2");
        // The same choice as the SpeedTune tab: an empty favorites list is replaced by a
        // placeholder image.
        if( ! favoritesResults.isEmpty() )
        {
        	tab2.setContent(R.id.favoritesListView);
        }
        else
        {
        	final ImageView noFavsImage = new ImageView(context);
        	noFavsImage.setImageResource(R.drawable.bananapeel_favorites);
        	tab2.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					return noFavsImage;
				}
        	});
        }
        tab2.setIndicator("Favorites");
        tabs.addTab(tab2);
        
        // Recolors on every tab switch so the highlight follows the current tab.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabID) {
				SetTabColor(tabs);
			}
		});
        
        // Colors the first selected tab, since the listener only fires on a later change.
        SetTabColor(tabs);
    }

    /**
     * Paints every tab gray with a fixed 50 px height, then overwrites the current tab with green;
     * the tabs must already be added, or getChildAt(getCurrentTab()) has no view.
     */
    public static void SetTabColor(TabHost tabs)
    {
        for(int i=0;i<tabs.getTabWidget().getChildCount();i++) 
        {
            tabs.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#404040")); // unselected
            tabs.getTabWidget().getChildAt(i).getLayoutParams().height = 50;
        }
        tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackgroundColor(Color.parseColor("#8FC400")); // selected
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the registered view is a ListView, which supplies
		// AdapterContextMenuInfo.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		
		FavoriteResult fr = (FavoriteResult)favoritesAdapter.getItem(info.position);
		
		// Frequencies are shown divided by ten with one decimal, so a stored 1011 reads 101.1.
		menu.setHeaderTitle(String.format("%.01f",fr.freq/10.0));

	    // The item id is the view's id, with a single Delete entry.
	    MenuItem item = menu.add(0, v.getId(), 0, "Delete");

	    item.setOnMenuItemClickListener(new OnMenuItemClickListener() {	 
	        @Override
	        public boolean onMenuItemClick(MenuItem item)
	        {
	    		// Takes the row position from the clicked item's own menu info, not the outer
	    		// info.
	    		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    		int index = info.position;

	    		// Removal goes through the builder by frequency value, not by list position, and
	    		// the dialog then closes.
	    		fBuilder.removeFavorite(favoritesResults.get(index).freq);
	    		
	    		dismiss();
				
	    		return true;          
	    	}	 
	    });
	}
	
    /**
     * Shows a spinner for 5 s, then a "not connected" alert if the server is still not at
     * ACC_SERVER_CONNECT. Through the shared FMActivity flag it runs only once, until that flag is cleared
     * elsewhere.
     */
    public void ShowNotConnected()
    {
    	// The flag is shared through FMActivity, so a second call while it is set does nothing.
    	if( FMActivity.notConnectedWasDisplayed == false )
    	{
    		FMActivity.notConnectedWasDisplayed = true;
    		
    		// Drops any timer left from an earlier run before starting a new one.
    		if( notConnectedTimer != null )
    		{
    			notConnectedTimer.cancel();
    			notConnectedTimer = null;
    		}
    		
    		// Countdown and interval are both 5000 ms and onTick is empty, so only onFinish after
    		// 5 s does any work.
    		notConnectedTimer = new CountDownTimer(5000, 5000) 
    		{
    			public void onTick(long millisUntilFinished) {
    			}
    			public void onFinish() {
    				// busyDialog and busyLooper are set on the spinner thread, so this waits until
    				// that thread has set them.
    				while( busyLooper == null )
    					SystemClock.sleep(10);
    				busyDialog.dismiss();
    				// The quit is queued on the spinner's looper behind the dismiss, so the dismiss
    				// is handled before that looper is stopped.
    				new Handler(busyLooper).post(new Runnable() {
    					public void run() { Looper.myLooper().quit(); }
    				});
    				busyLooper = null;
    				if( AccessoryTuneLink.ServerStatus != AccessoryTuneLink.ACC_SERVER_CONNECT )
    				{
    					// The queued frequency is dropped here, so a later HideNotConnected does
    					// not send it.
    					queuedFreq = -1;
	    				LayoutInflater inflater = (LayoutInflater) ParentActivity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	                    View layout = inflater.inflate(R.layout.not_connected_layout,(ViewGroup) findViewById(R.id.not_connected_layout));
	                    
	                    AlertDialog.Builder builder = new AlertDialog.Builder(ParentActivity);
	                    builder.setView(layout).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
	                           {
	                               public void onClick(DialogInterface dialog, int id)
	                               {
	                               }
	                           });
	                    
	                    notConnectedAlert = builder.create();
	                    notConnectedAlert.show();
    				}
    				// Clearing the timer reference tells HideNotConnected not to wait for a
    				// spinner that is already gone.
    				if( notConnectedTimer != null )
    				{
    					notConnectedTimer.cancel();
    					notConnectedTimer = null;
    				}
    			}
    		};
    		notConnectedTimer.start();
    		
    		// The spinner runs on a thread that prepares its own Looper, because a ProgressDialog
    		// needs a looper on the thread that creates it.
    		Thread prog = new Thread()
    		{
    			@Override
    			public void run() {
    				Looper.prepare();
    				busyDialog = new ProgressDialog(ParentActivity);
    				busyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    				busyDialog.setMessage("Connecting to TuneLink...");
    				busyDialog.setCancelable(false);
    				busyDialog.show();
    				// busyLooper is set only after busyDialog is created and shown, so a non-null
    				// busyLooper means busyDialog is ready to dismiss.
    				busyLooper = Looper.myLooper();
    				Looper.loop();
    			}
    		};
    		prog.setName("NotConnectedThread");
    		prog.start();
    	}
	}
    
    /**
     * Sends a queued frequency first, then closes the alert and the spinner; with no timer and no
     * showing spinner it only does the send.
     */
    public void HideNotConnected()
    {
		if( queuedFreq != -1 )
		{
			AccessoryTuneLink.SetFrequency(queuedFreq);
			queuedFreq = -1;
		}
		
		if( notConnectedAlert != null && notConnectedAlert.isShowing() )
    	{
    		notConnectedAlert.dismiss();
    	}
    	
		// A live timer means the spinner thread was started, so the wait makes busyDialog assigned
		// before the check below.
		if( notConnectedTimer != null )
    	{
    		notConnectedTimer.cancel();
    		notConnectedTimer = null;
    		// the spinner thread starts with the timer; wait until it has shown the spinner
    		while( busyLooper == null )
    			SystemClock.sleep(10);
    	}
		
    	// Skipped when onFinish already removed the spinner, since busyDialog is then no longer
    	// showing.
    	if( busyDialog != null && busyDialog.isShowing() )
    	{
    		busyDialog.dismiss();
    		// This follows the same order as onFinish: dismiss, then quit the spinner thread's
    		// looper behind it.
    		new Handler(busyLooper).post(new Runnable() {
    			public void run() { Looper.myLooper().quit(); }
    		});
    		busyLooper = null;
    	}
    }
    
    
    
    /**
     * Serves the SpeedTune list to the ListView; every lookup reads speedTuneResults.
     */
    private class SpeedTuneAdapter extends BaseAdapter
    {
    	public SpeedTuneAdapter(Context context)
    	{
    		
    	}

    	/**
    	 * A null list counts as zero rows.
    	 */
    	@Override
    	public int getCount()
    	{
    		int rc = 0;
    		if( speedTuneResults != null )
    		{
    			rc = speedTuneResults.size();
    		}
    		return( rc );
    	}

    	@Override
    	public Object getItem(int position)
    	{
    		// Positions past the end yield null, which the holder checks before filling the row.
    		if( position >= speedTuneResults.size() )
    		{
    			return( null );
    		}
    		
    		return speedTuneResults.get(position);
    	}

    	@Override
    	public long getItemId(int position)
    	{
    		return position;
    	}

    	/**
    	 * Reuses a recycled row when given one, but builds a new holder every call, and that
    	 * holder fills the row.
    	 */
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View row = convertView;
    		if (row == null)
    		{
    			row = getLayoutInflater().inflate(R.layout.speed_tune_row, parent,
    					false);
    		}
    		
    		SpeedTuneHolder holder = new SpeedTuneHolder(row, position);
    		row.setTag(holder);

    		return row;
    	}

    	/**
    	 * Writes the frequency text and rating image for one position into the row's views.
    	 */
    	class SpeedTuneHolder
    	{
    		private TextView freq = null;
    		private ImageView rating = null;
    		
    		SpeedTuneHolder(View row, int position)
    		{
    			freq = (TextView) row.findViewById(R.id.speed_tune_row_freq_text_view);
    			SpeedTuneResult item = (SpeedTuneResult) getItem(position);
    			if( item != null )
    			{
        			// Shows the frequency divided by ten with one decimal, so 1011 reads 101.1.
        			freq.setText(String.format("%.01f",item.freq/10.0));
    			}

    			rating = (ImageView) row.findViewById(R.id.speed_tune_row_rating_image_view);
    			if( item != null )
    			{
        			rating.setImageResource(ratingImages[item.rating-1]);
    			}
    		}
    	}
    }

    
    /**
     * Serves the favorites list; it follows the same rules as the SpeedTune adapter, with a null
     * list counting as zero rows and positions past the end yielding null.
     */
    private class FavoritesAdapter extends BaseAdapter
    {
    	public FavoritesAdapter(Context context)
    	{
    		
    	}

    	@Override
    	public int getCount()
    	{
    		int rc = 0;
    		if( favoritesResults != null )
    		{
    			rc = favoritesResults.size();
    		}
    		return( rc );
    	}

    	@Override
    	public Object getItem(int position)
    	{
    		if( position >= favoritesResults.size() )
    		{
    			return( null );
    		}
    		
    		return favoritesResults.get(position);
    	}

    	@Override
    	public long getItemId(int position)
    	{
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View row = convertView;
    		if (row == null)
    		{
    			row = getLayoutInflater().inflate(R.layout.favorites_row, parent,
    					false);
    		}
    		
    		FavoritesHolder holder = new FavoritesHolder(row, position);
    		row.setTag(holder);

    		return row;
    	}

    	/**
    	 * Writes only the frequency text for one position into the row's view.
    	 */
    	class FavoritesHolder
    	{
    		private TextView freq = null;
    		
    		FavoritesHolder(View row, int position)
    		{
    			freq = (TextView) row.findViewById(R.id.favorites_row_freq_text_view);
    			FavoriteResult item = (FavoriteResult) getItem(position);
    			if( item != null )
    			{
        			freq.setText(String.format("%.01f",item.freq/10.0));
    			}
    		}
    	}
    }
}

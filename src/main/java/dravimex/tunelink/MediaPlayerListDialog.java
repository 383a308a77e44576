/*
 * Shows a two-tab dialog of apps, one tab per ResolveInfo list, each row an icon and label loaded
 * through the stored PackageManager. Both adapters read the outer fields playerList, allAppsList
 * and pManager directly, and the constructor keeps the caller's list references. Tapping a row
 * stores its index, reports list type 0 for the player tab or 1 for the all-apps tab together with
 * the index and the checkbox state to mediaPlayerDialogInterface, then dismisses. The caller
 * assigns mediaPlayerDialogInterface on the field after construction.
 */
package dravimex.tunelink;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

public class MediaPlayerListDialog extends Dialog {
	private class MediaPlayerListAdapter extends BaseAdapter {

        public MediaPlayerListAdapter(Context requestedCaller) {
 
        	}
 
		@Override
		public int getCount() {
			// Row count follows the outer list directly, so the list must be assigned before the
			// ListView lays out.
			return playerList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the ResolveInfo; callers look the entry up
			// in playerList by this index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaListHolder holder;
			
			// A recycled row is reused, but a new holder is built for every call, so icon and
			// label are loaded again each time a row is shown.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.media_player_list_row, parent, false);
			}

			holder = new MediaListHolder(convertView, position);
			
			convertView.setTag(holder);
			return convertView;
		}
			
		  class MediaListHolder {
			  
			    private ImageView imageView = null;
			    private TextView name = null;
			    
				MediaListHolder(View row, int position) {
					imageView = (ImageView) row.findViewById(R.id.media_player_row_image_view);
					// Each holder queries pManager for the icon and label of the entry at its
					// position.
					imageView.setImageDrawable(playerList.get(position).loadIcon(pManager));
					name = (TextView) row.findViewById(R.id.media_player_row_text_view);
					name.setText(playerList.get(position).loadLabel(pManager).toString());
			    }
		  }	
			
	}
	
	/**
	 * Same as the player adapter but backed by allAppsList; both use the same row layout and view
	 * ids.
	 */
	private class AllAppsListAdapter extends BaseAdapter {

        public AllAppsListAdapter(Context requestedCaller) {
        	
        }
 
		@Override
		public int getCount() {
			return allAppsList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AllAppsListHolder holder;
			
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.media_player_list_row, parent, false);
			}

			holder = new AllAppsListHolder(convertView, position);
			
			convertView.setTag(holder);
			return convertView;
		}
			
		  class AllAppsListHolder {
			  
			    private ImageView imageView = null;
			    private TextView name = null;
			    
			    AllAppsListHolder(View row, int position) {
					imageView = (ImageView) row.findViewById(R.id.media_player_row_image_view);
					imageView.setImageDrawable(allAppsList.get(position).loadIcon(pManager));
					name = (TextView) row.findViewById(R.id.media_player_row_text_view);
					name.setText(allAppsList.get(position).loadLabel(pManager).toString());
			    }
		  }	
			
	}
	
	
	MediaPlayerListAdapter mediaPlayerListAdapter = null;
	AllAppsListAdapter allAppsListAdapter = null;
	CheckBox defaultCheckBox; 

	List<ResolveInfo> allAppsList;
	List<ResolveInfo> playerList;
	
	PackageManager pManager;
	/**
	 * Stays -1 until a row in this tab is tapped; then holds that row's position.
	 */
	int playerIndex;
	int allAppsIndex;
	MediaPlayerDialogInterface mediaPlayerDialogInterface;
	
	public interface MediaPlayerDialogInterface {
		public void onMediaPlayerListDismiss(int mediaListType, int index, boolean isDefault);
		
	}
		
	public MediaPlayerListDialog(final Context requestedCaller, List<ResolveInfo> requestedPlayerList, 
						  List<ResolveInfo> requestedAllAppsList, PackageManager packageManager) {
		super(requestedCaller);
		
		// Places the dialog window at a fixed offset before the content is set.
		WindowManager.LayoutParams params = getWindow().getAttributes();
				params.x = 0;
				params.y = 250;
		getWindow().setAttributes(params);
		// The title feature must be requested before setContentView, which Android otherwise
		// rejects.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.media_player_list_layout);
		
		pManager = packageManager;
		playerList = requestedPlayerList;
		allAppsList = requestedAllAppsList;
		playerIndex = -1;
		allAppsIndex = -1;
		
		defaultCheckBox = (CheckBox) findViewById(R.id.mediaPlayerListCheckbox);
		 
		ListView mediaPlayerList = (ListView) findViewById(R.id.mediaPlayerListView);
		
		mediaPlayerListAdapter = new MediaPlayerListAdapter(requestedCaller);
		mediaPlayerList.setAdapter(mediaPlayerListAdapter);
		// The callback is optional here; dismiss runs after it so the listener sees the checkbox
		// state while the dialog is still up.
		mediaPlayerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				  playerIndex = position;
				  if (mediaPlayerDialogInterface != null)
					  mediaPlayerDialogInterface.onMediaPlayerListDismiss(0, playerIndex, defaultCheckBox.isChecked());
				  dismiss();
			  }
			});
		
		ListView allAppsListView = (ListView) findViewById(R.id.allAppsListView);
		
		allAppsListAdapter = new AllAppsListAdapter(requestedCaller);
		allAppsListView.setAdapter(allAppsListAdapter);
		// Same flow as the player list, reporting type 1 for the all-apps tab.
		allAppsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				  allAppsIndex = position;
				  if (mediaPlayerDialogInterface != null)
					  mediaPlayerDialogInterface.onMediaPlayerListDismiss(1, allAppsIndex, defaultCheckBox.isChecked());
				  dismiss();
			  }
			});
		
		final TabHost tabs = (TabHost) findViewById(R.id.TabHost02);
		// A TabHost found by id must be set up before tabs can be added.
		tabs.setup();
		
		TabHost.TabSpec spec1= tabs.newTabSpec("tab1");
        // Each tab shows one of the two ListViews from the layout as its content.
        spec1.setContent(R.id.mediaPlayerListView);
        spec1.setIndicator("Media Players");
        tabs.addTab(spec1);
 
        TabHost.TabSpec spec2= tabs.newTabSpec("tab2");
        spec2.setContent(R.id.allAppsListView);
        spec2.setIndicator("All Apps");
        tabs.addTab(spec2);
        
        // Recolors on every tab switch so only the current tab has the selected color.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {

			@Override
			public void onTabChanged(String tabID) {
				SetTabColor(tabs);
			}
        });
        
        SetTabColor(tabs);
	
	}	

	/**
	 * This constructor assigns neither list nor pManager and adds no tabs, so those fields must be
	 * set before rows are drawn, and mediaPlayerDialogInterface before any tap, since its
	 * listeners call it without a check.
	 */
	public MediaPlayerListDialog(Context requestedCaller) {
		super(requestedCaller);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
			params.x = 0;
			params.y = 250;
			getWindow().setAttributes(params);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.media_player_list_layout);
			
		
			playerIndex = -1;
			allAppsIndex = -1;
			defaultCheckBox = (CheckBox) findViewById(R.id.mediaPlayerListCheckbox);
			 
			ListView mediaPlayerList = (ListView) findViewById(R.id.mediaPlayerListView);
			
			mediaPlayerListAdapter = new MediaPlayerListAdapter(requestedCaller);
			mediaPlayerList.setAdapter(mediaPlayerListAdapter);
			mediaPlayerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  @Override
				  public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
					  playerIndex = position;
					  mediaPlayerDialogInterface.onMediaPlayerListDismiss(0, playerIndex, defaultCheckBox.isChecked());
					  dismiss();
				  }
				});
			
			ListView allAppsListView = (ListView) findViewById(R.id.allAppsListView);
			
			allAppsListAdapter = new AllAppsListAdapter(requestedCaller);
			allAppsListView.setAdapter(allAppsListAdapter);
			allAppsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  @Override
				  public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
					  allAppsIndex = position;
					  mediaPlayerDialogInterface.onMediaPlayerListDismiss(1, allAppsIndex, defaultCheckBox.isChecked());
					  dismiss();
				  }
				});
		}	
		
	    /**
	     * Paints every tab the unselected color and sets its height, then paints the current tab,
	     * so the selected color overwrites the loop's color for that one tab.
	     */
	    public static void SetTabColor(TabHost tabs) 
	    {
	         for(int i=0;i<tabs.getTabWidget().getChildCount();i++) 
	         {
	             tabs.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#404040")); //unselected
	             tabs.getTabWidget().getChildAt(i).getLayoutParams().height = 50;
	         }

	         tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackgroundColor(Color.parseColor("#8FC400")); // selected
	     }

}

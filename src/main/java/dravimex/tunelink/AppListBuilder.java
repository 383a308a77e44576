package dravimex.tunelink;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.List;

public class AppListBuilder {

	List<ResolveInfo> playerList;
	List<ResolveInfo> allAppsList;
	PackageManager packageManager;
	
	public AppListBuilder(PackageManager pm) {
		packageManager = pm;
	}
	
	public List<ResolveInfo> getMediaPlayerList() {
		return playerList;
	}
	
	public List<ResolveInfo> getAllAppsList() {
		return allAppsList;
	}
	
	/**
	 * The query runs on a background thread; playerList stays null until it ends, and readers can
	 * see the old list meanwhile.
	 */
	public void rebuildMediaPlayerList(){
		Thread prog = new Thread() {
			public void run() {
				Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
				Uri mediaUri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "1");
				mediaIntent.setData(mediaUri);	
				playerList = packageManager.queryIntentActivities(mediaIntent,0);
			}
		};
		
		prog.setName("RebuildPlayerThread");
		prog.start();
	}

	/**
	 * The list is sorted by display name before the field is read by others, but it is assigned
	 * first, so a reader can see it still unsorted.
	 */
	public void rebuildAllAppsList(){
		Thread prog = new Thread() {
			public void run() {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				allAppsList = packageManager.queryIntentActivities(mainIntent, 0);
				Collections.sort(allAppsList, new ResolveInfo.DisplayNameComparator(packageManager));
			}
		};
		
		prog.setName("RebuildAppListThread");
		prog.start();
	}
}

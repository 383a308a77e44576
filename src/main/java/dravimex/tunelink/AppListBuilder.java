/*
 * Builds two lists on background threads: activities that can view an audio item, and launchable
 * apps sorted by display name. Each getter returns null until its first rebuild thread has
 * finished. After that it returns the list assigned by the latest completed rebuild.
 */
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
	
	public void rebuildMediaPlayerList(){
		Thread prog = new Thread() {
			public void run() {
				Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
				// The intent points at a single internal audio item, so the query finds the
				// activities that can view audio content.
				Uri mediaUri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "1");
				mediaIntent.setData(mediaUri);	
				// This list is assigned unsorted, unlike the all-apps list.
				playerList = packageManager.queryIntentActivities(mediaIntent,0);
			}
		};
		
		prog.setName("RebuildPlayerThread");
		prog.start();
	}

	/**
	 * The list is sorted by display name before it is assigned, so a reader never sees it unsorted.
	 */
	public void rebuildAllAppsList(){
		Thread prog = new Thread() {
			public void run() {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
				Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
				allAppsList = apps;
			}
		};
		
		prog.setName("RebuildAppListThread");
		prog.start();
	}
}

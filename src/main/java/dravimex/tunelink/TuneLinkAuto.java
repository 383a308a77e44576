/*
 * Holds process-wide shared objects as static fields; the builders and location service stay null
 * until TuneLinkActivity.onResume creates them.
 */
package dravimex.tunelink;

import android.app.AlertDialog;
import android.app.Application;

import dravimex.LocationServices;

public class TuneLinkAuto extends Application
{
	public static AppListBuilder        alBuilder = null;
	public static SpeedTuneBuilder      stBuilder = null;
	public static FavoritesBuilder       fBuilder = null;
	public static LocationServices       LocSrv = null;
    public static AlertDialog       AskDialog = null;
    public static boolean           showAccessoryWarn = false;
}

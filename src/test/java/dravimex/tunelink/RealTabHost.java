package dravimex.tunelink;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code: Robolectric's stock shadow keeps tabs in a list of its own and
 * finds no TabWidget in a dialog, where the app's SpeedTune and player lists live.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * An empty shadow lets TabSpec run its own code too, instead of the stock shadow's.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}

/*
 * Tests the help screen, SetupActivity, which is built directly after the tuner has been launched
 * and a media player installed. swipe feeds the activity's own touch handler a down, move and up
 * to page its ViewFlipper. The chooser test goes from the help screen's player button through
 * MediaPlayerListDialog to the stored default player and the activity it starts. The last test
 * reads AccessoryTuneLink's static activity count across lifecycle steps.
 */
package dravimex.tunelink;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help screen that Settings' help item opens. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends Phone {
	ActivityController<SetupActivity> screen;
	SetupActivity setup;

	@Before
	public void setUp() throws Exception {
		installPlayer("org.example.player");
		launch();
		screen = Robolectric.buildActivity(SetupActivity.class, new Intent(app(), SetupActivity.class)).setup();
		setup = screen.get();
	}

	private void swipe(float fromX, float toX) {
		// All three events share one down time, run 50 ms apart and sit at y=200, so only the
		// horizontal distance differs between calls.
		long t = SystemClock.uptimeMillis();
		setup.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		setup.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		setup.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void horizontalSwipesPageTheHelpForwardsAndBack() {
		assertEquals("TuneLink", ((TextView) setup.findViewById(R.id.titleTvLeft)).getText().toString());
		ViewFlipper flipper = (ViewFlipper) setup.findViewById(R.id.flipper);
		assertEquals(0, flipper.getDisplayedChild());
		// A 250 px swipe from right to left moves to the next page, and the reverse swipe returns
		// to the first.
		swipe(300, 50);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(50, 300);
		assertEquals(0, flipper.getDisplayedChild());
		// too short to page
		swipe(300, 250);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void theChooserOnTheHelpScreenSavesTheDefaultPlayer() throws Exception {
		// Both lists are built in the background, and the chooser needs both before it opens.
		assertTrue(await(3000, () -> TuneLinkAuto.alBuilder.getMediaPlayerList() != null && TuneLinkAuto.alBuilder.getAllAppsList() != null));
		// The player button is taken as child 1 of the flipper's parent, so this depends on that
		// layout order.
		View flipper = setup.findViewById(R.id.flipper);
		((ViewGroup) flipper.getParent()).getChildAt(1).performClick();
		MediaPlayerListDialog dialog = (MediaPlayerListDialog) ShadowDialog.getLatestDialog();
		// With the default box checked, picking the first row stores its package as mediaPlayer
		// and also starts it.
		dialog.defaultCheckBox.setChecked(true);
		ListView players = (ListView) dialog.findViewById(R.id.mediaPlayerListView);
		players.performItemClick(players.getAdapter().getView(0, null, players), 0, 0);
		assertEquals("org.example.player", PreferenceManager.getDefaultSharedPreferences(setup).getString("mediaPlayer", null));
		assertEquals("org.example.player", shadowOf(setup).getNextStartedActivity().getComponent().getPackageName());

		// a player with no launcher activity starts nothing
		installPlayer("org.example.viewer");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The viewer's launcher entry is removed for the plain launcher query. setPackage changes
		// the same intent, so the next line removes it for the query aimed at that package too.
		shadowOf(app().getPackageManager()).removeResolveInfosForIntent(launcher, "org.example.viewer");
		shadowOf(app().getPackageManager()).removeResolveInfosForIntent(launcher.setPackage("org.example.viewer"), "org.example.viewer");
		// The rebuild picks up the new player, and the wait ends once two players are listed.
		TuneLinkAuto.alBuilder.rebuildMediaPlayerList();
		assertTrue(await(3000, () -> TuneLinkAuto.alBuilder.getMediaPlayerList().size() == 2));
		((ViewGroup) flipper.getParent()).getChildAt(1).performClick();
		dialog = (MediaPlayerListDialog) ShadowDialog.getLatestDialog();
		players = (ListView) dialog.findViewById(R.id.mediaPlayerListView);
		// Row 1 is taken to be the viewer. It has no launcher activity, so picking it must start
		// nothing.
		players.performItemClick(players.getAdapter().getView(1, null, players), 1, 1);
		assertNull(shadowOf(setup).getNextStartedActivity());
	}

	private static int count() {
		// ActivityCount is read by reflection, not through the app's own code.
		return ReflectionHelpers.getStaticField(AccessoryTuneLink.class, "ActivityCount");
	}

	@Test
	public void theHelpScreenCountsOnceForTheLinkThroughPausesAndScreenOff() {
		int shown = count();
		// A pause followed by a resume must leave the count unchanged.
		screen.pause().resume();
		assertEquals(shown, count());
		// After the screen-off broadcast, pausing and stopping must lower the count by exactly
		// one.
		setup.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		screen.pause().stop();
		assertEquals(shown - 1, count());
	}
}

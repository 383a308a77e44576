/*
 * Checks the menus of the tuner and Now Playing screens and the media player chooser. Before each
 * test a player package is installed so AppListBuilder finds one audio app with a launcher
 * activity. started reads the class of the next activity a screen launched, and chooser waits for
 * both app lists before opening the music menu, since they may not be ready when the screen comes
 * up.
 */
package dravimex.tunelink;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options menu of the tuner and of Now Playing, and the media player chooser. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends Phone {
	@Before
	public void setUp() {
		// The package name is also its label, and its launcher activity is the package plus .Main.
		installPlayer("org.example.player");
	}

	private static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity is null when nothing was started, which would throw here; a test
		// expecting no start checks for null directly.
		return next.getComponent().getClassName();
	}

	private static MediaPlayerListDialog chooser(FMActivity fm) throws Exception {
		// The chooser reads both lists, which stay null until AppListBuilder has filled them.
		assertTrue(await(3000, () -> TuneLinkAuto.alBuilder.getMediaPlayerList() != null && TuneLinkAuto.alBuilder.getAllAppsList() != null));
		shadowOf(fm).clickMenuItem(R.id.music_control);
		// The chooser is a dialog, taken as the latest one shown.
		return (MediaPlayerListDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void settingsOpensTheSettingsScreen() throws Exception {
		FMActivity fm = launch().get();
		shadowOf(fm).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), started(fm));
		shadowOf(fm).clickMenuItem(R.id.fm_control);
		// Choosing the tuner from the tuner starts nothing.
		assertNull(shadowOf(fm).getNextStartedActivity());
	}

	@Test
	public void musicWithNoDefaultShowsTheChooserWhosePickLaunchesAndIsSaved() throws Exception {
		FMActivity fm = launch().get();
		MediaPlayerListDialog dialog = chooser(fm);
		assertTrue(dialog.isShowing());
		TabHost tabs = (TabHost) dialog.findViewById(R.id.TabHost02);
		assertEquals("Media Players", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText());
		assertEquals("All Apps", ((TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).getText());

		// Ticking the default box before the pick makes the choice saved as mediaPlayer.
		dialog.defaultCheckBox.setChecked(true);
		ListView players = (ListView) dialog.findViewById(R.id.mediaPlayerListView);
		players.performItemClick(players.getAdapter().getView(0, null, players), 0, 0);
		assertEquals("org.example.player.Main", started(fm));
		assertEquals("org.example.player", PreferenceManager.getDefaultSharedPreferences(fm).getString("mediaPlayer", null));

		// the saved default is launched with no chooser
		shadowOf(fm).clickMenuItem(R.id.music_control);
		assertEquals("org.example.player.Main", started(fm));
		// No new dialog was shown; the latest is still the first chooser.
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}

	@Test
	public void aSavedPlayerThatIsGoneIsForgottenAndAPickWithoutDefaultIsNotSaved() throws Exception {
		FMActivity fm = launch().get();
		// A saved package that is not installed should send the music menu to the chooser instead.
		PreferenceManager.getDefaultSharedPreferences(fm).edit().putString("mediaPlayer", "org.example.gone").commit();
		MediaPlayerListDialog dialog = chooser(fm);
		assertTrue(dialog.isShowing());
		ListView apps = (ListView) dialog.findViewById(R.id.allAppsListView);
		int at = 0;
		// The test does not fix the order of the all-apps list, so the player's row is searched
		// for.
		while(!TuneLinkAuto.alBuilder.getAllAppsList().get(at).activityInfo.packageName.equals("org.example.player"))
			at++;
		apps.performItemClick(apps.getAdapter().getView(at, null, apps), at, at);
		assertEquals("org.example.player.Main", started(fm));
		// Without the default box the pick is not saved, and the stale value is gone too, so the
		// key reads null.
		assertNull(PreferenceManager.getDefaultSharedPreferences(fm).getString("mediaPlayer", null));
	}

	@Test
	public void nowPlayingShowsItsTitleBarAndItsMenuOpensEachScreen() throws Exception {
		ActivityController<NowPlayingActivity> screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
		NowPlayingActivity playing = screen.get();
		assertEquals("TuneLink", ((TextView) playing.findViewById(R.id.titleTvLeft)).getText().toString());
		assertEquals("BETA", ((TextView) playing.findViewById(R.id.titleTvRight)).getText().toString());
		shadowOf(playing).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), started(playing));
		shadowOf(playing).clickMenuItem(R.id.fm_control);
		assertEquals(FMActivity.class.getName(), started(playing));
		shadowOf(playing).clickMenuItem(R.id.music_control);
		// Music from Now Playing starts Now Playing again.
		assertEquals(NowPlayingActivity.class.getName(), started(playing));

		// going away leaves the screen now in front registered for the dongle's events
		FMActivity fm = launch().get();
		// Destroying Now Playing after the tuner came up must leave accCallback with the tuner.
		screen.pause().stop().destroy();
		assertSame(fm, AccessoryTuneLink.accCallback);
	}
}

/*
 * Checks the tuner screen with no dongle connected: knob tuning and band wrap, queuing a tune with
 * its spinner and warning, the idle knob blocker, the accessory warning and the favourites heart.
 * The static knob, drag and release helpers are shared with DongleTest. Phone.prepare sets 88.5 in
 * region 0, which every test here starts from.
 */
package dravimex.tunelink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FMActivityTest extends Phone {
	FMActivity fm;

	@Before
	public void setUp() throws Exception {
		fm = launch().get();
	}

	private String frequency() {
		return ((TextView) fm.findViewById(R.id.freq)).getText().toString();
	}

	/** The knob FMActivity lays over its background, sized as the layout gives it. */
	static KnobView knob(FMActivity fm) {
		// The knob is the last child of the container, on top of the background.
		RelativeLayout knobs = (RelativeLayout) fm.findViewById(R.id.LayoutKnobContainer);
		KnobView knob = (KnobView) knobs.getChildAt(knobs.getChildCount() - 1);
		// Robolectric does not measure views, so the knob is given a 200-pixel square to make
		// touch positions meaningful.
		knob.layout(0, 0, 200, 200);
		return knob;
	}

	/** Drags a finger along the bottom of the knob: leftwards turns it up, rightwards down. */
	static void drag(KnobView knob, int steps, int dx) {
		// Starting at (100, 190) puts the finger near the bottom centre of that square; each move
		// shifts it by dx.
		float x = 100, y = 190;
		knob.onTouch(knob, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for(int i = 0; i < steps; i++) {
			x += dx;
			knob.onTouch(knob, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		}
	}

	static void release(KnobView knob) {
		knob.onTouch(knob, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void theKnobStepsTheFrequencyAndWrapsAtTheBandEnds() {
		assertEquals("88.5", frequency());
		drag(knob(fm), 2, -20);
		// Two leftward steps of 0.2 MHz take 88.5 to 88.9, and one rightward step brings it back
		// to 88.7.
		assertEquals("88.9", frequency());
		drag(knob(fm), 1, 20);
		assertEquals("88.7", frequency());

		AccessoryTuneLink.CurrentFrequency = 1079;
		drag(knob(fm), 1, -20);
		// In region 0 stepping up from 107.9 wraps to 88.1, and stepping down from 88.1 wraps
		// back.
		assertEquals("88.1", frequency());
		drag(knob(fm), 1, 20);
		assertEquals("107.9", frequency());
	}

	@Test
	public void aTuneWhileNotConnectedIsQueuedAndWarnedOf() throws Exception {
		drag(knob(fm), 1, -20);
		release(knob(fm));
		assertEquals(887, fm.queuedFreq);
		// busyLooper is set by a background thread showing the spinner, so the test polls for it.
		assertTrue(await(3000, () -> fm.busyLooper != null));
		assertEquals("Connecting to TuneLink...", shadowOf(fm.busyDialog).getMessage());

		// Five seconds of looper time with no link bring up the not-connected alert and drop the
		// queued tune.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert instanceof AlertDialog && alert.isShowing());
		assertEquals(-1, fm.queuedFreq);
	}

	private static Set<Thread> spinners() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("NotConnectedThread")).collect(Collectors.toSet());
	}

	@Test
	public void aLinkComingUpRightAfterTheTuneTakesTheSpinnerDown() throws Exception {
		// Spinner threads already running are recorded first, so only the one this tune starts is
		// watched.
		Set<Thread> before = spinners();
		drag(knob(fm), 1, -20);
		release(knob(fm));
		fm.HideNotConnected();
		// Done once every NotConnectedThread still alive was there before, meaning the new one
		// ended after HideNotConnected.
		assertTrue(await(3000, () -> before.containsAll(spinners())));
		assertFalse(fm.busyDialog.isShowing());
	}

	@Test
	public void theKnobBlockerComesAfterAMinuteIdleAndATapHidesIt() {
		View blocker = fm.findViewById(R.id.knobblockbiew);
		// At 59 s of idle looper time the blocker is still hidden; one more second makes the
		// minute.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(View.INVISIBLE, blocker.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, blocker.getVisibility());
		blocker.performClick();
		assertEquals(View.INVISIBLE, blocker.getVisibility());
	}

	@Test
	public void theAccessoryWarningShowsWhenNoDockEverConnectedAndATapHidesIt() {
		View warning = fm.findViewById(R.id.accessorywarning);
		// Three seconds lets the delayed warning appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, warning.getVisibility());
		warning.performClick();
		assertEquals(View.INVISIBLE, warning.getVisibility());
	}

	@Test
	public void theAccessoryWarningStaysHiddenOnceADockHasConnected() throws Exception {
		// The flag is written before the delay runs, and the warning reads it then.
		fm.getSharedPreferences("DockEverConnected", Context.MODE_PRIVATE).edit().putBoolean("DockEverConnected", true).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, fm.findViewById(R.id.accessorywarning).getVisibility());
	}

	@Test
	public void theHeartButtonAddsAndRemovesTheFrequencyAsAFavourite() {
		ImageButton heart = (ImageButton) fm.findViewById(R.id.favorites);
		assertEquals(R.drawable.favorites_plus_selector, shadowOf(heart.getDrawable()).getCreatedFromResId());

		heart.performClick();
		// The favourite is stored as its display text.
		assertEquals("88.5", PreferenceManager.getDefaultSharedPreferences(fm).getString("favChansPref", null));
		assertEquals(R.drawable.favorites_minus_selector, shadowOf(heart.getDrawable()).getCreatedFromResId());
		assertTrue(texts(fm.findViewById(R.id.FMActivityGroup)).contains("88.5 is now a favorite"));

		heart.performClick();
		// Removing the last favourite deletes the key rather than leaving an empty string.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(fm).contains("favChansPref"));
		assertEquals(R.drawable.favorites_plus_selector, shadowOf(heart.getDrawable()).getCreatedFromResId());
		assertTrue(texts(fm.findViewById(R.id.FMActivityGroup)).contains("88.5 is no longer a favorite"));

		// kept with points whatever the phone's language
		Locale language = Locale.getDefault();
		// A German default would format 88.5 as 88,5, which would clash with the comma that
		// separates favourites.
		Locale.setDefault(Locale.GERMANY);
		try {
			heart.performClick();
			drag(knob(fm), 1, -20);
			// Adds 88.5 again, steps to 88.7 and adds that, giving two entries in the order added.
			heart.performClick();
		} finally {
			// Restoring the locale in finally keeps other tests on theirs even if a click throws.
			Locale.setDefault(language);
		}
		assertEquals("88.5,88.7", PreferenceManager.getDefaultSharedPreferences(fm).getString("favChansPref", null));
	}
}

/*
 * Starts the splash screen, TuneLinkActivity, from the package's launch intent as Android would.
 * The tests check what it does before handing on: it copies both databases into DATABASES, starts
 * FMActivity on a touch, and finishes without starting anything on a back key.
 */
package dravimex.tunelink;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends Phone {
	private TuneLinkActivity splash() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dravimex.tunelink");
		return Robolectric.buildActivity(TuneLinkActivity.class, launcher).setup().get();
	}

	@Test
	public void splashCopiesTheDatabasesAndATouchHandsOnToTheTuner() throws Exception {
		// Both files are deleted first, so finding them afterwards shows that the splash copied
		// them.
		new File(DATABASES, "fcc_db.db").delete();
		new File(DATABASES, "zipcode_db.sql").delete();
		TuneLinkActivity splash = splash();

		assertTrue(new File(DATABASES, "fcc_db.db").length() > 0);
		assertTrue(new File(DATABASES, "zipcode_db.sql").length() > 0);

		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The tuner must start within 3000 ms of the touch, and the splash must then be finishing.
		Intent next = nextStarted(3000);
		assertEquals(FMActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aKeyPressEndsTheSplashWithoutGoingOn() throws Exception {
		TuneLinkActivity splash = splash();
		splash.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(await(3000, splash::isFinishing));
		// Nothing may start within 300 ms of the splash finishing.
		assertNull(nextStarted(300));
	}
}

package dravimex.tunelink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import dravimex.dongle.DongleStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android starts it, with the dongle stand-in plugged in and a GPS fix in Chicago:
 * `mvn -B test -Dtest=StartTuneLink`. Prints the screen it reaches and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTuneLink {
	@Test
	public void start() throws Exception {
		Phone.prepare();
		Phone.fix(41.8858, -87.6181);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dravimex.tunelink");
		Robolectric.buildActivity(TuneLinkActivity.class, launch).setup();
		Intent next = null;
		for(int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		DongleStandIn dongle = new DongleStandIn();
		dongle.connect();
		for(int i = 0; i < 50 && !AccessoryTuneLink.g_bGotAllSettings; i++)
			Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for(String text : Phone.texts(root))
			System.out.println("  " + text);
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream png = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		Phone.shutDown();
		dongle.disconnect();
	}
}

package dravimex.tunelink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import dravimex.Accessory;
import dravimex.dongle.DongleStandIn;

/**
 * Runs the app as Android starts it, with Bluetooth on, the dongle stand-in plugged in and a GPS
 * fix in Chicago: `mvn -B test -Dtest=StartTuneLink`. Prints the texts of the screen the splash
 * hands on to and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTuneLink {
	@Test
	public void start() throws Exception {
		// This class does not extend Phone, so it prepares the phone and sets the fix itself.
		Phone.prepare();
		Phone.fix(41.8858, -87.6181);
		Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage("dravimex.tunelink");
		Robolectric.buildActivity(TuneLinkActivity.class, launch).setup();
		Intent next = Phone.nextStarted(10000);
		// The screen is built from whatever class the splash's intent names.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// connect waits up to 5 s, 500 tries of 10 ms, for the app's server socket.
		DongleStandIn dongle = new DongleStandIn();
		dongle.connect();
		// The result is not checked: after 10 s the screen is printed either way.
		Phone.await(10000, () -> Accessory.g_bGotAllSettings);

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for(String text : Phone.texts(root))
			System.out.println("  " + text);
		// The decor view has its size from setup's layout; the bitmap takes that size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream png = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		Phone.shutDown();
		dongle.disconnect();
	}
}

/*
 * Opens one of the two apps inside Robolectric and writes a picture of its first screen. main runs
 * the single start method through JUnit, so it still gets the Robolectric runner and native
 * graphics. It then prints each failure trace and exits with 1 on failure, 0 otherwise.
 */
package de.garnovik.ecotracker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.garnovik.ecoskitracker.EcoSkitrackerActivity;

/**
 * The start, not a test: opens the ski app (-Dapp=ski) or the plain tracker (-Dapp=tracker) in
 * Robolectric through create, start and resume, and saves what the screen shows as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Any value but "tracker", including no property at all, opens the ski app.
		String app = System.getProperty("app", "ski");
		Class<? extends Activity> appClass = "tracker".equals(app) ? EcoTrackerActivity.class
				: EcoSkitrackerActivity.class;
		Activity activity = Robolectric.buildActivity(appClass).setup().get();
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the title bar is drawn along with the
		// content.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The name follows the property, for example target/ski.png; it is made absolute only so
		// the printed path is complete.
		File png = new File("target", app + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getTitle() + " started; its screen is saved in " + png);
	}
}

package app.ghost.detector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import display.ShadowDisplaySurface;

/**
 * The start: opens the app as the phone's launcher does, lets the radar's surface be created,
 * runs it for about 8 s and writes the last frame to target/screen.png. Not in the test run:
 * started by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GhostRadarLauncher {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Taken from the manifest's launcher entry, as the phone does; with none it is null and
		// the next line throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();

		ViewGroup contenedor = activity.findViewById(R.id.contenedor);
		ShadowDisplaySurface.Screen screen = ((ShadowDisplaySurface) Shadow.extract(contenedor.getChildAt(0))).getScreen();
		// Until this, the holder gives no canvas and nothing is drawn.
		screen.createSurface();
		Thread.sleep(8000);

		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// Null, and so a throw, if no frame was posted in the 8 s.
			screen.getLastFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}
}

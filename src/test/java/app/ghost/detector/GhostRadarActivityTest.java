/*
 * Robolectric tests that run GhostRadarActivity with native graphics and check its start, the
 * radar sweep, the compass, the help and quit dialogs, the menu and the ads. Most radar tests skip
 * the drawing thread. dibujar calls the radar's ejecutandoRadar on a bitmap the size of the
 * screen, so each call is one frame, and anguloBarrido can be read between calls. unFantasma
 * replaces the ghosts of the hour with one at a fixed place. vuelta turns a sweep into the frame
 * number at which it passes that ghost, and the sweep and compass tests compare those numbers.
 */
package app.ghost.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import display.ShadowDisplaySurface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GhostRadarActivityTest {

	/**
	 * Sensor timestamp in nanoseconds, raised by brujula for each event; it is static, so it keeps
	 * rising across every call and test in the class.
	 */
	private static long reloj;

	@Before
	public void nuevoProceso() {
		// Each test is a new start of the app: the process that onDestroy kills takes this flag with it.
		GhostRadarActivity.appEjecutada = false;
	}

	@Test
	public void startShowsRadarFullScreenWithTheGhostsOfTheHour() throws Exception {
		// The count is taken before and after setup because the hour or the half-minute window can
		// change in between; the activity's count must match one of the two.
		int antes = fantasmasALaHora(new Date());
		ActivityController<GhostRadarActivity> c = Robolectric.buildActivity(GhostRadarActivity.class).setup();
		GhostRadarActivity a = c.get();
		int despues = fantasmasALaHora(new Date());

		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNull(a.getActionBar());
		View radar = ((ViewGroup) a.findViewById(R.id.contenedor)).getChildAt(0);
		assertTrue(radar instanceof GhostRadarActivity.Radar);
		int n = a.fantasmas.size();
		assertTrue(n + " ghosts", n == antes || n == despues);

		// Once the surface is created, RadarThread draws the cover first.
		ShadowDisplaySurface.Screen screen = ((ShadowDisplaySurface) Shadow.extract(radar)).getScreen();
		screen.createSurface();
		// otroFrame with null waits for the first frame posted; the purple pixel near the corner
		// shows it is the cover.
		assertEquals(Color.rgb(74, 20, 140), otroFrame(screen, null).getPixel(2, 2));

		// The user leaves while the cover is up: the surface gives no canvas until the user is back.
		c.pause().stop();
		// With the surface gone, lockCanvas returns null, so the drawing thread meets no canvas
		// while the activity is away.
		screen.destroySurface();
		// The pause gives the drawing thread time to meet that null canvas before the activity
		// resumes.
		Thread.sleep(200);
		c.restart().resume();
		Bitmap ultimo = screen.getLastFrame();
		screen.createSurface();
		// Passing the last frame from before makes any newer post count, showing that drawing went
		// on after the gap.
		assertTrue("still drawing", otroFrame(screen, ultimo) != ultimo);
	}

	@Test
	public void sweepShowsAGhostAsItPassesThenFadesAndRearmsEachTurn() {
		GhostRadarActivity a = Robolectric.setupActivity(GhostRadarActivity.class);
		Fantasma f = unFantasma(a);
		Bitmap pantalla = Bitmap.createBitmap(a.anchoPantalla, a.altoPantalla, Bitmap.Config.ARGB_8888);

		// The result is the frame, from 1 to 120, at which the sweep passes the ghost; above 0
		// means it was passed in this turn.
		int muestra = vuelta(a, pantalla);
		assertTrue("shown in the turn", muestra > 0);
		assertTrue(f.isMostrado());
		// The ghost starts at 250 on the frame it shows and loses 5 on each later frame, so ten
		// more frames bring it to 200.
		assertEquals(250f, f.getTransparencia(), 0f);
		for (int i = 0; i < 10; i++) {
			dibujar(a, pantalla);
		}
		assertEquals(200f, f.getTransparencia(), 0f);
		// More than 20 pale pixels means the ghost is still drawn at that alpha.
		assertTrue(fantasmasPintados(pantalla) > 20);
		// 255 to 0 by 5 a frame: gone 51 frames after it showed.
		for (int i = 0; i < 41; i++) {
			dibujar(a, pantalla);
		}
		// 200 less 41 times 5 drops below zero, so the ghost is hidden and no pale pixel is left.
		assertFalse(f.isMostrado());
		assertEquals(0, fantasmasPintados(pantalla));
		// The next turn re-arms it, and it shows at the same sweep angle.
		assertEquals(muestra, vuelta(a, pantalla));
	}

	@Test
	public void compassTurnsTheGhostsBearingsWhileResumed() {
		ActivityController<GhostRadarActivity> c = Robolectric.buildActivity(GhostRadarActivity.class).create();
		GhostRadarActivity a = c.get();
		// The orientation sensor is added after create but before the activity starts and resumes.
		ShadowSensorManager sensores = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
		sensores.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		c.start().postCreate(null).resume().visible();
		unFantasma(a);
		Bitmap pantalla = Bitmap.createBitmap(a.anchoPantalla, a.altoPantalla, Bitmap.Config.ARGB_8888);

		brujula(sensores, 0);
		int norte = vuelta(a, pantalla);
		brujula(sensores, 90);
		int este = vuelta(a, pantalla);
		// 90 degrees of azimuth are 30 frames of the sweep.
		assertEquals(30, (norte - este + 120) % 120, 1);

		c.pause().stop();
		brujula(sensores, 180);
		// After pause and stop a reading of 180 must not move the ghost, so the turn gives the
		// frame found at 90.
		assertEquals(este, vuelta(a, pantalla));
	}

	@Test
	public void helpShowsUntilDontShowAgain() {
		Robolectric.setupActivity(GhostRadarActivity.class);
		AlertDialog ayuda = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ayuda.isShowing());
		assertEquals("Info", shadowOf(ayuda).getTitle().toString());
		pulsar(ayuda, DialogInterface.BUTTON_POSITIVE);

		Robolectric.setupActivity(GhostRadarActivity.class);
		ayuda = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button saves nothing, so a new activity shows the help again.
		assertTrue("OK only closes it", ayuda.isShowing());
		pulsar(ayuda, DialogInterface.BUTTON_NEGATIVE);
		GhostRadarActivity a = Robolectric.setupActivity(GhostRadarActivity.class);
		// After the negative button, a third activity finds "0" stored under ayuda_ghost.
		assertEquals("0", a.getSharedPreferences("PERFIL_GHOST", 0).getString("ayuda_ghost", null));

		int mostrados = ShadowDialog.getShownDialogs().size();
		Robolectric.setupActivity(GhostRadarActivity.class);
		// The count of shown dialogs stays the same across one more start, so no help opens once
		// that value is stored.
		assertEquals(mostrados, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void menuShowsInfoWithoutDontShowAndRateOpensTheStore() {
		GhostRadarActivity a = Robolectric.setupActivity(GhostRadarActivity.class);
		a.openOptionsMenu();
		// Idling the main looper runs the posted menu work before the options menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(a).getOptionsMenu();
		assertEquals(2, menu.size());

		assertTrue(a.onOptionsItemSelected(item(menu, "Info")));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(View.VISIBLE, info.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		// Info from the menu keeps OK but hides the negative button that the help at start has.
		assertTrue(info.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);

		assertTrue(a.onOptionsItemSelected(item(menu, "Rate")));
		Intent tienda = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=app.ghost.detector", tienda.getDataString());
		// Rate opens the store page by a view intent and finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void backAsksBeforeQuittingAndShowsTheInterstitialOnce() {
		ActivityController<GhostRadarActivity> c = Robolectric.buildActivity(GhostRadarActivity.class).setup();
		GhostRadarActivity a = c.get();

		a.onBackPressed();
		AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(salir).getTitle().toString());
		// The interstitial is static and was loaded during setup.
		assertTrue(GhostRadarActivity.interstitial.isLoaded());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs the posted show, which uses the ad up.
		assertFalse("shown and used up", GhostRadarActivity.interstitial.isLoaded());
		pulsar(salir, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(salir.isShowing());
		assertFalse(a.isFinishing());

		// The ad is loaded again so that the second back press can show whether it is shown a
		// second time: it stays loaded.
		GhostRadarActivity.interstitial.loadAd(new AdRequest.Builder().build());
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("not shown again", GhostRadarActivity.interstitial.isLoaded());
		assertTrue(salir.isShowing());
		pulsar(salir, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		// Destroying the finished activity kills the process, which is why nuevoProceso resets
		// appEjecutada.
		c.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void adsLoadBannerAndInterstitial() {
		GhostRadarActivity a = Robolectric.setupActivity(GhostRadarActivity.class);
		assertNotNull(((AdView) a.findViewById(R.id.adView)).getLoadedRequest());
		assertEquals("ca-app-pub-0000000000000000/1111111111", GhostRadarActivity.interstitial.getAdUnitId());
		assertTrue(GhostRadarActivity.interstitial.isLoaded());
	}

	/** Waits up to 3 s for a frame other than the given one, and returns the last frame posted. */
	private static Bitmap otroFrame(ShadowDisplaySurface.Screen screen, Bitmap anterior) throws InterruptedException {
		// Polls every 20 ms for at most 3 s; on timeout it returns the unchanged frame, so the
		// caller's check fails.
		long fin = System.currentTimeMillis() + 3000;
		while (screen.getLastFrame() == anterior && System.currentTimeMillis() < fin) {
			Thread.sleep(20);
		}
		return screen.getLastFrame();
	}

	/** PROJECT.md's rule: none in the first 30 s of a minute % 3 == 1, else 1, 2 or 3 by the hour. */
	private static int fantasmasALaHora(Date d) {
		// Uses Date's deprecated getters, which give local time; e.g. 22:04:10 gives 0 (4 % 3 ==
		// 1, under 30 s), 01:05 gives 3 and 23:05 gives 2.
		int hora = d.getHours();
		if (d.getMinutes() % 3 == 1 && d.getSeconds() < 30) return 0;
		if (hora >= 9 && hora <= 21) return 1;
		return hora <= 2 ? 3 : 2;
	}

	/** One ghost up and to the right of the centre, in place of those of the hour. */
	private static Fantasma unFantasma(GhostRadarActivity a) {
		// x is a tenth of the screen width right of centre and y a twelfth above it, since
		// negative y is up; size class 1.
		Fantasma f = new Fantasma(a.anchoPantalla / 10f, -a.anchoPantalla / 12f, 1, 0.5f);
		// Clearing first leaves exactly one ghost, so index 0 in vuelta is this one.
		a.fantasmas.clear();
		a.fantasmas.add(f);
		return f;
	}

	private static void dibujar(GhostRadarActivity a, Bitmap pantalla) {
		((GhostRadarActivity.Radar) ((ViewGroup) a.findViewById(R.id.contenedor)).getChildAt(0))
				.ejecutandoRadar(new Canvas(pantalla));
	}

	/** Draws on to the start of the next turn, then returns the frame of that turn in which the ghost shows. */
	private static int vuelta(GhostRadarActivity a, Bitmap pantalla) {
		// The do-while draws at least once, so a call made at angle 0 goes on to the start of the
		// next turn.
		do {
			dibujar(a, pantalla);
		} while (a.anguloBarrido != 0);
		// Frame 1 is the one that just brought the angle to 0, so only later frames draw first; -1
		// means the ghost was not passed in 120 frames.
		for (int k = 1; k <= 120; k++) {
			if (k > 1) dibujar(a, pantalla);
			if (a.fantasmas.get(0).isPasoBarra()) return k;
		}
		return -1;
	}

	/** Pixels of the pale ghost or its white line: nothing else on the radar is that light and blue. */
	private static int fantasmasPintados(Bitmap pantalla) {
		int n = 0;
		for (int y = 0; y < pantalla.getHeight(); y++) {
			for (int x = 0; x < pantalla.getWidth(); x++) {
				int p = pantalla.getPixel(x, y);
				if (Color.red(p) > 150 && Color.blue(p) > 150) n++;
			}
		}
		return n;
	}

	private static void brujula(ShadowSensorManager sensores, float azimut) {
		// The legacy bridge smooths over the last 12 readings: send enough to settle on the value.
		for (int i = 0; i < 13; i++) {
			// 20 ms apart, given in nanoseconds, so each event is newer than the last.
			reloj += 20_000_000L;
			sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
					.setValues(new float[] {azimut, 0, 0}).setTimestamp(reloj).build());
		}
	}

	private static MenuItem item(Menu menu, String titulo) {
		for (int i = 0; i < menu.size(); i++) {
			if (titulo.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
		}
		// Fails the test with the missing title instead of returning null.
		throw new AssertionError("no menu item " + titulo);
	}

	private static void pulsar(AlertDialog dialogo, int boton) {
		dialogo.getButton(boton).performClick();
		// Idling runs the work the click posted, such as dismissing the dialog, before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

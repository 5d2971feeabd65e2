// Stand-in for the device's screen under Robolectric, whose SurfaceView holder gives no canvas.
package display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView whose holder hands out a canvas on a bitmap the size of the view and, like a
 * display, takes about 60 frames a second; the last frame posted is kept.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

	private static final long FRAME_MS = 1000 / 60;

	@RealObject
	private SurfaceView view;

	private final Screen screen = new Screen();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return screen;
	}

	public Screen getScreen() {
		return screen;
	}

	public class Screen extends FakeSurfaceHolder {

		private Bitmap drawing;
		private Bitmap lastFrame;
		private long lastPost;
		private volatile boolean valid;

		/** What the window does once the view is on screen: the surface is created. */
		public void createSurface() {
			valid = true;
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
			}
		}

		/** What the window does when the view leaves the screen: the surface is gone and gives no canvas. */
		public void destroySurface() {
			// Invalid before the callbacks, unlike Android, where the surface stays usable until
			// surfaceDestroyed returns.
			valid = false;
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceDestroyed(this);
			}
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			if (!valid) {
				return null;
			}
			drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			long wait = lastPost + FRAME_MS - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			lastPost = System.currentTimeMillis();
			synchronized (this) {
				lastFrame = drawing;
			}
		}

		/** The last frame posted, or null before the first. */
		public synchronized Bitmap getLastFrame() {
			return lastFrame;
		}
	}
}

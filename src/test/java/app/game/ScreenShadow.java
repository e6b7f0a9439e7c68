package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device's screen: the game's SurfaceView hands out a canvas over a bitmap, and
 * each posted frame is kept for the tests and the play runner to look at.
 */
@Implements(SurfaceView.class)
public class ScreenShadow extends ShadowSurfaceView {
	static Bitmap back = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
	static Bitmap shown = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
	static int posted;
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The screen takes the display's size in pixels. */
	static synchronized void size(int width, int height) {
		if (back.getWidth() != width || back.getHeight() != height) {
			back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
	}

	/** A copy of the last frame that the game posted. */
	static synchronized Bitmap frame() {
		return shown.copy(Bitmap.Config.ARGB_8888, false);
	}

	static class Holder extends FakeSurfaceHolder {
		@Override
		public Canvas lockCanvas() {
			return new Canvas(back);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (ScreenShadow.class) {
				new Canvas(shown).drawBitmap(back, 0, 0, null);
				posted++;
			}
		}
	}
}

package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One image of the game: an Android Bitmap with its size. Images come from encoded bytes (PNG or
 * any other format BitmapFactory reads), as stored in the image files and in the pak entries. A
 * failed decode leaves bitmap null.
 */
final public class Bitmap2 {
	/**
	 * The wrapped Android bitmap; drawn directly by the few callers that need a Canvas call of
	 * their own.
	 */
	public Bitmap		bitmap;

	/**
	 * Decodes length bytes of data starting at offset.
	 */
	public Bitmap2(byte[] data, int offset, int length) {
		bitmap = BitmapFactory.decodeByteArray(data, offset, length);
	}

	/**
	 * Builds a width x height image from ARGB pixels, row by row (as getPixels returns them).
	 */
	public Bitmap2(int[] pixels, int width, int height) {
		bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * A copy of every pixel as ARGB, row by row: the pixel at (x, y) is at y * width + x.
	 */
	public int[] getPixels() {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}
}

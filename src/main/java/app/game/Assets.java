package app.game;

import engine.Graphics;
import engine.InputState;
import image.Bitmap2;
import util.GameUtil;

/**
 * The image bank: images by id and the frame sets built from them, loaded on first use and kept.
 *
 * Image id N (0 to 4095) is the asset file img/N.png (any format BitmapFactory reads; the name
 * stays .png). A missing file gives null, and callers then draw nothing.
 *
 * Frame set N is the asset file set/N.bin. Every value is a 2-byte signed short read with
 * InputState.readShort (so in its byte order), no padding:
 * <pre>
 * imageId                                the image the rectangles are cut from (img/imageId.png)
 * rectCount                              rectangles that follow, counting rectangle 0
 * rectCount times: x, y, w, h            rectangle i is rects[i * 4 .. i * 4 + 3]; 0 is never drawn
 * frameCount
 * frameCount times:
 *   partCount
 *   partCount times: partId, partX, partY
 * </pre>
 * A part id of 0 is skipped, 1 to 127 draws that rectangle of the set's image, and 128 and above
 * draws the whole image partId - 128 + 384. Each part is drawn at (x + partX, y + partY) of the
 * point the frame is drawn at.
 */
final public class Assets {
	public static InputState	input;
	public static Graphics		graphics;
	public static GameUtil		timer;

	/** decoded images by id */
	public static Bitmap2[]		images			= new Bitmap2[4096];

	/**
	 * The file bytes of each image read so far, so a decoded image that was dropped decodes again
	 * without reading the file. An empty array marks a file that is missing.
	 */
	public static byte[][]		imageSources	= new byte[4096][];

	/** Emptied with the other caches at start-up; no image path fills these. */
	public static byte[][]		layers			= new byte[6][];
	public static byte[][]		rawData			= new byte[8][];

	/**
	 * Per-channel luminance weights for grey images, filled by MainGame at start-up: [0] blue,
	 * [1] green, [2] red, each indexed by the channel value.
	 */
	public static int[][]		grayTable;

	/** Percent each channel keeps in a tinted image (mode 4); 100 leaves it unchanged. */
	public static int			tintRed			= 100;
	public static int			tintGreen		= 100;
	public static int			tintBlue		= 100;

	/** frame sets by number, as getFrameSet(set, 0) returns them */
	private static LevelData[]	frameSets		= new LevelData[4096];

	/**
	 * Image id, or null when there is no such file or it does not decode.
	 */
	public static Bitmap2 getImage(int id) {
		if (id < 0 || id >= 4096)
			return null;
		Bitmap2 image = images[id];
		if (image == null) {
			byte[] source = imageSources[id];
			if (source == null) {
				source = InputState.readResource("img/" + id + ".png");
				if (source == null)
					source = new byte[0];
				imageSources[id] = source;
			}
			if (source.length == 0)
				return null;
			image = new Bitmap2(source, 0, source.length);
			if (image.bitmap == null)
				return null;
			images[id] = image;
		}
		return image;
	}

	/**
	 * Image id in variant mode. Mode 0 is the image itself. Mode 2 turns it grey through
	 * grayTable, mode 4 keeps tintRed, tintGreen and tintBlue percent of each channel, and mode 6
	 * does both (grey first). Bit 0 is ignored here; mirroring happens when drawing.
	 * A variant is made on every call, as the tint may have changed since the last one.
	 */
	public static Bitmap2 getImage(int id, int mode) {
		Bitmap2 image = getImage(id);
		if (image == null || (mode & 6) == 0)
			return image;
		int[] pixels = image.getPixels();
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int red = pixel >> 16 & 0xff;
			int green = pixel >> 8 & 0xff;
			int blue = pixel & 0xff;
			if ((mode & 2) != 0) {
				red = green = blue = grayTable[0][blue] + grayTable[1][green] + grayTable[2][red];
			}
			if ((mode & 4) != 0) {
				red = Math.min(255, red * tintRed / 100);
				green = Math.min(255, green * tintGreen / 100);
				blue = Math.min(255, blue * tintBlue / 100);
			}
			pixels[i] = pixel & 0xff000000 | red << 16 | green << 8 | blue;
		}
		return new Bitmap2(pixels, image.getWidth(), image.getHeight());
	}

	/**
	 * Frame set number set, or null when its file is missing or holds no frame. The set's image
	 * (sheetImage) is taken in variant mode (see getImage). Sets of mode 0 are kept, so the frame
	 * sizes that callers cache in them (frameWidths, frameHeights) stay until clearCache; other
	 * modes build a new set each call.
	 * Fields: partRects the rectangles, framePartIds/framePartX/framePartY the part ids/x/y per
	 * frame, frameTotal the frame count, frameWidths/frameHeights one width and height per frame,
	 * 0 until a caller stores one.
	 */
	public static LevelData getFrameSet(int set, int mode) {
		if (set < 0 || set >= 4096)
			return null;
		if (mode == 0 && frameSets[set] != null)
			return frameSets[set].frameTotal > 0 ? frameSets[set] : null;
		byte[] data = InputState.readResource("set/" + set + ".bin");
		if (data == null) {
			// An empty set marks the missing file, so it is not looked for again.
			if (mode == 0)
				frameSets[set] = new LevelData();
			return null;
		}
		LevelData frames = new LevelData();
		frames.sheetImage = getImage(InputState.readShort(0, data), mode);
		int count = InputState.readShort(2, data);
		int offset = 4;
		frames.partRects = new short[count * 4];
		for (int i = 0; i < count * 4; i++, offset += 2) {
			frames.partRects[i] = InputState.readShort(offset, data);
		}
		count = frames.frameTotal = InputState.readShort(offset, data);
		offset += 2;
		frames.framePartIds = new short[count][];
		frames.framePartX = new short[count][];
		frames.framePartY = new short[count][];
		frames.frameWidths = new short[count];
		frames.frameHeights = new short[count];
		for (int frame = 0; frame < count; frame++) {
			int parts = InputState.readShort(offset, data);
			offset += 2;
			short[] ids = frames.framePartIds[frame] = new short[parts];
			short[] xs = frames.framePartX[frame] = new short[parts];
			short[] ys = frames.framePartY[frame] = new short[parts];
			for (int part = 0; part < parts; part++, offset += 6) {
				ids[part] = InputState.readShort(offset, data);
				xs[part] = InputState.readShort(offset + 2, data);
				ys[part] = InputState.readShort(offset + 4, data);
			}
		}
		if (mode == 0)
			frameSets[set] = frames;
		return count > 0 ? frames : null;
	}

	/**
	 * Draws frame frame of frame set set at (x, y) with graphics. Bit 0 of flags mirrors the
	 * whole frame left to right about x. A missing set or frame draws nothing.
	 */
	public static void drawSprite(int set, int frame, int x, int y, int flags) {
		LevelData frames = getFrameSet(set, 0);
		if (frames == null || frame < 0 || frame >= frames.frameTotal)
			return;
		boolean mirror = (flags & 1) != 0;
		if (mirror) {
			Graphics.canvas.save();
			Graphics.canvas.scale(-1.0F, 1.0F, x, 0.0F);
		}
		short[] ids = frames.framePartIds[frame];
		for (int part = 0; part < ids.length; part++) {
			int id = ids[part] & 0xffff;
			int partX = x + frames.framePartX[frame][part];
			int partY = y + frames.framePartY[frame][part];
			if (id >= 128) {
				Bitmap2 image = getImage(id - 128 + 384);
				if (image != null)
					Graphics.drawImage(image, partX, partY);
			} else if (id > 0 && frames.sheetImage != null && id * 4 + 3 < frames.partRects.length) {
				short[] rects = frames.partRects;
				int at = id * 4;
				Graphics.drawRegion(frames.sheetImage, rects[at], rects[at + 1], rects[at + 2], rects[at + 3], partX, partY);
			}
		}
		if (mirror)
			Graphics.canvas.restore();
	}

	/**
	 * Draws the w x h rectangle at (srcX, srcY) of image imageId at (x, y). Bit 0 of flags mirrors
	 * it left to right in place. A missing image draws nothing.
	 */
	public static void drawRegion(int imageId, int srcX, int srcY, int w, int h, int x, int y, int flags) {
		Bitmap2 image = getImage(imageId);
		if (image == null || w <= 0 || h <= 0)
			return;
		boolean mirror = (flags & 1) != 0;
		if (mirror) {
			Graphics.canvas.save();
			Graphics.canvas.scale(-1.0F, 1.0F, x + w / 2.0F, 0.0F);
		}
		Graphics.drawRegion(image, srcX, srcY, w, h, x, y);
		if (mirror)
			Graphics.canvas.restore();
	}

	/**
	 * Drops the decoded images and the frame sets; they are made again on their next use, from
	 * the file bytes still held in imageSources.
	 */
	public static void clearCache() {
		for (int i = 0; i < 4096; i++) {
			images[i] = null;
			frameSets[i] = null;
		}
	}

	/**
	 * Decodes every image whose file bytes are held but whose decoded image was dropped, so the
	 * images used so far are ready before a level starts.
	 */
	public static void loadAssets() {
		for (int id = 0; id < 4096; id++) {
			if (images[id] == null && imageSources[id] != null && imageSources[id].length > 0)
				getImage(id);
		}
	}

	/**
	 * Frees the file bytes of every image that is decoded, and layers and rawData. A missing file
	 * stays marked, so it is not looked for again.
	 */
	public static void releaseAssets() {
		for (int id = 0; id < 4096; id++) {
			if (images[id] != null)
				imageSources[id] = null;
		}
		for (int i = 0; i < 6; i++) {
			layers[i] = null;
		}
		for (int i = 0; i < 8; i++) {
			rawData[i] = null;
		}
	}
}

package engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import image.Bitmap2;

/**
 * All drawing of the game. Every screen is drawn into a 480x320 back buffer (frameBitmap, drawn on
 * through canvas); MainGame.drawFrame then scales that frame onto the locked surface canvas,
 * targetWidth x targetHeight, shifted down by the banner offset.
 *
 * Positions are top-left corners in the 480x320 frame and honour the canvas matrix that callers
 * set with canvas.save/scale/restore. Colours are 0xRRGGBB; the alpha of every draw comes from
 * setAlpha. Text is drawn with textPaint (16 px); text positions are the top of the line.
 *
 * Touch areas are centre and size (x, y, w, h) in the 480x320 frame; setTouchAreas keeps a copy in
 * areaX/areaY/areaW/areaH, which callers then hand to InputState.setTouchAreas.
 *
 * Every member is static: the instances MainGame and the other classes hold are only handles.
 */
final public class Graphics {
	/** size of the back buffer, the fixed frame every screen is laid out in */
	public static int			bufferWidth		= 480;
	public static int			bufferHeight	= 320;

	/** the back buffer and the canvas every draw method draws on; null until setScreenSize */
	public static Bitmap		frameBitmap;
	public static Canvas		canvas;

	/** a snapshot of a whole frame, replayed under later frames by MainGame.drawFrame */
	public static Bitmap		savedBitmap;
	public static Canvas		saveCanvas;

	/** the surface canvas of the frame being drawn, from lock to post */
	public static Canvas		screenCanvas;
	public static Canvas		lockedCanvas;
	public static SurfaceHolder	holder;
	/** true from the lock of the surface until its post */
	public static boolean		drawing;

	/** source and destination of the present step and of MainGame's own bitmap draws */
	public static Rect			srcRect			= new Rect();
	public static Rect			dstRect			= new Rect();

	/** size of the frame the game lays out in (the back buffer's), whatever the surface's size */
	public static int			screenWidth		= bufferWidth;
	public static int			screenHeight	= bufferHeight;
	/** size of the surface in pixels */
	public static int			surfaceWidth;
	public static int			surfaceHeight;
	/** height of the frame that touch points are converted to (see InputState.setScreenSize) */
	public static int			screenSize		= 320;
	/** size the frame is presented at: the whole surface width, and the height below the banner */
	public static int			targetWidth;
	public static int			targetHeight;
	/** how far the presented frame is shifted down (the banner height) */
	public static int			bannerOffset;

	/** set by MainGame: 480 / screenWidth and 320 / screenHeight, so 1 with the frame's size; nothing reads them */
	public static float			scaleX			= 1.0F;
	public static float			scaleY			= 1.0F;
	/** set by MainGame: the logical view, always 0, 0, 480, 320 */
	public static int			viewX;
	public static int			viewY;
	public static int			viewWidth		= 480;
	public static int			viewHeight		= 320;
	/**
	 * Where the frame sits inside the area it is presented in. The frame fills that area
	 * (stretched, not letterboxed), so these stay 0.
	 */
	public static int			marginX;
	public static int			marginY;
	public static int			originX;
	public static int			originY;

	/** while true the game loop skips input, update and drawing */
	public static boolean		suspended;

	/** pen offset added to text positions and to MainGame's mirrored draw; normally 0 */
	public static int			translateX;
	public static int			translateY;

	/** the current alpha in bits 24-31 (0xFF000000 when opaque) */
	public static int			alphaMask		= 0xFF000000;

	public static Paint			bitmapPaint		= new Paint();
	public static Paint			textPaint		= new Paint();
	static Paint				fillPaint		= new Paint();
	/** distance from the top of a text line to its baseline */
	public static int			fontAscent;

	/**
	 * Outline style of drawWrappedText and drawText: 3 shadow below and below-right, 6 shadow
	 * above, left and along the row below, 8 shadow ring with the glyph drawn at x and x+1, any
	 * other value plain. It stays set until changed.
	 */
	public static int			textStyle;
	/** colour of that outline */
	public static int			textStyleColor;

	/** copies of the touch areas last set, by area number */
	public static int[]			areaX			= new int[10];
	public static int[]			areaY			= new int[10];
	public static int[]			areaW			= new int[10];
	public static int[]			areaH			= new int[10];

	static Rect					src				= new Rect();
	static Rect					dst				= new Rect();

	static {
		bitmapPaint.setFilterBitmap(true);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(16.0F);
		fontAscent = (int) Math.ceil(-textPaint.ascent());
	}

	/**
	 * Takes the surface size (at start with the display size, then from surfaceChanged). The
	 * back buffer and the snapshot are made on the first call and kept.
	 */
	public static void setScreenSize(int w, int h) {
		surfaceWidth = w;
		surfaceHeight = h;
		screenSize = bufferHeight;
		if (frameBitmap == null) {
			frameBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(frameBitmap);
			savedBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
			saveCanvas = new Canvas(savedBitmap);
		}
		setBannerHeight(bannerOffset);
	}

	/**
	 * Shifts the presented frame down by h pixels (0 = no banner); the frame then fills the
	 * surface below it.
	 */
	public static void setBannerHeight(int h) {
		bannerOffset = h;
		targetWidth = surfaceWidth;
		targetHeight = surfaceHeight - h;
	}

	/**
	 * Keeps a copy of the touch areas (centre x, centre y, width, height by area number; a size of
	 * 0 or less is no area) in areaX/areaY/areaW/areaH.
	 */
	public static void setTouchAreas(int[] x, int[] y, int[] w, int[] h) {
		areaX = x.clone();
		areaY = y.clone();
		areaW = w.clone();
		areaH = h.clone();
	}

	public static int rgb(int r, int g, int b) {
		return (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
	}

	/**
	 * Opacity of the draws that follow, 0 (invisible) to 255; values outside are clamped.
	 */
	public static void setAlpha(int a) {
		if (a < 0) {
			a = 0;
		} else if (a > 255) {
			a = 255;
		}
		alphaMask = a << 24;
		bitmapPaint.setAlpha(a);
	}

	/**
	 * Draws the whole image with its top-left at (x, y). A null image draws nothing.
	 */
	public static void drawImage(Bitmap2 img, int x, int y) {
		if (img == null || img.bitmap == null) {
			return;
		}
		canvas.drawBitmap(img.bitmap, x, y, bitmapPaint);
	}

	/**
	 * Draws the w x h rectangle at (srcX, srcY) of the image, unscaled, at (dstX, dstY).
	 */
	public static void drawRegion(Bitmap2 img, int srcX, int srcY, int w, int h, int dstX, int dstY) {
		if (img == null || img.bitmap == null) {
			return;
		}
		src.set(srcX, srcY, srcX + w, srcY + h);
		dst.set(dstX, dstY, dstX + w, dstY + h);
		canvas.drawBitmap(img.bitmap, src, dst, bitmapPaint);
	}

	/**
	 * Draws cell number frame of an image cut into frameW x frameH cells, counted left to right
	 * and then row by row.
	 */
	public static void drawFrame(Bitmap2 img, int frame, int frameW, int frameH, int x, int y) {
		if (img == null || img.bitmap == null) {
			return;
		}
		int cols = img.getWidth() / frameW;
		if (cols <= 0) {
			cols = 1;
		}
		drawRegion(img, frame % cols * frameW, frame / cols * frameH, frameW, frameH, x, y);
	}

	/**
	 * Draws cell number frame of an image that is one row of square cells as high as the image,
	 * at x, centred vertically in the frame.
	 */
	public static void drawFrame(Bitmap2 img, int frame, int x) {
		if (img == null || img.bitmap == null) {
			return;
		}
		int size = img.getHeight();
		drawFrame(img, frame, size, size, x, bufferHeight - size >> 1);
	}

	/**
	 * Draws the image scaled by (sx, sy) about the centre of the box it would cover unscaled at
	 * (x, y): a 100-wide image at scale 2 covers x - 50 to x + 150.
	 */
	public static void drawScaled(Bitmap2 img, int x, int y, float sx, float sy) {
		if (img == null || img.bitmap == null) {
			return;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int growX = (int) (w * sx) - w >> 1;
		int growY = (int) (h * sy) - h >> 1;
		src.set(0, 0, w, h);
		dst.set(x - growX, y - growY, x + w + growX, y + h + growY);
		canvas.drawBitmap(img.bitmap, src, dst, bitmapPaint);
	}

	/**
	 * Fills the w x h rectangle with its top-left at (x, y).
	 */
	public static void fillRect(int x, int y, int w, int h, int color) {
		fillPaint.setColor(color & 0xFFFFFF | alphaMask);
		canvas.drawRect(x, y, x + w, y + h, fillPaint);
	}

	/**
	 * Fills the rectangle from (left, top) to (right, bottom).
	 */
	public static void fillBox(int left, int top, int right, int bottom, int color) {
		fillPaint.setColor(color & 0xFFFFFF | alphaMask);
		canvas.drawRect(left, top, right, bottom, fillPaint);
	}

	public static void drawLine(int x1, int y1, int x2, int y2, int color) {
		fillPaint.setColor(color & 0xFFFFFF | alphaMask);
		canvas.drawLine(x1, y1, x2, y2, fillPaint);
	}

	/**
	 * Draws one glyph with textPaint as it is set; y is the baseline.
	 */
	public static void drawChar(char ch, int x, int y) {
		canvas.drawText(String.valueOf(ch), x, y, textPaint);
	}

	/**
	 * Width of s in pixels with textPaint.
	 */
	public static int textWidth(String s) {
		if (s == null) {
			return 0;
		}
		return (int) textPaint.measureText(s);
	}

	/**
	 * -1 when the len chars of text from start fit in maxWidth pixels, else how many of them do.
	 */
	public static int fitChars(int start, int len, String text, int maxWidth) {
		if (textPaint.measureText(text, start, start + len) <= maxWidth) {
			return -1;
		}
		int k = 0;
		while (k < len && textPaint.measureText(text, start, start + k + 1) <= maxWidth) {
			k++;
		}
		return k;
	}

	/**
	 * One line of text with its top-left at (x, y): the face in color and an outline of style 6 in
	 * outlineColor.
	 */
	public static void drawText(String s, int x, int y, int color, int outlineColor) {
		if (s == null) {
			return;
		}
		drawStyled(s, x, y + fontAscent, color, 6, outlineColor);
	}

	/**
	 * Draws text in lines at most width pixels wide; "%Q" also starts a new line. The first
	 * firstLine lines are skipped and at most maxLines lines are drawn, downward from (x, y), each
	 * centred in width when center is 1 and left aligned when it is 0, with the outline of
	 * textStyle in textStyleColor. Returns how many of the drawn lines lie inside the frame, so 0
	 * once the text is wholly above or below it.
	 */
	public static int drawWrappedText(String text, int width, int firstLine, int maxLines, int x, int y, int color, int center) {
		if (text == null) {
			return 0;
		}
		int lineHeight = (int) Math.ceil(textPaint.getFontSpacing());
		int line = 0;
		int visible = 0;
		int start = 0;
		int length = text.length();
		while (start <= length && line < firstLine + maxLines) {
			int end = text.indexOf("%Q", start);
			int next;
			if (end < 0) {
				end = length;
				next = length + 1;
			} else {
				next = end + 2;
			}
			int fit = fitChars(start, end - start, text, width);
			if (fit >= 0) {
				if (fit == 0) {
					fit = 1;
				}
				end = start + fit;
				next = end;
			}
			if (line >= firstLine) {
				String s = text.substring(start, end);
				int top = y + (line - firstLine) * lineHeight;
				int left = x;
				if (center == 1) {
					left = x + (width - textWidth(s) >> 1);
				}
				drawStyled(s, left, top + fontAscent, color, textStyle, textStyleColor);
				if (top + lineHeight > 0 && top < bufferHeight) {
					visible++;
				}
			}
			line++;
			start = next;
		}
		return visible;
	}

	/**
	 * Draws s at baseline y in one of the outline styles of textStyle.
	 */
	static void drawStyled(String s, int x, int y, int color, int style, int styleColor) {
		textPaint.setColor(styleColor & 0xFFFFFF | alphaMask);
		if (style == 3) {
			canvas.drawText(s, x, y + 1, textPaint);
			canvas.drawText(s, x + 1, y + 1, textPaint);
		} else if (style == 6) {
			canvas.drawText(s, x, y - 1, textPaint);
			canvas.drawText(s, x - 1, y, textPaint);
			canvas.drawText(s, x - 1, y + 1, textPaint);
			canvas.drawText(s, x, y + 1, textPaint);
			canvas.drawText(s, x + 1, y + 1, textPaint);
		} else if (style == 8) {
			canvas.drawText(s, x + 1, y, textPaint);
			canvas.drawText(s, x - 1, y, textPaint);
			canvas.drawText(s, x - 1, y - 1, textPaint);
			canvas.drawText(s, x, y - 1, textPaint);
			canvas.drawText(s, x + 2, y, textPaint);
			canvas.drawText(s, x, y + 1, textPaint);
			canvas.drawText(s, x + 1, y + 1, textPaint);
		}
		textPaint.setColor(color & 0xFFFFFF | alphaMask);
		canvas.drawText(s, x, y, textPaint);
		if (style == 8) {
			canvas.drawText(s, x + 1, y, textPaint);
		}
	}
}

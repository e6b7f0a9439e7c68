package engine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keys and touches, the saved records, the asset files and the byte codecs of the data files.
 *
 * Keys: codes 0 to 127. The host feeds them from the UI thread with press(code, 1) and
 * press(code, 0), and touches with touch(x, y, down). Once per pass the game loop records the 17
 * codes of keyMap, and the queries of that pass read the result: bit 1 down, bit 2 pressed in
 * this pass, bit 4 released in this pass. A press that is let go again before the pass still
 * counts as pressed in that pass.
 *
 * Touches: touch points in surface pixels are converted to the 480x320 frame (touchX, touchY).
 * Touch areas are centre, size (see Graphics.setTouchAreas); area n (from 1) holds down key code
 * keyCodes[n - 1] of setKeyCodes while it is touched. Area 0 holds no code.
 *
 * Records: record "name" is the file "name" in the app's private files folder, holding the bytes
 * of the last writeRecord as they are.
 *
 * Byte order: every 2- and 4-byte value is big-endian (high byte first), signed unless read
 * through toUnsigned, at any offset. A packed block (decode) is stored raw: its bytes are the
 * data itself. A message entry (decodeString) is the UTF-8 bytes of its text, with no length or
 * terminator.
 */
final public class InputState {
	/** The 17 key codes the game reads; the game loop records them in this order every pass. */
	public static int[]		keyMap			= {5, 3, 0, 11, 7, 1, 9, 2, 4, 6, 8, 16, 19, 20, 21, 22, 23};

	/** for the asset files and the records; set by MainGame at start */
	public static Context	context;

	/** last touch point in the 480x320 frame; -1 before the first touch */
	public static int		touchX			= -1;
	public static int		touchY			= -1;

	/** height of the frame that touch points are converted to */
	static int				screenSize		= 320;
	/** the key code of each touch area, from area 1 */
	static int[]			touchCodes		= new int[0];
	static int[]			touchAreaX		= new int[0];
	static int[]			touchAreaY		= new int[0];
	static int[]			touchAreaW		= new int[0];
	static int[]			touchAreaH		= new int[0];

	/** the record that open selected */
	static String			recordName;

	/** 1 while the key is down (written by the UI thread) */
	public int[]			keyStates		= new int[128];
	/** time of the last press or release the game loop saw */
	public long[]			keyTimes		= new long[128];
	/** this pass: 1 down, 2 pressed, 4 released */
	public int[]			keyFlags		= new int[128];
	/** passes the key has been down */
	public int[]			keyCounts		= new int[128];
	/** 1 when the key went down since the last pass saw it */
	public int[]			keyEvents		= new int[128];
	/** 1 for the codes that the current touch holds down */
	int[]					touchHeld		= new int[128];

	/**
	 * Key down (flag not 0) or up (flag 0), from the UI thread or MainGame.
	 */
	public void press(int keyCode, int flag) {
		if (keyCode < 0 || keyCode >= 128) {
			return;
		}
		if (flag != 0) {
			keyStates[keyCode] = 1;
			keyEvents[keyCode] = 1;
		} else {
			keyStates[keyCode] = 0;
		}
	}

	/**
	 * A touch at (x, y) in surface pixels: down is true while the finger is on the surface (down and
	 * move) and false when it is lifted. The areas under the point hold their key codes down.
	 */
	public void touch(int x, int y, boolean down) {
		int[] held = new int[128];
		if (Graphics.targetWidth > 0 && Graphics.targetHeight > 0) {
			touchX = x * Graphics.bufferWidth / Graphics.targetWidth;
			touchY = (y - Graphics.bannerOffset) * screenSize / Graphics.targetHeight;
		} else {
			touchX = x;
			touchY = y;
		}
		if (down) {
			for (int i = 1; i < touchAreaX.length && i <= touchCodes.length; i++) {
				int w = touchAreaW[i];
				int h = touchAreaH[i];
				if (w > 0 && h > 0 && Math.abs(touchX - touchAreaX[i]) * 2 <= w && Math.abs(touchY - touchAreaY[i]) * 2 <= h) {
					int code = touchCodes[i - 1];
					if (code >= 0 && code < 128) {
						held[code] = 1;
					}
				}
			}
		}
		for (int code = 0; code < 128; code++) {
			if (held[code] != touchHeld[code]) {
				press(code, held[code]);
			}
		}
		touchHeld = held;
	}

	/**
	 * The key's state as the UI thread left it: 1 when it is down or went down since the last
	 * pass, else 0.
	 */
	public int stateOf(int keyCode) {
		if (keyCode < 0 || keyCode >= 128) {
			return 0;
		}
		return keyStates[keyCode] | keyEvents[keyCode];
	}

	/**
	 * Takes state (from stateOf) as this pass's state of key code keyMap[slot].
	 */
	public void record(long now, int slot, int state) {
		commit(keyMap[slot], state, now);
	}

	void commit(int code, int state, long now) {
		if (code < 0 || code >= 128) {
			return;
		}
		boolean wasDown = (keyFlags[code] & 1) != 0;
		int flags = 0;
		if (state != 0) {
			flags = 1;
			if (!wasDown || keyEvents[code] != 0) {
				flags |= 2;
			}
			keyCounts[code]++;
		} else {
			if (wasDown) {
				flags = 4;
			}
			keyCounts[code] = 0;
		}
		if ((flags & 6) != 0) {
			keyTimes[code] = now;
		}
		keyEvents[code] = 0;
		keyFlags[code] = flags;
	}

	/**
	 * Takes the state of every key code as this pass's state.
	 */
	public void update() {
		long now = System.currentTimeMillis();
		for (int code = 0; code < 128; code++) {
			commit(code, stateOf(code), now);
		}
	}

	/**
	 * Ends the pass: the pressed and released bits are cleared.
	 */
	public void endFrame() {
		for (int code = 0; code < 128; code++) {
			keyFlags[code] &= 1;
		}
	}

	/**
	 * Lets go of every key.
	 */
	public void clear() {
		for (int code = 0; code < 128; code++) {
			keyStates[code] = 0;
			keyEvents[code] = 0;
			keyFlags[code] = 0;
			keyCounts[code] = 0;
			touchHeld[code] = 0;
		}
	}

	/**
	 * Whether the key has any of the state bits in mode this pass: 2 pressed, 5 down or released.
	 */
	public boolean isPressed(int keyCode, int mode) {
		if (keyCode < 0 || keyCode >= 128) {
			return false;
		}
		return (keyFlags[keyCode] & mode) != 0;
	}

	/**
	 * Whether the key went down in this pass.
	 */
	public boolean isPressed(int keyCode) {
		return isPressed(keyCode, 2);
	}

	/**
	 * Whether the key is down in this pass.
	 */
	public boolean isHeld(int keyCode) {
		return isPressed(keyCode, 1);
	}

	/**
	 * The key code that each touch area gives, from area 1 on.
	 */
	public static void setKeyCodes(int[] codes) {
		touchCodes = codes.clone();
	}

	/**
	 * The touch areas (Graphics' copies, see Graphics.setTouchAreas).
	 */
	public static void setTouchAreas(int[] x, int[] y, int[] w, int[] h) {
		touchAreaX = x;
		touchAreaY = y;
		touchAreaW = w;
		touchAreaH = h;
	}

	/**
	 * Height of the frame that touch points are converted to; the width is the frame's.
	 */
	public static void setScreenSize(int size) {
		screenSize = size;
	}

	public static int invert(int bits) {
		return ~bits;
	}

	/**
	 * Selects record name for the next readRecord or writeRecord and tells whether it exists.
	 */
	public static boolean open(String name) {
		recordName = name;
		return context != null && context.getFileStreamPath(name).exists();
	}

	/**
	 * Reads up to len bytes of the selected record into buf. A missing record leaves buf as it is.
	 */
	public static void readRecord(int len, byte[] buf) {
		if (context == null || recordName == null || !context.getFileStreamPath(recordName).exists()) {
			return;
		}
		try {
			FileInputStream in = context.openFileInput(recordName);
			try {
				int n = 0;
				while (n < len) {
					int r = in.read(buf, n, len - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes buf[0 .. len) the whole content of the selected record.
	 */
	public static void writeRecord(int len, byte[] buf) {
		if (context == null || recordName == null) {
			return;
		}
		try {
			FileOutputStream out = context.openFileOutput(recordName, Context.MODE_PRIVATE);
			try {
				out.write(buf, 0, len);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole asset file path (a leading "/" is dropped), or null when it can't be read.
	 */
	public static byte[] readResource(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		try {
			InputStream in = context.getAssets().open(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					out.write(chunk, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fills all of buf from in; the stream ending first is an EOFException.
	 */
	public static void readFully(InputStream in, byte[] buf) throws IOException {
		int n = 0;
		while (n < buf.length) {
			int r = in.read(buf, n, buf.length - n);
			if (r < 0) {
				throw new EOFException();
			}
			n += r;
		}
	}

	public static short readShort(int off, byte[] b) {
		return (short) (b[off] << 8 | b[off + 1] & 0xFF);
	}

	public static int toUnsigned(short v) {
		return v & 0xFFFF;
	}

	public static int readInt(int off, byte[] b) {
		return b[off] << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	public static void putShort(int value, byte[] b, int off) {
		b[off] = (byte) (value >> 8);
		b[off + 1] = (byte) value;
	}

	public static void putInt(int value, byte[] b, int off) {
		b[off] = (byte) (value >> 24);
		b[off + 1] = (byte) (value >> 16);
		b[off + 2] = (byte) (value >> 8);
		b[off + 3] = (byte) value;
	}

	/**
	 * Unpacks packed[0 .. packedLen) into out and returns the bytes produced. Blocks are stored
	 * raw, so this copies them (as far as out holds).
	 */
	public static int decode(byte[] packed, byte[] out, int packedLen) {
		int n = Math.min(packedLen, out.length);
		System.arraycopy(packed, 0, out, 0, n);
		return n;
	}

	/**
	 * The text of one message entry: its UTF-8 bytes.
	 */
	public static String decodeString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}
}

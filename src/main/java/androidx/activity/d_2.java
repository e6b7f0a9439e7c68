package androidx.activity;

import java.io.PrintStream;

import app.game.Assets;
import image.Bitmap2;

/**
 * Small shared helpers that the game's files call by these short names.
 */
public final class d_2 {
	/** Sum of the four values. */
	public static int a(int a, int b, int c, int d) {
		return a + b + c + d;
	}

	/** Replaces sb[start, end) with s and returns the whole text. */
	public static String h(StringBuffer sb, int start, int end, String s) {
		return sb.delete(start, end).append(s).toString();
	}

	public static StringBuilder i(String s) {
		return new StringBuilder(s);
	}

	/** Image base + index of the bank. */
	public static Bitmap2 k(int index, int base, Assets bank) {
		return Assets.getImage(base + index);
	}

	/** Draws frame of sprite set at (x, y + dy). */
	public static void l(int y, int dy, Assets bank, int set, int frame, int x, int flags) {
		Assets.drawSprite(set, frame, x, y + dy, flags);
	}

	/** Prints sb followed by v. */
	public static void n(StringBuilder sb, int v, PrintStream out) {
		out.println(sb.append(v).toString());
	}

	/** (i + off) * step + base: position of entry i in a row of equal steps. */
	public static int p(int i, int off, int step, int base) {
		return (i + off) * step + base;
	}
}

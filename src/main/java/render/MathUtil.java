package render;

/**
 * Number helpers for the frame-set data, whose part ids and sizes are stored as shorts.
 */
final public class MathUtil {

	/**
	 * Widens a short without its sign, so the stored values cover 0..65535: the short -1 gives
	 * 65535 and 200 stays 200.
	 */
	public static int toInt(short v) {
		return v & 0xFFFF;
	}
}

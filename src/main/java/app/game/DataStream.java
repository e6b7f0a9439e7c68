package app.game;

/**
 * State of the splash logo fader. All of it is static; MainGame keeps an instance only to mark
 * that the splash is running.
 */
final public class DataStream {
	public static int		timer;

	/** 0 start, 10 fade out, 20 hold, 30 fade in, 35 hold, 100 done */
	public static int		state;

	/** 1: the overlay is back at full alpha; 2: frames has been stepped through */
	public static int		flags;

	/** alpha of the overlay, 0 to 255 */
	public static int		alpha;

	public static int		frameIndex;

	public static int		frameTimer;

	/**
	 * Eight entries stepped through while the splash shows. A zero entry moves on to the next
	 * index at once, so with all entries 0 the pass ends after eight frames.
	 */
	public static int[]		frames			= new int[8];
}

package app.game;

import engine.Graphics;

/**
 * Screen transitions, drawn over the whole 480x320 frame. Type 1 fades in from black, 2 fades
 * out to black, 5 fades in from white and 6 fades out to white. A transition runs for duration
 * calls of drawEffects; once it has finished nothing more is drawn, so the screen that follows a
 * fade-out shows at once.
 */
final public class MenuPanel {
	public static Graphics		graphics;
	public static Assets		assets;

	/** length of a transition, in calls of drawEffects */
	public int					duration		= 10;

	/** the running transition, 0 for none */
	private int					type			= 0;

	/** calls of drawEffects since start */
	private int					step			= 0;

	public final void start(int type) {
		this.type = type;
		step = 0;
	}

	public final boolean isFinished() {
		return type == 0 || step >= duration;
	}

	/**
	 * Moves the running transition one call on and draws its overlay: the cover grows from clear
	 * to opaque over a fade-out and shrinks back over a fade-in. Alpha is put back to 255.
	 */
	public final void drawEffects() {
		if (isFinished())
			return;
		step++;
		int cover = 255 * step / duration;
		int color;
		if (type == 1 || type == 2) {
			color = Graphics.rgb(0, 0, 0);
		} else {
			color = Graphics.rgb(255, 255, 255);
		}
		if (type == 1 || type == 5) {
			cover = 255 - cover;
		}
		Graphics.setAlpha(cover);
		Graphics.fillRect(0, 0, 480, 320, color);
		Graphics.setAlpha(255);
	}
}

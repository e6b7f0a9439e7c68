package app.game;

/**
 * The animation state of one sprite. A caller asks for an action by setting id (the act) and
 * frame (the action within it); anim.Animator.animate then plays that action from act.bin and
 * writes the part to draw (imageId down to height), which MainGame.drawObject reads.
 */
final public class Buffer {
	/** act id of the requested action */
	public int			id;

	/** action number within the act; saved with the player */
	public int			frame;

	/**
	 * 1 is set once the playing action has run through its last step, and stays set until the
	 * caller clears it or another action starts. 2 draws frames stacked vertically, 8 draws the
	 * explicit source rectangle srcX, srcY, width, height.
	 */
	public byte			flags;

	/** image of the part; above 1000 it names frame set imageId - 1000 */
	public int			imageId;

	public int			frameIndex;

	public int			offsetX;

	public int			offsetY;

	/** drawing flags of the part; 1 mirrors it */
	public int			partMode;

	public int			srcX;

	public int			srcY;

	public short		width;

	public short		height;

	/**
	 * Byte offset in act.bin of the playing action's record, 0 while none plays, with the step
	 * shown and the calls it has been shown for.
	 */
	public int			position;

	public int			step;

	public int			ticks;
}

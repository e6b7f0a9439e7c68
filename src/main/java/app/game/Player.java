package app.game;

/**
 * An object of the catch-the-falling-items mini game: the catcher or one falling item.
 */
final public class Player {
	public int			x;

	public int			y;

	/** item kind 0 to 2 */
	public int			kind;

	/** kind of the last item caught that is shown, 99 for none */
	public int			shownKind;

	/** kind caught in this frame, -1 for none */
	public int			hitKind;

	/** hit box */
	public int			left;

	public int			top;

	public int			right;

	public int			bottom;
}

package app.game;

/**
 * A map effect (pool of 64 in MainGame). Its animation plays in buffer. life drops by one each
 * tick unless the current step puts it back, and the effect is removed once it is 0 or below (a
 * step ends it with -1). The low five bits of type select the step.
 */
final public class Button {
	/** board position */
	public int			x;

	public int			y;

	/** where render last drew it on the screen, the point the effect pool is drawn at */
	public int			screenX;

	public int			screenY;

	public int			offsetX;

	public int			offsetY;

	public int			layer;

	public int			velocityX;

	public int			velocityY;

	public int			life;

	public int			type;

	public Buffer		buffer;

	public int			angle;

	public int			delay;

	/** rows shown so far of a scrolling effect */
	public int			rows;

	public byte			scrollMode;

	public int			shiftX;

	public int			shiftY;
}

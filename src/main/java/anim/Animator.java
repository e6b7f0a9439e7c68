package anim;

import app.game.Buffer;
import engine.InputState;

/**
 * Two uses share this class. As a flow slot (one per player, plus the slot that is active) it
 * holds the state of MainGame's turn machines and the player it belongs to. Its static part is the
 * action player: it steps a Buffer through the actions of act.bin.
 *
 * act.bin, every value a 2-byte signed short read with InputState.readShort (so in its byte
 * order), no padding:
 * <pre>
 * count                                  number of action records
 * count records, one after another:
 *   id, frame, steps                     the action's Buffer.id, its Buffer.frame, its step count
 *   steps times 11 values:
 *     imageId, frameIndex, offsetX, offsetY, partMode, flags, srcX, srcY, width, height, ticks
 * </pre>
 * A record takes 6 + 22 * steps bytes. The first ten values of a step are copied into the Buffer
 * fields of the same names (flags without bit 0, which the player owns). A step is shown for ticks
 * calls of animate. After the last step the action starts again from its first step; a step with
 * ticks 0 holds the action there for good. Bit 0 of Buffer.flags is set once the last step has
 * run out or a held step is reached. An action that act.bin does not hold, or one without steps,
 * draws nothing and counts as finished at once.
 */
final public class Animator {
	/**
	 * State of the slot's flow, set and tested by MainGame only; 0 at the start of a run.
	 */
	public int						state;

	/** the player (a SpriteState) the slot belongs to */
	public Object					target;

	public static InputState		input;

	/** the whole of act.bin */
	public static byte[]			actionData;

	/**
	 * role is 1 for the action player and 2 for a flow slot; nothing reads it back. state is the
	 * slot's first state.
	 */
	public Animator(int role, int state) {
		this.state = state;
	}

	/**
	 * One step of b's animation. When b asks for another action than the one playing (id or
	 * frame changed, or nothing plays yet), that action starts from its first step and bit 0 of
	 * flags is cleared. Otherwise the shown step counts one more call and moves on when its ticks
	 * run out. Either way the part of the current step is written into b.
	 */
	public static void animate(Buffer b) {
		byte[] data = actionData;
		if (data == null)
			return;
		int position = b.position;
		if (position == 0 || InputState.readShort(position, data) != b.id
				|| InputState.readShort(position + 2, data) != b.frame) {
			position = b.position = find(b.id, b.frame);
			b.step = 0;
			b.ticks = 0;
			if (position == 0) {
				clear(b);
				b.flags |= 1;
				return;
			}
			b.flags &= ~1;
		}
		int at = position + 6 + b.step * 22;
		b.imageId = InputState.readShort(at, data);
		b.frameIndex = InputState.readShort(at + 2, data);
		b.offsetX = InputState.readShort(at + 4, data);
		b.offsetY = InputState.readShort(at + 6, data);
		b.partMode = InputState.readShort(at + 8, data);
		b.flags = (byte) (InputState.readShort(at + 10, data) & ~1 | b.flags & 1);
		b.srcX = InputState.readShort(at + 12, data);
		b.srcY = InputState.readShort(at + 14, data);
		b.width = InputState.readShort(at + 16, data);
		b.height = InputState.readShort(at + 18, data);
		int ticks = InputState.readShort(at + 20, data);
		if (ticks <= 0) {
			b.flags |= 1;
		} else if (++b.ticks >= ticks) {
			b.ticks = 0;
			if (++b.step >= InputState.readShort(position + 4, data)) {
				b.step = 0;
				b.flags |= 1;
			}
		}
	}

	/**
	 * Forgets b's action: id and frame go back to 0, nothing plays and nothing is drawn until the
	 * next animate.
	 */
	public static void reset(Buffer b) {
		b.id = 0;
		b.frame = 0;
		b.position = 0;
		b.step = 0;
		b.ticks = 0;
		clear(b);
	}

	/**
	 * Offset of the record of action (id, frame), or 0 when act.bin has no such action or it has
	 * no steps.
	 */
	private static int find(int id, int frame) {
		byte[] data = actionData;
		int count = InputState.readShort(0, data);
		int position = 2;
		for (int i = 0; i < count; i++) {
			int steps = InputState.readShort(position + 4, data);
			if (InputState.readShort(position, data) == id && InputState.readShort(position + 2, data) == frame)
				return steps > 0 ? position : 0;
			position += 6 + steps * 22;
		}
		return 0;
	}

	/**
	 * An empty part: an explicit 0 x 0 source rectangle, which draws nothing.
	 */
	private static void clear(Buffer b) {
		b.imageId = 0;
		b.frameIndex = 0;
		b.offsetX = 0;
		b.offsetY = 0;
		b.partMode = 0;
		b.flags = 8;
		b.srcX = 0;
		b.srcY = 0;
		b.width = 0;
		b.height = 0;
	}
}

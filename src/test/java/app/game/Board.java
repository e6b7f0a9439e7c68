package app.game;

import android.os.SystemClock;
import android.view.MotionEvent;

import engine.Graphics;

import util.GameUtil;

/** Helpers of the event-tile tests: a new game up to player 1's turn, and landing on a tile. */
final class Board {
	private Board() {
	}

	/** A new game from the title, until player 1's action panel is in. */
	static GameRun toBoard() {
		GameRun run = GameRun.toBoard();
		toTurn(run);
		return run;
	}

	/**
	 * Taps the texts away and leaves a heroine met on the way (the rivals' turns run on their own)
	 * until player 1's panel is in.
	 */
	static void toTurn(GameRun run) {
		MainGame g = run.game;
		run.waitFor("player 1's turn", () -> {
			anim.Animator slot = g.actionSlots[g.activeIndex];
			if (!MainGame.textBubble.isEmpty()) {
				run.tap(240, 160);
			} else if (slot != null && slot.state == 90 && g.state == 50) {
				run.tap(400, 260); // leave
			}
			return MainGame.globalState == 20 && slot != null && slot.state == 10 && slot.target == g.players[0]
					&& g.panelOffset <= 0;
		});
	}

	/**
	 * Set-up, not play: puts player 1 on the first tile of the type and lets the turn go on as after a
	 * walk that ends there (flow state 40, the dice's flag cleared), in place of a roll that lands on it.
	 */
	static void landOn(GameRun run, int type) {
		MainGame g = run.game;
		SpriteState p = g.players[0];
		for (int y = 0; y < GameUtil.mapHeight; y++) {
			for (int x = 0; x < GameUtil.mapWidth; x++) {
				if (GameUtil.tileTypeAt(x, y) == type) {
					GameUtil.setOccupantAt(p.tileX, p.tileY, 0);
					p.tileX = x;
					p.tileY = y;
					GameUtil.setOccupantAt(x, y, p.roleId);
					g.readyFlag = false; // as the dice leave it
					g.actionSlots[g.activeIndex].state = 40;
					return;
				}
			}
		}
		throw new AssertionError("no tile of type " + type);
	}

	/** Set-up, not play: the chance deck's next card is the given event (1..19). */
	static void nextChance(int event) {
		ShuffleIndex deck = MainGame.chancePool;
		if (deck.cursor < 0) {
			deck.next();
		}
		int[] cards = deck.items;
		for (int k = 0; k < cards.length; k++) {
			if (cards[k] == event) {
				cards[k] = cards[deck.cursor];
				cards[deck.cursor] = event;
				return;
			}
		}
	}

	/** The finger goes down on (x, y) (true) or is lifted (false). */
	static void touch(GameRun run, int x, int y, boolean down) {
		float sx = x * (float) Graphics.targetWidth / 480;
		float sy = y * (float) Graphics.targetHeight / 320 + Graphics.bannerOffset;
		long now = SystemClock.uptimeMillis();
		run.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, sx, sy, 0));
	}

	/** Waits for player 1's turn to end. */
	static void turnEnds(GameRun run) {
		MainGame g = run.game;
		run.waitFor("the end of the turn", () -> g.actionSlots[g.activeIndex].target != g.players[0]);
	}
}

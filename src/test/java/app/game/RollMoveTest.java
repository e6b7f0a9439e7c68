/*
 * Drives the game through a GameRun on a simulated 480x320 landscape screen to check the human's
 * roll and walk. Each test forces the dice value, taps the action panel at (385, 170), and then
 * polls the active action slot's state until the walk or the reward appears. The second test first
 * places the human so that a roll of 2 crosses the start tile. The run is stopped after every
 * test.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import util.GameUtil;

/** Action panel button 0 rolls the dice, and the player walks tile by tile with the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RollMoveTest {
	private GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	/**
	 * The waits below use 25 for the dice, 30 for the walk and 45 for the start-tile reward.
	 */
	private int state() {
		return run.game.actionSlots[run.game.activeIndex].state;
	}

	/** The human on tile (x, y) facing dir, with every die forced to value. */
	private SpriteState place(int x, int y, int dir, int value) {
		SpriteState human = run.game.players[0];
		// The old tile is cleared first so the map never shows the human on two tiles; occupant 1
		// refers to player 0.
		GameUtil.setOccupantAt(human.tileX, human.tileY, 0);
		human.tileX = x;
		human.tileY = y;
		human.faceDirection = dir;
		GameUtil.setOccupantAt(x, y, 1);
		// Every die now shows this value, so the number of steps is known in advance.
		run.game.fixedDiceValue = value;
		return human;
	}

	@Test
	public void diceThenWalkTileByTileWithTheCamera() throws Exception {
		run = GameRun.toBoard();
		run.playUntil("the action panel", run::humanPanel);
		SpriteState human = run.game.players[0];
		int startX = human.tileX;
		int startY = human.tileY;
		run.game.fixedDiceValue = 3;
		run.tap(385, 170);
		// The slot must be in state 25 and the dice must have advanced at least 10 steps before
		// the test waits for the walk.
		run.waitFor("the dice", () -> state() == 25 && run.game.diceStep >= 10);
		run.waitFor("the walk", () -> state() == 30);
		assertEquals("three steps for one die forced to 3", 3, human.stepsLeft);
		int lastX = human.tileX, lastY = human.tileY, tiles = 0;
		while (state() == 30) {
			// At walk step 1 the test taps the screen point for the first listed exit: direction 0
			// is (160,157), 1 is (310,157), 2 is (160,237) and 3 is (310,237).
			if (run.game.walkStep == 1) {
				run.tap(new int[] {160, 310, 160, 310}[run.game.exitChoices[0]], new int[] {157, 157, 237, 237}[run.game.exitChoices[0]]);
			}
			run.frames(1);
			if (human.tileX != lastX || human.tileY != lastY) {
				// one tile at a time
				assertEquals(1, Math.abs(human.tileX - lastX) + Math.abs(human.tileY - lastY));
				lastX = human.tileX;
				lastY = human.tileY;
				tiles++;
			}
			// Any text bubble on the way is tapped away at the centre so the walk can continue.
			if (!MainGame.textBubble.isEmpty()) {
				run.tap(240, 160);
			}
		}
		assertTrue(tiles >= 3);
		assertTrue(human.tileX != startX || human.tileY != startY);
		// the camera ends on the tile walked to
		assertEquals(human.tileX, run.game.viewX);
		assertEquals(human.tileY, run.game.viewY);
		run.frames(2);
		// After two more frames, the tile walked to holds occupant 1.
		assertEquals(1, GameUtil.occupantAt(human.tileX, human.tileY));
	}

	@Test
	public void passingTheStartTileGivesTwoCardsAndMoney() throws Exception {
		run = GameRun.toBoard();
		run.playUntil("the action panel", run::humanPanel);
		SpriteState human = run.game.players[0];
		int sx = human.tileX, sy = human.tileY;
		assertEquals(1, GameUtil.tileTypeAt(sx, sy));
		// a road tile from which the only way on leads onto the start tile
		int from = -1;
		// For each direction d, the candidate is the tile one step back from the start. It
		// qualifies when it is road and exactly one road neighbour, other than the one behind it
		// along d, leads on.
		for (int d = 0; d < 4 && from < 0; d++) {
			int x = sx - MainGame.dirDeltaX[d], y = sy - MainGame.dirDeltaY[d];
			int exits = 0;
			for (int e = 0; e < 4; e++) {
				if (e != MainGame.backDirection[d] && GameUtil.tileTypeAt(x + MainGame.dirDeltaX[e], y + MainGame.dirDeltaY[e]) > 0) {
					exits++;
				}
			}
			if (GameUtil.tileTypeAt(x, y) > 0 && exits == 1) {
				from = d;
			}
		}
		assertTrue(from >= 0);
		// With a roll of 2, step one lands on the start tile, giving state 45, and step two leaves
		// it by one tile.
		place(sx - MainGame.dirDeltaX[from], sy - MainGame.dirDeltaY[from], from, 2);
		int money = human.funds;
		int cards = human.cardCount;
		run.tap(385, 170);
		run.waitFor("the reward", () -> state() == 45);
		assertEquals(sx, human.tileX);
		assertEquals(sy, human.tileY);
		assertEquals("\u7372\u5f97\u734e\u91d1 $20000\u5143", MainGame.dialogLines[1]);
		assertEquals(money + 20000, human.funds);
		// The hand holds at most 10 cards.
		assertEquals(Math.min(10, cards + 2), human.cardCount);
		// the walk goes on for the step left
		run.waitFor("the walk's end", () -> state() != 45 && state() != 30);
		assertEquals(1, Math.abs(human.tileX - sx) + Math.abs(human.tileY - sy));
	}
}

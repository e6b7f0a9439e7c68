package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import util.GameUtil;

/** Title option 0 gives the intro text, the turn order, then the board with the three players. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
	@Test
	public void newGameShowsIntroThenBoardWithThreePlayers() throws Exception {
		GameRun run = GameRun.toTitle();
		try {
			run.tap(390, 70);
			run.tap(390, 70);
			run.waitFor("the intro text", () -> MainGame.globalState == 18 && !MainGame.textBubble.isEmpty());
			run.frames(5);
			assertEquals("the intro waits for a tap", 18, MainGame.globalState);
			run.playUntil("the turn order", () -> run.game.openingStep >= 20);
			run.playUntil("the board", () -> MainGame.globalState == 20);
			MainGame game = run.game;
			// player 1 is the human, 2 and 3 are played by the computer
			assertEquals(1, game.players[0].roleId);
			assertEquals(0, game.players[0].roleFlags & 2);
			assertNotEquals(0, game.players[1].roleFlags & 2);
			assertNotEquals(0, game.players[2].roleFlags & 2);
			// the turn order holds each of the three once
			Set<Object> order = new HashSet<>();
			for (int i = 0; i < 3; i++) {
				order.add(game.actionSlots[i].target);
			}
			assertEquals(3, order.size());
			// all three stand on the start tile, and the first to move is drawn there
			SpriteState first = (SpriteState) game.actionSlots[0].target;
			for (int i = 0; i < 3; i++) {
				assertEquals(first.tileX, game.players[i].tileX);
				assertEquals(first.tileY, game.players[i].tileY);
			}
			assertEquals(1, GameUtil.tileTypeAt(first.tileX, first.tileY));
			GameUtil.playerScreenX[first.roleId - 1] = -1;
			run.waitFor("the first to move drawn", () -> GameUtil.playerScreenX[first.roleId - 1] >= 0);
			assertEquals(first.roleId, GameUtil.occupantAt(first.tileX, first.tileY));
			assertEquals(365, game.daysLeft);
			assertFalse(game.busy);
			assertTrue(MainGame.textBubble.isEmpty());
		} finally {
			run.stop();
		}
	}
}

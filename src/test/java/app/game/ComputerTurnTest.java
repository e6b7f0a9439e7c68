package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The computer players roll, walk and take what their tile asks by themselves, and the day
 * advances once all three have moved. The human is handed to the computer here (control flag 2,
 * no cards), so a whole day runs with no input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComputerTurnTest {
	@Test
	public void aDayOfComputerTurnsAdvancesTheCalendar() throws Exception {
		GameRun run = GameRun.toBoard();
		try {
			MainGame game = run.game;
			SpriteState human = game.players[0];
			human.endX |= 2;
			human.frameIndex = 0;
			int[] x = new int[3], y = new int[3];
			for (int i = 0; i < 3; i++) {
				x[i] = game.players[i].hitPoints;
				y[i] = game.players[i].speedX;
			}
			run.playUntil("the next day", () -> game.daysLeft < 365);
			assertEquals(364, game.daysLeft);
			assertEquals("day 2 of the month", 2, game.bonusA2);
			int moved = 0;
			for (int i = 0; i < 3; i++) {
				if (game.players[i].hitPoints != x[i] || game.players[i].speedX != y[i]) {
					moved++;
				}
			}
			assertTrue(moved >= 2);
			// the next day starts with the first in the turn order
			assertEquals(0, game.activeIndex);
		} finally {
			run.stop();
		}
	}
}

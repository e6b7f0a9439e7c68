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
 * advances once all three have moved. The human rolls once and is then handed to the computer
 * (control flag 2, no cards), so the rest of the day runs with no input.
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
			// the human rolls, and from then on the computer plays for it
			run.tap(385, 170);
			run.waitFor("the dice", () -> game.actionSlots[game.activeIndex].state == 25);
			human.roleFlags |= 2;
			human.cardCount = 0;
			int hx = human.tileX, hy = human.tileY;
			run.playUntil("the next day", () -> game.daysLeft < 365);
			assertEquals(364, game.daysLeft);
			assertEquals("day 2 of the month", 2, game.calendarDay);
			assertTrue("the human's walk was played", human.tileX != hx || human.tileY != hy);
			// the next day starts with the first in the turn order
			assertEquals(0, game.activeIndex);
			// January's clouds give way to February's weather once the month turns
			assertEquals(3, game.shownWeather);
			game.calendarDay = 31;
			run.playUntil("the next month", () -> game.daysLeft < 364);
			assertEquals(2, game.calendarMonth);
			run.waitFor("February's weather", () -> game.shownWeather == 0);
		} finally {
			run.stop();
		}
	}
}

package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-game menu from the action panel; resume goes back to the turn, quit to the title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	@Test
	public void menuFreezesTheBoardResumeReturnsToTheTurnQuitToTheTitle() {
		run = GameRun.toBoard();
		MainGame game = run.game;
		// action panel button 2: the menu over the board, which stands still
		run.tap(385, 280);
		run.waitFor("the in-game menu", () -> game.busy);
		run.frames(10);
		assertTrue(!game.titleMenu && MainGame.gameMenuOpen);
		assertEquals(20, game.nextValue);
		int days = game.daysLeft;
		run.frames(30);
		assertEquals(10, MainGame.flow.state);
		assertEquals(days, game.daysLeft);
		// resume: back to the same player's action panel
		run.tap(120, 78);
		run.frames(10);
		assertFalse(game.busy || MainGame.gameMenuOpen);
		assertEquals(20, MainGame.globalState);
		assertEquals(10, MainGame.flow.state);
		assertSame(game.players[0], MainGame.flow.target);
		// the menu again, then quit: the title menu with its music
		run.tap(385, 280);
		run.waitFor("the in-game menu", () -> game.busy);
		run.frames(2);
		run.tap(120, 258);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && game.nextValue == 20);
		assertTrue(game.busy && game.titleMenu);
		assertEquals(0, MainGame.sound.track);
		// the title reads its taps: the cursor moves to LOAD
		run.tap(390, 130);
		run.frames(2);
		assertEquals(1, game.tapCursor);
	}
}

package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The year's end (banner, then the title) and the special ending (pictures, her message, credits). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndingTest {
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	/** Player 1's turn with one day left (set up: a year is too long to play in a test), then the dice and the day's turns. */
	void playTheLastDay() {
		run = GameRun.toBoard();
		run.game.daysLeft = 1;
	}

	@Test
	public void whenTheDaysRunOutTheEndBannerSlidesInThenTheTitle() {
		playTheLastDay();
		MainGame game = run.game;
		run.tap(385, 170);
		run.playOn("the end banner", () -> MainGame.globalState == 1000);
		run.waitFor("the banner in place", () -> game.stageEndStep == 80);
		// reason 0: the days ran out; the banner slid down from -300 to 0
		assertEquals(0, game.stageEndReason);
		assertEquals(0, game.stageEndOffset);
		assertEquals(0, game.daysLeft);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && game.busy && game.nextValue == 20);
		assertEquals(0, MainGame.sound.track);
	}

	@Test
	public void whenPlayer1sMoneyIsGoneAtTheEndOfHisTurnTheGameEndsWithDaysLeft() {
		run = GameRun.toBoard();
		MainGame game = run.game;
		// set up: player 1 deep in debt, more than one turn can bring in; he owns no lot to sell
		game.players[0].funds = -1000000;
		run.tap(385, 170);
		run.playOn("the end banner", () -> MainGame.globalState == 1000);
		run.waitFor("the banner in place", () -> game.stageEndStep == 80);
		// reason 1: player 1 is out; the year was not over
		assertEquals(1, game.stageEndReason);
		assertEquals(365, game.daysLeft);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && game.busy && game.nextValue == 20);
	}

	@Test
	public void aHeroineAtHerGoalGivesTheEndingHerMessageAndTheCredits() {
		playTheLastDay();
		MainGame game = run.game;
		// set up: heroine 1's affection at its goal
		game.players[1].lovePoints = game.players[1].maxLove;
		run.tap(385, 170);
		run.playOn("the special ending", () -> MainGame.globalState == 9999);
		run.waitFor("her message", () -> game.endingStep == 20);
		assertEquals(3, MainGame.sound.track);
		assertEquals(0, game.endingVariant);
		assertEquals(TextBubble.loadMessage(21), MainGame.textBubble.text);
		// the message's pages, a tap each
		run.playOn("the credits", () -> game.endingStep == 30);
		// the credits scroll; a tap speeds them up
		int before = game.creditsScroll;
		run.frames(4);
		int plain = game.creditsScroll - before;
		before = game.creditsScroll;
		run.tap(240, 160);
		assertTrue(game.creditsScroll - before > plain);
		run.waitFor("the end of the credits", () -> game.endingStep == 80);
		run.tap(240, 160);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && game.busy && game.nextValue == 20);
	}
}

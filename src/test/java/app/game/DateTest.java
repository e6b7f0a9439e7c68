package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Going on a date on its day (fc 350). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DateTest {
	GameRun run;
	MainGame game;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	/**
	 * Starts a new game whose first day (the month's event day) has dates due. Setup through the
	 * game's state: the date cards (dateCardIds) and the heroines' marks, which a user gets on visits,
	 * are set while the intro text shows.
	 */
	void newGameWithDates(int... heroines) {
		run = GameRun.toTitle();
		game = run.game;
		run.tap(390, 70);
		run.waitFor("the intro text", () -> MainGame.globalState == 18 && game.openingStep == 15);
		for (int n : heroines) {
			game.players[0].dateCardIds[n - 1] = n;
			game.players[n].dateBooked = 1;
		}
		while (game.openingStep == 15) {
			readPage();
		}
		run.waitFor("the date", () -> MainGame.globalState == 350);
	}

	void readPage() {
		run.key(KeyEvent.KEYCODE_DPAD_DOWN);
		run.waitFor("a full page", () -> (MainGame.textBubble.flags & 0x15000000) != 0);
		run.tap(240, 160);
	}

	/** Reads the question, then waits for the three answers and the running clock. */
	void toAnswers() {
		run.waitFor("the question", () -> game.dateStep == 16);
		assertEquals(game.messages[0], MainGame.textBubble.text);
		assertTrue(TextBubble.loadMessage(game.msgNum + 128).startsWith(game.messages[0]));
		while (!MainGame.textBubble.isEmpty()) {
			readPage();
		}
		run.waitFor("the answers", () -> game.dateStep == 20);
		for (int i = 1; i <= 3; i++) {
			assertNotNull(game.messages[i]);
		}
	}

	@Test
	public void twoDatesDuePickOneAndAnswerHerQuestion() {
		newGameWithDates(1, 2);
		SpriteState me = game.players[0];
		run.waitFor("the choice of heroine", () -> game.dateStep == 5);
		assertEquals(2, game.dateCandidateCount);
		run.tap(240, 235); // heroine 2
		toAnswers();
		assertEquals(2, game.datePartner);
		assertEquals(DataTables.dateCardRecords[2][8], game.dateQuestionRow);
		// her figure stands in the middle of the date scene
		run.frames(2);
		assertTrue(ScreenShadow.frame().getPixel(240, 178) != ScreenShadow.frame().getPixel(120, 178));
		int limit = game.timeLimit;
		assertEquals(DataTables.dateQuestionRecords[game.dateQuestionRow][1] * 15, limit);
		run.waitFor("the clock running", () -> game.timeLeft < limit);
		int[] row = DataTables.dateQuestionRecords[game.dateQuestionRow];
		int right = row[3] == 0 ? 0 : row[4] == 0 ? 1 : 2;
		run.tap(240, 180 + 50 * right);
		run.waitFor("her answer", () -> game.dateStep >= 35);
		assertEquals(right + 1, game.questionAnswer);
		assertEquals("a win", 0, game.dateRecord[5]);
		assertEquals(row[6], game.players[2].lovePoints);
		assertEquals(0, game.players[1].lovePoints);
		run.waitFor("the board", () -> MainGame.globalState == 20);
		// the date took the day; the dates are over
		assertEquals(364, game.daysLeft);
		assertEquals(2, game.calendarDay);
		assertEquals(0, me.dateCardIds[0] + me.dateCardIds[1]);
		assertEquals(0, game.players[1].dateBooked + game.players[2].dateBooked);
		assertEquals(1, MainGame.sound.track);
	}

	@Test
	public void oneDateDueAndTheClockRunsOut() {
		newGameWithDates(1);
		SpriteState her = game.players[1];
		// Setup: some affection to lose.
		her.lovePoints = 10;
		toAnswers();
		assertEquals("no choice with one date", 1, game.datePartner);
		run.waitFor("the time out", () -> game.dateStep == 25);
		assertEquals("no answer", 0, game.questionAnswer);
		run.waitFor("her answer", () -> game.dateStep >= 35);
		int[] row = DataTables.dateQuestionRecords[game.dateQuestionRow];
		assertEquals(row[2] == 0 ? 10 + row[6] : 10 - row[7], her.lovePoints);
		run.waitFor("the board", () -> MainGame.globalState == 20);
		assertEquals(0, her.dateBooked);
	}
}

/*
 * Drives the catch-game tile and the race from the chance deck through the real frame loop. Each
 * test lands player 1 on a tile with the Board helpers, taps the offer's buttons and waits on
 * miniGameStep or chanceStep. It then checks funds against fees and prizes computed from
 * DataTables scaled by priceLevel, for example a table fee of 1000 at priceLevel 150 giving 1500.
 * The @After stop releases the GameRun each test creates.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import engine.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The mini-game tile (beginMiniGame / updateMiniGame): the catch game; and the race of chance event 9. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniGameTest {
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	@Test
	public void catchGameTakesTheFeeMovesTheCatcherAndPaysWhatWasCaught() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		int money = p.funds;
		int fee = DataTables.catchGameRecords[0][0] * g.priceLevel / 100;
		Board.landOn(run, 4);
		run.waitFor("the question", () -> g.miniGameStep == 5);
		run.tap(190, 175); // yes
		run.waitFor("the rules text", () -> g.miniGameStep == 20);
		assertEquals(money - fee, p.funds);
		// Taps away each text bubble so the rules text cannot hold up the wait for step 50.
		run.waitFor("the game", () -> {
			if (!MainGame.textBubble.isEmpty()) {
				run.tap(240, 160);
			}
			return g.miniGameStep == 50;
		});
		Board.touch(run, 40, 160, true); // hold left
		// Holding a side moves the catcher until it stops at its bound, x 32 on the left and 448
		// on the right, so the waits end only if the movement clamps there.
		run.waitFor("the catcher at the left edge", () -> g.catcherObject.x == 32);
		Board.touch(run, 40, 160, false);
		Board.touch(run, 445, 160, true); // hold right
		run.waitFor("the catcher at the right edge", () -> g.catcherObject.x == 448);
		Board.touch(run, 445, 160, false);
		run.waitFor("the results", () -> g.miniGameStep == 60);
		// Good catches pay rewardPerItem each and bad ones subtract penaltyPerItem; the payout
		// must match and be added after the fee already taken.
		int reward = g.caughtCounts[0] * g.rewardPerItem - g.caughtCounts[1] * g.penaltyPerItem;
		assertEquals(reward, g.catchPayout);
		assertEquals(money - fee + reward, p.funds);
		Board.turnEnds(run);
	}

	/** The offer shows the fee that "yes" takes (offline: no banner, so the frame is the game's 480 x 320). */
	@Test
	public void theOfferShowsTheFeeThatIsTaken() {
		run = GameRun.toBoardOffline();
		Board.toTurn(run);
		MainGame g = run.game;
		Board.landOn(run, 4);
		run.waitFor("the question", () -> g.miniGameStep == 5);
		run.frames(3);
		assertEquals(0, Graphics.bannerOffset);
		// Expects the fee's rightmost digit at x 303 and y 104, the offer's text position in the
		// unscaled frame.
		assertTrue(shows(DataTables.catchGameRecords[0][0] * g.priceLevel / 100, 303, 104));
		run.tap(300, 175); // no
		Board.turnEnds(run);
	}

	/** Whether the frame shows number n in the small digits (image 27, 8 x 13), its last digit at x. */
	static boolean shows(int n, int x, int y) {
		Bitmap digits = Assets.getImage(27).bitmap;
		Bitmap frame = ScreenShadow.frame();
		// Walks right to left, one 8-pixel glyph per digit. For n 1500 at x 303 it checks 0 at
		// 303, 0 at 295, 5 at 287 and 1 at 279. Only fully opaque glyph pixels must match the
		// frame, so the background behind the digits does not matter; n 0 checks a single 0.
		for (;; x -= 8, n /= 10) {
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 13; j++) {
					int ink = digits.getPixel(n % 10 * 8 + i, j);
					if (ink >>> 24 == 255 && frame.getPixel(x + i, y + j) != ink) {
						return false;
					}
				}
			}
			if (n < 10) {
				return true;
			}
		}
	}

	@Test
	public void raceOfTheChanceDeckPaysTheWinner() {
		run = Board.toBoard();
		MainGame g = run.game;
		Board.nextChance(9);
		Board.landOn(run, 2);
		run.waitFor("the race rules", () -> g.chanceStep == 90 && g.miniGameStep == 20);
		run.waitFor("the race", () -> {
			if (!MainGame.textBubble.isEmpty()) {
				run.tap(240, 160);
			}
			return g.miniGameStep == 30;
		});
		run.waitFor("the end of the race", () -> {
			if (g.miniGameStep == 30) {
				// Taps the race button repeatedly while the race is running until the finish step
				// 80 is reached.
				run.tap(430, 270);
			}
			return g.miniGameStep == 80;
		});
		// The test reads the winner from the last entry of raceOrder and expects the closing text
		// to announce a prize of priceLevel × 100.
		SpriteState winner = g.players[g.raceOrder[2]];
		assertTrue(MainGame.textBubble.text.endsWith("第一名，獲得獎金$" + g.priceLevel * 100 + "，獲得卡片x2。"));
		int money = winner.funds;
		int cards = winner.cardCount;
		run.waitFor("the prize", () -> {
			if (!MainGame.textBubble.isEmpty()) {
				run.tap(240, 160);
			}
			return g.miniGameStep >= 100;
		});
		assertEquals(money + DataTables.raceRecords[0][6] * g.priceLevel / 100, winner.funds);
		// The card count is capped at 10, so a winner already near the limit gains fewer than the
		// table's cards.
		assertEquals(Math.min(10, cards + DataTables.raceRecords[0][7]), winner.cardCount);
		Board.turnEnds(run);
	}

	/** "No" plays nothing and costs nothing; with the fee not covered, "yes" plays nothing either. */
	@Test
	public void declineAndTooLittleMoneyForTheFee() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		int money = p.funds;
		Board.landOn(run, 4);
		run.waitFor("the question", () -> g.miniGameStep == 5);
		run.tap(300, 175); // no
		run.waitFor("the end", () -> g.miniGameStep == 120);
		assertEquals(money, p.funds);
		Board.turnEnds(run);

		Board.toTurn(run);
		int fee = DataTables.catchGameRecords[0][0] * g.priceLevel / 100;
		p.funds = fee; // set-up: money that does not exceed the fee
		Board.landOn(run, 4);
		run.waitFor("the question", () -> g.miniGameStep == 5);
		run.tap(190, 175); // yes
		// Step 6 is the refusal shown when funds only equal the fee, and the funds must stay
		// untouched afterwards.
		run.waitFor("the refusal", () -> g.miniGameStep == 6);
		run.waitFor("the end", () -> g.miniGameStep == 120);
		assertEquals(fee, p.funds);
		Board.turnEnds(run);
	}
}

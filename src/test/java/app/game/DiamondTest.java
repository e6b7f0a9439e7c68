/*
 * Opens the diamond purchase screen from the action panel, moves the count up and down and checks
 * what buying or cancelling does to player 1's money and diamonds. The price per diamond is
 * priceLevel times 30. The second test puts money into the player's funds so the count has an
 * upper limit, and then too little money for a single diamond.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Buying diamonds (action panel button 4, updateDiamondPurchase, drawn by drawDiamondPurchase). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiamondTest {
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	void open() {
		MainGame g = run.game;
		run.tap(445, 225); // panel button 4
		// Waiting for both the screen and step 20 means the count buttons are live before the
		// first tap.
		run.waitFor("the diamond screen", () -> MainGame.globalState == 500 && g.diamondStep >= 20);
	}

	@Test
	public void buyTwoDiamonds() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		int money = p.funds;
		int gems = p.diamondCount;
		open();
		int cost = g.priceLevel * 30;
		assertEquals(cost, g.diamondPrice);
		// Three +1 taps and one -1 tap leave a count of 2.
		run.tap(115, 280); // +1
		run.tap(115, 280);
		run.tap(115, 280);
		run.tap(200, 280); // -1
		// The taps go through the loop thread, so two frames pass before the count is read.
		run.frames(2);
		assertEquals(2, g.beamState);
		assertEquals(2 * cost, g.diamondCost);
		run.tap(285, 280); // buy
		run.waitFor("the board", () -> MainGame.globalState == 20);
		assertEquals(money - 2 * cost, p.funds);
		assertEquals(gems + 2, p.diamondCount);
		assertEquals(10, g.actionSlots[g.activeIndex].state);
	}

	/** The count stops at what the money pays for and at 0; cancel buys nothing; no money, no screen. */
	@Test
	public void countLimitsCancelAndTooLittleMoney() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		int cost = g.priceLevel * 30;
		// With funds of 2 * cost + 1, a third diamond would cost one unit more than remains, so
		// the third +1 is refused.
		p.funds = 2 * cost + 1; // set-up: money for two diamonds
		int gems = p.diamondCount;
		open();
		// A -1 at a count of 0 leaves it at 0.
		run.tap(200, 280);
		run.frames(2);
		assertEquals(0, g.beamState);
		for (int i = 0; i < 3; i++) {
			run.tap(115, 280);
		}
		run.frames(2);
		assertEquals(2, g.beamState);
		run.tap(370, 280); // cancel
		run.waitFor("the board", () -> MainGame.globalState == 20);
		assertEquals(2 * cost + 1, p.funds);
		assertEquals(gems, p.diamondCount);

		Board.toTurn(run);
		p.funds = cost - 1; // set-up: too little for one
		open();
		// Step 30 is reached without any tap, and the screen returns to the board by itself.
		assertEquals(30, g.diamondStep);
		run.waitFor("the board", () -> MainGame.globalState == 20);
		assertEquals(cost - 1, p.funds);
		assertEquals(gems, p.diamondCount);
	}
}

package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The shop tile (updateShop): 20 items, buying, and its notices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	/** Taps a row (0..2 of the three shown) until the yes/no prompt or a notice comes. */
	void pick(int row) {
		MainGame g = run.game;
		run.waitFor("the list", () -> g.shopStep == 20);
		run.waitFor("the pick of row " + row, () -> {
			if (g.shopStep == 20) {
				run.tap(240, 70 + row * 60);
			}
			return g.shopStep == 30 || g.shopStep == 55;
		});
	}

	void notice(String text) {
		MainGame g = run.game;
		run.waitFor("the notice " + text, () -> g.shopStep == 55);
		assertEquals(text, g.messageText);
	}

	@Test
	public void shopSellsAnItemForMoneyOncePerVisit() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		Board.landOn(run, 5);
		run.waitFor("the shop list", () -> g.shopStep == 20);
		// 10 cards for money, then 10 gifts (1..50) for diamonds
		for (int i = 0; i < 10; i++) {
			int card = g.shopItems[i];
			assertTrue(java.util.Arrays.stream(MainGame.randomCardIds).anyMatch(id -> id == card));
			assertTrue(g.shopItems[i + 10] >= 1 && g.shopItems[i + 10] <= 50);
		}
		int money = p.funds;
		int cards = p.cardCount;
		int price = DataTables.cardRecords[g.shopItems[0] + 1][5] * g.priceLevel / 100;
		pick(0);
		assertEquals(30, g.shopStep);
		run.tap(185, 185); // yes
		run.waitFor("the list again", () -> g.shopStep == 20);
		assertEquals(money - price, p.funds);
		assertEquals(cards + 1, p.cardCount);
		assertEquals(g.shopItems[0], p.cardList[cards]);
		pick(0);
		notice("本回已購買過");
		run.waitFor("the list again", () -> g.shopStep == 20);
		run.tap(445, 250); // leave
		Board.turnEnds(run);
	}

	/** Not enough money, not enough diamonds, slots full; "no" buys nothing. */
	@Test
	public void shopNotices() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		Board.landOn(run, 5);
		run.waitFor("the shop list", () -> g.shopStep == 20);
		int money = p.funds;
		pick(0);
		run.tap(295, 185); // no
		run.waitFor("the list again", () -> g.shopStep == 20);
		assertEquals(money, p.funds);

		p.funds = 1; // set-up: a player with almost no money
		pick(0);
		run.tap(185, 185);
		notice("金額不足!");

		p.funds = money;
		while (p.cardCount < 10) { // set-up: a full hand of cards
			MainGame.addCard(1, p);
		}
		pick(1);
		run.tap(185, 185);
		notice("欄位已滿!");

		// scroll down to the gifts (entries 10..19), which cost diamonds
		run.waitFor("the list again", () -> g.shopStep == 20);
		run.waitFor("the gifts", () -> {
			run.tap(445, 145);
			return g.shopTopRow >= 10;
		});
		p.diamondCount = 0; // set-up: no diamonds
		pick(0);
		run.tap(185, 185);
		notice("鑽石不足!");
		run.waitFor("the list again", () -> g.shopStep == 20);
		run.tap(445, 250);
		Board.turnEnds(run);
	}
}

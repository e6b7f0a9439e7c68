/*
 * Tests of the chance and fate tiles, built on the Board helpers. Board.toBoard brings the game to
 * player 1's turn, Board.nextChance places a chosen event on top of the chance deck, and
 * Board.landOn moves player 1 to the first tile of a type and sets flow state 40, so the game
 * handles the tile as after a walk. Each test then waits for the event or fate window (chanceStep
 * 85, fateStep 20 or 30) and checks the dialog lines, funds, cards, diamonds, status bits or
 * position. Each test ends by waiting for the turn to pass.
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

/** The chance tile's 19-event deck (updateChanceEvent) and the fate tile's draw (updateRandomEvent). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChanceTest {
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	@Test
	public void chanceTileDrawsAFineWithItsMessageAndTakesTheMoney() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		int money = p.funds;
		// The base fine of event 1 is scaled by priceLevel as a percent, with integer division: a
		// base of 1000 at priceLevel 150 gives 1500.
		int fine = DataTables.eventRecords[1][1] * g.priceLevel / 100;
		// The deck is arranged before landOn sets flow state 40, so the draw that follows finds
		// event 1 on top.
		Board.nextChance(1);
		Board.landOn(run, 2);
		run.waitFor("the event window", () -> g.chanceStep == 85);
		// eventTexts is zero-based, so event 1's text is at index 0, while its record is
		// eventRecords[1].
		assertEquals(DataTables.eventTexts[0], MainGame.dialogLines[0]);
		assertEquals("損失 " + fine + "元", MainGame.dialogLines[1]);
		assertEquals(money - fine, p.funds);
		run.frames(3);
		Board.turnEnds(run);
	}

	@Test
	public void fateTileGivesMoneyACardOrADiamond() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		int money = p.funds;
		int cards = p.cardCount;
		int gems = p.diamondCount;
		Board.landOn(run, 3);
		run.waitFor("the fate window", () -> g.fateStep == 20 || g.fateStep == 30);
		// Kind 0 pays money, kind 1 gives fateAmount cards, and any other kind gives one diamond.
		switch (g.fateKind) {
			case 0:
				// The amount is at least 1000 scaled by priceLevel: at least 1000 at priceLevel
				// 100.
				assertTrue(g.fateAmount >= 1000 * g.priceLevel / 100);
				assertEquals(money + g.fateAmount, p.funds);
				break;
			case 1:
				assertEquals(cards + g.fateAmount, p.cardCount);
				break;
			default:
				assertEquals(gems + 1, p.diamondCount);
		}
		run.frames(3);
		Board.turnEnds(run);
	}

	/** The jail event sends player 1 to a cell that the map draws as a jail (tile 14 of pak/0.til, tools/makedata.py). */
	@Test
	public void jailEventSendsToAJailTile() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		// With an empty hand no pardon card can cancel the jail, so the jail outcome is certain.
		p.cardCount = 0; // no pardon card
		Board.nextChance(3);
		Board.landOn(run, 2);
		run.waitFor("the event window", () -> g.chanceStep == 85);
		assertEquals(512, p.statusBits & 512);
		// cellIndex gives the offset of the cell's record in tileData; its third entry is compared
		// with tile 14.
		assertEquals(14, GameUtil.tileData[GameUtil.cellIndex[p.tileY * GameUtil.mapWidth + p.tileX] + 2]);
		Board.turnEnds(run);
	}

	/** A land event marks the prices of one group and its window shows that group; then hospital or its card. */
	@Test
	public void landPriceAndHospitalEvents() {
		run = Board.toBoard();
		MainGame g = run.game;
		SpriteState p = g.players[0];
		Board.nextChance(12);
		Board.landOn(run, 2);
		run.waitFor("the event window", () -> g.chanceStep == 85);
		// The percent of event 12 is field 3 of its record, the value shown in the window and
		// stored on each tile of the group.
		int percent = DataTables.eventRecords[12][3];
		assertEquals("地價上升 " + percent + " %", MainGame.dialogLines[0]);
		int group = g.chanceSegment;
		assertTrue(group >= 1 && group <= 22);
		int marked = 0;
		for (int i = 1; i < 91; i++) {
			if (g.tiles[i].segment == group) {
				assertEquals(percent, g.tiles[i].pricePercent);
				marked++;
			}
		}
		assertTrue(marked > 0);
		run.frames(5); // the window with the group's frame is drawn
		Board.turnEnds(run);

		Board.toTurn(run);
		// Whether player 1 holds the healing card (id 24) is read before landing, because the
		// event decides between the hospital and the card.
		boolean card = MainGame.findCard(24, p) > 0;
		int days = DataTables.eventRecords[2][2];
		Board.nextChance(2);
		Board.landOn(run, 2);
		run.waitFor("the event window", () -> g.chanceStep == 85);
		if (card) {
			assertEquals("使用治癒卡", MainGame.dialogLines[1]);
			assertEquals(0, p.statusBits & 256);
		} else {
			assertEquals("住院 " + days + " 天", MainGame.dialogLines[1]);
			assertEquals(256, p.statusBits & 256);
			// statusDays is one more than the event's day count.
			assertEquals(days + 1, p.statusDays);
			// The hospital tile is at (17, 26).
			assertEquals(0x11, p.tileX);
			assertEquals(0x1A, p.tileY);
		}
		Board.turnEnds(run);
	}
}

package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import util.GameUtil;

/**
 * Buying a lot and building on it, upgrading, rent, selling up, borrowing and
 * bankruptcy: a new game, played from the player's (李子杰's) own turns. The die is set as the
 * remote-dice card sets it (fixedDiceValue), so the walk ends on the lot a test needs; where a test
 * needs a lot to be built or owned already, or a player short of money, that one state is set
 * just before the roll, as said at each place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropertyTest {
	static final String MAX = "\u5df2\u70ba\u6700\u9ad8\u7b49\u7d1a", SELL = "\u8b8a\u8ce3\u8eab\u4e0a\u8cc7\u7522\u6c42\u73fe",
			BORROW = "\u5411\u9280\u884c\u501f\u6b3e10\u842c\u5143", BANKRUPT = "\u6b63\u5f0f\u5ba3\u544a\u7834\u7522";
	GameRun run;
	MainGame g;
	SpriteState me;
	int steps;

	@Before
	public void start() {
		run = Board.toBoard();
		g = run.game;
		me = g.players[0];
		assertEquals(1, me.roleId);
	}

	@After
	public void stop() throws Exception {
		run.stop();
	}

	void myTurn() {
		Board.toTurn(run);
	}

	/**
	 * The first lot within six tiles on the player's way that nobody stands on and that ok
	 * accepts; steps is set to its distance. The way has no fork there (a fork would ask).
	 */
	int lotAhead(IntPredicate ok) {
		int x = me.tileX, y = me.tileY, dir = me.faceDirection;
		for (steps = 1; steps <= 6; steps++) {
			int exits = 0, next = dir;
			for (int k = 3; k >= 0; k--) {
				int d = MainGame.turnOffsets[k] + dir & 3;
				if (d != MainGame.backDirection[dir] && GameUtil.tileTypeAt(x + MainGame.dirDeltaX[d], y + MainGame.dirDeltaY[d]) > 0) {
					exits++;
					next = d;
				}
			}
			assertEquals("one way on from " + x + "," + y, 1, exits);
			dir = next;
			x += MainGame.dirDeltaX[dir];
			y += MainGame.dirDeltaY[dir];
			boolean free = true;
			for (SpriteState p : g.players) {
				free &= p.tileX != x || p.tileY != y;
			}
			int type = GameUtil.tileTypeAt(x, y);
			if (type >= 21 && free && ok.test(type - 20)) {
				return type - 20;
			}
		}
		throw new AssertionError("no such lot ahead");
	}

	/** The dice button, with the die showing the given value (the remote-dice card's fixedDiceValue). */
	void roll(int value) {
		g.fixedDiceValue = value;
		run.tap(385, 170);
	}

	void waitForStep(int step) {
		run.waitFor("lot step " + step, () -> MainGame.flow.state == 70 && g.propertyStep == step);
		run.frames(3);
	}

	void waitForEnd() {
		run.waitFor("the lot done", () -> g.propertyStep == 100);
	}

	/** The top tile and the object of a map cell, as the board draws its stack. */
	static int[] drawn(int x, int y) {
		byte[] data = GameUtil.tileData;
		int at = GameUtil.cellIndex[y * GameUtil.mapWidth + x];
		int count = data[at++], tile = 0, object = 0;
		for (int layer = 0; layer < count; ) {
			int run = data[at++], id = data[at++];
			layer += run;
			if (id > 0) {
				tile = id;
			} else if (id < 0) {
				object = id & 0xff;
			}
		}
		return new int[] {tile, object};
	}

	int price(int lot) {
		return g.getTilePrice(lot) * g.priceLevel / 100;
	}

	String[] shown() {
		String[] lines = g.messageBox.lines;
		return lines == null ? new String[] {null, null} : lines.clone();
	}

	@Test
	public void aVacantLotIsBoughtForItsPriceAndTakesTheOwnersColour() {
		int lot = lotAhead(n -> g.tiles[n].owner == 0);
		Cell cell = g.tiles[lot];
		int money = me.funds, cost = price(lot);
		assertEquals(20, drawn(cell.mapX, cell.mapY)[0]);
		roll(steps);
		waitForStep(20);
		// the panel offers the lot at its price
		assertEquals(cell.price * g.priceLevel / 100, g.propertyAmount);
		assertEquals(cost, g.propertyAmount);
		run.tap(180, 250);
		waitForEnd();
		assertEquals(1, cell.owner);
		assertEquals(1, cell.level);
		assertEquals(money - cost, me.funds);
		assertEquals(21, drawn(cell.mapX, cell.mapY)[0]);
	}

	@Test
	public void onItsOwnLotThePlayerPicksOneOfThreeBuildingsOrDeclines() {
		int lot = lotAhead(n -> g.tiles[n].owner == 0);
		Cell cell = g.tiles[lot];
		// set-up: the lot bought on an earlier visit
		g.setCell(lot, 1, 0, me);
		int money = me.funds;
		roll(steps);
		waitForStep(30);
		// the running border frames only the kind at the cursor: the panel shows under the kinds
		assertEquals(GameRun.pixel(380, 200), GameRun.pixel(240, 200));
		// kind 3, then "no": back to the three kinds, nothing paid
		run.tap(370, 140);
		waitForStep(40);
		run.tap(295, 185);
		waitForStep(30);
		assertEquals(money, me.funds);
		// kind 2 at its own price, "yes"
		run.tap(240, 140);
		waitForStep(40);
		int cost = cell.price * DataTables.levelRecords[3 + 1][0] / 100 * g.priceLevel / 100;
		assertEquals(cost, g.propertyAmount);
		run.tap(185, 185);
		waitForEnd();
		assertEquals(2, cell.level);
		assertEquals(2, cell.style);
		assertEquals(money - cost, me.funds);
		int[] drawn = drawn(cell.mapX, cell.mapY);
		assertEquals(21, drawn[0]);
		assertEquals(132, drawn[1]);
	}

	@Test
	public void declinedOffersLeaveLotAndMoney() {
		// a vacant lot: "no"
		int lot = lotAhead(n -> g.tiles[n].owner == 0);
		int money = me.funds;
		roll(steps);
		waitForStep(20);
		run.tap(300, 250);
		waitForEnd();
		assertEquals(0, g.tiles[lot].owner);
		assertEquals(money, me.funds);
		// own lot: the back button under the three kinds
		myTurn();
		int own = lotAhead(n -> g.tiles[n].owner == 0);
		g.setCell(own, 1, 0, me); // set-up: bought on an earlier visit
		money = me.funds;
		roll(steps);
		waitForStep(30);
		run.tap(455, 250);
		waitForEnd();
		assertEquals(1, g.tiles[own].level);
		assertEquals(money, me.funds);
	}

	@Test
	public void ownBuildingGrowsOneLevelUpToTheTop() {
		int lot = lotAhead(n -> g.tiles[n].owner == 0);
		Cell cell = g.tiles[lot];
		// set-up: a level-2 building of kind 1 built before
		g.setCell(lot, 2, 1, me);
		int money = me.funds, cost = price(lot);
		assertEquals(cell.price * DataTables.levelRecords[2][0] / 100 * g.priceLevel / 100, cost);
		roll(steps);
		waitForStep(20);
		assertEquals(cost, g.propertyAmount);
		run.tap(180, 250);
		waitForEnd();
		assertEquals(3, cell.level);
		assertEquals(1, cell.style);
		assertEquals(money - cost, me.funds);
		assertEquals(130, drawn(cell.mapX, cell.mapY)[1]);
		// at the top level only the notice shows
		myTurn();
		int top = lotAhead(n -> g.tiles[n].owner == 0);
		g.setCell(top, 4, 3, me); // set-up: built up to the top before
		money = me.funds;
		roll(steps);
		waitForStep(81);
		assertEquals(MAX, g.noticeText);
		waitForEnd();
		assertEquals(4, g.tiles[top].level);
		assertEquals(money, me.funds);
	}

	@Test
	public void anUpgradeTheMoneyDoesNotCoverIsRefused() {
		int lot = lotAhead(n -> g.tiles[n].owner == 0);
		g.setCell(lot, 3, 2, me); // set-up: a level-3 building
		me.funds = price(lot); // set-up: exactly the price, which is not enough
		roll(steps);
		waitForStep(20);
		run.tap(180, 250);
		waitForStep(80);
		waitForEnd();
		assertEquals(3, g.tiles[lot].level);
		assertEquals(price(lot), me.funds);
	}

	@Test
	public void rentGoesToTheOwnerByGroupAndLevelWhileTheGroupBlinksUnlessTheOwnerIsInJail() {
		int lot = lotAhead(n -> g.tiles[n].owner == 0);
		Cell cell = g.tiles[lot];
		SpriteState owner = g.players[1];
		// set-up: the owner is free of the statuses that waive rent (its earlier turns may have set one)
		owner.statusBits &= ~(0x100 | 0x200 | 0x40);
		// set-up: the owner holds this lot at level 2 and another lot of its group at level 3
		int other = cell.id + (g.tiles[cell.id + 1].segment == cell.segment ? 1 : -1);
		g.setCell(lot, 2, 1, owner);
		g.setCell(other, 3, 1, owner);
		// each of the owner's lots of the group adds its level's share of a fifth of the price
		int base = cell.price * 20 / 100, rent = 0;
		for (Cell c : g.tiles) {
			if (c != null && c.segment == cell.segment && c.owner == 2 && c.style <= 1) {
				rent += c.level == 2 ? base * 150 / 100 : c.level == 3 ? base * 150 / 100 * 150 / 100 : base;
			}
		}
		rent = rent * g.priceLevel / 100;
		int mine = me.funds, theirs = owner.funds;
		roll(steps);
		Cell second = g.tiles[other];
		run.waitFor("the owner's lots blinking", () -> drawn(cell.mapX, cell.mapY)[0] == 20 && drawn(second.mapX, second.mapY)[0] == 20);
		waitForStep(83);
		assertEquals(rent, g.propertyAmount);
		waitForEnd();
		assertEquals(mine - rent, me.funds);
		assertEquals(theirs + rent, owner.funds);
		assertEquals(22, drawn(cell.mapX, cell.mapY)[0]);
		assertEquals(22, drawn(second.mapX, second.mapY)[0]);
		// no rent is due to an owner in jail (likewise in hospital or in a coma)
		myTurn();
		int jailed = lotAhead(n -> g.tiles[n].owner == 0);
		g.setCell(jailed, 2, 1, owner); // set-up: another lot of the rival
		owner.statusBits |= 0x200; // set-up: the rival in jail
		mine = me.funds;
		theirs = owner.funds;
		roll(steps);
		waitForStep(82);
		assertEquals(2, g.rentWaiverStatus);
		waitForEnd();
		assertEquals(mine, me.funds);
		assertEquals(theirs, owner.funds);
	}

	@Test
	public void sellingOwnLotsCoversADebtAndWithoutThemThePlayerIsBankrupt() {
		int lot = lotAhead(n -> g.tiles[n].owner == 0);
		int mine = lotAhead(n -> n != lot && g.tiles[n].owner == 0);
		Cell sold = g.tiles[mine];
		g.setCell(lot, 4, 1, g.players[1]); // set-up: the rival's lot at the top level
		g.setCell(mine, 2, 1, me); // set-up: a lot of the player's own
		me.funds = 10; // set-up: nearly broke
		int refund = (2 * 50 + 100) * sold.price / 100 * 5 * g.landValuePercent / 100;
		lotAhead(n -> n == lot);
		roll(steps);
		run.waitFor("the sale notice", () -> SELL.equals(shown()[0]));
		int debt = me.funds;
		assertTrue(debt <= 0);
		run.waitFor("the sale", () -> sold.owner == 0);
		run.frames(3);
		assertEquals(0, sold.level);
		assertEquals(debt + refund, me.funds);
		assertEquals(20, drawn(sold.mapX, sold.mapY)[0]);
		// the game goes on with the next player
		run.waitFor("the next turn", () -> g.actionSlots[g.activeIndex].target != me);
		// with nothing left to sell the player is declared bankrupt, and the game ends
		myTurn();
		int last = lotAhead(n -> g.tiles[n].owner == 0);
		g.setCell(last, 4, 1, g.players[1]); // set-up: another top-level lot of the rival
		me.funds = 10; // set-up: nearly broke again
		roll(steps);
		run.waitFor("the sale notice", () -> SELL.equals(shown()[0]));
		assertTrue(me.funds <= 0);
		run.waitFor("the bankruptcy notice", () -> BANKRUPT.equals(shown()[1]));
		assertEquals(g.characterNames[0], shown()[0]);
		run.waitFor("the end of the game", () -> MainGame.globalState == 1000);
	}

	@Test
	public void aComputerPlayerOutOfMoneyBorrowsFromTheBank() {
		SpriteState next = (SpriteState) g.actionSlots[(g.activeIndex + 1) % 3].target;
		next.funds = -60000; // set-up: the next (computer) player is deep in debt
		int lot = lotAhead(n -> g.tiles[n].owner == 0);
		roll(steps);
		waitForStep(20);
		run.tap(300, 250);
		// a heroine met on the way is left at once
		run.playUntil("the computer's sale notice", () -> MainGame.flow.target == next && SELL.equals(shown()[0]));
		int debt = next.funds;
		assertTrue(debt <= 0);
		boolean[] loan = {false};
		run.waitFor("the next turn", () -> (loan[0] |= BORROW.equals(shown()[0])) && MainGame.flow.target != next);
		assertTrue(next.funds > 0);
		assertTrue(next.funds - debt >= 100000);
	}
}

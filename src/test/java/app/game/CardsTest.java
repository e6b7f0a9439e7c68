package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Cards: the hand (action panel button 3), its target choices, effects and messages, the
 * pardon and healing cards, and the computer players' cards (card phase state 45).
 * Which cards a player holds is chance (start hand, rewards, shop, events), so each test sets the
 * hand it needs when the action panel is up; that is the only game state set by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTest {
	GameRun run;
	MainGame game;
	SpriteState me;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	/** A new game, until the human's action panel is in (GameRun.toBoard). */
	void myTurn() {
		run = GameRun.toBoard();
		game = run.game;
		me = game.players[0];
	}

	void panel() {
		run.waitFor("the action panel", () -> MainGame.globalState == 20 && MainGame.flow.state == 10
				&& game.currentSprite == me && game.panelOffset <= 0);
	}

	/** Sets a player's hand (zero-based card ids; card n of the data is id n - 1). */
	static void hand(SpriteState p, int... ids) {
		p.cardCount = (short) ids.length;
		for (int i = 0; i < ids.length; i++) {
			p.cardList[i] = (short) ids[i];
		}
	}

	String message() {
		DialogBox box = game.messageBox;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < box.lineCount; i++) {
			text.append(box.lines[i]);
		}
		return text.toString();
	}

	/** Opens the hand with action panel button 3 and picks the first row (tap, tap again). */
	void useFirstCard() {
		run.tap(445, 170);
		run.waitFor("the hand", () -> MainGame.globalState == 600 && game.cardPhaseStep == 20);
		run.tap(240, 70);
		run.tap(240, 70);
	}

	@Test
	public void handListScrollBackThenACardOnARival() {
		myTurn();
		hand(me, 0, 4, 0, 8, 29);
		// the rivals hold no wake card (41), which would spare them
		hand(game.players[1], 9);
		hand(game.players[2], 9);
		run.tap(445, 170);
		run.waitFor("the hand", () -> MainGame.globalState == 600 && game.cardPhaseStep == 20);
		// grouped with counts: coma card x2, half price, road down, double dice
		assertEquals(4, game.cardGroupCount);
		assertArrayEquals(new int[] {0, 4, 8, 29}, java.util.Arrays.copyOf(game.cardGroupIds, 4));
		assertArrayEquals(new int[] {2, 1, 1, 1}, java.util.Arrays.copyOf(game.cardGroupSizes, 4));
		run.tap(445, 145); // down
		run.waitFor("scrolled down", () -> game.handScroll == 1);
		run.tap(445, 145); // already at the last three groups
		run.frames(4);
		assertEquals(1, game.handScroll);
		run.tap(445, 40); // up
		run.waitFor("scrolled up", () -> game.handScroll == 0);
		run.tap(445, 250); // back: the card stays
		panel();
		assertEquals(5, me.cardCount);

		useFirstCard();
		run.waitFor("the rival choice", () -> game.cardPhaseStep == 65);
		run.tap(240, 110);
		run.waitFor("the message", () -> game.cardPhaseStep == 130);
		SpriteState rival = game.cardTarget;
		assertTrue(rival != me);
		assertEquals(game.characterNames[rival.roleId - 1] + "昏睡3天", message());
		assertEquals(0x40, rival.statusBits & 0x40);
		panel();
		// the used card left the hand; one coma card is still there
		assertEquals(4, me.cardCount);
		assertArrayEquals(new short[] {4, 0, 8, 29}, java.util.Arrays.copyOf(me.cardList, 4));
	}

	/** The list opens on row 1 after a pick on its last visit, also when the hand has fewer groups now. */
	@Test
	public void handListOpensOnTheFirstRowAfterAnEarlierPick() {
		myTurn();
		hand(me, 4, 8, 29);
		run.tap(445, 170);
		run.waitFor("the hand", () -> MainGame.globalState == 600 && game.cardPhaseStep == 20);
		run.tap(240, 200); // row 3 highlighted
		run.waitFor("row 3", () -> game.handRow == 2);
		run.tap(445, 250); // back
		panel();
		hand(me, 4);
		run.tap(445, 170);
		run.waitFor("the hand again", () -> MainGame.globalState == 600 && game.cardPhaseStep == 20);
		assertEquals(0, game.handRow);
		run.frames(3); // drawn
		run.tap(445, 250);
		panel();
	}

	@Test
	public void aCardWithNoTargetSaysSoAndIsSpent() {
		myTurn();
		hand(me, 2);
		// both rivals are away (one in jail, one in hospital), which takes a few days of play
		game.players[1].statusBits |= 0x200;
		game.players[2].statusBits |= 0x100;
		int cash = me.funds;
		useFirstCard();
		run.waitFor("the message", () -> game.cardPhaseStep == 155);
		assertEquals("無對象可使用!", message());
		panel();
		assertEquals(0, me.cardCount);
		assertEquals(cash, me.funds);
	}

	/** The swap card and the share-out card are spent once, and every other card stays in play. */
	@Test
	public void swapAndShareCardsSpendOnlyThemselves() {
		myTurn();
		// card 13 swaps hands with a rival who holds a swap card too
		hand(me, 12);
		hand(game.players[1], 12, 5);
		hand(game.players[2], 12, 5);
		useFirstCard();
		run.waitFor("the rival choice", () -> game.cardPhaseStep == 65);
		run.tap(240, 110);
		run.waitFor("the message", () -> game.cardPhaseStep == 130);
		SpriteState rival = game.cardTarget;
		panel();
		assertEquals(0, rival.cardCount);
		assertArrayEquals(new short[] {12, 5}, java.util.Arrays.copyOf(me.cardList, me.cardCount));
		// card 15 deals all hands out again, card 1 (id 0) among them, but not itself
		hand(me, 14);
		hand(rival, 0);
		useFirstCard();
		run.waitFor("the message", () -> game.cardPhaseStep == 130);
		panel();
		int[] held = new int[41];
		for (SpriteState p : game.players) {
			for (int i = 0; i < p.cardCount; i++) {
				held[p.cardList[i]]++;
			}
		}
		int[] left = new int[41];
		left[0] = left[5] = left[12] = 1;
		assertArrayEquals(left, held);
	}

	@Test
	public void remoteDiceSetsTheRoll() {
		myTurn();
		hand(me, 30);
		useFirstCard();
		run.waitFor("the dice values", () -> game.cardPhaseStep == 125);
		assertEquals(0, me.cardCount);
		run.tap(360, 180); // the fifth die: 5
		panel();
		assertEquals(5, game.fixedDiceValue);
		run.tap(385, 170); // roll
		run.waitFor("the walk", () -> MainGame.flow.state == 30);
		assertEquals(5, game.diceValues[0]);
	}

	@Test
	public void jailCardMovesARivalAndHealingCardSparesTheOther() {
		myTurn();
		hand(me, 15, 16);
		hand(game.players[1], 9);
		hand(game.players[2], 9);
		useFirstCard();
		run.waitFor("the rival choice", () -> game.cardPhaseStep == 65);
		run.tap(240, 110);
		run.waitFor("the message", () -> game.cardPhaseStep == 130);
		SpriteState jailed = game.cardTarget;
		assertEquals(game.characterNames[jailed.roleId - 1] + "坐牢3天", message());
		assertEquals(0x200, jailed.statusBits & 0x300);
		// each player has a cell of its own in the jail
		assertEquals(jailed.roleId == 2 ? 15 : 16, jailed.tileX);
		assertEquals(4, jailed.tileY);
		panel();

		SpriteState other = game.players[jailed.roleId == 2 ? 2 : 1];
		hand(other, 9, 24);
		int x = other.tileX;
		int y = other.tileY;
		useFirstCard();
		// the jailed rival is no longer a choice; the other one is the first
		run.waitFor("the rival choice", () -> game.cardPhaseStep == 65);
		run.tap(240, 110);
		run.waitFor("the message", () -> game.cardPhaseStep == 130);
		assertEquals(game.characterNames[other.roleId - 1] + "使用治癒卡免進醫院。", message());
		assertEquals(0, other.statusBits & 0x300);
		assertEquals(x, other.tileX);
		assertEquals(y, other.tileY);
		assertEquals(1, other.cardCount);
		assertEquals(9, other.cardList[0]);
		panel();
		assertEquals(0, me.cardCount);
	}

	@Test
	public void computerPlayersUseCardsOnTheirTurn() {
		myTurn();
		int[][] odds = DataTables.computerOdds;
		int a = odds[0][1];
		int b = odds[1][1];
		try {
			// the computer players' chance to play a card instead of rolling (30 and 40 out of
			// 100 in the data) is made certain, and each holds a card for every aim it picks from
			odds[0][1] = 100;
			odds[1][1] = 100;
			hand(game.players[1], 0, 29, 35);
			hand(game.players[2], 0, 29, 35);
			hand(me, 32);
			useFirstCard(); // one point: the walk ends on the next lot
			panel();
			run.tap(385, 170);
			run.playOn("a computer player's card phase", () -> MainGame.globalState == 600 && game.cardUser != me);
			SpriteState ai = game.cardUser;
			run.waitFor("the card's message", () -> game.cardPhaseStep == 130 || game.cardPhaseStep == 155);
			assertEquals(2, ai.cardCount);
			assertTrue(message().length() > 0);
			run.waitFor("the roll after the card", () -> MainGame.globalState == 20 && game.currentSprite == ai
					&& MainGame.flow.state == 25);
			assertEquals(4, ai.statusBits & 4);
		} finally {
			odds[0][1] = a;
			odds[1][1] = b;
		}
	}
}

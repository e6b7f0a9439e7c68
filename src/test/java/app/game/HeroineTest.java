package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import util.GameUtil;

/**
 * Acting on a heroine (action panel button 1), visits, gifts and date requests.
 * Heroine 1 is players[1] (id 2, messages from 256), heroine 2 players[2] (id 3, from 384).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeroineTest {
	GameRun run;
	MainGame game;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	void toBoard() {
		run = GameRun.toBoard();
		game = run.game;
	}

	int flowState() {
		return game.actionSlots[game.activeIndex].state;
	}

	boolean atPanel() {
		return MainGame.globalState == 20 && flowState() == 10 && game.panelOffset <= 0;
	}

	/** Reads a text bubble to its end, a page at a time. */
	void readText() {
		while (!MainGame.textBubble.isEmpty()) {
			run.key(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("a full page", () -> (MainGame.textBubble.flags & 0x15000000) != 0);
			run.tap(240, 160);
		}
	}

	/**
	 * Setup through the game's state (the dice can't be steered): heroine n stands on the tile
	 * ahead of player 1 and his next roll is a 1. Then he rolls (panel button 0), declines what the
	 * landing tile offers, and the visit opens.
	 */
	void meet(int n) {
		SpriteState me = game.players[0];
		SpriteState her = game.players[n];
		int back = MainGame.backDirection[me.faceDirection];
		for (int d = 0; d < 4; d++) {
			int x = me.tileX + MainGame.dirDeltaX[d];
			int y = me.tileY + MainGame.dirDeltaY[d];
			if (d != back && GameUtil.tileTypeAt(x, y) > 0) {
				her.tileX = x;
				her.tileY = y;
				game.set_role_map(her);
				break;
			}
		}
		game.fixedDiceValue = 1;
		run.tap(385, 170);
		for (int i = 0; !(flowState() == 90 && game.state == 40); i++) {
			assertTrue("the visit", i < 500);
			if (flowState() == 70 && game.propertyStep == 20) {
				run.tap(300, 250); // no upgrade
			} else if (flowState() == 70 && game.propertyStep == 30) {
				run.tap(455, 250); // no building
			}
			run.frames(2);
		}
	}

	@Test
	public void actingOnAHeroineSpendsADiamondAndRaisesHerAffection() {
		toBoard();
		SpriteState me = game.players[0];
		SpriteState her = game.players[1];
		int diamonds = me.diamondCount;
		run.tap(385, 225);
		run.waitFor("the choice of heroine", () -> MainGame.globalState == 700 && game.affectionStep == 20);
		run.tap(240, 125);
		run.waitFor("the effect on her", () -> game.affectionStep >= 41);
		assertEquals("one diamond spent", diamonds - 1, me.diamondCount);
		assertEquals(game.players[1], game.affectionTarget);
		run.waitFor("her affection shown", () -> game.affectionStep == 45);
		run.waitFor("the board", () -> MainGame.globalState == 20);
		assertEquals("affection +2", 2, her.lovePoints);
		assertEquals(2, MainGame.percentOf(her.lovePoints, her.maxLove));
		assertEquals(0, game.players[2].lovePoints);
		run.waitFor("the action panel again", this::atPanel);
		assertEquals(diamonds - 1, me.diamondCount);
	}

	@Test
	public void heroineActionBackOutAndWithoutDiamonds() {
		toBoard();
		SpriteState me = game.players[0];
		int diamonds = me.diamondCount;
		// back (the small button) leaves without spending
		run.tap(385, 225);
		run.waitFor("the choice of heroine", () -> MainGame.globalState == 700 && game.affectionStep == 20);
		run.tap(445, 250);
		run.waitFor("the action panel", this::atPanel);
		assertEquals(diamonds, me.diamondCount);
		assertEquals(0, game.players[1].lovePoints);
		// Setup: no diamonds left (spending them all takes a turn each). A notice, then the panel.
		me.diamondCount = 0;
		run.tap(385, 225);
		run.waitFor("the notice", () -> MainGame.globalState == 700 && game.affectionStep == 30);
		run.waitFor("the action panel", this::atPanel);
		assertEquals(0, me.diamondCount);
		assertEquals(0, game.players[1].lovePoints + game.players[2].lovePoints);
	}

	/** After meet(): her lines read, the three choices (invite, gift, leave) wait. */
	void toChoices() {
		readText();
		run.waitFor("the three choices", () -> game.state == 50);
	}

	/** Picks row 1 of a list (a row is tapped twice), then answers yes. */
	void firstRowYes(String what, java.util.function.BooleanSupplier asked) {
		run.tap(240, 70);
		run.tap(240, 70);
		run.waitFor(what, asked);
		run.tap(185, 185);
	}

	/** The first item id that heroine n (1 or 2) meets with reaction r (0 so-so, 1 likes, 2 dislikes). */
	static short gift(int n, int r) {
		for (short id = 1; ; id++) {
			if (DataTables.giftRecords[id][n] == r) {
				return id;
			}
		}
	}

	@Test
	public void meetingAHeroineOpensAVisitWithHerLinesAndThreeChoices() {
		toBoard();
		SpriteState her = game.players[1];
		meet(1);
		assertEquals("heroine 1 (id 2)", 2, game.visitedPlayerId);
		assertEquals("her portrait", 22, game.cursor.id);
		assertEquals("slid in", 0, game.portraitSlideX);
		assertEquals("her first lines", TextBubble.loadMessage(256 + 101), MainGame.textBubble.text);
		assertEquals(1, her.visitCount);
		toChoices();
		for (int i = 0; i < 3; i++) {
			assertTrue(game.inviteCards[i] > 0);
		}
		run.tap(400, 260); // leave
		run.waitFor("her portrait slides out", () -> game.state == 80 || flowState() != 90);
		run.waitFor("the turn goes on", () -> flowState() != 90);
		assertEquals(280, game.portraitSlideX);
		assertEquals(0, her.lovePoints);
	}

	@Test
	public void laterVisitsPickHerLinesByAffectionMoneyOrSeason() {
		toBoard();
		SpriteState me = game.players[0];
		SpriteState her = game.players[1];
		// Setup: three visits made already, her affection at 80%, more money than player 1.
		her.visitCount = 3;
		her.lovePoints = her.maxLove * 80 / 100;
		her.funds = me.funds + 1000;
		meet(1);
		java.util.List<String> lines = java.util.Arrays.asList(TextBubble.loadMessage(256 + 104 + 3),
				TextBubble.loadMessage(256 + 104 + 4), TextBubble.loadMessage(256 + 104 + 9));
		assertTrue(MainGame.textBubble.text, lines.contains(MainGame.textBubble.text));
		assertEquals(3, her.visitCount);
		toChoices();
		run.tap(400, 260);
		run.waitFor("the turn goes on", () -> flowState() != 90);
	}

	@Test
	public void aGiftSheLikesRaisesHerAffection() {
		toBoard();
		SpriteState me = game.players[0];
		SpriteState her = game.players[1];
		// Setup: player 1's first gift is one she likes (his three starting gifts are random).
		short liked = gift(1, 1);
		me.giftList[0] = liked;
		meet(1);
		toChoices();
		run.tap(240, 260); // give a gift
		run.waitFor("his gifts", () -> MainGame.globalState == 300 && game.giftStep == 20);
		assertEquals(liked, game.itemGroupIds[0]);
		firstRowYes("give it?", () -> game.giftStep == 30);
		run.waitFor("her reaction", () -> game.giftStep == 50);
		assertEquals("she likes it", TextBubble.loadMessage(256 + 123), MainGame.textBubble.text);
		readText();
		run.waitFor("the affection change", () -> game.giftStep >= 60);
		int gain = DataTables.giftRecords[liked][3];
		assertEquals(gain, game.affectionChange);
		assertEquals(gain, her.lovePoints);
		assertEquals("the gift is gone", 2, me.giftCount);
		assertTrue(me.giftList[0] != liked || me.giftList[1] != liked);
		run.waitFor("the visit ends", () -> MainGame.globalState == 20 && flowState() != 90);
		assertEquals(gain, her.lovePoints);
	}

	@Test
	public void giftListBackKeepsTheVisitAndADislikedGiftNeverTakesHerBelowZero() {
		toBoard();
		SpriteState me = game.players[0];
		SpriteState her = game.players[2];
		// Setup: player 1's first gift is one heroine 2 dislikes.
		short disliked = gift(2, 2);
		me.giftList[0] = disliked;
		meet(2);
		assertEquals(TextBubble.loadMessage(384 + 101), MainGame.textBubble.text);
		toChoices();
		run.tap(240, 260);
		run.waitFor("his gifts", () -> MainGame.globalState == 300 && game.giftStep == 20);
		run.tap(445, 250); // back
		run.waitFor("the visit again", () -> MainGame.globalState == 20 && flowState() == 90);
		assertEquals(50, game.state);
		assertEquals(3, me.giftCount);
		run.tap(240, 260);
		run.waitFor("his gifts", () -> MainGame.globalState == 300 && game.giftStep == 20);
		firstRowYes("give it?", () -> game.giftStep == 30);
		run.waitFor("her reaction", () -> game.giftStep == 50);
		assertEquals("she dislikes it", TextBubble.loadMessage(384 + 124), MainGame.textBubble.text);
		readText();
		run.waitFor("the visit ends", () -> MainGame.globalState == 20 && flowState() != 90);
		assertEquals(2, me.giftCount);
		assertEquals("affection stays at 0", 0, her.lovePoints);
		assertEquals(0, game.players[1].lovePoints);
	}

	@Test
	public void aDateCardSheAcceptsIsPaidAndTheDateKept() {
		toBoard();
		SpriteState me = game.players[0];
		SpriteState her = game.players[1];
		// Setup: her affection is full (raising it takes many turns).
		her.lovePoints = her.maxLove;
		meet(1);
		toChoices();
		int card = game.inviteCards[0];
		int money = me.funds;
		int day = game.calendarDay;
		int weekday = game.calendarWeekday;
		run.tap(80, 260); // invite
		run.waitFor("the date cards", () -> MainGame.globalState == 400 && game.inviteStep == 20);
		firstRowYes("ask her?", () -> game.inviteStep == 30);
		run.waitFor("her answer", () -> game.inviteStep == 50);
		assertEquals("yes", TextBubble.loadMessage(256 + 121), MainGame.textBubble.text);
		readText();
		run.waitFor("the visit ends", () -> MainGame.globalState != 400 && flowState() != 90);
		assertEquals("the card paid", money - DataTables.dateCardRecords[card][3] * game.priceLevel / 100, me.funds);
		assertEquals("the date kept", card, me.dateCardIds[0]);
		assertEquals(1, her.dateBooked);
		assertEquals(0, me.dateCardIds[1]);
		// the date's day: the end of this week (weekday 7)
		assertEquals(day + 7 - weekday, game.dateDay);
		assertEquals(7, game.dateWeekday);
		assertEquals(game.calendarMonth, game.dateMonth);
	}

	@Test
	public void dateRequestWithoutMoneyWithADateAlreadyAndRefused() {
		toBoard();
		SpriteState me = game.players[0];
		SpriteState her = game.players[1];
		meet(1);
		toChoices();
		int money = me.funds;
		// Setup: she has a date already. Back to the choices after a moment.
		her.dateBooked = 1;
		run.tap(80, 260);
		run.waitFor("the date cards", () -> MainGame.globalState == 400);
		run.waitFor("the visit again", () -> MainGame.globalState == 20 && game.state == 50);
		her.dateBooked = 0;
		// Setup: too little money for any card. Back to the choices, nothing paid.
		me.funds = 100;
		run.tap(80, 260);
		run.waitFor("the date cards", () -> MainGame.globalState == 400 && game.inviteStep == 20);
		firstRowYes("ask her?", () -> game.inviteStep == 30);
		run.waitFor("the visit again", () -> MainGame.globalState == 20 && game.state == 50);
		assertEquals(100, me.funds);
		me.funds = money;
		// affection 0: she refuses; nothing paid, no date
		run.tap(80, 260);
		run.waitFor("the date cards", () -> MainGame.globalState == 400 && game.inviteStep == 20);
		firstRowYes("ask her?", () -> game.inviteStep == 30);
		run.waitFor("her answer", () -> game.inviteStep == 50);
		assertEquals("no", TextBubble.loadMessage(256 + 122), MainGame.textBubble.text);
		readText();
		run.waitFor("the visit ends", () -> MainGame.globalState != 400 && flowState() != 90);
		assertEquals(money, me.funds);
		assertEquals(0, me.dateCardIds[0] + me.dateCardIds[1]);
		assertEquals(0, her.dateBooked);
	}
}

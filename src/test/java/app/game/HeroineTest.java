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
 * J22 acting on a heroine (action panel button 1), J24 visits, J25 gifts and J26 date requests.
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
		return MainGame.globalState == 20 && flowState() == 10 && game.pageOffset <= 0;
	}

	/** Reads a text bubble to its end, a page at a time. */
	void readText() {
		while (!MainGame.data.isEmpty()) {
			run.key(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("a full page", () -> (MainGame.data.flags & 0x15000000) != 0);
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
		int back = MainGame.backDirection[me.speedY];
		for (int d = 0; d < 4; d++) {
			int x = me.hitPoints + MainGame.dirDeltaX[d];
			int y = me.speedX + MainGame.dirDeltaY[d];
			if (d != back && GameUtil.tileTypeAt(x, y) > 0) {
				her.hitPoints = x;
				her.speedX = y;
				game.set_role_map(her);
				break;
			}
		}
		game.walkTimer = 1;
		run.tap(385, 170);
		for (int i = 0; !(flowState() == 90 && game.state == 40); i++) {
			assertTrue("the visit", i < 500);
			if (flowState() == 70 && game.itemIndex == 20) {
				run.tap(300, 250); // no upgrade
			} else if (flowState() == 70 && game.itemIndex == 30) {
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
		int diamonds = me.lifeSpan;
		run.tap(385, 225);
		run.waitFor("the choice of heroine", () -> MainGame.globalState == 700 && game.affectionIndex == 20);
		run.tap(240, 125);
		run.waitFor("the effect on her", () -> game.affectionIndex >= 41);
		assertEquals("one diamond spent", diamonds - 1, me.lifeSpan);
		assertEquals(game.players[1], game.giftSprite);
		run.waitFor("her affection shown", () -> game.affectionIndex == 45);
		run.waitFor("the board", () -> MainGame.globalState == 20);
		assertEquals("affection +2", 2, her.accumY);
		assertEquals(2, MainGame.percentOf(her.accumY, her.accumX));
		assertEquals(0, game.players[2].accumY);
		run.waitFor("the action panel again", this::atPanel);
		assertEquals(diamonds - 1, me.lifeSpan);
	}

	@Test
	public void heroineActionBackOutAndWithoutDiamonds() {
		toBoard();
		SpriteState me = game.players[0];
		int diamonds = me.lifeSpan;
		// back (the small button) leaves without spending
		run.tap(385, 225);
		run.waitFor("the choice of heroine", () -> MainGame.globalState == 700 && game.affectionIndex == 20);
		run.tap(445, 250);
		run.waitFor("the action panel", this::atPanel);
		assertEquals(diamonds, me.lifeSpan);
		assertEquals(0, game.players[1].accumY);
		// Setup: no diamonds left (spending them all takes a turn each). A notice, then the panel.
		me.lifeSpan = 0;
		run.tap(385, 225);
		run.waitFor("the notice", () -> MainGame.globalState == 700 && game.affectionIndex == 30);
		run.waitFor("the action panel", this::atPanel);
		assertEquals(0, me.lifeSpan);
		assertEquals(0, game.players[1].accumY + game.players[2].accumY);
	}
}

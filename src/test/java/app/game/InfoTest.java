package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The information screen of action panel button 5, its six buttons and pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoTest {
	GameRun run;
	MainGame game;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	boolean atPanel() {
		return MainGame.globalState == 20 && game.actionSlots[game.activeIndex].state == 10 && game.panelOffset <= 0;
	}

	/** Opens a page of the information menu: buttons 0..2 on the left, 3..5 on the right. */
	void page(int button, int state) {
		run.tap(button < 3 ? 120 : 380, 73 + button % 3 * 80);
		run.waitFor("page " + state, () -> game.infoMenuStep == state);
	}

	void back() {
		run.tap(445, 250);
		run.waitFor("the information menu", () -> game.infoMenuStep == 20);
	}

	static int[] screen() {
		android.graphics.Bitmap frame = ScreenShadow.frame();
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		return pixels;
	}

	void open() {
		run.tap(445, 280);
		run.waitFor("the information menu", () -> MainGame.globalState == 900 && game.infoMenuStep == 20);
	}

	@Test
	public void informationShowsMapAffectionGiftsDatesAndRanking() {
		run = GameRun.toBoard();
		game = run.game;
		SpriteState me = game.players[0];
		open();

		// the map view starts on player 1 and scrolls 4 tiles a key: down, down, right, up, left
		page(0, 30);
		assertEquals(me.tileX, game.viewX);
		assertEquals(me.tileY, game.viewY);
		int[][] shown = new int[2][];
		int[][] keys = {{430, 290}, {430, 290}, {430, 40}, {60, 40}, {60, 290}};
		int[][] moves = {{0, 4}, {0, 8}, {4, 8}, {4, 4}, {0, 4}};
		for (int k = 0; k < keys.length; k++) {
			run.tap(keys[k][0], keys[k][1]);
			int x = me.tileX + moves[k][0];
			int y = me.tileY + moves[k][1];
			run.waitFor("the view at " + x + "," + y, () -> game.viewX == x && game.viewY == y);
			if (k < 2) {
				run.frames(2);
				shown[k] = screen();
			}
		}
		assertFalse("the map moved", Arrays.equals(shown[0], shown[1]));
		run.tap(430, 160);
		run.waitFor("the information menu", () -> game.infoMenuStep == 20);
		assertEquals("back on player 1", me.tileX, game.viewX);
		assertEquals(me.tileY, game.viewY);

		page(1, 40);
		back();

		// the gift list: player 1's three starting gifts, one row each; a tapped row shows its text
		page(2, 50);
		assertEquals(3, game.itemGroupCount);
		for (int i = 0; i < 3; i++) {
			assertEquals(me.giftList[i], game.itemGroupIds[i]);
			assertEquals(1, game.itemGroupSizes[i]);
		}
		run.tap(240, 130);
		run.waitFor("row 2", () -> game.selectedItemGroup == 1);
		back();

		// no date is scheduled yet: the page shows today
		page(3, 60);
		assertEquals(0, me.dateCardIds[0] + me.dateCardIds[1]);
		back();

		// Setup: three different fortunes (the turns would take long to make them). Most money ranks 1.
		me.funds = 30000;
		game.players[1].funds = 10000;
		game.players[2].funds = 70000;
		page(4, 70);
		assertEquals(2, me.moneyRank);
		assertEquals(3, game.players[1].moneyRank);
		assertEquals(1, game.players[2].moneyRank);
		back();

		run.tap(380, 233);
		run.waitFor("the board", () -> MainGame.globalState == 20);
		run.waitFor("the action panel", this::atPanel);
	}

	@Test
	public void mapViewStopsAtTheEdgeAndAnEmptyGiftListLeaves() {
		run = GameRun.toBoard();
		game = run.game;
		SpriteState me = game.players[0];
		open();
		page(0, 30);
		for (int k = 0; k <= me.tileY / 4; k++) {
			run.tap(60, 40);
		}
		run.waitFor("the top edge", () -> game.viewY == 0);
		run.tap(60, 40);
		run.frames(4);
		assertEquals(0, game.viewY);
		for (int k = 0; k <= me.tileX / 4; k++) {
			run.tap(60, 290);
		}
		run.waitFor("the left edge", () -> game.viewX == 0);
		run.tap(430, 160);
		run.waitFor("the information menu", () -> game.infoMenuStep == 20);

		// Setup: player 1 has given all his gifts away. The list page only shows a notice and
		// the information screen closes.
		me.giftCount = 0;
		page(2, 55);
		run.waitFor("the board", () -> MainGame.globalState == 20);
		run.waitFor("the action panel", this::atPanel);
	}
}

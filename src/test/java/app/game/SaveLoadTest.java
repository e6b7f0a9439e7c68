package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.InputState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import util.GameUtil;

/** Saving from the in-game menu, loading from the title, backing out of the slot list and the prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	/** The board a user sees: each player's tile, money, affection and cards, every tile's owner and level, the days left. */
	String board() {
		MainGame game = run.game;
		StringBuilder s = new StringBuilder("days " + game.daysLeft);
		for (SpriteState p : game.players) {
			s.append(" | player ").append(p.roleId).append(" at ").append(p.tileX).append(',').append(p.tileY)
					.append(" $").append(p.funds).append(" affection ").append(p.lovePoints).append(" cards");
			for (int i = 0; i < p.cardCount; i++) {
				s.append(' ').append(p.cardList[i]);
			}
		}
		for (int i = 1; i <= game.boardTileCount; i++) {
			s.append(" | tile ").append(game.tiles[i].owner).append('/').append(game.tiles[i].level);
		}
		return s.toString();
	}

	void openSaveList() {
		run.tap(385, 280);
		run.waitFor("the in-game menu", () -> run.game.busy && run.game.nextValue == 20);
		run.frames(2);
		run.tap(120, 138);
		run.waitFor("the save list", () -> MainGame.globalState == 800 && run.game.saveMenuStep == 20);
	}

	/** Slot at y tapped twice (highlight, choose), then the prompt's yes. */
	void confirmSlot(int y) {
		run.tap(240, y);
		run.tap(240, y);
		run.waitFor("the yes/no prompt", () -> run.game.saveMenuStep == 30);
		run.tap(160, 175);
	}

	void toLoadList() {
		run.tap(390, 130);
		run.tap(390, 130);
		run.waitFor("the load list", () -> MainGame.globalState == 800 && run.game.saveMenuStep == 20);
	}

	@Test
	public void aSavedGameComesBackAsItWasSaved() {
		run = GameRun.toBoard();
		MainGame game = run.game;
		assertFalse(InputState.open("save71_1"));
		String saved = board();
		// menu option 1, slot 2 twice, yes
		openSaveList();
		assertEquals(0, game.saveSlotSizes[1]);
		confirmSlot(175);
		run.waitFor("the saved slot", () -> game.saveMenuStep == 80);
		// the slot shows the new play time and days left; the record holds the game
		assertTrue(game.saveSlotSizes[1] > 0);
		assertEquals(365, MainGame.savedDaysLeft[1]);
		assertEquals(game.calendarDay, MainGame.savedDay[1]);
		assertEquals(game.calendarWeekday, MainGame.savedWeekday[1]);
		assertTrue(InputState.open("save71_1"));
		byte[] record = new byte[4096];
		InputState.readRecord(4096, record);
		assertEquals(game.saveSlotSizes[1], InputState.readInt(0, record));
		assertEquals(365, InputState.readInt(20, record));
		// back in the in-game menu after a second
		run.waitFor("the in-game menu", () -> MainGame.globalState == 20 && game.busy && game.nextValue == 20);
		// resume and play a day on
		run.tap(120, 78);
		run.frames(10);
		run.tap(385, 170);
		run.playOn("a later day's turn", () -> game.daysLeft < 365 && MainGame.flow.state == 10
				&& MainGame.flow.target == game.players[0]);
		run.frames(30);
		// quit, then title option 1: slot 2 lists what was saved, the others are empty
		run.tap(385, 280);
		run.waitFor("the in-game menu", () -> game.busy && game.nextValue == 20);
		run.frames(2);
		run.tap(120, 258);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && game.nextValue == 20);
		toLoadList();
		assertArrayEquals(new int[] {0, game.saveSlotSizes[1], 0}, game.saveSlotSizes);
		assertEquals(365, MainGame.savedDaysLeft[1]);
		confirmSlot(175);
		run.waitFor("the board", () -> MainGame.globalState == 20 && !game.busy);
		run.frames(10);
		assertEquals(saved, board());
		assertBoardDrawn();
		assertEquals(1, MainGame.sound.track);
	}

	/** The three players drawn with their figures on their tiles and nowhere else, and every lot where the map has it. */
	void assertBoardDrawn() {
		MainGame game = run.game;
		for (SpriteState p : game.players) {
			assertEquals(p.roleId + 10, p.buffer.id);
			assertTrue(GameUtil.occupantAt(p.tileX, p.tileY) > 0);
		}
		for (int cell = 0; cell < GameUtil.occupantRefs.length; cell++) {
			if (GameUtil.occupantRefs[cell] > 0) {
				SpriteState shown = game.players[GameUtil.occupantRefs[cell] - 1];
				assertEquals(cell, shown.tileY * GameUtil.mapWidth + shown.tileX);
			}
		}
		for (int i = 1; i <= game.boardTileCount; i++) {
			int[] map = DataTables.tileRecords[i];
			assertEquals(map[1] * 10000 + map[3] * 100 + map[4], game.tiles[i].segment * 10000 + game.tiles[i].mapX * 100 + game.tiles[i].mapY);
		}
	}

	@Test
	public void aGameSavedBeforeAFreshStartLoads() throws Exception {
		run = Board.toBoard();
		MainGame game = run.game;
		run.tap(385, 170);
		run.playOn("a later day's turn", () -> game.daysLeft < 365 && MainGame.flow.state == 10
				&& MainGame.flow.target == game.players[0]);
		run.frames(30);
		int days = game.daysLeft;
		String saved = board();
		openSaveList();
		confirmSlot(75);
		run.waitFor("the saved slot", () -> game.saveMenuStep == 80);
		int playTime = game.saveSlotSizes[0];
		run.stop();
		// a new process: no map loaded yet
		GameUtil.currentMap = GameUtil.tileWidth = GameUtil.tileHeight = GameUtil.mapWidth = GameUtil.mapHeight = 0;
		GameUtil.heightMap = GameUtil.layerA = GameUtil.occupantRefs = null;
		GameUtil.rowOffsets = null;
		run = GameRun.toTitle();
		toLoadList();
		assertEquals(playTime, run.game.saveSlotSizes[0]);
		assertEquals(days, MainGame.savedDaysLeft[0]);
		confirmSlot(75);
		run.waitFor("the board", () -> MainGame.globalState == 20 && !run.game.busy);
		run.frames(10);
		assertEquals(saved, board());
		assertBoardDrawn();
	}

	@Test
	public void backingOutReturnsToTheMenuTheTitleOrTheList() {
		run = GameRun.toBoard();
		MainGame game = run.game;
		// save list, back: the in-game menu
		openSaveList();
		run.tap(455, 250);
		run.waitFor("the in-game menu", () -> MainGame.globalState == 20 && game.busy && game.nextValue == 20);
		// save list, a slot twice, no: the list again, nothing saved
		run.tap(120, 138);
		run.waitFor("the save list", () -> MainGame.globalState == 800 && game.saveMenuStep == 20);
		run.tap(240, 75);
		run.tap(240, 75);
		run.waitFor("the yes/no prompt", () -> game.saveMenuStep == 30);
		run.tap(310, 175);
		run.waitFor("the save list", () -> game.saveMenuStep == 20);
		run.frames(10);
		assertFalse(InputState.open("save71_0"));
		run.tap(455, 250);
		run.waitFor("the in-game menu", () -> MainGame.globalState == 20 && game.busy && game.nextValue == 20);
		run.tap(120, 258);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && game.nextValue == 20);
		// load list: an empty slot tapped twice opens no prompt; back: the title
		toLoadList();
		run.tap(240, 75);
		run.tap(240, 75);
		run.frames(10);
		assertEquals(20, game.saveMenuStep);
		run.tap(455, 250);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && game.busy && game.nextValue == 20);
	}
}

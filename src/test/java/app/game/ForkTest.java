package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import util.GameUtil;

/** At a fork the arrows of the open ways show, and the way tapped is walked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForkTest {
	@Test
	public void tappedArrowIsTheWayWalked() throws Exception {
		GameRun run = GameRun.toBoard();
		try {
			run.playUntil("the action panel", run::humanPanel);
			MainGame game = run.game;
			// a fork: a road tile with two ways on besides the way back
			int fx = -1, fy = -1, facing = -1;
			for (int y = 0; y < GameUtil.mapHeight && fx < 0; y++) {
				for (int x = 0; x < GameUtil.mapWidth && fx < 0; x++) {
					for (int d = 0; d < 4 && fx < 0; d++) {
						int ways = 0;
						for (int e = 0; e < 4; e++) {
							if (e != MainGame.backDirection[d] && GameUtil.tileTypeAt(x + MainGame.dirDeltaX[e], y + MainGame.dirDeltaY[e]) > 0) {
								ways++;
							}
						}
						if (GameUtil.tileTypeAt(x, y) > 0 && ways >= 2) {
							fx = x;
							fy = y;
							facing = d;
						}
					}
				}
			}
			assertTrue("the map has a fork", fx >= 0);
			SpriteState human = game.players[0];
			GameUtil.setOccupantAt(human.tileX, human.tileY, 0);
			human.tileX = fx;
			human.tileY = fy;
			human.faceDirection = facing;
			GameUtil.setOccupantAt(fx, fy, 1);
			game.fixedDiceValue = 1;
			run.tap(385, 170);
			run.waitFor("the arrows", () -> game.actionSlots[game.activeIndex].state == 30 && game.walkStep == 1);
			assertTrue(game.exitChoiceCount >= 2);
			run.frames(2);
			// the selected way's arrow is image 15, the others image 16
			assertEquals(game.exitChoices[0], game.chosenExit);
			// the second way offered, tapped on its arrow
			int way = game.exitChoices[1];
			run.tap(new int[] {160, 310, 160, 310}[way], new int[] {157, 157, 237, 237}[way]);
			run.waitFor("the walk's end", () -> game.actionSlots[game.activeIndex].state != 30);
			assertEquals(way, human.faceDirection);
			assertEquals(fx + MainGame.dirDeltaX[way], human.tileX);
			assertEquals(fy + MainGame.dirDeltaY[way], human.tileY);
		} finally {
			run.stop();
		}
	}
}

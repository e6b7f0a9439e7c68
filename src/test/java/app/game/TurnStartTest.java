package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import anim.Animator;
import util.GameUtil;

/**
 * At the start of a turn the start-tile reward, the salary of day 1 and the status days.
 * Each case sets the human's situation while the action panel waits, then starts the turn again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TurnStartTest {
	private GameRun run;
	private MainGame game;
	private SpriteState human;
	private Animator slot;

	@Before
	public void toPanel() {
		run = GameRun.toBoard();
		run.playUntil("the action panel", run::humanPanel);
		game = run.game;
		human = game.players[0];
		slot = game.actionSlots[game.activeIndex];
	}

	@After
	public void stop() throws Exception {
		run.stop();
	}

	/** On the start command's screen (960x640 pixels) the reward's box lies inside the 480x320 frame. */
	@Test
	@Config(qualifiers = "w480dp-h320dp-land-xhdpi")
	public void startTileRewardOnlyAfterTheFirstDay() {
		assertEquals(1, GameUtil.tileTypeAt(human.tileX, human.tileY));
		int money = human.funds;
		int cards = human.cardCount;
		// on the first day the start tile gives nothing
		slot.state = 0;
		run.frames(3);
		run.waitFor("the panel again", run::humanPanel);
		assertEquals(money, human.funds);
		game.daysLeft = 364;
		game.calendarDay = 2;
		human.statusBits = 0;
		human.startRewardFlag = 0;
		slot.state = 0;
		run.waitFor("the reward", () -> slot.state == 46);
		assertEquals("\u7372\u5f97\u734e\u91d1 $20000\u5143", MainGame.dialogLines[1]);
		assertEquals(money + 20000, human.funds);
		assertEquals(Math.min(10, cards + 2), human.cardCount);
		DialogBox box = game.messageBox;
		assertEquals(960, run.activity.surfaceWidth);
		String where = box.x + "," + box.y + " " + box.boxWidth + "x" + box.rows * 24;
		assertTrue(where, box.x >= 0 && box.x + box.boxWidth <= 480);
		assertTrue(where, box.y >= 0 && box.y + box.rows * 24 <= 320);
		run.waitFor("the panel after the reward", run::humanPanel);
		assertEquals("paid once", money + 20000, human.funds);
	}

	@Test
	public void salaryOnDayOneForEachIndustry() {
		int money = human.funds;
		for (int i = 1; i <= 2; i++) {
			game.tiles[i].owner = 1;
			game.tiles[i].style = 3;
		}
		game.tiles[3].owner = 1;
		game.tiles[3].style = 2;
		game.calendarDay = 1;
		human.salaryReceived = 0;
		slot.state = 0;
		run.waitFor("the salary", () -> slot.state == 235);
		int pay = 2 * (game.priceLevel * 400 / 100);
		assertEquals(pay, game.industryIncome);
		assertEquals(money + pay, human.funds);
		run.waitFor("the panel after the salary", run::humanPanel);
		assertEquals("paid once a month", money + pay, human.funds);
		assertEquals(1, human.salaryReceived);
	}

	@Test
	public void statusDaysCountDownThenRelease() {
		// two days in hospital: the turn is lost with a notice, one day is left
		human.statusBits |= 0x100;
		human.statusDays = 2;
		slot.state = 0;
		run.waitFor("the notice", () -> slot.state == 95);
		assertEquals(1, human.statusDays);
		run.waitFor("the next player", () -> game.actionSlots[game.activeIndex].target != human);
		// the last day: released onto the hospital exit, and the turn is played
		run.playUntil("the human's next turn", run::humanPanel);
		assertEquals(0, human.statusBits & 0x100);
		assertEquals(19, human.tileX);
		assertEquals(29, human.tileY);
		assertTrue(human.statusDays == 0);
	}

	@Test
	public void releasedFromJailStandsOnTheExit() {
		human.statusBits |= 0x200;
		human.statusDays = 1;
		slot.state = 0;
		run.waitFor("the release", () -> (human.statusBits & 0x200) == 0);
		run.waitFor("the panel", run::humanPanel);
		assertEquals(16, human.tileX);
		assertEquals(7, human.tileY);
		assertEquals(1, GameUtil.occupantAt(16, 7));
	}
}

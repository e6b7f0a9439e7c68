package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The title menu and the help page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {
	static final int PLAIN = 0xff465aa0, SELECTED = 0xfff5c828;
	GameRun run;

	@Before
	public void start() {
		run = GameRun.toTitle();
	}

	@After
	public void stop() throws Exception {
		run.stop();
	}

	/** Colour of title option k's image on the screen. */
	static int option(int k) {
		return GameRun.pixel(314, 52 + k * 60);
	}

	@Test
	public void firstTapHighlightsSecondTapOpensTheOption() {
		run.tap(390, 130);
		run.frames(2);
		assertEquals(SELECTED, option(1));
		assertEquals(PLAIN, option(0));
		// another option only moves the highlight; nothing opens
		run.tap(390, 250);
		run.frames(10);
		assertEquals(SELECTED, option(3));
		assertEquals(PLAIN, option(1));
		assertEquals(10, MainGame.globalState);
		assertEquals(20, run.game.nextValue);
		// the highlighted option again: confirmed, and after the zoom its screen (options) follows
		run.tap(390, 250);
		run.waitFor("the options screen", () -> MainGame.globalState == 4000);
	}

	@Test
	public void helpShowsTheInstructionsAndAnyKeyReturns() {
		run.tap(390, 190);
		run.tap(390, 190);
		run.waitFor("the help page", () -> run.game.nextValue == 50 && run.game.helpState > 2);
		run.frames(2);
		assertEquals("\u64cd\u4f5c\u8aaa\u660e <1/1>", run.game.pageTitles[0]);
		assertEquals(TextBubble.loadMessage(3), run.game.messageText);
		// the options are gone under the help panel
		assertTrue(option(3) != PLAIN && option(3) != SELECTED);
		run.key(KeyEvent.KEYCODE_DPAD_DOWN);
		run.waitFor("the title menu", () -> run.game.nextValue == 20);
		run.frames(2);
		assertEquals(SELECTED, option(2));
		assertTrue(run.game.busy && run.game.titleMenu);
		// the title reads its taps again
		run.tap(390, 70);
		run.frames(2);
		assertEquals(SELECTED, option(0));
	}
}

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

/** A tap anywhere, or the confirm key, turns the page of a text bubble or closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleTest {
	static final int FULL = 0x4000000, LAST = 0x10000000, HIDDEN = 0x1000000;
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	void waitForFullPage() {
		run.waitFor("a full page", () -> (MainGame.textBubble.flags & FULL) != 0);
	}

	@Test
	public void tapsAndTheConfirmKeyTurnThePagesAndCloseTheIntroText() {
		run = GameRun.toTitle();
		run.tap(390, 70);
		run.waitFor("the intro text", () -> MainGame.globalState == 18 && run.game.openingStep == 15);
		TextBubble bubble = MainGame.textBubble;
		assertEquals(TextBubble.loadMessage(1), bubble.text);
		// a D-pad key only shows the whole page at once; it does not turn it
		run.key(KeyEvent.KEYCODE_DPAD_DOWN);
		waitForFullPage();
		run.frames(5);
		assertEquals(0, bubble.pageStart);
		// a tap anywhere turns the page
		run.tap(30, 300);
		run.waitFor("page 2", () -> bubble.pageStart > 0);
		int page2 = bubble.pageStart;
		run.key(KeyEvent.KEYCODE_DPAD_DOWN);
		waitForFullPage();
		// so does the confirm key
		run.key(KeyEvent.KEYCODE_DPAD_CENTER);
		run.waitFor("page 3", () -> bubble.pageStart > page2 || (bubble.flags & HIDDEN) != 0);
		// tapping on closes the bubble, and the intro goes on to the turn order
		for (int n = 0; n < 12 && run.game.openingStep == 15; n++) {
			run.key(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("a full page or the end", () -> (bubble.flags & (FULL | LAST | HIDDEN)) != 0);
			run.tap(240, 160);
		}
		run.waitFor("the text closed", () -> run.game.openingStep > 15);
		assertTrue(bubble.isEmpty());
	}

	/** A '%' before a letter that is no markup code is passed over, and the text goes on. */
	@Test
	public void anUnknownMarkupCodeIsPassedOver() {
		run = GameRun.toTitle();
		run.tap(390, 70);
		run.waitFor("the intro text", () -> MainGame.globalState == 18 && run.game.openingStep == 15);
		TextBubble bubble = MainGame.textBubble;
		bubble.setupFromText("50%X%NB", 24, 200, 432, 120, 536);
		run.key(KeyEvent.KEYCODE_DPAD_DOWN);
		run.waitFor("the end of the text", () -> (bubble.flags & LAST) != 0);
		run.tap(240, 160);
		run.waitFor("the bubble closed", () -> (bubble.flags & HIDDEN) != 0);
	}
}

/*
 * Presses back on the title screen and checks the exit dialog's title and message texts as given.
 * While the dialog shows, the game's mode is 0 and its music is held. The test then takes each of
 * the dialog's three ways out. The negative button and back on the dialog return to the game at
 * mode 2, where the title reacts to taps again. The positive button finishes the Activity and
 * leaves mode 3.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The back key asks before leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {
	GameRun run;

	@Before
	public void start() {
		// Clears dialogs left from earlier runs, so getLatestAlertDialog can only return this
		// test's dialog.
		ShadowAlertDialog.reset();
		run = GameRun.toTitle();
		// Title options sit 60 apart from y 70, so this tap selects option 1.
		run.tap(390, 130);
	}

	@After
	public void stop() throws Exception {
		run.stop();
	}

	AlertDialog askToLeave() {
		run.key(KeyEvent.KEYCODE_BACK);
		// Both checks are needed: the latest dialog can exist and still be closed.
		run.waitFor("the exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u96e2\u958b\u904a\u6232", shadowOf(dialog).getTitle().toString());
		assertEquals("\u662f\u5426\u78ba\u5b9a\u96e2\u958b\u904a\u6232 ?", shadowOf(dialog).getMessage().toString());
		// the game stands still behind the dialog and its music is held
		assertEquals(0, run.game.getMode());
		assertTrue(MainGame.sound.pausedByGame);
		return dialog;
	}

	@Test
	public void noAndCancelGoBackToTheGameWhereItWasYesEndsTheActivity() {
		AlertDialog dialog = askToLeave();
		assertEquals("\u5426", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.waitFor("the game again", () -> run.game.getMode() == 2);
		run.frames(2);
		assertFalse(MainGame.sound.pausedByGame);
		assertFalse(run.activity.isFinishing());
		// Option 1, chosen before the dialog opened, still carries the selection colour, so the
		// game resumed where it was.
		assertEquals(0xfff5c828, TitleTest.option(1));
		// the title reads its taps again
		run.tap(390, 190);
		run.frames(2);
		assertEquals(0xfff5c828, TitleTest.option(2));

		// back on the dialog cancels it
		ShadowAlertDialog.reset();
		askToLeave();
		// GameRun.key sends the key to the dialog while it shows, so this back key cancels the
		// dialog instead of reaching the Activity.
		run.key(KeyEvent.KEYCODE_BACK);
		run.waitFor("the game again", () -> run.game.getMode() == 2);
		run.tap(390, 70);
		run.frames(2);
		assertEquals(0xfff5c828, TitleTest.option(0));
		assertFalse(run.activity.isFinishing());

		ShadowAlertDialog.reset();
		dialog = askToLeave();
		assertEquals("\u662f", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.waitFor("the Activity to end", () -> run.activity.isFinishing());
		assertEquals(3, run.game.getMode());
	}
}

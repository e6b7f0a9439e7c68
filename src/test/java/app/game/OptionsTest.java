/*
 * Checks the sound options screen, reached from the title or from the in-game menu. The checks
 * read the on and off boxes' pixels, the Android music volume and the three-byte "cfg" file. OK
 * writes that file and the next start reads it back. Cancel restores the music and writes nothing.
 * Every test builds its own GameRun and stops it after.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import com.wagame.LoveMemoriesCN.LoveMemories;

import java.io.FileInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Sound settings, from the title and from the in-game menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
	/**
	 * Opaque colour of the check mark, compared against the whole pixel value.
	 */
	static final int CHECK = 0xff28a028;
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	void openOptions() {
		// Two taps on the same title row: the first moves the cursor there and the second opens
		// it.
		run.tap(390, 250);
		run.tap(390, 250);
		run.waitFor("the options screen", () -> MainGame.globalState == 4000 && run.game.optionsStep == 10);
	}

	static int volume() {
		return LoveMemories.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** Colour inside the on (0) or off (1) box. */
	static int box(int k) {
		// Samples inside the on box at x 170 or the off box at x 305, both at y 115.
		return GameRun.pixel(170 + k * 135, 115);
	}

	@Test
	public void okSavesMusicOffAndTheVolumeForTheNextStart() throws Exception {
		run = GameRun.toTitle();
		openOptions();
		assertEquals(CHECK, box(0));
		run.tap(378, 100);
		run.frames(2);
		assertEquals("check mark in the off box", CHECK, box(1));
		assertFalse(MainGame.sound.enabled);
		// the slider follows the finger and sets the Android music volume
		int before = volume();
		run.tap(250, 175);
		run.frames(2);
		assertTrue(volume() > before);
		// The slider knob's colour must appear just right of x 245 after the tap at 250; only the
		// RGB bits are compared.
		assertEquals(0xfff5c828 & 0xffffff, GameRun.pixel(106 + 139 + 2, 175) & 0xffffff);
		run.tap(120, 262);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && run.game.busy);
		byte[] cfg = new byte[3];
		try (FileInputStream in = run.activity.openFileInput("cfg")) {
			assertEquals(3, in.read(cfg));
		}
		// Byte 0 stores music off as 0, and byte 2 must match the volume the slider set.
		assertEquals(0, cfg[0]);
		assertEquals(volume(), cfg[2]);
		run.stop();

		// the next start reads the record: music stays off
		run = GameRun.toTitle();
		assertFalse(run.game.soundOn);
		assertFalse(MainGame.sound.enabled);
		openOptions();
		run.frames(2);
		assertEquals(CHECK, box(1));
	}

	@Test
	public void fromTheInGameMenuOkReturnsToTheBoard() {
		run = GameRun.toBoard();
		run.tap(385, 280);
		run.waitFor("the in-game menu", () -> run.game.busy && !run.game.titleMenu && run.game.nextValue == 20);
		// the menu moves the picture up to the top (the banner gives way); tap once it is there
		run.waitFor("the picture at the top", () -> engine.Graphics.bannerOffset == 0);
		run.tap(120, 198);
		run.waitFor("the options screen", () -> MainGame.globalState == 4000 && run.game.optionsStep == 10);
		run.frames(2);
		assertEquals(CHECK, box(0));
		run.tap(378, 100);
		run.frames(2);
		assertEquals(CHECK, box(1));
		run.tap(170, 110);
		run.frames(2);
		assertEquals(CHECK, box(0));
		assertEquals("the game's music", 1, MainGame.sound.track);
		run.tap(120, 262);
		run.waitFor("the action panel", () -> MainGame.globalState == 20 && !run.game.busy
				&& run.game.actionSlots[run.game.activeIndex].state == 10);
		assertTrue(run.activity.getFileStreamPath("cfg").exists());
		// the board reads its buttons again: the in-game menu opens
		run.waitFor("the panel in", () -> run.game.panelOffset <= 0);
		run.tap(385, 280);
		run.waitFor("the in-game menu", () -> run.game.busy && !run.game.titleMenu);
	}

	@Test
	public void cancelRestoresTheMusicAndSavesNothing() {
		run = GameRun.toTitle();
		openOptions();
		run.tap(378, 100);
		run.tap(250, 175);
		run.frames(2);
		assertFalse(MainGame.sound.enabled);
		// The cancel button reverts both changes, music off and the volume tap, and leaves no
		// "cfg" file behind.
		run.tap(350, 262);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && run.game.busy);
		assertTrue(run.game.soundOn);
		assertTrue(MainGame.sound.enabled);
		assertEquals("title music again", 0, MainGame.sound.track);
		assertFalse(run.activity.getFileStreamPath("cfg").exists());
	}
}

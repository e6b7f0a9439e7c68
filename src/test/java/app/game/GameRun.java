package app.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.wagame.LoveMemoriesCN.LoveMemories;

import engine.Graphics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the game as a user would: the Activity, its SurfaceHolder callbacks, the real loop thread,
 * and keys and taps sent through the Activity. Waits are for what the screen shows, not for time.
 */
final class GameRun {
	final ActivityController<LoveMemories> controller;
	final LoveMemories activity;
	final MainGame game;

	GameRun() {
		// a test that failed before it could stop its game leaves the loop thread running: end it
		MainGame.stopped = true;
		if (MainGame.loopThread != null) {
			try {
				MainGame.loopThread.join(10000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			MainGame.loopThread = null;
		}
		controller = Robolectric.buildActivity(LoveMemories.class).setup();
		activity = controller.get();
		game = activity.game;
		SurfaceHolder holder = game.getHolder();
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		ScreenShadow.size(screen.widthPixels, screen.heightPixels);
		for (SurfaceHolder.Callback callback : ((ScreenShadow.Holder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, screen.widthPixels, screen.heightPixels);
		}
	}

	/** Starts the game and waits for the title menu. */
	static GameRun toTitle() {
		GameRun run = new GameRun();
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && run.game.busy);
		run.frames(2);
		return run;
	}

	/** Starts a new game, reads through the intro text, and waits for the action panel of a human turn. */
	static GameRun toBoard() {
		return toBoard(toTitle());
	}

	/** toBoard() with the network off: no banner, no ads. */
	static GameRun toBoardOffline() {
		GameRun run = toTitle();
		ConnectivityManager network = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		return toBoard(run);
	}

	/** toBoard() from the title menu of run. */
	static GameRun toBoard(GameRun run) {
		run.tap(390, 70);
		run.waitFor("the intro text", () -> MainGame.globalState == 18 && run.game.openingStep == 15);
		while (run.game.openingStep == 15) {
			run.key(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("a full page", () -> (MainGame.textBubble.flags & 0x15000000) != 0 || run.game.openingStep != 15);
			run.tap(240, 160);
		}
		run.waitFor("the action panel", () -> MainGame.globalState == 20 && !run.game.busy
				&& run.game.activeIndex < 3 && run.game.actionSlots[run.game.activeIndex].state == 10 && run.game.panelOffset <= 0);
		return run;
	}

	/**
	 * Lets the turns run until condition holds, answering what asks the user: a tap closes a text
	 * bubble, and a visit is left at once.
	 */
	void playUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + MainGame.globalState + ")");
			}
			if (!MainGame.textBubble.isEmpty()) {
				tap(240, 160);
			} else if (MainGame.globalState == 20 && game.activeIndex < 3 && game.actionSlots[game.activeIndex].state == 90) {
				tap(400, 260);
			} else {
				frames(1);
			}
		}
	}

	/**
	 * Plays on as a user who taps through every text, answers "no" to the lot prompts, leaves
	 * visits and takes the first way offered at a fork, until the condition holds.
	 */
	void playOn(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 180000;
		while (!condition.getAsBoolean()) {
			int state = MainGame.globalState == 20 && MainGame.flow != null ? MainGame.flow.state : 0;
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("played without reaching " + what + " (screen " + MainGame.globalState + ", flow state " + state + ")");
			}
			if (state == 30 && game.walkStep == 1) {
				tap(new int[] {160, 310, 160, 310}[game.exitChoices[0]], new int[] {157, 157, 237, 237}[game.exitChoices[0]]);
			} else if (state == 60) {
				tap(297, 180);
			} else if (state == 70) {
				tap(300, 250);
			} else if (state == 90) {
				tap(400, 260);
			} else {
				tap(240, 160);
			}
		}
	}

	/** The human player's action panel is in, waiting for a button. */
	boolean humanPanel() {
		if (game.activeIndex >= 3) {
			return false;
		}
		anim.Animator slot = game.actionSlots[game.activeIndex];
		return MainGame.globalState == 20 && slot.state == 10 && ((SpriteState) slot.target).roleId == 1
				&& game.panelOffset == 0;
	}

	/** A tap at (x, y) of the 480x320 frame. */
	void tap(int x, int y) {
		float sx = x * (float) Graphics.targetWidth / 480;
		float sy = y * (float) Graphics.targetHeight / 320 + Graphics.bannerOffset;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
		frames(2);
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx, sy, 0));
		frames(2);
	}

	/** A press and release of an Android key code, on the dialog when one is showing. */
	void key(int code) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			frames(2);
			return;
		}
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(2);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(2);
	}

	/** Waits until the loop has drawn n more frames, or stands still (the exit dialog, an ad). */
	void frames(int n) {
		int target = ScreenShadow.posted + n;
		waitFor(n + " frames", () -> ScreenShadow.posted >= target || game.getMode() != 2);
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!holds(condition)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + MainGame.globalState
						+ (MainGame.flow == null ? "" : ", flow state " + MainGame.flow.state) + ")");
			}
			SystemClock.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The condition reads the game's state while the loop thread changes it: an index or object
	 * caught in the middle of a change counts as not yet.
	 */
	static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
			return false;
		}
	}

	/** The colour shown at (x, y) of the 480x320 frame (below the banner when it is shown). */
	static int pixel(int x, int y) {
		return ScreenShadow.frame().getPixel(x * Graphics.targetWidth / 480, y * Graphics.targetHeight / 320 + Graphics.bannerOffset);
	}

	void savePng(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			ScreenShadow.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Ends the loop thread and the Activity. */
	void stop() throws InterruptedException {
		MainGame.stopped = true;
		if (MainGame.loopThread != null) {
			MainGame.loopThread.join(10000);
			MainGame.loopThread = null;
		}
		controller.pause().stop().destroy();
	}
}

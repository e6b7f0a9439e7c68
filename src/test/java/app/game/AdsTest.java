/*
 * Robolectric tests that play the game up to the board and check the ads. The banner is checked
 * through its view visibility and Graphics.bannerOffset, and through the pixel at (240, 2), which
 * stays black while the picture is drawn below the banner. The day-one interstitial is held open
 * by the test, acting as the user, while the game's mode and music are checked. A run started
 * offline is checked to show no banner, and day 2 is checked to show no interstitial. Each test
 * must assign run before stop() uses it.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.FullScreenContentCallback;

import engine.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Ads through the stand-in SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
	/**
	 * Opaque black as an ARGB int, compared with the pixel at (240, 2).
	 */
	static final int BLACK = 0xff000000;
	GameRun run;

	@After
	public void stop() throws Exception {
		// Runs after every test, so a test that fails before assigning run ends in a
		// NullPointerException here.
		run.stop();
	}

	/**
	 * The state of the active action slot: 10 while the action panel is up, 30 during the dice and
	 * the walk.
	 */
	int flowState() {
		return run.game.actionSlots[run.game.activeIndex].state;
	}

	@Test
	public void theBannerComesWithTheGameAndMakesWayForTheInGameMenu() {
		run = GameRun.toBoard();
		AdManager ads = run.activity.adsManager;
		run.frames(2);
		assertEquals(View.VISIBLE, ads.bannerA.getVisibility());
		assertTrue(ads.bannerHeight > 0);
		// The drawing offset equals the banner's height, so the picture is pushed down by exactly
		// the banner.
		assertEquals(ads.bannerHeight, Graphics.bannerOffset);
		// the picture starts below the banner
		assertEquals(BLACK, ScreenShadow.frame().getPixel(240, 2));

		// the in-game menu (action button 2) swaps in the second banner and the picture moves up
		run.tap(385, 280);
		// busy with titleMenu off and nextValue 20 is what marks the in-game menu, as against the
		// title menu.
		run.waitFor("the in-game menu", () -> run.game.busy && !run.game.titleMenu && run.game.nextValue == 20);
		// The offset changes on a later frame than the menu opening, so it is waited for, not
		// asserted at once.
		run.waitFor("the picture at the top", () -> Graphics.bannerOffset == 0);
		run.frames(2);
		assertEquals(View.GONE, ads.bannerA.getVisibility());
		assertEquals(View.VISIBLE, ads.bannerB.getVisibility());
		assertNotEquals(BLACK, ScreenShadow.frame().getPixel(240, 2));

		// resume: the first banner is back and the picture below it again
		run.tap(120, 78);
		run.waitFor("the action panel", () -> !run.game.busy && flowState() == 10);
		run.waitFor("the picture below the banner", () -> Graphics.bannerOffset == ads.bannerHeight);
		run.frames(2);
		assertEquals(View.VISIBLE, ads.bannerA.getVisibility());
		assertEquals(View.GONE, ads.bannerB.getVisibility());
		assertEquals(BLACK, ScreenShadow.frame().getPixel(240, 2));
	}

	@Test
	public void theInterstitialOfDayOnePausesTheGameUntilItIsDismissed() {
		run = GameRun.toBoard();
		AdManager ads = run.activity.adsManager;
		assertEquals(1, run.game.calendarDay);
		assertNotNull(ads.interstitial);
		// the ad stays up until the test, as the user, closes it
		InterstitialCallback game = new InterstitialCallback(ads);
		// A one-element array, because the anonymous class can only capture effectively final
		// locals.
		boolean[] shown = new boolean[1];
		ads.interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				shown[0] = true;
				game.onAdShowedFullScreenContent();
			}
		});
		run.tap(385, 170);
		run.waitFor("the interstitial", () -> shown[0]);
		// Mode 0 is the stopped game; after dismissal it must return to 2.
		assertEquals("the game stands still", 0, run.game.getMode());
		assertTrue("music held", MainGame.sound.pausedByGame);
		// Dismissal is delivered on the UI thread, where the ad SDK delivers its callbacks.
		run.activity.runOnUiThread(game::onAdDismissedFullScreenContent);
		run.waitFor("the game again", () -> run.game.getMode() == 2);
		assertFalse(MainGame.sound.pausedByGame);
		// the dice roll on, and the next interstitial is loaded
		run.waitFor("the dice and the walk", () -> flowState() == 30);
		// Waits until an interstitial is set on the manager again after the first one was shown.
		run.waitFor("the next interstitial", () -> ads.interstitial != null);
	}

	@Test
	public void offlineNoBannerAndNoInterstitialOnOtherDays() {
		run = GameRun.toBoardOffline();
		AdManager ads = run.activity.adsManager;
		run.frames(2);
		assertEquals(View.GONE, ads.bannerA.getVisibility());
		assertEquals(0, Graphics.bannerOffset);
		// With no banner the offset is 0, so the picture reaches the top row and that pixel is not
		// black.
		assertNotEquals(BLACK, ScreenShadow.frame().getPixel(240, 2));

		// Set directly, so the same roll tap happens on a day without the interstitial.
		run.game.calendarDay = 2;
		boolean[] shown = new boolean[1];
		ads.interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				shown[0] = true;
			}
		});
		run.tap(385, 170);
		run.waitFor("the dice and the walk", () -> flowState() == 30);
		// The walk has started (flow state 30) with no ad shown, and the game kept running in mode
		// 2.
		assertFalse(shown[0]);
		assertEquals(2, run.game.getMode());
	}
}

package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The splash (logo fade, sound 28, ad loaders), then the title menu with its music. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	GameRun run;

	@After
	public void stop() throws Exception {
		run.stop();
	}

	@Test
	public void splashFadesToTheLogoThenTheTitlePlaysItsMusic() {
		run = new GameRun();
		run.waitFor("sound 28 of the splash", () -> MainGame.globalState == 5 && MainGame.sound.track == 28);
		// the white cover fades out over the logo (image 129, a 240x80 box in the middle)
		run.waitFor("the logo", () -> ScreenShadow.frame().getPixel(130, 130) == 0xfff0f0f0);
		run.waitFor("the title menu", () -> MainGame.globalState == 10 && run.game.busy && run.game.nextValue == 20);
		run.frames(2);
		assertEquals("title music", 0, MainGame.sound.track);
		// option 0 (NEW GAME) is highlighted, the others are plain
		assertEquals(0xfff5c828, TitleTest.option(0));
		assertEquals(0xff465aa0, TitleTest.option(1));
		// the ad loaders ran: SDK ready, banner and interstitial loaded, the banner still hidden
		AdManager ads = run.activity.adsManager;
		assertEquals(2, ads.initStatus);
		run.waitFor("the banner load", () -> ads.bannerLoadState == 2 && ads.interstitial != null);
		assertNotNull(ads.interstitial);
		assertEquals(View.GONE, ads.bannerA.getVisibility());
		assertTrue(run.game.atTitle);
	}
}

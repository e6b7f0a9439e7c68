package app.game;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: mvn -q test -Dtest=Play -Dplay="tap:390,70 tap:390,70 wait:3000 key:5".
 * It shows the splash and the title menu, then sends each step in order, with a pause after it:
 * tap:X,Y taps (X, Y) of the 480x320 frame, key:CODE presses an Android key code, back presses
 * the back key, wait:MS waits. What the screen shows after each step is written to
 * target/play/NN.png. The screen is a phone's, 480x320 dp at xhdpi: the game's frame is scaled up
 * below the banner, so no row of its small words is lost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-xhdpi", shadows = ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		GameRun run = GameRun.toTitle();
		File dir = new File("target/play");
		run.savePng(new File(dir, "00.png"));
		int n = 1;
		for (String step : System.getProperty("play", "").trim().split("\\s+")) {
			if (step.isEmpty()) {
				continue;
			}
			String[] part = step.split("[:,]");
			if (part[0].equals("tap")) {
				run.tap(Integer.parseInt(part[1]), Integer.parseInt(part[2]));
			} else if (part[0].equals("key")) {
				run.key(Integer.parseInt(part[1]));
			} else if (part[0].equals("back")) {
				run.key(android.view.KeyEvent.KEYCODE_BACK);
			} else if (part[0].equals("wait")) {
				Thread.sleep(Long.parseLong(part[1]));
			}
			run.frames(30);
			run.savePng(new File(dir, String.format("%02d.png", n++)));
			System.out.println("step " + step + ": screen " + MainGame.globalState + " -> " + new File(dir, String.format("%02d.png", n - 1)));
		}
		run.stop();
	}
}

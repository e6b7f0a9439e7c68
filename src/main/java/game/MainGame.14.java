package game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import engine.Graphics;
import engine.InputState;
import engine.SoundPlayer;
import java.util.Random;
import world.GameTimer;

// Game surface: draws scene overlays, lays out touch areas and follows the run mode.
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Static fields are shared by every MainGame instance.
	 */
	public static GameLoopThread gameThread;
	public static SoundPlayer soundPlayer = new SoundPlayer();
	public static InputState keyInput = new InputState();
	public static Graphics painter = new Graphics();
	public static Assets imageBank = new Assets();
	public int cursorX2, cursorY2;
	public ProgressDialog progressDialog;
	public AdManager gameState2;
	public static int backKeyCode = 8;

	public static int cardIds2[];
	public String bannerText;
	public int speed = 1;
	public byte difficulty = 3;
	public byte stepY = 3;
	public byte[] bufferA = { 0 }, bufferB = { 0 };
	public int counter = 0;
	public int score = 0;
	public int lives = 0;
	public int stepCount = 0;
	public int armor = 0;
	public float scale[] = { 1.0F, 1.0F };
	public int score2 = 0;
	public int animTick3 = 0;
	public int hitCount = 0;
	public int comboCount3 = 0;
	public int idleTimer = 0;
	public int keyHeld[] = new int[5];
	public int holdCounters[] = new int[5];
	public int cooldowns[] = new int[5];
	public boolean paused = false;
	public Random random = new Random();
	public int coinCount = 0;
	public int stage = 0;
	public int bonusA2 = 0;
	public int colCount2 = 0;
	public int bonusA3 = 0;
	public int bonusB2 = 0;
	public int bonusC = 0;
	public SpriteState players[] = new SpriteState[3];
	public int cacheIndex = 0;
	public geom.Point actionSlots[] = new geom.Point[3];
	public SpriteState activePiece = null;
	public int comboCount = 0;
	public int cursorY = 0;
	public int choiceIdx = 0;
	public int cardIds[] = new int[3];
	public int animTick = 0;
	public int currentSlot = 0;
	public int animTick2 = 0;
	public int chainLength = 0;
	public int cooldown2 = 0;
	public int itemIds[] = new int[10];
	public int itemValues2[] = new int[10];
	public int turnCount = 1;
	public int cursorMode = 0;
	public int curveY[] = { 0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15 };
	public int baseY2[] = { 0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15 };
	public int nextScene = 0;
	public int roundCounter = 0;
	public int bonusTicks3 = 0;
	public SpriteState currentDeck = null;
	public int auxCounter = 0;
	public int auxValue = 0;
	
	// Draws the overlay of the current scene.
	public final void drawStage3() {

		drawBorders();

		int i;

		switch (nextScene) {

		case 20:

			drawTiledFrame(43, 0, 16, 20, 12);

			imageBank.drawSprite(4, 0, 209, 5, 0);

			// roundCounter must be 0..5 to index x and y. Its bubble is skipped here.
			for (i = 0; i < 3; ++i)
				if (i != roundCounter)
					drawBubble(4, i + 1, 62, i * 80 + 66, 0);
			for (i = 3; i < 6; ++i)
				if (i != roundCounter)
					drawBubble(4, i + 1, 322, (i - 3) * 80 + 66, 0);

			final int[] x = { -130, -130, -130, 130, 130, 130 };
			final int[] y = { 0, 80, 160, 0, 80, 160 };

			// The current round is drawn after the others so it sits on top. With x and y it lands
			// where the loops would put it: 192 - 130 = 62, 66 + 80 = 146. While held it shifts 20
			// left and 2 up.
			if (holdCounters[0] == 0)
				drawBubble(4, roundCounter + 1, 192 + x[roundCounter], 66 + y[roundCounter],
						holdCounters[0]);
			else
				drawBubble(4, roundCounter + 1, 192 + x[roundCounter] - 20, y[roundCounter] + 64,
						holdCounters[0]);

			break;

		case 30:

			drawScaledIcon(405, 120, 2, holdCounters[3]);

			final int[] x2 = { 20, 404, 20, 404 };
			final int[] y2 = { 20, 20, 264, 264 };

			for (i = 0; i < 4; i++)
				if (bonusTicks3 == i) {

					if (holdCounters[0] == 0)
						painter.drawFrame(imageBank.getImage(15), i, 56, 36, x2[i],
								y2[i]);
					else
						painter.drawFrame(imageBank.getImage(15 + 70), i, 84, 54, x2[i] - 10,
								y2[i] - 5);

				} else {

					// The tint is set before each getTinted call for the unselected frames.
					imageBank.tintRed = 50;
					imageBank.tintGreen = 50;
					imageBank.tintBlue = 50;

					painter.drawFrame(
							imageBank.getTinted(15, 4), i, 56, 36, x2[i], y2[i]);
				}

			break;

		case 40:

			drawScaledIcon(415, 220, 2, holdCounters[3]);

			drawTiledFrame(43, 84, 40, 13, 10);

			imageBank.drawSprite(8, 16, 167, 20, 0);

			imageBank.drawSprite(1, 8, 137, 27, 0);

			// Every save here is paired with a restore before the next unscaled drawing.
			// Coordinates inside the pair are in 2x space around the pivot.
			Graphics.canvas.save();

			Graphics.canvas.scale(
					2.0F,

					2.0F, 84, 40);

			for (i = 0; i < 2; ++i) {

				imageBank.drawSprite(1, players[i + 1].xPos + 12, 94, i * 48 + 65, 0);

				painter.drawImage(
						androidx.activity.d_2.k(players[i + 1].xPos, 4 * 77, imageBank),
						131, i * 45 + 72);
			}

			Graphics.canvas.restore();

			for (i = 0; i < 2; i++) {

				drawProgressBadge(274, i * 90 + 110, players[1 + i]);

				drawNumber(344, i * 90 + 110, percentOf(players[1 + i].accumY,
						players[1 + i].accumX), 0, 5, 2);

			}

			break;

		case 50:

			// currentDeck must be non-null here; nothing is drawn while frameCount is 0.
			if (currentDeck.frameCount > 0) {

				drawBackdrop();

				// The arrows are drawn only with four or more items, which is more than three rows
				// hold.
				if (cooldown2 - 3 > 0) {
					drawArrow(10, 0, holdCounters[1]);
					drawArrow(115, 1, holdCounters[2]);
				}

				drawScaledIcon(415, 220, 2, holdCounters[3]);

				imageBank.drawSprite(8, 14, 155, -2, 0);

				drawCursor(85, chainLength * 60 + 53, 7, 1);

				// Up to three rows of the item list, starting at animTick2
				for (int row = 0, rowY = 53; row < 3; ++row, rowY += 60) {
					// cooldown2 is the item count. With animTick2 = 2 and cooldown2 = 4 only
					// indices 2 and 3 are drawn.
					if (animTick2 + row > cooldown2 - 1)
						break;
					// itemIds are 1-based, so an entry of 0 would index -1.
					imageBank.drawSprite(62, itemIds[animTick2 + row] - 1, 183, rowY + 3, 0);
					drawNumber(340, rowY + 3, itemValues2[animTick2 + row], 0, 3, 2);
				}

				// itemIds[currentSlot] must be 1 or more for the same reason.
				String text = DataTables.itemDescriptions[itemIds[currentSlot] - 1];

				painter.layoutText(text);

				int outline = painter.rgb(0, 0, 255);
				// The text style and its colour are set before drawTextBox so the box uses them.
				Graphics.textStyle = 6;
				Graphics.textStyleColor = outline;

				painter.drawTextBox(text, 240, 0, 80, 120, 250, Graphics.rgb(255, 255, 255), 1);

			}

			break;

		case 55:

			painter.fillRect(0, 130, 480, 60, Graphics.rgb(70,
					20, 12));

			imageBank.drawSprite(8, 55, 140, 145, 0);

			break;

		case 60:

			drawScaledIcon(415, 220, 2, holdCounters[3]);

			drawTiledFrame(43, 96, 30, 12, 3);

			drawTiledFrame(43, 96, 102, 12, 8);

			Graphics.canvas.save();

			Graphics.canvas.scale(2.0F, 2.0F, 96, 30);

			for (i = 0; i < 2; ++i)
			{
				// Only players with variant above 0 get a portrait or path sprite.
				if (players[i + 1].variant > 0)
				{
					imageBank.drawSprite(1, players[i + 1].xPos + 12, 126, i * 45 + 80, 0);

					painter.drawImage(
							androidx.activity.d_2.k(players[i + 1].xPos, 4 * 77, imageBank),
							163, i * 48 + 73);
				}
			}

			Graphics.canvas.restore();

			// When bonusA3 is past stage, the whole length of month stage is added before
			// subtracting bonusA2, so stage must be 1..12 here. With stage 1 (31), bonusB2 5 and
			// bonusA2 20 this gives 5 + 31 - 20 = 16. The table has no leap year.
			int money = bonusA3 > stage ? bonusB2 + daysPerMonth[stage - 1] - bonusA2
					: bonusB2 - bonusA2;

			imageBank.drawSprite(1, 23, 146, 15, 0);

			imageBank.drawSprite(8, 10, 181, 8, 0);

			imageBank.drawSprite(8, 13, 248, 63, 0);

			imageBank.drawSprite(8, 28, 348, 63, 0);

			for (i = 0; i < 2; ++i)
			{
				if (players[i + 1].variant > 0) {
					imageBank.drawSprite(65, players[0].pathB[i] - 1, 233, i * 96 + 160, 0);
				}
			}

			final int[] pathB = players[0].pathB;

			// The totals are shown only when either path entry is set; otherwise money reads 0.
			if (pathB[0] > 0 || pathB[1] > 0) {

				drawLabeledValue(bonusA3, bonusB2, bonusC, 125, 65);

				drawNumber(323, 63, money, 1, 0, 2);
			} else {

				drawLabeledValue(stage, bonusA2, colCount2, 125, 65);

				drawNumber(323, 63, 0, 1, 0, 2);

			}
			break;

		case 70:

			int n;

			drawScaledIcon(415, 220, 2, holdCounters[3]);

			drawTiledFrame(43, 0, 25, 20, 8);

			imageBank.drawSprite(8, 15, 153, 5, 0);

			int dd = 0;

			Graphics.canvas.save();

			Graphics.canvas.scale(
					2.0F,

					2.0F, 0, 35);

			// dd steps 80 in the 2x space, which is 160 on screen, the same spacing the unscaled
			// loop below uses.
			for (i = 0; i < 3; ++i, dd += 80) {

				imageBank.drawSprite(1, players[i].xPos + 12, dd + 5, 45, 0);

				painter.drawImage(
						androidx.activity.d_2.k(players[i].xPos, 4 * 77, imageBank),
						dd + 35, 50);

				imageBank.drawSprite(1, 1, dd + 5, 74, 0);

				imageBank.drawSprite(1, 2, dd + 5, 97, 0);

				imageBank.drawSprite(1, 21, dd + 40, 94, 0);
			}

			Graphics.canvas.restore();

			dd = 0;

			for (i = 0; i < 3; ++i, dd += 160) {

				painter.drawScaledImage(
						androidx.activity.d_2.k(players[i + 0].historyCount, 51, imageBank),
						dd + 5, 45, 0.9F, 0.9F);

				n = players[i].timer;

				drawNumber(dd + 140, 115, n, 0, 0, 2);

				drawNumber(dd + 65, 161, players[i].lifeSpan, 0, 0, 2);

				drawNumber(dd + 140, 161, players[i].health, 0, 0, 2);
			}

			break;
		}

	}

	public final void setTarget(int key, int index, SpriteState target) {
		attacker = target;
		cellIndex = index;
		bannerText = null;
		// 80 only when key equals backKeyCode, else 0.
		bestScore = key == backKeyCode ? 80 : 0;
	}

	public final void clearCache() {
		cacheIndex = 0;
		for (int i = 0; i < 3; i++)
			actionSlots[i] = new geom.Point(2, 0);
	}

	public int bestScore, cellIndex, bonusA;
	public SpriteState attacker;
	public int bonusB;

	public final int[] daysPerMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31,
			30, 31, 30, 31 };

	public void setMode(int mode) {

		int preState = speed;
		speed = mode;

		// Mode 3 is stored in speed but changes neither sound nor input.
		if (mode == 3)
			return;

		// Pause handling

		if (preState != 2 & speed == 2) {

			if (preState == 0) {
				if (soundPlayer.enabled) {
					soundPlayer.playing = false;
					try {
						soundPlayer.pause(soundPlayer.track, soundPlayer.trackMode, true);
					} catch (Exception e) {
					}
				}
			}

			keyInput.releaseAll();

		} else if (speed == 0) {
			if (soundPlayer.enabled) {
				soundPlayer.playing = true;
				soundPlayer.resume();
			}
		}
	}

	public void set_game_touch(int scene) {

		int next = 1, i, j;

		// Slot 0 is never set and stays zero. Scenes with no case leave every area zero. Index 7
		// is the highest used.
		int touchRows[] = new int[10], touchCols[] = new int[10],

		touchW[] = new int[10], touchH[] = new int[10];

		turnCount = 1;

		// Hold state is cleared so a key held in the old scene does not carry into the new layout.
		for (i = 0; i < 5; ++i) {

			keyHeld[i] = 0;

			holdCounters[i] = 0;
		}
		switch (scene) {

		case 1:

			for (i = 2; i < 5; ++i) {
				touchCols[i] = 445;
				touchRows[i] = androidx.activity.d_2.p(i, -2, 105, 40);
				touchW[i] = 50;
				touchH[i] = 50;
			}

			for (i = 5; i < 8; ++i) {
				touchCols[i] = 240;
				touchRows[i] = androidx.activity.d_2.p(i, -5, 60, 70);
				touchW[i] = 130;
				touchH[i] = 30;
			}
			break;

		case 2:

			for (i = next; i < 4; ++i) {
				touchCols[i] = 240;
				touchRows[i] = androidx.activity.d_2.p(i, -1, 75, 110);
				touchW[i] = 150;
				touchH[i] = 40;
			}

			touchCols[4] = 445;
			touchRows[4] = 250;
			touchW[4] = 50;
			touchH[4] = 50;
			break;

		case 3:

			for (i = next; i < 3; ++i) {
				touchCols[i] = 240;
				touchRows[i] = androidx.activity.d_2.p(i, -1, 100, 125);
				touchW[i] = 150;
				touchH[i] = 60;
			}

			touchCols[3] = 445;
			touchRows[3] = 250;
			touchW[3] = 50;
			touchH[3] = 50;

			break;

		case 4:

			for (i = next; i < 5; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 85, 115);
				touchRows[i] = 280;
				touchW[i] = 45;
				touchH[i] = 70;
			}
			break;

		case 5:

			for (i = next; i < 4; ++i) {
				touchCols[i] = 120;
				touchRows[i] = androidx.activity.d_2.p(i, -1, 80, 73);
				touchW[i] = 130;
				touchH[i] = 42;
			}

			for (i = 4; i < 7; ++i) {
				touchCols[i] = 380;
				// Second column: i = 4, 5, 6 gives rows 73, 153, 233.
				touchRows[i] = (i - 1 - 3) * 80 + 73;
				touchW[i] = 130;
				touchH[i] = 42;
			}

			break;

		case 6:

			final int[] tc = new int[] { 60, 430, 60, 430 };
			final int[] tr = new int[] { 40, 40, 290, 290 };

			for (i = next; i < 5; ++i) {
				// Slot 1 takes table entry 0, so slots 1-4 are the four corners.
				j = i - 1;
				touchCols[i] = tc[j];
				touchRows[i] = tr[j];
				touchW[i] = 80;
				touchH[i] = 50;
			}

			touchCols[5] = 430;
			touchRows[5] = 160;
			touchW[5] = 80;
			touchH[5] = 50;

			break;

		case 7:

			for (i = next; i < 4; ++i) {
				touchCols[i] = 240;
				touchRows[i] = androidx.activity.d_2.p(i, -1, 100, 75);
				touchW[i] = 175;
				touchH[i] = 55;
			}

			touchCols[4] = 455;
			touchRows[4] = 250;
			touchW[4] = 40;
			touchH[4] = 50;
			break;

		case 8:

			for (i = next; i < 3; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 150, 160);
				touchRows[i] = 175;
				touchW[i] = 85;
				touchH[i] = 110;
			}

			break;

		case 9:

			for (i = next; i < 3; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 110, 185);
				touchRows[i] = 185;
				touchW[i] = 55;
				touchH[i] = 120;
			}
			break;

		case 10:

			for (i = next; i < 4; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 160, 80);
				touchRows[i] = 260;
				touchW[i] = 80;
				touchH[i] = 80;
			}
			break;

		case 11:

			for (i = 2; i < 5; ++i) {
				touchCols[i] = 445;
				touchRows[i] = androidx.activity.d_2.p(i, -2, 105, 40);
				touchW[i] = 50;
				touchH[i] = 50;
			}

			for (i = 5; i < 8; ++i) {
				touchCols[i] = 240;
				touchRows[i] = androidx.activity.d_2.p(i, -5, 60, 70);
				touchW[i] = 130;
				touchH[i] = 30;
			}

			break;

		case 12:

			for (i = next; i < 3; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 120, 180);
				touchRows[i] = 250;
				touchW[i] = 60;
				touchH[i] = 120;
			}
			break;

		case 13:

			for (i = next; i < 4; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 130, 110);
				touchRows[i] = 140;
				touchW[i] = 55;
				touchH[i] = 100;
			}

			touchCols[4] = 455;
			touchRows[4] = 250;
			touchW[4] = 40;
			touchH[4] = 50;

			break;

		case 14:

			for (i = next; i < 3; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 405, 40);
				touchRows[i] = 160;
				touchW[i] = 120;
				touchH[i] = 120;
			}
			break;

		case 15:

			for (i = next; i < 3; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 110, 190);
				touchRows[i] = 175;
				touchW[i] = 60;
				touchH[i] = 120;
			}
			break;

		case 16:

			for (i = next; i < 3; ++i) {
				touchCols[i] = 240;
				touchRows[i] = androidx.activity.d_2.p(i, -1, 105, 130);
				touchW[i] = 200;
				touchH[i] = 50;
			}
			break;

		case 17:

			for (i = next; i < 4; ++i) {
				touchCols[i] = 240;
				touchRows[i] = androidx.activity.d_2.p(i, -1, 50, 180);
				touchW[i] = 280;
				touchH[i] = 25;
			}

			break;

		case 18:

			for (i = next; i < 7; ++i) {
				touchCols[i] = androidx.activity.d_2.p(i, -1, 80, 40);
				touchRows[i] = 180;
				touchW[i] = 40;
				touchH[i] = 100;
			}
			break;

		case 19:

			for (i = next; i < 5; ++i) {
				touchCols[i] = 120;
				touchRows[i] = androidx.activity.d_2.p(i, -1, 60, 78);
				touchW[i] = 130;
				touchH[i] = 30;
			}

			break;

		case 20:

			touchCols[1] = 160;
			touchRows[1] = 157;
			touchW[1] = 70;
			touchH[1] = 45;

			touchCols[2] = 310;
			touchRows[2] = 157;
			touchW[2] = 70;
			touchH[2] = 45;

			touchCols[3] = 160;
			touchRows[3] = 237;
			touchW[3] = 70;
			touchH[3] = 45;

			touchCols[4] = 310;
			touchRows[4] = 237;
			touchW[4] = 70;
			touchH[4] = 45;

			break;

		case 21:

			touchCols[1] = 240;
			touchRows[1] = 160;
			touchW[1] = 140;
			touchH[1] = 140;

			for (i = 2; i < 5; ++i) {
				touchCols[i] = 445;
				touchRows[i] = androidx.activity.d_2.p(i, -2, 105, 40);
				touchW[i] = 50;
				touchH[i] = 50;
			}
			break;

		}

		painter.setTouchAreas(touchCols, touchRows, touchW, touchH);

		// Runs after setTouchAreas so input gets the Graphics area arrays once the new layout is
		// given.
		keyInput.setTouchRects(Graphics.areaX, Graphics.areaY,
				Graphics.areaW, Graphics.areaH);
	}

	public void set_role_map(SpriteState attacker) {
		// With flag bit 1 set, 0 is passed in place of xPos.
		if ((attacker.flags & 1) != 0)
			GameTimer.setMapRole(attacker.hitPoints, attacker.speedX, 0);
		else
			GameTimer.setMapRole(
					attacker.hitPoints, attacker.speedX,
					attacker.xPos);

	}

	public void set_systemvol(int vol) {
		// The cast keeps the low 8 bits, so values outside -128..127 wrap.
		stepY = (byte) vol;
	}

}

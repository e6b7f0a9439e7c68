package app.game;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import core.Point;
import java.util.Random;

// One part of the GameView class: key input getters, the shop and reward screens and the
// end-of-stage checks. The drawing helpers called here (drawBorders, drawScaledIcon,
// drawPulseEffect, drawTiledFrame, drawNumber, drawToolbar, percentOf, render,
// drawCurrentScreen, drawButtons) are declared in the other parts of the class.
final public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	public static GameLoopThread menuScreen;
	public static Point currentFlow;
	public static engine.InputState keyInput = new engine.InputState();
	public static engine.Graphics painter = new engine.Graphics();
	public static Assets imageBank = new Assets();
	public static Point animator2 = new Point(1, 0);
	public static int frameCounter2 = 0;
	public SpriteState activeField;
	public String nameText;
	public int cursorX2;
	public int cursorY2;
	public int cursorY4;
	public int speed = 1;
	public byte difficulty = 3;
	public byte stepY = 3;
	public byte[] primaryBytes = new byte[1];
	public byte[] secondaryBytes = new byte[1];
	public int ff = 0;
	public boolean paused2 = false;
	public int moveCount = 0;
	public int orderIndex = 0;
	public int pageIndex = 0;
	public float[] scale = {1.0F, 1.0F};
	public int stateTimer = 0;
	public int subState = 0;
	public int waitTimer = 0;
	public int[] keyHeld = new int[5];
	public int[] holdCounters = new int[5];
	public int[] cooldowns = new int[5];
	public boolean paused = false;
	public boolean isBusy = false;
	public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
	public Random random = new Random();
	public Buffer cursor = new Buffer();
	public int gold = 0;
	public int daysLeft = 365;
	public int menuIndex = 0;
	public int menuCount = 0;
	public SpriteState[] players = new SpriteState[3];
	public int offsetX = 0;
	public int offsetY = 0;
	public int viewMode = 0;
	public int comboCount2 = 0;
	public int battleState = 0;
	public int animTick = 0;
	public int currentSlot = 0;
	public int n_ss2 = 0;
	public int count = 0;
	public int hoverIndex = 0;
	public int chainLength = 0;
	public int cf = 0;
	public int bonus2 = 0;
	public int[] itemIds = new int[10];
	public int[] itemValues2 = new int[10];
	public int turnCount = 1;
	public int[] levelThresholds = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
	public int actionState = 0;
	public int[] selectedItems = new int[3];
	public int hitIndex = 0;
	public int lastIndex = 0;
	public Emitter[] emitters = new Emitter[3];
	public SpriteState targetSprite = null;
	public int itemCount = 0;
	public int angleIndex = 0;
	public int angleStep = 0;
	public int angleCount = 0;
	public int angleFlags = 0;
	public int[] cardIds3 = new int[20];
	public SpriteState activeBlock = null;
	public int idleTicks = 0;

	public int getMode() {
		return speed;
	}

	public int get_systemvol() {
		return stepY;
	}

	public final void updateScreen() {
		// Screens are drawn only while frameCounter2 equals 20; any other value skips drawing.
		if (frameCounter2 == 20) {
			switch (currentFlow.mode) {
				case 10:
					render();
					break;
				case 25:
					render();
					if (actionState == 10 || actionState == 13 || actionState == 15) {
						imageBank.getClass();
						gfx.Bitmap2 bb = Assets.getImage(61);

						// lastIndex must not exceed 3, the size of emitters and selectedItems.
						for (int i1 = 0; i1 < lastIndex; i1++) {
							painter.drawFrame(bb, hitIndex, 23, 23, emitters[i1].kind, emitters[i1].minLevel);
						}
					}
					if (actionState >= 20) {
						imageBank.getClass();
						gfx.Bitmap2 bb = Assets.getImage(62);

						for (int i1 = 0; i1 < lastIndex; i1++) {
							painter.drawFrame(bb, selectedItems[i1], 22, 22, emitters[i1].kind, emitters[i1].minLevel);
						}
					}
					break;
				case 60:
					drawCurrentScreen();
					break;
				case 65:
					render();
					// activeBlock starts null and must be set before mode 65 draws any of these
					// screens.
					if (angleIndex == 20 && (activeBlock.flags & 2) == 0) {

						drawBorders();
						drawPulseEffect(10, 0, holdCounters[1]);
						drawPulseEffect(115, 1, holdCounters[2]);
						drawScaledIcon(415, 220, 2, holdCounters[3]);

						imageBank.getClass();
						Assets.drawSprite(1, 30, 159, 1, 0);

						imageBank.getClass();
						Assets.drawSprite(8, 9, 209, 0, 0);

						imageBank.getClass();
						gfx.Bitmap2 otedama = Assets.getImage(12);
						painter.drawFrame(otedama, 13, 16, 26, 351, 4);
						drawNumber(335, 4, 20, 1, 0 , 2);
						drawNumber(385, 4, 20, 1, 0, 2);

						// Shown on odd turns only, so the highlight blinks. Its row is the
						// cursor's offset from the first visible entry: cursor 5 with first entry
						// 4 gives y = 113.
						if (turnCount % 2 != 0) drawToolbar(85, (angleCount - angleStep) * 60 + 53, 7, 1);
						int tt56;
						for (int i1 = 0, y = 53; i1 < 3; y = y + 60, i1++) {
							// entries 0..9 are items, the rest are trainers
							if (angleStep + i1 >= 0 && angleStep + i1 <= 9) {
								androidx.activity.d_2.l(y, 3, imageBank, 61, cardIds3[angleStep + i1], 130, 0);
								// Price is the record's percentage of gold, truncated: 40 percent
								// of 250 gold is 100. The item table is read one row past the id.
								tt56 = (DataTables.itemRecords[cardIds3[angleStep + i1] + 1][5] * gold) / 100;
							} else {
								// Trainer ids are drawn one frame lower but index trainerRecords
								// without that offset.
								androidx.activity.d_2.l(y, 3, imageBank, 62, cardIds3[angleStep + i1] - 1, 130, 0);
								tt56 = DataTables.trainerRecords[cardIds3[angleStep + i1]][5];
							}
							drawNumber(340, y + 3, tt56, 0, 0, 2);
						}

						engine.Graphics.canvas.save();
						// Doubling around (60, 53) maps a dot at (150, 53 + 30k) to (240, 53 +
						// 60k), so the 30-pixel step lands on the 60-pixel rows drawn above.
						engine.Graphics.canvas.scale(2, 2, 60, 53);

						//dots
						for (int i1 = 0, y = 53; i1 < 3; y = y + 30, i1++) {
							if (angleStep + i1 >= 0 && angleStep + i1 <= 9) {
								imageBank.getClass();
								Assets.drawSprite(1, 1, 150, y, 0);
							} else {
								imageBank.getClass();
								Assets.drawSprite(1, 2, 150, y, 0);
							}
						}
						engine.Graphics.canvas.restore();

						//commentary messages
						String ss;
						// The description follows the highlighted entry angleCount, not the
						// scrolled rows. Item text is indexed by id, trainer text by id minus one.
						if (angleCount >= 0 && angleCount <= 9) {
							ss = DataTables.textRow0[cardIds3[angleCount]];
						} else {
							ss = DataTables.textRow4[cardIds3[angleCount] - 1];
						}
						engine.Graphics.textWidth(ss);
						painter.getClass();
						int color = engine.Graphics.rgb(0, 0, 255);

						painter.getClass();
						engine.Graphics.textMode = 6;

						painter.getClass();
						engine.Graphics.textColor = color;

						painter.getClass();
						engine.Graphics.drawWrapped(ss, 240, 0, 80, 120, 259, engine.Graphics.rgb(255, 255, 255), 1);
					}
					if (angleIndex == 30 && (activeBlock.flags & 2) == 0) {
						drawButtons(angleFlags);
					}
					if (angleIndex == 55 && (activeBlock.flags & 2) == 0) {

						painter.getClass();
						int w = engine.Graphics.textWidth(nameText);
						painter.getClass();
						engine.Graphics.fillRect(0, 130, 480, 60, engine.Graphics.rgb(0x46, 20, 12));
						painter.getClass();
						int color = engine.Graphics.rgb(255, 255, 255);
						painter.getClass();
						// Subtraction binds before the shift, so this centers the text: a width of
						// 100 starts at 190.
						int x = (480 - w >> 1) + engine.Graphics.offsetX;
						painter.getClass();
						int y = engine.Graphics.offsetY + 163 + engine.Graphics.baseline;

						// only the color's RGB bits are used; the alpha comes from alphaMask
						painter.getClass();
						engine.Graphics.paint.setColor(color & 0xffffff | engine.Graphics.alphaMask);
						painter.getClass();
						engine.Graphics.canvas.drawText(nameText, x + 0, y, engine.Graphics.paint);
					}//names
					break;
			}//switch
		}//if
	}//update

	public boolean getCancel() {
		return keyInput.isPressed(3);
	}

	public boolean getDown1() {
		// 19 to 22 are Android's D-pad key codes; each direction also accepts a second code.
		return keyInput.isHeld(20) || keyInput.isHeld(8);
	}

	public boolean getEnter() {
		return keyInput.isPressed(5) || keyInput.isPressed(16);
	}

	public boolean getLeft1() {
		return keyInput.isHeld(21) || keyInput.isHeld(4);
	}

	public boolean getRight1() {
		return keyInput.isHeld(22) || keyInput.isHeld(6);
	}

	public boolean getUp1() {
		return keyInput.isHeld(19) || keyInput.isHeld(2);
	}

	public final void drawStage2() {
		render();
		if (battleState == 20) {
			drawBorders();

			// Only shown when there are more than three entries, more than the visible rows.
			if (cf - 3 > 0) {
				drawPulseEffect(10, 0, holdCounters[1]);
				drawPulseEffect(115, 1, holdCounters[2]);
			}
			drawScaledIcon(415, 220, 2, holdCounters[3]);
			imageBank.getClass();
			Assets.drawSprite(8, 14, 155, -2, 0);
			int tt2;


			if (turnCount % 2 != 0) drawToolbar(85, chainLength * 60 + 53, 7, 1);
			for (int jj = 0, y = 53; jj < 3; jj++, y = y + 60) {

				// Stops early when fewer than three entries remain below n_ss2.
				if (((n_ss2 + jj) > cf - 1)) break;

				// Item ids start at 1, so frame id minus one is drawn; an id of zero would ask for
				// frame -1.
				final int i = itemIds[n_ss2 + jj] - 1, yy = y + 3;
				imageBank.getClass();
				Assets.drawSprite(62, i, 130, yy, 0);

				tt2 = itemValues2[n_ss2 + jj];

				drawNumber(340, yy, tt2, 0, 3, 2);
			}
			String txt1 = DataTables.textRow4[itemIds[currentSlot] - 1];//各アイテムの説明
			painter.getClass();
			engine.Graphics.textWidth(txt1);
			painter.getClass();
			int color = engine.Graphics.rgb(0, 0, 255);
			painter.getClass();
			engine.Graphics.textMode = 6;


			painter.getClass();
			engine.Graphics.textColor = color;

			painter.getClass();
			engine.Graphics.drawWrapped(txt1, 240, 0, 80, 120, 250, engine.Graphics.rgb(255, 255, 255), 1);
		}//item select
		if (battleState == 30)
			drawButtons(animTick);
		animator2.getClass();
		Point.update(cursor);

		if (battleState >= 40 && battleState < 60) {

			int tt21 = comboCount2 == 1 ? 3 * 2 : 0;
			imageBank.getClass();
			// count is taken to be at least 2; count 2 selects sheet 41 and image 310.
			Assets.drawSprite(count - 2 + 41, tt21, 240, 400, 0);
			drawTiledFrame(43, 12, 176, 19, 6);

			final int i = count - 2 + 310;
			imageBank.getClass();
			gfx.Bitmap2 b46 = Assets.getImage(i);
			painter.getClass();
			// 96 × 0.015625 is a scale of 1.5 on both axes.
			engine.Graphics.drawScaled(b46, 12, 171, 96f * 0.015625f, 96f * 0.015625f);

			if (battleState == 55) {
				imageBank.getClass();
				Assets.drawSprite(8, 55, 140, 238, 0);
			}
		}

		if (battleState == 60) {
			drawTiledFrame(43, 108, 112, 11, 4);
			engine.Graphics.canvas.save();
			engine.Graphics.canvas.scale(2, 2, 108, 112);
			imageBank.getClass();
			Assets.drawSprite(1, count - 2 + 14, 123, 110, 0);

			final int i = count - 2 + 310;
			imageBank.getClass();
			gfx.Bitmap2 b46 = Assets.getImage(i);
			painter.drawImage(b46, 168, 114);

			engine.Graphics.canvas.restore();
			imageBank.getClass();
			Assets.drawSprite(8, 29, 183, 172, 0);
			final int n17f = comboCount2 == 2 ? 2 : 1;
			drawNumber(298, 171, bonus2, 0, n17f, 2);
		}
	}


	public final boolean isCompleted() {
		boolean r = false;
		// Side effect: any completion check makes players[0] the active field.
		activeField = players[0];

		// Integer percentage, truncated: accumY 30 of accumX 40 gives 75. An accumX of zero throws
		// ArithmeticException here.
		players[0].progress[0] = players[1].accumY * 100 / players[1].accumX;
		players[0].progress[1] = players[2].accumY * 100 / players[2].accumX;
		// Fails when the days run out with neither ratio at 100, or at once when the timer reaches
		// zero, whatever the days.
		if (daysLeft <= 0 && players[0].progress[0] < 100 && players[0].progress[1] < 100) {
			r = true;
		}
		if (players[0].timer <= 0) {
			r = true;
		}

		return r;
	}

	public final boolean isGoalReached() {
		players[0].progress[0] = percentOf(players[1].accumY, players[1].accumX);
		players[0].progress[1] = percentOf(players[2].accumY, players[2].accumX);
		// Success needs the days used up, time left, and either ratio at 100 or more. With the
		// same ratios, this and the failure rule in isCompleted never both hold while the timer is
		// above zero.
		if (daysLeft <= 0 && players[0].timer > 0) {
			if (players[0].progress[0] >= 100 || players[0].progress[1] >= 100) {
				return true;
			}
		}
		return false;
	}

}//main_loop_end

package game;
import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

import anim.Animator;
import image.GameImage;
import media.Graphics;
import media.SoundPlayer;
import util.GameUtil;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
	public static SoundPlayer soundPlayer = new SoundPlayer();

	public static Graphics painter = new Graphics();

	public static GameUtil timer = new GameUtil();

	public static ImageBank imageBank = new ImageBank();

	public static Animator animator2 = new Animator(1, 0);

	public static final int[] itemTable;
	public static final int[] portraitTable;

	public String titleText;
	public String msg;
	public int originX;
	public int originY;
	public GameLoop loop;
	public ProgressDialog progressDialog;
	public int speed = 1;
	public byte speedLevel = 3;
	public byte activeSpeed = 3;
	public byte[] sRowKeys = new byte[1];
	public byte[] sColKeys = new byte[1];
	public int counter = 0;
	public boolean paused2 = false;

	public int score = 0;
	public int lives = 0;

	public int stepCount = 0;
	public int armor = 0;
	public float[] scale = new float[] { 1f, 1f };

	public int scoreA = 0;
	public int scoreB = 0;

	public int score2 = 0;

	public int[] buttonAnim = new int[5];
	public int[] buttonTimers = new int[5];

	public boolean paused = false;

	public final int[] keyCodes = new int[] { 5, 3, 0, 11, 7, 1, 9 };

	public Popup popup = new Popup();
	public Random random = new Random();
	public Cursor cursor = new Cursor();

	public Cursor[] balls = new Cursor[8];

	public Button[] bulletPool = new Button[64];
	public boolean actionPending = false;

	// percentage applied to gold rewards
	public int rewardRate = 0;

	public int daysLeft = 365;
	public int year = 0;
	public int month = 0;
	public int day = 0;
	public int weekday = 0;

	public Entity[] entities = new Entity[91];
	public Unit[] players = new Unit[3];
	public int[] characterScores = new int[3];
	public int cursorCol = 0;
	public int cursorRow = 0;
	public Unit activeSprite = null;
	public int animTick = 0;
	public int animTick2 = 0;
	public int stepIndex = 0;
	public int fadeCount = 0;
	public int damageFlash = 0;
	public int frameCount = 1;

	public int endPhase = 0;
	public int endStep = 0;
	public int endOffset = 0;
	public int endReason = 0;

	public int menuIndex = 0;
	public int statusSelection = 0;
	public int power = 0;
	public int money = 0;
	public int wins = 0;

	public int[] itemIds = new int[10];
	public int[] itemCounts = new int[10];
	public int screenState = 0;
	public int listScroll = 0;
	public int listSelection = 0;
	public int prizeIndex = 0;
	public int choiceIndex = 0;
	public int itemCount = 0;
	public int eventIndex = 0;
	public int resultType = 0;
	public int selectedCard = 0;
	public Unit currentActor = null;
	public Unit pendingRival = null;
	public int listTop = 0;
	public int listCursor = 0;
	public int itemCursor = 0;
	public int optionCount = 0;
	public int[] optionKinds = new int[3];
	public int eventPhase = 0;
	public int eventValue = 0;
	public int eventType = 0;
	public Unit eventUnit = null;
	public int bonusA = 0;
	public int bonusB = 0;
	public final int[] daysPerMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	public SurfaceHolder holder;

	public final void updateBullets() {
		Button[] buttons = bulletPool;
		int s, step;

		// Walks the pool of 64 from the top down; removal is left to the second pass below.
		for (int i = 63; i >= 0; i--) {
			Button btn = buttons[i];
			if (btn == null)
				continue;
			// Each tick takes one from the timer, and every handled state adds it back. So the
			// timer only runs down in states the switch does not list, or in state 21. A state
			// ends the button by setting the timer to -1.
			s = --btn.timer;
			// Only the low five bits of state select the step.
			step = btn.state & 0x1F;
			// bit 0 of the cursor flags marks a finished animation
			if (s > 0) {
				switch (step) {
				case 1:
					s = ++btn.timer;
					// Rises 10 per tick to -30, then tilts 10 per tick to 15 before waiting in
					// state 2. From offsetY 0 the clamp lands on the fourth tick.
					if ((btn.offsetY -= 10) < -30) {
						btn.offsetY = -30;
						if ((btn.angle += 10) > 15) {
							btn.angle = 15;
							btn.state = 2;

						}
					}
					break;
				case 2:
					s = ++btn.timer;
					btn.cursor.frame = 1;
					if ((btn.cursor.flags & 1) != 0) {
						btn.timer = -1;
						actionPending = false;
					}
					break;
				case 3:
					s = ++btn.timer;
					// Once offsetY reaches -180, each even frame from 12 to 18 is swapped for the
					// odd one after it. From -200 the steps are -180, -160, -140, and the last is
					// clamped to -150 for state 4.
					if ((btn.offsetY += 20) >= -180) {
						Cursor cursor = btn.cursor;
						int frame = cursor.frame;
						if (frame == 12) {
							cursor.frame = 13;
						} else if (frame == 14) {
							cursor.frame = 15;
						} else if (frame == 16) {
							cursor.frame = 17;
						} else if (frame == 18) {
							cursor.frame = 19;
						}
					}
					if (btn.offsetY >= -150) {
						btn.offsetY = -150;
						btn.state = 4;
					}
					break;
				case 4:
					s = ++btn.timer;
					btn.cursor.frame = 1;
					btn.offsetY = -10;
					btn.offsetX = 0;
					if ((btn.cursor.flags & 1) != 0) {
						btn.timer = -1;
						actionPending = false;
					}
					break;
				case 5:
					s = ++btn.timer;
					if ((btn.cursor.flags & 1) != 0) {
						btn.timer = -1;
						actionPending = false;
					}
					break;
				case 7:
					s = ++btn.timer;
					if ((btn.cursor.flags & 1) != 0) {
						btn.timer = -1;
						actionPending = false;
					}
					break;
				case 12:
					s = ++btn.timer;
					if ((btn.angle += 30) >= 180) {
						btn.angle = 180;
						btn.state = 13;
					}
					break;
				case 13:

					s = ++btn.timer;
					btn.cursor.frame = 1;
					btn.offsetX = 0;
					btn.offsetY = -180;
					if ((btn.cursor.flags & 1) != 0) {
						// The finished bit is cleared before changing state, as in states 9 and
						// 10, so the next state waits for its own animation instead of ending at
						// once.
						btn.cursor.flags = 0;
						btn.state = 14;
					}
					break;
				case 14:
					s = ++btn.timer;
					btn.cursor.frame = 21;
					btn.offsetX = 0;
					btn.offsetY = -190;
					if ((btn.angle -= 10) < 150) {
						btn.angle = 150;
						if ((btn.cursor.flags & 1) != 0) {
							btn.timer = -1;
							actionPending = false;
						}
					}
					break;
				// States 21 and 18 end the button without clearing actionPending.
				case 21:
					// waits out the delay without holding the timer
					if (btn.delay > 0) {

						btn.delay--;
					} else {
						if ((btn.cursor.flags & 1) != 0)
							btn.timer = -1;
					}
					break;
				case 18:
					s = ++btn.timer;
					if ((btn.cursor.flags & 1) != 0)
						btn.timer = -1;
					break;
				case 9:
					s = ++btn.timer;
					if ((btn.cursor.flags & 1) != 0) {
						btn.cursor.flags = 0;
						btn.state = 10;
					}
					break;
				case 10:
					s = ++btn.timer;
					btn.cursor.frame = 10;
					btn.offsetX = -5;
					btn.offsetY = -75;
					if ((btn.cursor.flags & 1) != 0) {
						btn.cursor.flags = 0;
						btn.state = 11;
					}
					break;
				case 11:
					s = ++btn.timer;
					btn.cursor.frame = 11;
					btn.offsetX = -5;
					btn.offsetY = -90;
					// Swings 20 per tick down to -100 and ends there without waiting for the
					// animation.
					if ((btn.angle -= 20) < -100) {
						btn.angle = -100;
						btn.timer = -1;
						actionPending = false;
					}
					break;
				default:
					break;
				}
				animator2.animate(btn.cursor);
			}

		}
		// A separate pass removes every button whose timer reached zero or below and clears its
		// grid cell. This includes buttons that expired before the switch ran.
		for (int k = 0; k < 64; k++) {

			Button b = bulletPool[k];
			if (b != null && b.timer <= 0) {

				GameUtil.clearCell(b.x, b.y, 0);
				bulletPool[k].cursor = null;
				bulletPool[k] = null;

			}
		}
	}

	public final void drawMenus() {
		drawBackground();
		if (this.screenState == 5) {
			drawPanel(43, 72, 4, 14, 13);
			int y = 4;
			// Always draws ten rows, so itemTable needs at least listTop + 10 entries.
			for (int i = listTop; i < listTop + 10; i++) {
				imageBank.drawSprite(61, itemTable[i], 212, y + 7, 0);
				y += 30;
			}
			drawPointer(182, (listCursor - listTop) * 30 + 9);
			drawArrow(10, 0, buttonAnim[1]);
			drawArrow(115, 1, buttonAnim[2]);
			drawButton(415, 220, 2, buttonAnim[3]);
		}
		int state = this.screenState;
		// States 20, 30, 65, 67 and 125 read currentActor, which must be set, and draw nothing
		// while its flag value 2 is set.
		if ((state == 20 || state == 30) && (currentActor.flags & 2) == 0) {
			drawListFrame();
			// Three rows fit, so the scroll arrows appear only with four or more items.
			if (itemCount - 3 > 0) {
				drawArrow(10, 0, buttonAnim[1]);
				drawArrow(115, 1, buttonAnim[2]);
			}
			drawButton(415, 220, 2, buttonAnim[3]);
			imageBank.drawSprite(1, 7, 120, 0, 0);
			imageBank.drawSprite(8, 1, 148, -2, 0);
			GameImage image = imageBank.getImage(12);
			painter.drawClip(image, 13, 16, 26, 351, 4);
			drawNumber(335, 4, currentActor.level, 1, 0, 2);
			drawNumber(385, 4, 10, 1, 0, 2);
			// blinking selection marker
			if (frameCount % 2 != 0) {
				drawIcon(85, itemCursor * 60 + 53, 7, 1);
			}
			int y = 53;
			for (int row = 0; row < 3; row++) {
				int index = listScroll + row;
				if (index > itemCount - 1) {
					break;
				}
				int rowY = y + 3;
				imageBank.drawSprite(61, itemIds[index], 203, rowY, 0);
				drawNumber(340, rowY, itemCounts[listScroll + row], 0, 3, 2);
				y += 60;
			}
			// listSelection must index a filled slot of itemIds.
			String name = GameData.itemNames[itemIds[listSelection]];
			painter.prepareText(name);
			int outlineColor = painter.rgb(0, 0, 255);
			Graphics.textEffect = 6;
			Graphics.textEffectColor = outlineColor;
			painter.drawText(name, 240, 0, 80, 120, 250, Graphics.rgb(255, 255, 255), 1);
		}
		if (this.screenState == 130) {
			popup.draw();
		}
		if (this.screenState == 150) {
			painter.fillRect(0, 130, 480, 60, Graphics.rgb(70, 20, 12));
			imageBank.drawSprite(8, 31, 165, 145, 0);
		}
		if (this.screenState == 155) {
			popup.draw();
		}
		if (this.screenState == 160) {
			drawPanel(43, 144, 112, 8, 4);
			imageBank.drawSprite(8, 47, 188, 147, 0);
		}
		int current = this.screenState;
		if ((current == 65 || current == 67) && (currentActor.flags & 2) == 0) {
			drawPanel(43, 84, 16, 13, 12);
			imageBank.drawSprite(8, 2, 152, 10, 0);
			Graphics.canvas.save();
			// Options between save and restore are drawn at double size around (134, 66). The
			// pointer below is drawn after restore, in unscaled coordinates.
			Graphics.canvas.scale(2.0F, 2.0F, 134, 66);
			for (int i = 0; i < optionCount; i++) {
				if (i != choiceIndex) {
					// optionKinds are 1-based: kind 1 maps to frame 13 and image 309.
					int frame = optionKinds[i] - 1 + 13;
					int y = i * 40;
					androidx.activity.d_2.l(y, 71, imageBank, 1, frame, 149, 0);
					GameImage image = imageBank.getImage(optionKinds[i] - 1 + 309);
					painter.drawImage(image, 204, y + 76);
				}
			}
			// The chosen option is drawn only on odd frames, so it blinks while the others stay.
			if (frameCount % 2 != 0) {
				imageBank.drawSprite(1, optionKinds[choiceIndex] - 1 + 13, 149, choiceIndex * 40 + 71, 0);
				GameImage image = imageBank.getImage(optionKinds[choiceIndex] - 1 + 309);
				painter.drawImage(image, 204, choiceIndex * 40 + 76);
			}
			Graphics.canvas.restore();
			drawPointer(114, choiceIndex * 85 + 86);
			drawButton(415, 220, 2, buttonAnim[3]);
		}
		if (this.screenState == 90) {
			drawPanel(43, 120, 76, 10, 7);
			int[] widths = { 52, 40, 40 };
			int type = resultType;
			if (type == 1) {
				GameImage image = imageBank.getImage(currentActor.kind + 309 - 1);
				// Subtraction binds before the shift, so this centers the portrait: kind 1 gives
				// (480 - 52) >> 1 = 214. kind must be 1 to 3.
				int x = 480 - widths[currentActor.kind - 1] >> 1;
				painter.drawScaled(image, x, 106, 2.0F, 2.0F);
				imageBank.drawSprite(8, 42, 215, 156, 0);
				// prizeTable entries are 1-based, hence the -1.
				imageBank.drawSprite(61, GameData.prizeTable[prizeIndex][0] - 1, 203, 196, 0);
			} else if (type == 2) {
				GameImage image = imageBank.getImage(currentActor.kind + 309 - 1);
				painter.drawScaled(image, 175, 96, 2.0F, 2.0F);
				imageBank.drawSprite(8, 49, 285, 96, 0);
				Unit rival = pendingRival;
				// Without a rival, the event's portrait is shown instead.
				if (rival != null) {
					GameImage rivalImage = imageBank.getImage(rival.kind + 309 - 1);
					painter.drawScaled(rivalImage, 175, 156, 2.0F, 2.0F);
				} else {
					imageBank.drawSprite(63, portraitTable[GameData.eventTable[eventIndex][1] - 1], 155, 151, 0);
				}
				imageBank.drawSprite(8, 42, 285, 151, 0);
				imageBank.drawSprite(61, GameData.prizeTable[prizeIndex][0] - 1, 203, 204, 0);
			}
		}
		if (this.screenState == 125 && (currentActor.flags & 2) == 0) {
			GameImage image = imageBank.getImage(70);
			for (int i = 0; i < 7; i++) {
				// selectedCard is 1-based over seven cards 80 px apart. The chosen card is left
				// out here and drawn only on odd frames below.
				if (i + 1 != selectedCard) {
					image = imageBank.getImage(70);
					painter.drawFrame(image, i, i * 80 + 8);
				}
			}
			if (frameCount % 2 != 0) {
				int card = selectedCard;
				painter.drawFrame(image, card - 1, (card - 1) * 80 + 8);
			}
		}
	}

	/**
	 * This corrects at most one overflow per call, and the month check runs before the day check.
	 * A month pushed to 13 by the day rollover stays 13 until the next call, so month must be 1 to
	 * 13 on entry.
	 */
	public final void updateCalendar() {
		int[] daysPerMonth = this.daysPerMonth;
		int month = this.month;
		if (month > 12) {
			year++;
			this.month = 1;
		}
		int days = daysPerMonth[this.month - 1];
		// Extra days are dropped, not carried: day 35 of a 31-day month becomes day 1. February
		// always has 28 days.
		if (day > days) {
			this.month++;
			day = 1;
		}
		// Weekdays run 1 to 7.
		if (weekday > 7) {
			weekday = 1;
		}
	}

	public final void drawStatusScreen() {
		GameImage coinImage = imageBank.getImage(18);
		drawBackground();
		drawPanel(43, 60, 40, 15, 11);
		drawIcon(106, 100, 0, 0);
		drawNumber(151, 105, 1, 1, 0, 2);
		painter.drawImage(coinImage, 181, 106);
		drawIcon(201, 100, 3, 0);
		drawNumber(346, 105, money, 1, 0, 2);
		drawIcon(231, 140, 2, 0);
		drawNumber(306, 145, power, 0, 0, 2);
		drawIcon(196, 185, 3, 0);
		drawNumber(336, 188, wins, 0, 0, 2);
		int[] imageIds = { 4, 5, 81, 82 };
		int[] xs = { 5, 90, 160, 245 };
		int[] ys = { 200, 205, 192, 192 };
		for (int i = 0; i < 4; i++) {
			GameImage image = imageBank.getImage(imageIds[i]);
			if (i == statusSelection) {
				// the selected entry pulses with the button animation
				float zoom = buttonAnim[0] * 0.3F + 1.0F;
				painter.drawScaled(image, xs[i] + 86, ys[i] + 40, zoom, zoom);
			} else {
				painter.drawImage(image, xs[i] + 86, ys[i] + 40);
			}
		}
		Graphics.canvas.save();
		Graphics.canvas.scale(2.0F, 2.0F, 86, 40);
		imageBank.drawSprite(1, 2, 103, 70, 0);
		imageBank.drawSprite(1, 1, 151, 70, 0);
		imageBank.drawSprite(1, 2, 141, 92, 0);
		Graphics.canvas.restore();
		imageBank.drawSprite(1, 9, 150, 29, 0);
		imageBank.drawSprite(8, 5, 180, 25, 0);
		imageBank.drawSprite(8, 32, 192, 65, 0);
		imageBank.drawSprite(8, 40, 116, 147, 0);
		imageBank.drawSprite(8, 52, 116, 190, 0);
	}

	/**
	 * Returns true once, after the slide-in and the wait, and resets endPhase to 0 so the next
	 * call starts over.
	 */
	public final boolean updateEndSequence() {
		switch (endPhase) {
		case 0:
			// Running out of days takes priority over a dead first player; with neither, endReason
			// keeps its old value. players[0] must be non-null while days remain.
			if (daysLeft <= 0) {
				endReason = 0;
			} else if (players[0].hp <= 0) {
				endReason = 1;
			}
			soundPlayer.play(6);
			endStep = 0;
			endOffset = -300;
			endPhase = 20;
			break;
		case 20:
			// From -300 the offset reaches 0 on the sixth tick, which also counts endStep to 1. It
			// then stays at 0 while endStep climbs by one per tick to 4.
			if ((endOffset += 50) >= 0) {
				endOffset = 0;
				if (++endStep >= 4) {
					endStep = 4;
					timer.startWait(1000);
					endPhase = 80;
				}
			}
			break;
		case 80:
			if (!timer.isWaiting()) {
				endPhase = 100;
			}
			break;
		case 100:
			endPhase = 0;
			return true;
		default:
			break;
		}
		return false;
	}

	public final boolean updateRandomEvent() {
		switch (eventPhase) {
		case 0: {
			int type;
			// Units with flag value 2 draw only the gold or item outcome, never the effect.
			if ((eventUnit.flags & 2) != 0) {
				type = randomInt(2);
			} else {
				type = randomInt(3);
			}
			eventType = type;
			if (type == 0) {
				// eventValue keeps the gold amount, scaled by rewardRate percent with integer
				// division. A roll of 2 at rate 50 gives (2 * 500 + 1000) * 50 / 100 = 1000; rate
				// 0 gives nothing.
				addGold(eventValue = (randomInt(7) * 500 + 1000) * rewardRate / 100, eventUnit);
			} else if (type == 1) {
				int pick = randomInt(31);
				// pick must stay within itemTable.
				if (!giveItem(itemTable[pick], eventUnit)) {
					eventValue = 0;
				} else {
					eventValue = 1;
				}
			} else if (type == 2) {
				applyEffect(1, eventUnit);
				eventValue = 1;
			}
			timer.startWait(1000);
			// Phase 30 marks a failed item gift; it then takes the same path as phase 20.
			if (eventType == 1 && eventValue == 0) {
				eventPhase = 30;
			} else {
				eventPhase = 20;
			}
			break;
		}
		case 20:
		case 30:
			if (!timer.isWaiting()) {
				finishEvent(0, eventUnit);
				timer.startWait(1000);
				eventPhase = 100;
			}
			break;
		// eventPhase stays at 100 after returning true, so it must be reset to 0 before the next
		// event.
		case 100:
			if (!timer.isWaiting()) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

}

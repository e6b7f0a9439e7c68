package app.game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.activity.d_2;
import engine.Graphics;
import engine.KeyInput;
import image.Bitmap2;
import screen.GameTimer;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback
{
	public static KeyInput keyInput = new KeyInput();

	public static Graphics painter = new Graphics();

	public static Assets imageBank = new Assets();

	public static GameLoopThread menuScreen;

	public static final int[] cardIds2;
	public Buffer[] cellsB = new Buffer[10];

	public int gold = 0;

	public int bonusA = 0;

	public static final int barColor;
	public int boardWidth;
	public int boardHeight;
	public AdManager gameState2;
	public boolean paused2 = false;


	public int lastInput = 0;

	public int cursorX2;

	public Cursor cursor2 = new Cursor();

	public int cursorY2;

	public int frameCounter = 0;

	public Cursor[] enemies = new Cursor[5];

	public int drawMode = 0;

	public int[] holdCounters = new int[5];

	public int activeSlotIndex = 0;
	public int gameState = 0;
	public int choiceIdx = 0;
	public int bonusB = 0;

	public int gameSpeed = 1;
	public byte musicVolume = 3;
	public byte soundVolume = 3;
	public byte[] saveFlags = new byte[1];
	public byte[] loadFlags = new byte[1];
	public int tickCount = 0;
	public int stepCount = 0;
	public int waitCount = 0;
	public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
	public Property[] properties = new Property[91];
	public Block targetBlock = null;
	public int menuIndex = 0;
	public int menuTop = 0;
	public int pageIndex = 0;
	public int pageTotal = 0;
	public Block activeBlock = null;
	public int iconY = 0;
	public int[] bulletCounts = new int[3];
	public int[] heartCounts = new int[3];
	public int[] slotStates = new int[3];
	public int[] expValues = new int[3];
	public int saveSlot = 0;
	public int bonusFrame = 0;
	public int[] bonusAmounts = new int[3];
	public int blinkFrame = 0;
	public int[] counters = new int[3];
	public int selectedSlot = 0;
	public int cursorY3 = 0;
	public int cursorX4 = 0;

	// Adds the base value of every group member with the same owner, raised by half for each level above 1.
	public final int sumGroupValue(int index)
	{
		Property[] properties = this.properties;
		int length = properties.length;
		int total = 0;
		// Only an index past the end returns 0, and a negative index is not caught here.
		if (index >= length)
		{
			return 0;
		}
		Property target = properties[index];
		int group = GameData.propertyTable[index][1];
		int start = GameData.groupTable[group][2];
		// Integer math truncates at every step: a table value of 250 gives base 50, so level 2
		// adds 75, level 3 adds 112 and level 4 adds 168.
		int base = GameData.propertyTable[index][2] * 20 / 100;
		// At most ten slots from the group start are scanned, and the scan stops at 91, the length
		// of properties.
		for (int n = start; n < start + 10 && n < 91; n++)
		{
			Property p = this.properties[n];
			// The member at index counts itself when its status is 1 or less, and members with a
			// higher status add nothing.
			if (p.group == group && p.owner == target.owner && p.status <= 1)
			{
				byte level = p.level;
				// Any level other than 2, 3 or 4 adds only the base.
				total += level == 2 ? base * 150 / 100
						: level == 3 ? base * 150 / 100 * 150 / 100 : level == 4 ? base * 150 / 100 * 150 / 100 * 150 / 100 : base;
			}
		}
		return total;
	}

	public final void drawCurrentScreen()
	{
		render();
		if(gameState==115)
		{
			drawTiledFrame(43, 120, 112, 10, 4);
			imageBank.drawRegion(1, 32, 130, 152, 0);
			Bitmap2 g = d_2.k(activeBlock.xPos, 308, imageBank);
			painter.drawBitmap(g, 168, 152);
			String m = "\u7372\u5f97\u734e\u91d1$"+bonusB;
			painter.drawText(m, 215, 169, painter.rgb(255,255,255), painter.rgb(0,0,255));
		}

		if(gameState==5||gameState==6)
		{
			if(gameState==5)
			{
				// Both the confirm panels and the cursor scene are drawn only while bit 1 of
				// activeBlock.endX is clear.
				if((activeBlock.endX & 2) == 0)
				{
					drawTiledFrame(43, 108, 28, 11, 7);
					imageBank.drawRegion(1, 32, 160, 58, 0);

					imageBank.drawRegion(8, 59, 198, 55, 0);

					imageBank.drawRegion(8, 50, 160, 98, 0);

					imageBank.drawRegion(1, 1, 253, 102, 0);
					// With a rate of 50 and gold of 300, this shows 150.
					drawNumber(303, 104, GameData.rateTable[0][0]*gold/100, 3, 0, 2);
					// Only the icon chosen by iconY shows the hold count, and the other gets 0.
					if (iconY == 0)
					{
						drawIconIfPresent(148, 121, 0, holdCounters[0]);
						drawIconIfPresent(258, 121, 1,0);
					}
					else
					{
						drawIconIfPresent(148, 121, 0,0);
						drawIconIfPresent(258, 121, 1, holdCounters[0]);
					}
				}
			}
			if(gameState==6)
			{
				drawTiledFrame(43, 108, 52, 11, 5);
				imageBank.drawRegion(1, 32, 160, 82, 0);

				imageBank.drawRegion(8, 45, 198, 79, 0);

				imageBank.drawRegion(8, 58, 160, 117, 0);

				imageBank.drawRegion(8, 17, 310, 118, 0);
			}
		}


		if(gameState >= 9 && gameState < 110)
		{
			GameTimer.drawBackground(painter, imageBank);
			int textY = 30;
				if(activeSlotIndex == 0)
				{
					if((activeBlock.endX & 2) == 0)
					{
						int ck3 = cursor2.kind + 1;
						int p0 = cursor2.x;
						int p1 = cursor2.y;
						// These tables are indexed by bonusFrame and selectedSlot, so those stay
						// within 0..4 and 0..3.
						final int[] offX = {0, 0, 2, 2, 0};
						final int[] offY = {0, -2, -2, 0, 0};
						final int[] sprIdx = {40, 41, 42, 41};

				// This doubles the size around the cursor point, and the restore below must pair
				// with this save before anything else draws unscaled.
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, p0, p1);

						if (drawMode == 0)
						{
							if(lastInput==1) {
								d_2.l(p1 + 27, offY[bonusFrame], imageBank, 21, 43, offX[bonusFrame] + p0, 1);
							}
							else
								d_2.l(p1 + 27, offY[bonusFrame], imageBank, 21, 43, offX[bonusFrame] + p0, 0);
						}
						else if (drawMode == 1)
							d_2.l(p1 + 27, offY[bonusFrame], imageBank, 21, sprIdx[selectedSlot], offX[bonusFrame] + p0, 1);
						else if (drawMode == 2)
							d_2.l(p1 + 27, offY[bonusFrame], imageBank, 21, sprIdx[selectedSlot], offX[bonusFrame] + p0, 0);
						Graphics.canvas.restore();
						if(gameState==50)
						{
							// All five enemies must be set before state 50 is drawn.
							for(int i=0;i<5;i++)
							{
								int f = enemies[i].frame;
								Bitmap2 g = imageBank.getBitmap(46 + f);
								painter.drawBitmap(g, enemies[i].x, enemies[i].y);
							}
							if (frameCounter > 0)
							{
								if (cursor2.kind == 0)
									drawNumber(p0 + 30, p1 - 30 - frameCounter * 6, cursorX4, 1, ck3, 2);
								else if (cursor2.kind == 1)
									drawNumber(p0 + 30, p1 - 30 - frameCounter * 6, cursorY3, 1, ck3, 2);
							}
							drawFadeEffect(15, 0, holdCounters[1]);
							drawFadeEffect(406, 1, holdCounters[2]);
						}

						drawHealthBar(25,0,boardHeight,boardWidth);
						if(gameState==60)
						{
							drawTiledFrame(43, 108, 40, 11, 10);
							for(int i=0;i<3;i++)
							{
								Bitmap2 g = d_2.k(i,46,imageBank);
								painter.drawBitmap(g,138,60+45*i);

								int c=0;
								if(i==1)
									c=2;
								drawNumber(268, 65+45*i, counters[i], 0, c, 2);
								drawNumber(328, 65+45*i, bonusAmounts[i], 0, 3, 2);
							}
							painter.fillRect(113, 210, 254, 6, barColor);
							drawNumber(328, 235, Math.abs(saveSlot), 0, 0, 2);
							Bitmap2 g = imageBank.getBitmap(317);
							painter.drawBitmap(g, 181, 25);
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, 108, 40);

				imageBank.drawRegion(1, 1, 125, 135, 0);
				Graphics.canvas.restore();
						}
					drawPhasePanel();
					}
				}
				else
				{
					// This tiles bitmap 51 in two columns, at x 160 and 320, in 60 rows 8 px
					// apart, covering 480 px of height.
					Bitmap2 g = imageBank.getBitmap(51);
					for(int i=0;i<2;i++)
					{
						for(int j=0;j<60;j++)
						{
							painter.drawBitmap(g, 160*(1+i), 8*j);
						}
					}
					drawTiledFrame(41,24,224,18,4);
					drawHealthBar(24,179,boardHeight,boardWidth);
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, 24, 224);

					for (int i = 0; i < 3; i++)
						imageBank.drawRegion(14, slotStates[i] + 2, 25 + i * 85, 174, 0);
					final int[] baseX = {45, 115, 175};
					final int[] offsetX = {5, 0, 5};
					final int[] baseY = {250, 252, 250};
					for (int i = 0; i < 3; i++)
						imageBank.drawRegion(1, i + 13, baseX[i] + offsetX[i], baseY[i] - 25, 0);
					if (gameState == 30)
					{
						if (keyInput.isHeld(keyCodes[0], 2))
							imageBank.drawRegion(7, 1, 220, 250, 0);
						else
							imageBank.drawRegion(7, 0, 220, 250, 0);
					}
					Graphics.canvas.restore();
					for(int i=0;i<3;i++)
					{
						Bitmap2 sprite = d_2.k(i, 309, imageBank);
						// For slot 1 this gives x = 65 + 115 + 35 = 215.
						painter.drawBitmap(sprite, 65 * i + (baseX[i] + 35), 288);
					}
					Bitmap2 icon;
					for(int i=0;i<3;i++)
					{
						icon = imageBank.getBitmap(54-i);
						// Heart icons appear only once the state is past 30.
						if(gameState>30)
							painter.drawBitmap(icon, heartCounts[i] * 130 + 55, 230);
					}
					if(gameState==30)
					{
						// While in state 30, the pointer alternates between two positions 5 px
						// apart on each draw.
						blinkFrame++;
						if(blinkFrame>1) blinkFrame=0;
						icon = imageBank.getBitmap(60);
						painter.drawBitmap(icon, 408, 180+blinkFrame*5);
					}
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, 25, 280);
					final int[] p0 = {15, 100, 180};
					for(int j=0;j<3;j++)
						for(int i=0;i<bulletCounts[j];i++)
							imageBank.drawRegion(14, 7, p0[j] + 12, 195 - i * 3, 0);
				Graphics.canvas.restore();

				icon = imageBank.getBitmap(319);
				for(int i=0;i<3;i++)
				{
					drawNumber(42+170*i, 5, bulletCounts[i], 0, 0, 2);
					painter.drawBitmap(icon,62+2*p0[i],0);
				}

					if(gameState==80)
					{
						drawTiledFrame(43, 108, 58, 11, 6);
						icon = imageBank.getBitmap(318);
						painter.drawBitmap(icon, 167, 43);
					}
				}
				// States 20 and 25 overlay whichever layout activeSlotIndex selected.
				if(gameState==20)
				{
					int p0=0;
					int level=0;
					int frameY=0;
					int y=0;
					if(activeSlotIndex==0)
					{
						p0=118;
						level=61;
						frameY=35;
						y=55;
					}
					else
					{
						p0=146;
						level=62;
						frameY=5;
						y=25;
					}
					drawTiledFrame(43, 108, frameY + 40, 11, 8);
					Bitmap2 g = d_2.k(level, 256, imageBank);
					// This centres a p0-wide image in 480 px, so 118 gives x 181.
					painter.drawBitmap(g, (480 - p0) >> 1, y);
				}
				if(gameState==25)
				{
					int p1=0;
					if(activeSlotIndex==0)
					{
						p1=85;
						textY=60;
					}
					else
					{
						p1=55;
					}
					Bitmap2 g = imageBank.getBitmap(63);
					// textY becomes 100 for slot 0 and 70 otherwise.
					textY += 40;
					painter.drawBitmap(g, 169, textY);

					g = d_2.k(expValues[0]/5, 64, imageBank);
					// This centres the image by its real width, because the picked image varies
					// with expValues[0] / 5.
					int p0 = (480 - g.getWidth()) >> 1;
					p1 += 60;
					painter.drawBitmap(g, p0, p1);
				}
		}

	}
}

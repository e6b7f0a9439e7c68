package app.game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import core.GameUtil;
import flow.Animator;
import image.Bitmap2;
import java.util.Random;
import render.Graphics;
import render.MathUtil;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
   public static MenuScreen menuScreen;

   public static Animator currentFlow;

   public static Graphics painter = new Graphics();

   public static ImageBank imageBank = new ImageBank();//image 資料庫

   public static GameSettings dataStore = new GameSettings();

   public static int screenMode = 0;

   public static final int highlightColor;

   public static final int bgColor;

   public static String[] dialogLines;

   public static final int[] CARDS_ID;

   public static final int[] indexMap;

   public Unit currentPlayer;

   public int scrollX;

   public int scrollY;

   public GameData gameData;

   public ProgressDialog _progressDialog;

   public String message;

   public int speed = 1;

   public byte difficulty = 3;

   public byte stepY = 3;

   public byte[] bufferA = new byte[1];

   public byte[] bufferB = new byte[1];

   public int counter = 0;

   public boolean paused2 = false;

   public int lives = 0;

   public int armor = 0;

   public float[] channelScale = {1.0F, 1.0F};

   public int soundMode = 0;

   public int score2 = 0;

   public int[] holdCounters = new int[5];

   public int[] cooldowns = new int[5];

   public boolean paused = false;

   public MessageBox pDialog = new MessageBox();

   public Random rand = new Random();

   public StringBuffer s = new StringBuffer(32);

   /**
    * The size 64 matches the slot loop in drawScene, which starts at 63.
    */
   public Button[] bulletPool = new Button[64];//主要圖檔顯示資源池

   public int frameCounter = 0;

   public int awardTimer = 0;

   /**
    * fundTile indexes this array, so it must be below 91.
    */
   public Tile[] tiles = new Tile[91];  //地圖資料

   public int activePlayerId = 0;

   public Animator[] actionSlots = new Animator[3];

   public byte[] mapData = null;

   public int delayA = 0;

   public int delayA2 = 0;

   public int blinkCounter = 0;

   public int[] items = new int[3];

   public int specialEventTimer = 0;

   public int eventResult = 0;

   public int eventCard = 0;

   public Unit flashSprite = null;

   public int shakeTimer = 0;

   public int turnCount = 1;

   public int[] levelThresH = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};

   public int gameStep = 0;

   public int clearTicks = 0;

   public int clearStep = 0;

   public Unit challenger = null;

   public String[] characterNames = {
           "\u674e\u5b50\u6770", "\u7433\u7433", "\u5289\u82e5\u83ef"
   };

   public final int[] characterLives = {
           52, 40, 40
   };

   public int recordStep = 0;

   public int recordValue = 0;

   public int recordIndex = 0;

   public Unit recordPlayer = null;

   public int saveStep = 0;

   public int saveSlot = 0;

   public int saveIcon = 0;

   public int fundStep = 0;

   public int fundChoice = 0;

   public int fundTile = 0;

   public int fundAmount = 0;

   public Unit fundOwner = null;

   public Unit fundTarget = null;

   public int fundResult = 0;

   public int fundOption = 0;

   /**
    * These values are replaced by drawScene during fund step 30.
    */
   public short[] offsetsX = {8, 0, -8, 0};

   public short[] offsetsY = {0, 8, 0, -8};

   /**
    * Rotated in place while fund step 30 is drawn. Values above 45 would push the red channel past
    * 255.
    */
   public byte[] angleTable = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45};

   public int chargeTarget = 0;

   public int grids = 0;

   public int bonusCount = 0;

   public int bonusSelection = 0;

   public int[] bonusValues = new int[4];

   public int bonusState = 0;

   public int roundEvent = 0;

   public int salary = 0;

   public int bonus = 0;

   public SurfaceHolder surfaceHolder;

   public final void drawScene() {
      // This must run before the action switch, which reads currentFlow.action and currentPlayer.
      // activePlayerId must index one of the three action slots.
      currentPlayer = (Unit) (currentFlow = actionSlots[activePlayerId]).owner;
      Button[] pool = this.bulletPool;
      // Walks the pool from slot 63 down to 0, so a lower slot is drawn later and covers a higher
      // one. Empty slots and those with flag 0x1000 or 0x10000 are skipped.
      for (int slot = 63; slot >= 0; slot--) {
         int limit = 0;
         Button sprite = pool[slot];
         if (sprite != null) {
            int flags = sprite.flags;
            if ((flags & 0x1000) == 0) {
               int spriteX = sprite.x;
               int spriteY = sprite.y;
               if ((0x10000 & flags) == 0) {
                  if ((flags & 0x4000) != 0) {
                     // scrolling sprite: advance its visible rows
                     byte mode = sprite.scrollMode;
                     short rowHeight;
                     if (mode == 0) {
                        rowHeight = sprite.frame.height;
                        limit = -rowHeight;
                     } else if (mode == 1) {
                        rowHeight = sprite.frame.height;
                        // Rows needed to cover spriteY, rounded up. spriteY 50 with rows 16 high
                        // gives 3 rows plus a remainder of 2, so 4 rows.
                        int rows = spriteY / rowHeight;
                        if (spriteY % rowHeight > 0) {
                           rows++;
                        }
                        int shown = sprite.rows;
                        // Moves the start up by the rows not yet revealed, so revealed rows stay
                        // anchored at the bottom.
                        spriteY -= (rows - shown) * rowHeight;
                        // Delay counts down once per drawn frame. Once it passes zero it is pinned
                        // at 0, and one more row is revealed on every frame after that.
                        if (--sprite.delay < 0) {
                           sprite.delay = 0;
                           shown++;
                           sprite.rows = shown;
                           // The revealed count never exceeds the rows that fit.
                           if (shown > rows) {
                              sprite.rows = rows;
                           }
                        }
                        limit = -rowHeight;
                     } else if (mode == 2) {
                        if (--sprite.delay < 0) {
                           sprite.delay = 0;
                           sprite.rows++;
                        }
                        rowHeight = sprite.frame.height;
                        // The limit rises one row height for each revealed row. spriteY 100 with 2
                        // rows of 16 gives 68. It is clamped so it never goes below -rowHeight.
                        limit = spriteY - sprite.rows * rowHeight;
                        if (limit <= -rowHeight) {
                           limit = -rowHeight;
                        }
                     }
                     // Steps upward at least once, one frame height at a time, until the position
                     // reaches the limit.
                     do {
                        spriteY -= sprite.frame.height;
                     } while (spriteY > limit);
                  } else {
                     drawSprite(sprite.frame, spriteX + sprite.offsetX + sprite.shiftX - 10, spriteY + sprite.offsetY + sprite.shiftY - 40);
                  }
               }
            }
         }
      }
      // The overlay is skipped while gameStep is 30.
      if (gameStep != 30) {
         drawOverlay();
      }
      // Action panels are drawn only in screen mode 20.
      if (screenMode == 20) {
         switch (currentFlow.action) {
            case 30: {
               if (currentPlayer.pendingCount > 0) {
                  Unit.markerX = 308;
                  Unit.markerY = 244;
                  Bitmap2 icon = ImageBank.getImage(30);
                  painter.drawImage(icon, 248, 124);
                  drawNumber(263, 126, currentPlayer.pendingCount, 0, 0, 2);
               }
               if (bonusState == 1) {
                  // Slot positions are indexed by the bonus value, not by n, so each value must be
                  // 0 to 3. bonusCount must not exceed the four entries of bonusValues.
                  int[] slotX = {-70, 20, -75, 15};
                  int[] slotY = {-50, -50, 0, 0};
                  for (int n = 0; n < bonusCount; n++) {
                     if (bonusValues[n] == bonusSelection) {
                        Bitmap2 selected = ImageBank.getImage(15);
                        // The selected bonus is drawn only on odd turnCount, which makes it blink.
                        if (turnCount % 2 != 0) {
                           int value = bonusValues[n];
                           int x = slotX[value] + 238;
                           int y = slotY[value] + 211;
                           // (tick & 3) >> 1 gives 0, 0, 1, 1, which bobs the icon one pixel. The
                           // value also selects the 56 by 56 clip.
                           painter.drawClip(selected, value, 56, 56, x, ((GameUtil.tick & 3) >> 1) + y);
                        }
                     } else {
                        Bitmap2 normal = ImageBank.getImage(16);
                        int value = bonusValues[n];
                        painter.drawClip(normal, value, 56, 56, slotX[value] + 238, slotY[value] + 211);
                     }
                  }
               }
               break;
            }
            case 50: {
               int step = saveStep;
               if (step >= 80 && step < 90) {
                  drawWindow(43, 108, 88, 11, 6);
                  ImageBank.drawFrame(1, 28, 162, 98, 0);
                  // saveSlot is 1-based into SaveSlots.entries.
                  int slotImage = SaveSlots.entries[this.saveSlot - 1][0];
                  ImageBank.drawFrame(64, slotImage, 192, 99, 0);
                  int slotNumber = this.saveSlot;
                  // Only slots 12 to 15 show an extra icon. A saveIcon of 0 shows none, and higher
                  // values are 1-based into indexMap.
                  if (slotNumber == 12 || slotNumber == 13 || slotNumber == 14 || slotNumber == 15) {
                     int icon = this.saveIcon;
                     if (icon > 0) {
                        int[] ids = MainGame.indexMap;
                        int frameId = ids[icon - 1];
                        int frameIndex = ids[icon - 1];
                        int[] size = new int[2];
                        FrameSet set = ImageBank.getFrameSet(63, 0);
                        if (set != null) {
                           short cachedWidth = set.widths[frameIndex];
                           // Zero width and zero height together mean the frame has not been
                           // measured yet. A frame whose parts really measure 0 by 0 is measured
                           // again on every draw.
                           if (cachedWidth == 0 && set.heights[frameIndex] == 0) {
                              // measure the frame from its parts and cache the result
                              short[] rects = set.rects;
                              short[] partIds = set.partIds[frameIndex];
                              short[] partX = set.partX[frameIndex];
                              short[] partY = set.partY[frameIndex];
                              int maxY = 0;
                              short minY = 0;
                              short minX = 0;
                              int maxX = 0;
                              int partHeight = 0;
                              int partWidth = 0;
                              for (int part = 0; part < partIds.length; part++) {
                                 int id = MathUtil.toInt(partIds[part]);
                                 // Part id 0 is skipped and does not affect the bounds.
                                 if (id > 0) {
                                    // Part ids of 128 and above refer to a loaded image at id -
                                    // 128 + 384, so id 130 loads image 386. Lower ids index rects,
                                    // which holds four shorts per entry with width at +2 and
                                    // height at +3. Id 5 gives offset 20, so width is rects[22]
                                    // and height is rects[23].
                                    if (id >= 128) {
                                       Bitmap2 partImage = ImageBank.loadImage(MathUtil.toInt(partIds[part]) - 128 + 384, 0);
                                       if (partImage != null) {
                                          partWidth = partImage.getWidth();
                                          partHeight = partImage.getHeight();
                                       }
                                    } else {
                                       int offset = id << 2;
                                       if (offset > 0) {
                                          partWidth = MathUtil.toInt(rects[offset + 2]);
                                          offset += 3;
                                          partHeight = MathUtil.toInt(rects[offset]);
                                       }
                                    }
                                    short px = partX[part];
                                    short py = partY[part];
                                    // The first part seeds the box. Later parts only widen it.
                                    if (part == 0) {
                                       minX = px;
                                       maxX = px + partWidth;
                                       maxY = py + partHeight;
                                       minY = py;
                                    } else {
                                       if (minX > px) {
                                          minX = px;
                                       }
                                       if (minY > py) {
                                          minY = py;
                                       }
                                       int right = px + partWidth;
                                       if (maxX < right) {
                                          maxX = right;
                                       }
                                       int bottom = py + partHeight;
                                       if (maxY < bottom) {
                                          maxY = bottom;
                                       }
                                    }
                                 }
                              }
                              short[] widths = set.widths;
                              int absMinX = Math.abs(minX);
                              // Width is the span of the part boxes. Parts from x = -10 to a right
                              // edge of 30 give 10 + 30 = 40. The result is cached in widths so
                              // later frames skip the measuring loop.
                              widths[frameIndex] = (short) (size[0] = Math.abs(maxX) + absMinX);
                              short[] heights = set.heights;
                              int absMinY = Math.abs(minY);
                              heights[frameIndex] = (short) (size[1] = Math.abs(maxY) + absMinY);
                           } else {
                              size[0] = cachedWidth;
                              size[1] = set.heights[frameIndex];
                           }
                        }
                        // Subtraction binds tighter than the shift, so this is (480 - width) / 2.
                        // A width of 40 gives x = 220. If the frame set is null, size stays 0 and
                        // x is 240.
                        ImageBank.drawFrame(63, frameId, 480 - size[0] >> 1, 128, 0);
                     }
                  }
               }
               // finishSave runs from inside drawing, on every frame drawn while saveStep is 90.
               if (saveStep == 90) {
                  finishSave();
               }
               break;
            }
            case 55: {
               int step = recordStep;
               if (step > 0 && step < 100) {
                  drawWindow(43, 144, 100, 8, 5);
               }
               if (recordStep == 20) {
                  Bitmap2 portrait = androidx.activity.d_2.k(recordPlayer.characterId, 308, imageBank);
                  // characterId is 1-based, so id 1 reads entry 0. The portrait is centred on 480
                  // using that entry of characterLives as its width.
                  painter.drawImage(portrait, 480 - characterLives[recordPlayer.characterId - 1] >> 1, 130);
                  ImageBank.drawFrame(1, 29, 184, 127, 0);
                  ImageBank.drawFrame(8, 51, 174, 165, 0);
                  int[] columnX = {80, 70, 90, 130, 105, 130};
                  int[] columnY = {48, 42, 48, 50, 50, 50};
                  int index = recordIndex;
                  // recordIndex must be 0 to 2. columnX and columnY hold the label positions in
                  // entries 0 to 2 and the value positions in entries 3 to 5.
                  int frame = (new int[]{1, 7, 2})[index];
                  int x = columnX[index] + 164;
                  androidx.activity.d_2.l(columnY[index], 120, imageBank, 1, frame, x, 0);
                  if (recordIndex == 1) {
                     ImageBank.drawFrame(8, 44, 284, 165, 0);
                  }
                  // Value positions sit three entries after the matching label position.
                  int valueIndex = recordIndex + 3;
                  drawNumber(columnX[valueIndex] + 164, 120 + columnY[valueIndex], recordValue, 3, 0, 2);
               }
               if (recordStep == 30) {
                  ImageBank.drawFrame(8, 57, 186, 150, 0);
               }
               break;
            }
            case 70: {
               int step = this.fundStep;
               // Steps 20, 81 and 90 share the same window.
               if (step == 20 || step == 81 || step == 90) {
                  drawWindow(43, 108, 52, 11, 9);
               }
               int currentStep = this.fundStep;
               if (currentStep == 20 || currentStep == 90) {
                  Tile tile = tiles[fundTile];
                  byte level = tile.level;
                  int type = tile.type;
                  // Level 0 and level 2 or more have their own panels. Level 1 draws neither panel
                  // but still shows the amount and the buttons.
                  if (level == 0) {
                     Graphics.canvas.save();
                     // The scale doubles everything around (108, 52), so the frame at (118, 60)
                     // lands at (128, 68). save and restore keep the scale from reaching the
                     // unscaled draws after it.
                     Graphics.canvas.scale(2.0F, 2.0F, 108, 52);
                     ImageBank.drawFrame(1, 26, 118, 60, 0);
                     ImageBank.drawFrame(1, 1, 148, 107, 0);
                     Graphics.canvas.restore();
                     ImageBank.drawFrame(8, 53, 198, 75, 0);
                     // Tile owner is 1-based into indexMap.
                     int ownerFrame = MainGame.indexMap[tiles[fundTile].owner - 1];
                     ImageBank.drawFrame(63, ownerFrame, 258, 74, 0);
                     ImageBank.drawFrame(8, 25, 192, 117, 0);
                  } else if (level >= 2) {
                     Graphics.canvas.save();
                     Graphics.canvas.scale(2.0F, 2.0F, 108, 52);
                     ImageBank.drawFrame(1, 27, 118, 60, 0);
                     ImageBank.drawFrame(1, 1, 148, 107, 0);
                     Graphics.canvas.restore();
                     ImageBank.drawFrame(8, 27, 198, 78, 0);
                     int ownerFrame = MainGame.indexMap[tiles[fundTile].owner - 1];
                     ImageBank.drawFrame(63, ownerFrame, 258, 77, 0);
                     type += 21;
                     ImageBank.drawFrame(8, type, 178, 122, 0);
                     ImageBank.drawFrame(8, 18, 263, 123, 0);
                     Bitmap2 digits = ImageBank.getImage(55);
                     // The digit clip is level - 2, so level 2 shows clip 0.
                     painter.drawClip(digits, level - 2, 14, 20, 308, 122);
                  }
                  drawNumber(238, 165, this.fundAmount, 0, 0, 1);
                  // The choice buttons are drawn only while fundOwner has flag bit 2 clear.
                  if ((fundOwner.flags & 2) == 0) {
                     for (int n = 0; n < 2; n++) {
                        // Only the highlighted button receives the press counter.
                        if (n == fundChoice) {
                           drawChoiceButton(n * 120 + 138, 197, n, holdCounters[0]);
                        } else {
                           drawChoiceButton(n * 120 + 138, 197, n, 0);
                        }
                     }
                  }
               }
               if (this.fundStep == 30 && (fundOwner.flags & 2) == 0) {
                  drawWindow(43, 60, 15, 15, 8);
                  drawWindow(43, 60, 207, 15, 4);
                  drawArrow(415, 220, 2, holdCounters[3]);
                  ImageBank.drawFrame(8, 6, 152, 5, 0);
                  Graphics.canvas.save();
                  Graphics.canvas.scale(2.0F, 2.0F, 60, 15);
                  // These three tables are indexed by fundOption, so it must be 0 to 2.
                  int[] optionX = {33, 96, 160};
                  int[] optionWidth = {17, 12, 15};
                  int[] borderX = {5, 130, 253};
                  for (int n = 0; n < 3; n++) {
                     // Unselected options are drawn on every frame. The selected one is drawn only
                     // on odd turnCount, so it blinks.
                     if (n != this.fundOption) {
                        int x = 38 + optionX[n];
                        androidx.activity.d_2.l(optionWidth[n], 25, imageBank, 1, n + 34, x, 0);
                     }
                  }
                  if (turnCount % 2 != 0) {
                     int option = this.fundOption;
                     int x = 38 + optionX[option];
                     androidx.activity.d_2.l(optionWidth[option], 25, imageBank, 1, option + 34, x, 0);
                  }
                  Graphics.canvas.restore();
                  for (int n = 0; n < 3; n++) {
                     ImageBank.drawFrame(8, n + 22, n * 125 + 78, 155, 0);
                  }
                  int borderLeft = borderX[this.fundOption] + 68;
                  // corner positions of the animated selection border
                  short[] offsetsX = this.offsetsX;
                  // Corner offsets are rebuilt every frame, overwriting their initial values.
                  // Afterwards offsetsX is {0, 86, 63, -6} and offsetsY is {-6, 0, 86, 63}.
                  offsetsX[0] = 0;
                  short[] offsetsY = this.offsetsY;
                  short edgeLow = offsetsY[0] = (short) -6;
                  short edgeHigh = offsetsX[1] = (short) 86;
                  offsetsY[1] = 0;
                  short edgeEnd = offsetsX[2] = (short) 63;
                  offsetsY[2] = edgeHigh;
                  offsetsX[3] = edgeLow;
                  offsetsY[3] = edgeEnd;
                  // Sixteen segments, four per side, each 23 long and 6 thick. Segments 15 to 12
                  // run along the top, 11 to 8 down the right side at x 86, 7 to 4 leftward along
                  // the bottom at y 86, and 3 to 0 up the left side at x -6.
                  for (int n = 15; n >= 0; n--) {
                     // Red is the table value times 4 plus 75. The table holds 0 to 45, giving 75
                     // to 255, so entry 45 gives exactly 255.
                     int color = Graphics.rgb((this.angleTable[n] << 2) + 75, 25, 25);
                     if (n < 16 && n >= 12) {
                        int along = (15 - n) * 23 + this.offsetsX[0];
                        short side = this.offsetsY[0];
                        int left = along + borderLeft;
                        int top = side + 50;
                        Graphics.fillRect(left, top, left + 23, top + 6, color);
                     }
                     if (n < 12 && n >= 8) {
                        short side = this.offsetsX[1];
                        int along = (11 - n) * 23 + this.offsetsY[1];
                        int left = side + borderLeft;
                        int top = along + 50;
                        Graphics.fillRect(left, top, left + 6, top + 23, color);
                     }
                     if (n < 8 && n >= 4) {
                        int along = this.offsetsX[2] - (7 - n) * 23;
                        short side = this.offsetsY[2];
                        int left = along + borderLeft;
                        int top = side + 50;
                        Graphics.fillRect(left, top, left + 23, top + 6, color);
                     }
                     if (n < 4) {
                        short side = this.offsetsX[3];
                        int along = this.offsetsY[3] - (3 - n) * 23;
                        int left = side + borderLeft;
                        int top = along + 50;
                        Graphics.fillRect(left, top, left + 6, top + 23, color);
                     }
                  }
                  // rotate the shading so the border appears to run around
                  byte last = this.angleTable[15];
                  for (int n = 14; n >= 0; n--) {
                     byte[] angleTable = this.angleTable;
                     angleTable[n + 1] = angleTable[n];
                  }
                  this.angleTable[0] = last;
                  String text = GameSettings.getText(this.fundOption + 5);
                  Graphics.stringWidth(text);
                  int borderColor = Graphics.rgb(0, 0, 255);
                  // Border size and colour are static state read by drawTextBox. They stay set
                  // after this call.
                  Graphics.borderSize = 6;
                  Graphics.borderColor = borderColor;
                  Graphics.drawTextBox(text, 240, 0, 80, 120, 244, Graphics.rgb(255, 255, 255), 1);
               }
               if (this.fundStep == 40) {
                  drawFundChoice(fundChoice);
                  drawWindow(43, 132, 28, 9, 3);
                  ImageBank.drawFrame(8, 50, 172, 50, 0);
                  ImageBank.drawFrame(1, 1, 252, 55, 0);
                  drawNumber(272, 56, this.fundAmount, 3, 0, 1);
               }
               if (this.fundStep == 80) {
                  drawWindow(43, 168, 112, 6, 4);
                  ImageBank.drawFrame(8, 45, 187, 147, 0);
               }
               if (this.fundStep == 81) {
                  Tile tile = tiles[fundTile];
                  byte level = tile.level;
                  int type = tile.type;
                  ImageBank.drawFrame(8, type + 21, 155, 106, 0);
                  ImageBank.drawFrame(8, 18, 248, 107, 0);
                  Bitmap2 digits = ImageBank.getImage(55);
                  painter.drawClip(digits, level - 2, 14, 20, 298, 108);
                  int width = Graphics.stringWidth(this.message);
                  Graphics.drawString(this.message, 480 - width >> 1, 182, highlightColor, bgColor);
               }
               if (this.fundStep == 82) {
                  drawWindow(43, 132, 100, 9, 5);
                  Bitmap2 portrait = androidx.activity.d_2.k(fundTarget.characterId, 308, imageBank);
                  painter.drawImage(portrait, 187, 132);
                  ImageBank.drawFrame(8, fundResult + 36, 242, 130, 0);
                  ImageBank.drawFrame(8, 60, 169, 160, 0);
               }
               if (this.fundStep == 83) {
                  drawWindow(43, 132, 88, 9, 6);
                  int type = tiles[fundTile].type;
                  // Types below 1 are raised to 1, so type 0 shows frame 34.
                  if (type < 1) {
                     type = 1;
                  }
                  type += 33;
                  ImageBank.drawFrame(8, type, 193, 128, 0);
                  ImageBank.drawFrame(8, 30, 168, 163, 0);
                  Bitmap2 portrait = androidx.activity.d_2.k(fundTarget.characterId, 308, imageBank);
                  painter.drawImage(portrait, 203, 165);
                  // Character 1 draws its amount 10 pixels further right. The break leaves the
                  // switch before the default placement below.
                  if (fundTarget.characterId == 1) {
                     ImageBank.drawFrame(1, 1, 268, 167, 0);
                     drawNumber(288, 168, this.fundAmount, 3, 0, 1);
                     break;
                  }
                  ImageBank.drawFrame(1, 1, 258, 167, 0);
                  drawNumber(278, 168, this.fundAmount, 3, 0, 1);
               }
               break;
            }
            case 85:
               drawFreeSelect();
               break;
            case 90:
               drawPlayerTurn();
               break;
            case 95: {
               drawWindow(43, 96, 25, 12, 3);
               Bitmap2 face = androidx.activity.d_2.k(currentPlayer.characterId, 302, imageBank);
               painter.drawImage(face, 116, 33);
               Bitmap2 portrait = androidx.activity.d_2.k(currentPlayer.characterId, 308, imageBank);
               Graphics.drawScaled(portrait, 216, 35, 1.4F, 1.4F);
               ImageBank.drawFrame(8, roundEvent + 36, 191, 62, 0);
               ImageBank.drawFrame(8, 46, 261, 62, 0);
               ImageBank.drawFrame(8, 21, 321, 62, 0);
               drawNumber(296, 61, currentPlayer.roundValue, 0, 0, 2);
               break;
            }
            case 210: {
               // The dialog cases share the buffer s and dialogLines. The line count passed to
               // show must match the lines filled, and dialogLines needs at least two entries.
               dialogLines[0] = androidx.activity.d_2.h(s, 0, 32, "\u5411\u9280\u884c\u501f\u6b3e10\u842c\u5143");
               MessageBox box = pDialog;
               String[] lines = dialogLines;
               int textColor = Graphics.rgb(255, 255, 255);
               box.show(lines, 1, textColor, Graphics.rgb(0, 0, 255));
               break;
            }
            case 220: {
               dialogLines[0] = androidx.activity.d_2.h(s, 0, 32, "\u8b8a\u8ce3\u8eab\u4e0a\u8cc7\u7522\u6c42\u73fe");
               MessageBox box = pDialog;
               String[] lines = dialogLines;
               int textColor = Graphics.rgb(255, 255, 255);
               box.show(lines, 1, textColor, Graphics.rgb(0, 0, 255));
               break;
            }
            case 230: {
               // Clears the shared buffer before reuse. characterNames is 1-based by characterId.
               dialogLines[0] = s.delete(0, 32).append(characterNames[currentPlayer.characterId - 1]).toString();
               dialogLines[1] = androidx.activity.d_2.h(s, 0, 32, "\u6b63\u5f0f\u5ba3\u544a\u7834\u7522");
               MessageBox box = pDialog;
               String[] lines = dialogLines;
               int textColor = Graphics.rgb(255, 255, 255);
               box.show(lines, 2, textColor, Graphics.rgb(0, 0, 255));
               break;
            }
            case 235: {
               dialogLines[0] = androidx.activity.d_2.h(s, 0, 32, "\u672c\u6708\u4efd\u5de5\u696d\u6536\u5165");
               dialogLines[1] = s.delete(0, 32).append("$ ").append(salary).toString();
               MessageBox box = pDialog;
               String[] lines = dialogLines;
               int textColor = Graphics.rgb(255, 255, 255);
               box.show(lines, 2, textColor, Graphics.rgb(0, 0, 255));
               break;
            }
            default:
               break;
         }
      }
      // The top layer is drawn last, so it covers the whole scene.
      drawTopLayer();
   }
}

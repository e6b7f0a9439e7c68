package app.game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import anim.Point;
import com.wagame.LoveMemoriesCN.LoveMemories;
import engine.Graphics;
import engine.KeyInput;
import gfx.Bitmap2;
import java.util.Random;
import world.GameTimer;

// One section of the GameView class: counting cells of a kind, drawing the map with its tiles,
// objects, sprites and markers, and drawing the per-player animations. It uses these members
// that are declared in other sections:
//   static void drawObject(Buffer buffer, int x, int y)
//   void drawScene()
public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

  // Static fields
  public static Assets imageBank
                                            = new Assets();
  public static Buffer cursorHelper;
  public static final int[] cardIds2;
  public static int frameCounter2 = 0;
  public static Graphics painter = new Graphics();
  public static MenuScreen menuScreen;
  public static Point animator2 = new Point(1, 0);

  public LoveMemories activity;
  public SurfaceHolder surfaceHolder;
  public ProgressDialog progressDialog;
  public int state;
  public SpriteState currentSprite;
  public String labelText;
  public String hintText;
  public int mode;

  public final void render() {
    Graphics.fillRect(0, 0, 480, 320, Graphics.rgb(45, 134, 208));
    Bitmap2 title = Assets.loadBitmap(150);
    // Subtraction binds tighter than the shift, so this is (480 - width) / 2, which centres the
    // title; e.g. width 300 gives x 90.
    painter.drawBitmap(title, 480 - title.width() >> 1, 0);

    if (GameTimer.ready) {
      int[] dxTable = GameTimer.dxTable;
      int[] dyTable = GameTimer.dyTable;
      byte[] spanLen = GameTimer.spanLen;
      byte[] spanStart = GameTimer.spanStart;
      byte[] tileData = GameTimer.tileData;
      byte[] spriteRefs = GameTimer.spriteRefs;
      byte[] iconRefs = GameTimer.iconRefs;
      byte[] messageRefs = GameTimer.messageRefs;
      byte[] labelRefs = GameTimer.labelRefs;
      byte[] effectRefs = GameTimer.effectRefs;
      byte[] flagRefs = GameTimer.flagRefs;
      int tileDataLength = tileData.length;
      int baseX = -GameTimer.offsetX0 - GameTimer.offsetX1;
      int baseY = GameTimer.offsetY0 - GameTimer.offsetY1;
      int row = GameTimer.firstRow;
      int rowStart = GameTimer.mapWidth * row;
      int rowIndex = 0;
      Bitmap2 objectImage = null;
      while (row < GameTimer.lastRow) {
        int offset = spanStart[rowIndex];
        int col = GameTimer.baseRow + offset;
        // The column and offset fall together, from baseRow + spanStart down to baseRow + spanLen
        // for this row.
        while (col >= GameTimer.baseRow + spanLen[rowIndex]) {
          if (col < GameTimer.mapWidth && col >= 0) {
            int cell = rowStart + col;
            int[] cellIndex = GameTimer.cellIndex;
            // Cells outside cellIndex are skipped, so partial rows at the map edge still draw
            // their in-range cells.
            if (cell < cellIndex.length && cell >= 0) {
              int start = cellIndex[cell];
              int pos = start + 1;
              int layerCount = tileData[start];
              int screenX = baseX + dxTable[GameTimer.dxBase + offset + rowIndex];
              int screenY = baseY + dyTable[GameTimer.dyBase - offset + rowIndex];
              int objectId = 0;
              int remaining = layerCount;
              int layer = 0;
              // Cell entry: layer count, then pairs of (run length, id); id 0 skips layers,
              // a negative id marks an object taken from the .obj pak
              while (remaining > 0) {
                int runLength = tileData[pos++];
                int tileId = tileData[pos++];
                if (tileId == 0) {
                  layer += runLength;
                  remaining -= runLength;
                } else {
                  while (runLength > 0) {
                    if (tileId < 0) {
                      // Adding 256 and masking gives the id byte as 0..255, so the byte -126
                      // becomes 130 and object id 2. A byte of -128 gives id 0, which draws no
                      // object.
                      int code = tileData[pos - 1] + 256 & 0xff;
                      byte objectPak = GameTimer.pakIndexA;
                      objectId = code - 128;
                      if (objectId <= 0) {
                        objectImage = null;
                      } else {
                        Bitmap2[] spriteCache = GameTimer.spriteCache;
                        objectImage = spriteCache[objectId];
                        if (objectImage == null) {
                          // The pak is read on the first cache miss and kept, so later misses in
                          // any frame reuse the loaded bytes.
                          if (GameTimer.pakData == null) {
                            String path = "pak/" + objectPak + ".obj";
                            GameTimer.pakData = KeyInput.loadFile(path);
                          }
                          // Entry: size, x offset, y offset, then the image bytes
                          int entry = KeyInput.toUnsigned(KeyInput.readWord(objectId << 1, GameTimer.pakData));
                          if (entry == 65535) {
                            spriteCache[objectId] = null;
                          } else {
                            // Stored offsets count from byte 512, just past the offset table.
                            entry += 512;
                            int size = KeyInput.toUnsigned(KeyInput.readWord(entry, GameTimer.pakData));
                            int offXPos = entry + 2;
                            GameTimer.spriteOffX[objectId] = KeyInput.readWord(offXPos, GameTimer.pakData);
                            int offYPos = offXPos + 2;
                            GameTimer.spriteOffY[objectId] = KeyInput.readWord(offYPos, GameTimer.pakData);
                            byte[] data = new byte[size];
                            System.arraycopy(GameTimer.pakData, offYPos + 2, data, 0, size);
                            spriteCache[objectId] = new Bitmap2(data, 0, size);
                          }
                          objectImage = spriteCache[objectId];
                        }
                      }
                      tileId = objectId;
                    } else {
                      byte tilePak = GameTimer.pakIndexB;
                      Bitmap2 tileImage;
                      if (tileId <= 0) {
                        tileImage = null;
                      } else {
                        Bitmap2[] tileCache = GameTimer.tileCache;
                        tileImage = tileCache[tileId];
                        if (tileImage == null) {
                          if (GameTimer.tilData == null) {
                            String path = "pak/" + tilePak + ".til";
                            GameTimer.tilData = KeyInput.loadFile(path);
                          }
                          // Entry: size, then the image bytes
                          int entry = KeyInput.toUnsigned(KeyInput.readWord(tileId << 1, GameTimer.tilData));
                          if (entry == 65535) {
                            tileCache[tileId] = null;
                          } else {
                            entry += 512;
                            int size = KeyInput.toUnsigned(KeyInput.readWord(entry, GameTimer.tilData));
                            byte[] data = new byte[size];
                            System.arraycopy(GameTimer.tilData, entry + 2, data, 0, size);
                            Bitmap2 loaded = tileCache[tileId] = new Bitmap2(data, 0, size);
                            // Half the width is cached so the tile can be centred on screenX
                            // below; e.g. width 64 stores 32.
                            GameTimer.spriteSizes[tileId] = (byte) (loaded.width() / 2);
                            GameTimer.spriteHeights[tileId] = (byte) tileCache[tileId].height();
                          }
                          tileImage = tileCache[tileId];
                        }
                      }
                      int drawX = screenX - GameTimer.spriteSizes[tileId];
                      // Each layer is raised by rowAdvance[layer], so stacked tiles sit on top of
                      // one another.
                      int drawY = screenY - GameTimer.rowAdvance[layer] - GameTimer.spriteHeights[tileId];
                      GameTimer.graphics.drawBitmap(tileImage, drawX, drawY);
                    }
                    runLength--;
                    layer++;
                    remaining--;
                  }
                }
              }
              int[] rowAdvance = GameTimer.rowAdvance;
              // This is the height of the whole stack. Messages, sprites, markers and labels are
              // placed above it.
              int height = rowAdvance[layerCount];
              if (cell < tileDataLength) {
                if (objectId > 0) {
                  int objectX = GameTimer.spriteOffX[objectId] + screenX;
                  // The object is drawn on the top layer, so its height is one layer below the
                  // stack top.
                  layerCount--;
                  int objectY = screenY - rowAdvance[layerCount] + GameTimer.spriteOffY[objectId];
                  GameTimer.graphics.drawBitmap(objectImage, objectX, objectY);
                }
                byte flag = flagRefs[cell];
                int messageRef = messageRefs[cell];
                if (messageRef > 0) {
                  // Reference arrays are 1-based; 0 means nothing is attached to the cell.
                  messageRef--;
                  int messageY = screenY + GameTimer.drawOffsetY - height - 32;
                  Message2 message = GameTimer.messages[messageRef];
                  message.x = screenX;
                  message.y = messageY;
                  drawObject(message.buffer, screenX, messageY);
                }
                int effectRef = effectRefs[cell];
                if (effectRef > 0) {
                  SpriteState[] slots = GameTimer.spriteSlots;
                  effectRef--;
                  SpriteState effect = slots[effectRef];
                  SpriteState.frameCountC = 242;
                  SpriteState.frameCountD = 210;
                  if (effect.endY == 1) {
                    drawObject(effect.buffer, 242, 210);
                  } else {
                    drawObject(effect.buffer, 242, 210);
                  }
                }
                int spriteRef = spriteRefs[cell];
                if (spriteRef > 0) {
                  SpriteState[] slots = GameTimer.spriteSlots;
                  spriteRef--;
                  SpriteState sprite = slots[spriteRef];
                  if (sprite != null) {
                    int spriteY = screenY + GameTimer.drawOffsetY - height - 32;
                    int attributes = sprite.startX;
                    if ((attributes & 0x10) == 0) {
                      // The sprite's screen position is left in frameCountC/D, and the effect
                      // calls below read it from there. When bit 0x10 is set, nothing is drawn and
                      // they keep their earlier values.
                      SpriteState.frameCountC = screenX;
                      SpriteState.frameCountD = spriteY;
                      if ((attributes & 0x200) == 0) {
                        // This records where the sprite was last drawn for its slot. Bit 0x200
                        // skips both the record and the drawing.
                        GameTimer.iconX[spriteRef] = screenX;
                        GameTimer.iconY[spriteRef] = spriteY;
                        if (sprite.endY == 1) {
                          drawObject(sprite.buffer, SpriteState.frameCountA + screenX, spriteY + SpriteState.frameCountB);
                        } else {
                          drawObject(sprite.buffer, screenX, spriteY);
                        }
                        if (sprite.xPos > 0) {
                          int effects = sprite.startY;
                          // Effects start only once frameCounter2 reaches 20. Only the first set
                          // bit counts, checked in the order 0x40, 0x100, 0x200, 0x1000.
                          if (effects != 0 && frameCounter2 >= 20) {
                            if ((effects & 0x40) != 0) {
                              Assets assets = GameTimer.assets;
                              int effectX = SpriteState.frameCountC + 4;
                              androidx.activity.d_2.l(SpriteState.frameCountD, -70, assets, 3, 5, effectX, 0);
                            } else if ((effects & 0x100) != 0) {
                              Assets assets = GameTimer.assets;
                              int effectX = SpriteState.frameCountC;
                              androidx.activity.d_2.l(SpriteState.frameCountD, -55, assets, 3, 6, effectX, 0);
                            } else if ((effects & 0x200) != 0) {
                              Assets assets = GameTimer.assets;
                              int effectX = SpriteState.frameCountC;
                              androidx.activity.d_2.l(SpriteState.frameCountD, -55, assets, 3, 7, effectX, 0);
                            } else if ((effects & 0x1000) != 0) {
                              Assets assets = GameTimer.assets;
                              int effectX = SpriteState.frameCountC + 4;
                              androidx.activity.d_2.l(SpriteState.frameCountD, -70, assets, 3, 9, effectX, 0);
                            }
                          }
                        }
                      }
                    }
                  }
                }
                if (iconRefs[cell] > 0) {
                  int markX = screenX - GameTimer.iconOffsetX;
                  int markY;
                  // On a cell with an object, the marker is raised further by iconExtraY.
                  if (objectId > 0) {
                    markY = screenY + GameTimer.iconBaseY - height + GameTimer.iconExtraY;
                  } else {
                    markY = screenY + GameTimer.iconBaseY - height;
                  }
                  markY -= 32;
                  Point.setBuffer(cursorHelper);
                  markX -= 2;
                  // Together with the 32 above, this puts the marker 2 px left of and 35 px above
                  // iconBaseY - height.
                  drawObject(cursorHelper, markX, markY - 3);
                }
                int labelRef = labelRefs[cell];
                if (labelRef > 0) {
                  labelRef--;
                  int labelY = screenY + GameTimer.drawOffsetY - height - 32;
                  Message2 label = GameTimer.messages[labelRef];
                  // The label's position is only stored here, 10 px right of and below the cell
                  // anchor; it is not drawn in this loop.
                  label.x = screenX + 10;
                  label.y = labelY + 10;
                }
              }
            }
          }
          col--;
          offset--;
        }
        row++;
        rowIndex++;
        rowStart += GameTimer.mapWidth;
      }
    }
    // The scene is drawn after the map so it covers it.
    drawScene();
    // kind works as a countdown that drops by one each render and stops at 0. A player at 1
    // reaches 0 here and is not drawn this frame.
    for (int i = 0; i < 3; i++) {
      SpriteState player = players[i];
      if (player.kind > 0) {
        player.kind--;
      }
    }
    for (int j = 0; j < 3; j++) {
      SpriteState player = players[j];
      if (player.kind > 0) {
        SpriteState.frameCountC = 308;
        SpriteState.frameCountD = 244;
        // areaSize 0, 1 and 2 choose animations 1, 2 and 3; any other value draws nothing.
        if (players[j].areaSize == 0) {
          Assets.drawAnim(3, 1, 248, 124, 0);
        } else if (players[j].areaSize == 1) {
          Assets.drawAnim(3, 2, 248, 124, 0);
        } else if (players[j].areaSize == 2) {
          Assets.drawAnim(3, 3, 248, 124, 0);
        }
      }
    }
  }

  // Fields
  public int speed = 1;
  public byte difficulty = 3;
  public byte stepY = 3;
  public byte[] bufferA = new byte[1];
  public int counter = 0;
  public boolean paused2 = false;
  public int lives = 0;
  public int score2 = 0;
  public int hitCount = 0;
  public int drawCount = 0;
  public int[] comboTable = new int[10];
  public AdManager gameState2;
  public boolean firstRun = true;
  public DialogBox messageBox = new DialogBox();
  public Random random = new Random();
  public StringBuffer textBuffer = new StringBuffer(32);
  public boolean finished = false;
  public boolean visible = true;
  public int selectedIndex = -1;
  public Buffer cursor = new Buffer();
  public Buffer[] cellsA = new Buffer[10];
  public int activeRoles = 0;
  public int gold = 0;
  public int bombs = 0;
  public int daysLeft = 365;
  public int coinCount = 0;
  public int colCount2 = 0;
  public int bonusA3 = 0;
  public int bonusC = 0;
  public int enemyCount = 0;
  public byte[] dayFlags = new byte[16];
  public Cell[] tiles = new Cell[91];
  public int[] frameTimes = new int[10];
  public int activeCount = 0;
  /**
   * render reads all three entries without a null check, so each must hold a SpriteState before
   * the first frame.
   */
  public SpriteState[] players = new SpriteState[3];
  public int cacheIndex = 0;
  public int activeIndex = 0;
  public Point[] actionSlots = new Point[3];
  public SpriteState bullet = new SpriteState();
  public int drawPhase = 0;
  public DataStream activeMenu = null;
  public byte[] mapData = null;
  public int[] cursorSlots = new int[3];
  public int currentLevel = 0;
  public int animateSpeed;
  public int bannerX = 0;
  public int chosenSlot = 0;
  public int bannerBase = 0;
  public int[] cursorX = new int[3];
  public int barValue = 0;
  public int animTick2 = 0;
  public int count = 0;
  public int chainLength = 0;
  public int lastIndex = 0;
  public int cooldown = 0;
  public int bonusA = 0;
  public int bonusB = 0;

  /**
   * Counts tiles 1 to 90 whose kind equals i and whose state is 3; tiles[0] is never checked.
   * Every slot from 1 to 90 must hold a Cell. The result is between 0 and 90.
   */
  public final int countActiveSprites(int i) {
    int k = 0;
    int j = 1;
    do {
      if (j >= 91) {
        break;
      }
      Cell g105 = tiles[j];
      if (g105.kind == i && g105.state == 3) {
        k++;
      }
      j++;
    } while (true);
    return k;
  }

}

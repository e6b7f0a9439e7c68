package app.game;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import anim.Animator;
import util.KeyInput;
import util.SoundPlayer;
import world.GameUtil;

import java.io.InputStream;

// Main game view: loads the map and unit data from the assets, resets the tile grid,
// and places the units and enemies on it.
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
    public static Context appContext;
    public static MenuScreen menuScreen;
    public static byte[] mapData2;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static ImageBank imageBank = new ImageBank();
    public static Animator animator2 = new Animator(1, 0);
    public static int backKeyCode = 8;
    public static RandomSource fallbackRandom;
    public static RandomSource cardRandom;
    public static final int[] cardIds2;
    public Unit currentUnit;
    public String titleText;
    public int cursorX;
    public int cursorY;
    public AdManager gameState;
    public ProgressDialog progressDialog;
    public int rowOffset;
    public int colOffset;
    public int speed = 1;
    public byte difficulty = 3;
    public byte stepY = 3;
    public byte[] bufferA = new byte[1];
    public byte[] bufferB = new byte[1];
    public int counter = 0;
    public boolean paused = false;
    public int score = 0;
    public int lives = 0;
    public int stepCount = 0;
    public int armor = 0;
    public float[] scale = {1.0F, 1.0F};
    public int score2 = 0;
    public int hitCount = 0;
    public int comboCount3 = 0;
    public int idleTimer = 0;
    public int offsetX2 = 0;
    public int bossCount = 0;
    public int[] keyHeld = new int[5];
    public int[] holdCounters = new int[5];
    public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
    public int drawCount = 0;
    public int[] comboTable = new int[10];
    public boolean firstRun = true;
    public AnimationState animator = new AnimationState();
    public boolean visible = true;
    public boolean busy = false;
    public boolean isReady = false;
    public int selectedIndex = -1;
    public Cursor[] cellsA = new Cursor[10];
    public Cursor[] cellsB = new Cursor[10];
    public int activeRoles = 0;
    public int gold = 0;
    public int bombs = 0;
    public int daysLeft = 365;
    public int coinCount = 0;
    public int stage = 0;
    public int bonusA2 = 0;
    public int colCount2 = 0;
    public int bonusA3 = 0;
    public int bonusC = 0;
    public int enemyCount = 0;
    public byte[] dayFlags = new byte[16];
    public Enemy[] tiles = new Enemy[91];
    public int[] frameTimes = new int[10];
    public int activeCount = 0;
    public Unit[] players = new Unit[3];
    public int cacheIndex = 0;
    public Animator[] actionSlots = new Animator[3];
    public int count = 0;
    public int chainLength = 0;
    public int bonusTicks3 = 0;
    public int cursorCol2 = 0;
    public int cursorRow2 = 0;
    public int lastIndex = 0;
    public int amount = 0;
    public int cooldown = 0;
    public int bonusA = 0;
    public final int[] roleTable = {6, 5, 7};
    public int bonusB = 0;
    public int pendingTimer = 0;
    public Unit pageSprite = null;
    /**
     * February is fixed at 28 days.
     */
    public final int[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public SurfaceHolder surfaceHolder;

    public final void loadMap() {
        imageBank.clear();
        int i;
        // All three player slots are cleared first. Slots the pool does not fill stay zeroed.
        for (i = 2; i >= 0; --i) {
            Unit player = this.players[i];
            player.xPos = 0;
            player.yPos = 0;
            player.startX = 0;
            player.endX = 0;
            player.startY = 0;
            player.hitPoints = 0;
            player.speedX = 0;
            player.speedY = 0;
            player.layer = 0;
            animator2.reset(player.buffer);
        }

        int mapId = DataTables.statRecords[0][1];
        // Maps load only when the id changes. Id 0 keeps whatever map is loaded.
        if (GameUtil.currentMap != mapId) {
            if (mapId != 0) {
                byte[] header = new byte[22];
                byte[] sizes = new byte[8];
                byte[] typeSizes = new byte[4];
                // The map is marked not ready while the old layers are dropped, and ready again
                // only once loading ends.
                GameUtil.mapReady = false;
                GameUtil.mapTypeBytes = null;
                GameUtil.layerA = null;
                GameUtil.layerB = null;
                GameUtil.layerC = null;
                GameUtil.layerD = null;
                GameUtil.layerE = null;
                GameUtil.layerF = null;
                GameUtil.layerG = null;
                GameUtil.mapTypeGrid = null;
                GameUtil.mapTypeIds = null;
                // This is set before loading, so the map counts as current whether or not the load
                // succeeds.
                GameUtil.currentMap = mapId;

                try {
                    for (i = 0; i < 128; ++i) {
                        GameUtil.tileBitmaps[i] = null;
                    }

                    for (i = 0; i < 128; ++i) {
                        GameUtil.spriteBitmaps[i] = null;
                        GameUtil.spriteFlags[i] = 0;
                        GameUtil.spriteFrames[i] = 0;
                    }

                    GameUtil.tileCache = null;
                    GameUtil.spriteCache = null;
                    // All old bitmaps and caches are released before the large buffers below are
                    // allocated.
                    System.gc();
                    Thread.sleep(50L);
                    InputStream stream = appContext.getAssets().open("map/" + mapId + ".map");
                    KeyInput.readFully(stream, header);
                    KeyInput.readValue(0, header);
                    // Header bytes are signed, so any value above 127 reads as negative.
                    GameUtil.tileWidthCode = header[2];
                    GameUtil.tileHeightCode = header[3];
                    GameUtil.mapWidth = header[4];
                    GameUtil.mapHeight = header[5];
                    GameUtil.scrollX = header[6];
                    GameUtil.scrollY = header[7];
                    GameUtil.zoomLevel = header[8];
                    // The view fields reuse header bytes 4..7, which already fill mapWidth,
                    // mapHeight, scrollX and scrollY. So viewWidth and viewHeight equal scrollX
                    // and scrollY.
                    GameUtil.viewX = header[4];
                    GameUtil.viewY = header[5];
                    GameUtil.viewWidth = header[6];
                    GameUtil.viewHeight = header[7];
                    KeyInput.readFully(stream, sizes);
                    // The 8-byte block holds two lengths: the decoded size at offset 0 and the
                    // packed size at offset 4.
                    int rawSize = KeyInput.readLength(0, sizes);
                    int packedSize = KeyInput.readLength(4, sizes);
                    byte[] packed = new byte[packedSize];
                    KeyInput.readFully(stream, packed);
                    byte[] unpacked = new byte[rawSize];
                    int unpackedSize = KeyInput.decode(packed, unpacked, packedSize);
                    System.gc();
                    GameUtil.mapCells = new int[GameUtil.mapWidth * GameUtil.mapHeight];

                    int row;
                    int col;
                    for (row = 0; row < GameUtil.mapHeight; ++row) {
                        for (col = 0; col < GameUtil.mapWidth; ++col) {
                            // Cells are 2-byte values in row-major order. On a 20-wide map, column
                            // 3 of row 2 starts at byte (2 * 20 + 3) * 2 = 86.
                            GameUtil.mapCells[col + row * GameUtil.mapWidth] = KeyInput.readValue((row * GameUtil.mapWidth + col) * 2, unpacked);
                        }
                    }

                    // What is left of the decoded bytes after the 2-byte cell words is the type
                    // table. For example, 1000 bytes decoded on a 20x20 map leaves 1000 - 800 =
                    // 200 bytes. The decode result is used here, not rawSize.
                    unpackedSize -= GameUtil.mapHeight * GameUtil.mapWidth * 2;
                    GameUtil.mapTypeBytes = new byte[unpackedSize];
                    System.arraycopy(unpacked, GameUtil.mapHeight * GameUtil.mapWidth * 2, GameUtil.mapTypeBytes, 0, unpackedSize);
                    System.gc();
                    GameUtil.paletteA = new byte[128];
                    GameUtil.paletteB = new byte[128];
                    GameUtil.layerA = new byte[rawSize];
                    GameUtil.layerB = new byte[rawSize];
                    GameUtil.layerC = new byte[rawSize];
                    GameUtil.layerD = new byte[rawSize];
                    GameUtil.layerE = new byte[rawSize];
                    // scratch layers, allocated but not used further
                    byte[] spareLayerA = new byte[rawSize];
                    GameUtil.layerF = new byte[rawSize];
                    GameUtil.layerG = new byte[rawSize];
                    byte[] spareLayerB = new byte[rawSize];
                    KeyInput.readFully(stream, typeSizes);
                    int typeCount = KeyInput.toUnsigned(KeyInput.readValue(0, typeSizes));
                    int packedTypeSize = KeyInput.toUnsigned(KeyInput.readValue(2, typeSizes));
                    packed = new byte[packedTypeSize];
                    KeyInput.readFully(stream, packed);
                    GameUtil.mapTypeIds = new byte[typeCount];
                    unpackedSize = KeyInput.decode(packed, GameUtil.mapTypeIds, packedTypeSize);
                    System.out.println("MapTypeSize:" + unpackedSize);
                    GameUtil.mapTypeGrid = new byte[typeCount];

                    for (row = 0; row < GameUtil.mapHeight; ++row) {
                        for (col = 0; col < GameUtil.mapWidth; ++col) {
                            // Each cell word indexes mapTypeBytes, so every value must lie in
                            // 0..length-1. mapTypeGrid is sized by typeCount, so typeCount must be
                            // at least mapWidth * mapHeight. Any out-of-range access throws and
                            // lands in the catch below.
                            GameUtil.mapTypeGrid[col + row * GameUtil.mapWidth] = GameUtil.mapTypeBytes[GameUtil.mapCells[col + row * GameUtil.mapWidth]];
                        }
                    }

                    for (row = 0; row < 1; ++row) {
                        for (col = 0; col < GameUtil.mapWidth; ++col) {
                        }
                    }

                    stream.close();
                    GameUtil.setScroll(GameUtil.scrollX, GameUtil.scrollY);
                    GameUtil.refreshView();
                    GameUtil.setCursor(0, 0);
                    GameUtil.mapReady = true;
                } catch (Exception e) {
                    // A failed read still marks the map ready. currentMap already holds the new
                    // id, so a later call with the same id does not try to load it again.
                    GameUtil.mapReady = true;
                }

                // The table is built only once, from the zoomLevel in force at the first load.
                // Later maps with another zoomLevel keep it. Zoom 16 gives 0, 16, ..., 304.
                if (GameUtil.rowOffsets == null) {
                    GameUtil.rowOffsets = new int[20];

                    for (i = 0; i < 20; ++i) {
                        GameUtil.rowOffsets[i] = GameUtil.zoomLevel * i;
                    }
                }
            }
        }

        // This runs on every call, whether or not the map was reloaded. It puts the scroll back at
        // header bytes 6 and 7 of the current map.
        GameUtil.setScroll(GameUtil.viewWidth, GameUtil.viewHeight);
        GameUtil.refreshView();
        int poolIndex = DataTables.statRecords[0][2];
        // Each pool entry is a 2-byte op followed by a 9-byte record.
        final int poolLen = 9;
        System.out.println("poolLen:" + poolLen);
        byte[] record = new byte[poolLen];
        if (poolIndex > 0) {
            this.activeCount = 0;
            // mapData2 begins with a table of 2-byte offsets indexed by poolIndex. A poolIndex of
            // 0 or less skips placing units and enemies.
            int offset = KeyInput.readValue(poolIndex * 2, mapData2);
            System.out.println("st:" + offset);
            androidx.activity.d_2.n(androidx.activity.d_2.i("MapsPool.length:"), mapData2.length, System.out);

            while (offset < mapData2.length) {
                short op = KeyInput.readValue(offset, mapData2);
                System.out.println("op:" + (int) op);
                offset += 2;
                System.out.println("off:" + offset);
                // 32767 (Short.MAX_VALUE) ends the list. Otherwise reading stops at the end of
                // mapData2.
                if (op == 32767) {
                    break;
                }

                System.arraycopy(mapData2, offset, record, 0, poolLen);
                // Only the first three records become players. Later records are still stepped
                // over by poolLen.
                if (this.activeCount < 3) {
                    Unit unit = this.players[this.activeCount];
                    animator2.reset(unit.buffer);
                    unit.xPos = (short) record[0];
                    androidx.activity.d_2.n(androidx.activity.d_2.i("RoleID:"), unit.xPos, System.out);
                    unit.yPos = (short) record[1];
                    androidx.activity.d_2.n(androidx.activity.d_2.i("CapID:"), unit.yPos, System.out);
                    // Addition binds tighter than &, so this is (b + 256) & 255, which gives
                    // 0..255. For example, byte -1 becomes 255. xPos, yPos and speedY keep their
                    // sign.
                    unit.hitPoints = (short) (record[2] + 256 & 255);
                    androidx.activity.d_2.n(androidx.activity.d_2.i("CapID:"), unit.yPos, System.out);
                    unit.speedX = (short) (record[4] + 256 & 255);
                    androidx.activity.d_2.n(androidx.activity.d_2.i("CapID:"), unit.yPos, System.out);
                    unit.speedY = record[6];
                    androidx.activity.d_2.n(androidx.activity.d_2.i("dir:"), unit.speedY, System.out);
                    unit.buffer.col = record[7];
                    androidx.activity.d_2.n(androidx.activity.d_2.i("ActID:"), unit.buffer.col, System.out);
                    unit.endX = record[8] + 256 & 255;
                    androidx.activity.d_2.n(androidx.activity.d_2.i("roleflag:"), unit.endX, System.out);
                    unit.startX = 0;
                    androidx.activity.d_2.n(androidx.activity.d_2.i("flag:"), unit.startX, System.out);
                    unit.typeId = 0;
                    androidx.activity.d_2.n(androidx.activity.d_2.i("StartPrizes:"), unit.typeId, System.out);
                    // A yPos above 0 indexes typeRecords. A yPos of 0 or less leaves the type
                    // stats unset.
                    if (unit.yPos > 0) {
                        unit.timer = DataTables.typeRecords[unit.yPos][1];
                        androidx.activity.d_2.n(androidx.activity.d_2.i("StartPrizes:"), unit.typeId, System.out);
                        unit.lifeSpan = DataTables.typeRecords[unit.yPos][2];
                        androidx.activity.d_2.n(androidx.activity.d_2.i("StartPrizes:"), unit.typeId, System.out);
                        unit.frameIndex = (short) DataTables.typeRecords[unit.yPos][3];
                        androidx.activity.d_2.n(androidx.activity.d_2.i("StartPrizes:"), unit.typeId, System.out);
                        unit.frameCount = (short) DataTables.typeRecords[unit.yPos][4];
                        androidx.activity.d_2.n(androidx.activity.d_2.i("StartPrizes:"), unit.typeId, System.out);
                        unit.startY = DataTables.typeRecords[unit.yPos][5];
                        androidx.activity.d_2.n(androidx.activity.d_2.i("StartPrizes:"), unit.typeId, System.out);
                        unit.depth = 1;
                        androidx.activity.d_2.n(androidx.activity.d_2.i("StartPrizes:"), unit.typeId, System.out);

                        for (i = 0; i < 2; ++i) {
                            unit.pathA[i] = 0;
                        }

                        unit.accumY = 0;
                        unit.variant = 0;
                        unit.score = 0;
                        // Type 1 gets no accumX from the table. Its offsetsY are filled from
                        // fallbackRandom below.
                        if (unit.yPos == 1) {
                            unit.accumX = 0;
                        } else {
                            unit.accumX = DataTables.typeRecords[unit.yPos][6];
                            androidx.activity.d_2.n(androidx.activity.d_2.i("MaxLove:"), unit.accumX, System.out);
                        }

                        unit.health = 0;
                        unit.cursor = 0;

                        for (i = 0; i < 200; ++i) {
                            unit.history[i] = 0;
                        }

                        // frameIndex cards are drawn. cardRandom.next() must stay within cardIds2,
                        // and the byte cast keeps only the low 8 bits.
                        for (i = 0; i < unit.frameIndex; ++i) {
                            unit.offsetsX[i] = (short) (byte) cardIds2[cardRandom.next()];
                            System.out.println(i + ",Card:" + (int) unit.offsetsX[i]);
                        }
                    }

                    Cursor action = unit.buffer;
                    action.col = unit.xPos + 10;
                    // The signed direction from record[6] is added to the row, not assigned.
                    action.row += unit.speedY;
                    animator2.apply(action);
                    if (unit.yPos == 1) {
                        for (i = 0; i < unit.frameCount; ++i) {
                            unit.offsetsY[i] = (short) (byte) fallbackRandom.next();
                        }
                    }

                    // Each placed unit takes the next action slot, and there are three slots.
                    this.actionSlots[this.cacheIndex].unit = unit;
                    ++this.cacheIndex;
                    ++this.activeCount;
                }

                System.out.println("1-off:" + offset + ",poolLen:" + poolLen);
                offset += poolLen;
                System.out.println("2-off:" + offset + ",poolLen:" + poolLen);
            }

            this.resetCells();

            for (i = 0; i < 16; ++i) {
                this.dayFlags[i] = 0;
            }

            this.enemyCount = 0;

            // Index 0 is skipped. tiles has 91 entries, so moveRecords may have at most 91 rows.
            for (int index = 1; index < DataTables.moveRecords.length; ++index) {
                this.tiles[index].typeId = DataTables.moveRecords[index][0];
                this.tiles[index].x = DataTables.moveRecords[index][1];
                this.tiles[index].y = DataTables.moveRecords[index][2];
                this.tiles[index].width = DataTables.moveRecords[index][3];
                this.tiles[index].height = DataTables.moveRecords[index][4];
                this.tiles[index].hp = 0;
                this.tiles[index].speed = 0;
                this.tiles[index].dir = 0;
                this.tiles[index].timer = 0;
                this.tiles[index].state = 0;
                this.setCell(this.tiles[index].typeId, 0, 0, this.players[0]);
                // A second cell is set only when group 1 has a nonzero offset.
                if (DataTables.groupOffsets[1] != 0) {
                    this.setCell(this.tiles[index].typeId, 1, 0, this.players[0]);
                }

                ++this.enemyCount;
            }

        }
    }

    /**
     * The back key arms an 80-tick timer. Any other key stores the route, plays sound 2 and clears
     * the timer.
     */
    public final void onTap(int key, Unit route) {
        if (key == backKeyCode) {
            this.pendingTimer = 80;
        } else {
            this.pageSprite = route;
            soundPlayer.play(2, true, false);
            this.pendingTimer = 0;
        }

    }

}

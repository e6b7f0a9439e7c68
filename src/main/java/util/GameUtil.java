package util;

import app.game.Assets;
import app.game.Buffer;
import app.game.Button;
import app.game.SpriteState;
import engine.Graphics;
import engine.InputState;
import image.Bitmap2;

import java.util.Arrays;

/**
 * The frame clock, the one shared wait timer, a small sort, and the isometric board: the map
 * data that MainGame.loadMap fills, the per-cell layers, the projection tables that
 * MainGame.render walks, scrolling, and the board drawn as a backdrop. Everything is static;
 * the instances MainGame keeps are only handles.
 *
 * Board geometry. A cell (col, row) is a 64 x 32 diamond; col grows up and to the right on the
 * screen, row down and to the right. Its anchor (screenX, screenY) is the centre x and the
 * bottom corner of the diamond. A tile image is centred on screenX with its bottom edge on
 * screenY, raised 16 px for every layer below it, so a tile is best a block of 64 x 48 (a 32 px
 * top face over 16 px sides). Tile images are at most 127 px high, since their sizes are cached
 * in bytes. Units stand on the centre of the top face of the stack.
 *
 * Map units. scrollTo and the callers that walk the board count tileWidth units per column and
 * tileHeight units per row, so tileWidth * tx is the left edge of column tx. A raise of one
 * level is levelOffsetX units right and levelOffsetY units up, which is 16 px up on the screen.
 *
 * What loadMap puts here from map/<id>.map (the decode of packed blocks stores them raw; header
 * bytes 0, 1 and 9..21 are not used):
 *   header [2] tileWidth, [3] tileHeight: map units per column and per row, 1..127, e.g. 32
 *     and 32;
 *   header [4] mapWidth, [5] mapHeight: cells; loadMap's rowOffsets has mapHeight rows;
 *   header [6], [7]: the map point the view starts on, in map units (signed bytes);
 *   header [8]: the row stride of rowOffsets, which must equal mapWidth;
 *   cellIndex: per cell, row-major, the offset of its entry in tileData (the first
 *     mapWidth * mapHeight 2-byte words of the block, in InputState's byte order, read signed,
 *     so below 32768); cells may share one entry, but render draws the units and markers of
 *     a cell only when its cell number is below the length of tileData;
 *   tileData: the rest of the block, one entry per stack: the layer count, then runs of
 *     (run length >= 1, id) whose lengths add up to the layer count. id > 0 is a tile of
 *     pak/<tilPakIndex>.til (1..127), id 0 leaves layers empty, and a negative id is an object
 *     byte, 128 + object id, of pak/<objPakIndex>.obj, normally alone on the top layer;
 *   heightMap: per cell, the layer count of its entry;
 *   mapTypeIds: typeCount (>= mapWidth * mapHeight) tile types, per cell row-major, read by
 *     tileTypeAt; 0 is no way through.
 * Nothing sets objPakIndex and tilPakIndex, so the paks are pak/0.obj and pak/0.til.
 *
 * The per-cell layers that loadMap allocates are, from refreshView on: layerA the unit on the
 * cell (occupantRefs), layerB the effect on it (effectPoolRefs), layerC labelRefs, layerD
 * walkerRefs, which also serves as overlayLayer (the walker, drawn at the screen centre over the
 * cell it walks to), layerE the cursor marker (iconRefs), layerF groundLayer, and layerG
 * flagRefs. Reference layers are 1-based; 0 means nothing is there.
 */
final public class GameUtil {
	/** Half the width and half the height of a cell's diamond, in pixels. */
	private static final int	HALF_W			= 32;
	private static final int	HALF_H			= 16;
	/** How far each layer of a stack is raised, in pixels. */
	private static final int	LAYER_H			= 16;
	/** The projection tables cover every byte span and 33 rows around this base. */
	private static final int	TABLE_BASE		= 128;
	private static final int	TABLE_SIZE		= 320;

	// Frame clock: GameLoopThread writes currentTime first thing in every pass and counts ticks.
	public static long			currentTime;
	public static long			lastTickTime;
	public static long			tickInterval;
	/**
	 * Rises at most once per pass; read for blinking, e.g. (tickCount & 3) >> 1 gives 0, 0, 1, 1.
	 */
	public static int			tickCount;

	// The one wait timer that every state machine shares.
	public static boolean		running;
	public static long			startTime;
	public static long			elapsed;
	/**
	 * Cleared by reset with the other clock fields; nothing pauses the timer.
	 */
	public static long			pausedTime;
	private static long			duration;

	/**
	 * Below zero until the SIM country has been read once.
	 */
	public static int			regionCode		= -1;
	/**
	 * An option value kept for the session: the options screen stores it, resetAudioState reads
	 * it back.
	 */
	public static int			settingValue;

	// Set once by initGame.
	public static InputState	input;
	public static Assets		assets;
	public static Graphics		graphics;
	/** The three player units; occupantRefs and walkerRefs index it from 1. */
	public static SpriteState[]	players;
	/** The effect pool; effectPoolRefs and labelRefs index it from 1. */
	public static Button[]		buttons;
	public static Buffer[]		buffers			= new Buffer[10];
	/**
	 * Per visible row, the column range that render walks, from baseCol + spanStart down to
	 * baseCol + spanEnd. Both start at 0, and initGame widens them by 20 on each side.
	 */
	public static byte[]		spanStart		= new byte[33];
	public static byte[]		spanEnd			= new byte[33];

	// Map data, filled by MainGame.loadMap (see the class comment).
	public static boolean		mapReady;
	public static int			currentMap;
	public static int			mapWidth;
	public static int			mapHeight;
	public static int[]			rowOffsets;
	public static byte[]		heightMap;
	public static int[]			cellIndex;
	public static byte[]		tileData;
	public static byte[]		mapTypeIds;
	public static byte[]		layerA;
	public static byte[]		layerB;
	public static byte[]		layerC;
	public static byte[]		layerD;
	public static byte[]		layerE;
	public static byte[]		layerF;
	public static byte[]		layerG;
	public static byte[]		occupantRefs;
	public static byte[]		iconRefs;
	public static byte[]		effectPoolRefs;
	public static byte[]		labelRefs;
	public static byte[]		walkerRefs;
	public static byte[]		flagRefs;
	public static byte[]		groundLayer;
	public static byte[]		overlayLayer;
	public static byte[]		paletteA;
	public static byte[]		paletteB;
	public static int			tileWidth;
	public static int			tileHeight;
	/**
	 * The map point the view is centred on, in map units. loadMap starts it at header bytes 6
	 * and 7 and keeps a copy of them in startScrollX and startScrollY.
	 */
	public static int			scrollX;
	public static int			scrollY;
	public static int			viewX;
	public static int			viewY;
	public static int			startScrollX;
	public static int			startScrollY;
	public static int			rowStride;

	// Tile and object images, decoded from the paks on first use by render and drawBackground.
	public static Bitmap2[]		tileCache		= new Bitmap2[128];
	public static Bitmap2[]		objectCache		= new Bitmap2[128];
	/** The whole .til and .obj pak files, read on the first cache miss and kept until the map changes. */
	public static byte[]		tilData;
	public static byte[]		objData;
	public static byte			objPakIndex;
	public static byte			tilPakIndex;
	public static short[]		objectOffX		= new short[128];
	public static short[]		objectOffY		= new short[128];
	/** Half the width and the height of each tile image. */
	public static byte[]		tileHalfWidths		= new byte[128];
	public static byte[]		tileHeights	= new byte[128];
	public static byte[]		spriteFlags		= new byte[128];
	public static byte[]		spriteFrames	= new byte[128];

	// View and projection, built by prepare and moved by scrollTo and refreshView.
	public static int[]			dxTable;
	public static int[]			dyTable;
	public static int			dxBase;
	public static int			dyBase;
	public static int			offsetX0;
	public static int			offsetX1;
	public static int			offsetY0;
	public static int			offsetY1;
	public static int			firstRow;
	public static int			lastRow;
	public static int			baseCol;
	/** layerRise[n] is how far layer n is raised, and so the height of a stack of n layers. */
	public static int[]			layerRise;
	public static int			drawOffsetY;
	public static int			iconOffsetX;
	public static int			iconBaseY;
	public static int			iconExtraY;
	/** Where render last drew each player, per slot. */
	public static int[]			playerScreenX			= new int[3];
	public static int[]			playerScreenY			= new int[3];
	public static int			levelOffsetX;
	public static int			levelOffsetY;
	/** The map's size in map units. */
	public static int			limitX;
	public static int			limitY;
	/** The map units of one step from a cell to the next. */
	public static int			stepLength;

	/** The cell at the centre of the view. */
	private static int			focusCol;
	private static int			focusRow;
	/** The cell that holds the cursor marker. */
	private static int			markerX			= -1;
	private static int			markerY			= -1;
	/**
	 * Cells whose stack was changed get an entry of their own at the end of tileData, so cells
	 * sharing the loaded entry keep it; ownedSize holds that entry's size. ownedData is the
	 * tileData it belongs to, so a new map starts with none.
	 */
	private static int[]		ownedSize;
	private static byte[]		ownedData;


	/**
	 * Starts the shared wait of ms milliseconds, counted on the pass clock currentTime. A new
	 * start replaces a wait that is still running.
	 */
	public static void start(int ms) {
		running = true;
		startTime = currentTime;
		elapsed = 0;
		duration = ms;
	}


	/**
	 * True until ms milliseconds of pass time have gone by since start, so a wait started in a
	 * pass is still running in that pass.
	 */
	public static boolean isRunning() {
		if (running) {
			elapsed = currentTime - startTime;
			if (elapsed >= duration) {
				running = false;
			}
		}
		return running;
	}


	/**
	 * Stops the wait and restarts the clock counters, as at the start of a run.
	 */
	public static void reset() {
		running = false;
		startTime = 0L;
		elapsed = 0L;
		tickInterval = 1L;
		lastTickTime = 0L;
		pausedTime = 0L;
		tickCount = 0;
	}


	/**
	 * Sorts keys[lo..hi] (both ends included) into ascending order and moves values[lo..hi]
	 * along with them. Equal keys keep their order.
	 */
	public static void sort(int lo, int hi, int[] keys, int[] values) {
		for (int i = lo + 1; i <= hi; i++) {
			int key = keys[i];
			int value = values[i];
			int j = i - 1;
			while (j >= lo && keys[j] > key) {
				keys[j + 1] = keys[j];
				values[j + 1] = values[j];
				j--;
			}
			keys[j + 1] = key;
			values[j + 1] = value;
		}
	}


	/**
	 * Builds the projection tables: dxTable and dyTable step half a cell per entry from
	 * dxBase and dyBase, and layerRise raises each layer by 16 px. Then it places the view.
	 */
	public static void prepare() {
		dxBase = TABLE_BASE;
		dyBase = TABLE_BASE;
		dxTable = new int[TABLE_SIZE];
		dyTable = new int[TABLE_SIZE];
		for (int i = 0; i < TABLE_SIZE; i++) {
			dxTable[i] = (i - dxBase) * HALF_W;
			dyTable[i] = (i - dyBase) * HALF_H;
		}
		layerRise = new int[128];
		for (int i = 0; i < 128; i++) {
			layerRise[i] = i * LAYER_H;
		}
		// Render places units 32 px above the stack top plus drawOffsetY, so half a cell down
		// puts them on the centre of the top face. The marker sits 35 px above that, and higher
		// again over an object.
		drawOffsetY = HALF_H;
		iconOffsetX = 0;
		iconBaseY = HALF_H;
		iconExtraY = -2 * LAYER_H;
		updateWindow();
	}


	/**
	 * Centres the view on the map point (x, y), in map units. A whole multiple of tileWidth and
	 * tileHeight centres that cell.
	 */
	public static void scrollTo(int x, int y) {
		scrollX = x;
		scrollY = y;
		updateWindow();
	}


	/**
	 * Takes up a newly loaded map: points the named layers at the ones loadMap allocated,
	 * works out the map's sizes in map units, and places the view again.
	 */
	public static void refreshView() {
		occupantRefs = layerA;
		effectPoolRefs = layerB;
		labelRefs = layerC;
		walkerRefs = layerD;
		iconRefs = layerE;
		groundLayer = layerF;
		overlayLayer = layerD;
		flagRefs = layerG;
		int unitW = unitWidth();
		int unitH = unitHeight();
		// One level is LAYER_H px up the screen, which is the same fraction of a column to the
		// right and of a row up: half of each with 16 px layers on 32 px half-cells.
		levelOffsetX = unitW * LAYER_H / (2 * HALF_H);
		levelOffsetY = unitH * LAYER_H / (2 * HALF_H);
		limitX = mapWidth * unitW;
		limitY = mapHeight * unitH;
		stepLength = unitW;
		updateWindow();
	}


	/**
	 * Moves the cursor marker to the cell (tx, ty); off the map it is only removed.
	 */
	public static void setCursor(int tx, int ty) {
		int cell = cellOf(markerX, markerY);
		if (cell >= 0 && iconRefs != null) {
			iconRefs[cell] = 0;
		}
		markerX = tx;
		markerY = ty;
		cell = cellOf(tx, ty);
		if (cell >= 0 && iconRefs != null) {
			iconRefs[cell] = 1;
		}
	}


	/**
	 * The tile type of a cell, 0 off the map.
	 */
	public static int tileTypeAt(int tx, int ty) {
		int cell = cellOf(tx, ty);
		if (cell < 0 || mapTypeIds == null || cell >= mapTypeIds.length) {
			return 0;
		}
		return mapTypeIds[cell];
	}


	/**
	 * Puts player playerId (1..3, 0 for none) on a cell; the last call for a cell wins.
	 */
	public static void setOccupantAt(int tx, int ty, int playerId) {
		int cell = cellOf(tx, ty);
		if (cell >= 0 && occupantRefs != null) {
			occupantRefs[cell] = (byte) playerId;
		}
	}


	/**
	 * Attaches effect effectRef (1-based into buttons, 0 for none) to a cell.
	 */
	public static void markTile(int tx, int ty, int effectRef) {
		int cell = cellOf(tx, ty);
		if (cell >= 0 && effectPoolRefs != null) {
			effectPoolRefs[cell] = (byte) effectRef;
		}
	}


	/**
	 * Sets the floor tile of a cell: the topmost tile of its stack takes tileId. A stack with no
	 * tile gets one as a new bottom layer.
	 */
	public static void setLayer(int tx, int ty, int tileId) {
		int cell = cellOf(tx, ty);
		if (cell < 0) {
			return;
		}
		byte[] ids = readStack(cell);
		int top = ids.length - 1;
		while (top >= 0 && ids[top] <= 0) {
			top--;
		}
		if (top >= 0) {
			if (ids[top] == (byte) tileId) {
				return;
			}
			ids[top] = (byte) tileId;
		} else {
			if (ids.length >= 127) {
				return;
			}
			byte[] raised = new byte[ids.length + 1];
			raised[0] = (byte) tileId;
			System.arraycopy(ids, 0, raised, 1, ids.length);
			ids = raised;
		}
		writeStack(cell, ids);
	}


	/**
	 * Sets the object of a cell: code is 128 + the object id of the .obj pak, 0 removes it. A
	 * cell without an object gets it as a new top layer. The walk also passes the occupant read
	 * by occupantAt (a player id, below 128), which names no object and changes nothing.
	 */
	public static void setObjectAt(int tx, int ty, int code) {
		int cell = cellOf(tx, ty);
		if (cell < 0 || code > 0 && code < 128) {
			return;
		}
		byte[] ids = readStack(cell);
		int at = objectLayer(ids);
		if (code == 0) {
			if (at < 0) {
				return;
			}
			if (at == ids.length - 1) {
				ids = Arrays.copyOf(ids, at);
			} else {
				ids[at] = 0;
			}
		} else if (at >= 0) {
			if (ids[at] == (byte) code) {
				return;
			}
			ids[at] = (byte) code;
		} else {
			if (ids.length >= 127) {
				return;
			}
			ids = Arrays.copyOf(ids, ids.length + 1);
			ids[ids.length - 1] = (byte) code;
		}
		writeStack(cell, ids);
	}


	/**
	 * The player standing on a cell (its occupantRefs entry, 1..3), 0 when none or off the map. The
	 * walk carries it to the next cell, and a push goes on while the cell entered holds one.
	 */
	public static int occupantAt(int tx, int ty) {
		int cell = cellOf(tx, ty);
		return cell < 0 || occupantRefs == null ? 0 : occupantRefs[cell];
	}


	/**
	 * Draws the backdrop of the board screens: the sky, the title image and, once a map is ready,
	 * the board's tiles and objects as they stand. Units, effects and markers are left to the
	 * screen drawn over it.
	 */
	public static void drawBackground(Graphics g, Assets a) {
		g.fillRect(0, 0, 480, 320, g.rgb(45, 134, 208));
		Bitmap2 title = a.getImage(150);
		if (title != null) {
			g.drawImage(title, 480 - title.getWidth() >> 1, 0);
		}
		if (!mapReady || tileData == null || cellIndex == null || dxTable == null) {
			return;
		}
		// The same walk as render: rows downward, and in each row the columns from the right.
		int baseX = -offsetX0 - offsetX1;
		int baseY = offsetY0 - offsetY1;
		int rowIndex = 0;
		for (int row = firstRow; row < lastRow; row++, rowIndex++) {
			for (int offset = spanStart[rowIndex]; offset >= spanEnd[rowIndex]; offset--) {
				int col = baseCol + offset;
				int cell = mapWidth * row + col;
				if (col < 0 || col >= mapWidth || cell < 0 || cell >= cellIndex.length) {
					continue;
				}
				int screenX = baseX + dxTable[dxBase + offset + rowIndex];
				int screenY = baseY + dyTable[dyBase - offset + rowIndex];
				drawStack(g, cellIndex[cell], screenX, screenY);
			}
		}
	}


	/**
	 * Draws one cell entry of tileData: its tiles bottom up, then its object on the top layer.
	 */
	private static void drawStack(Graphics g, int start, int screenX, int screenY) {
		byte[] data = tileData;
		int layerCount = data[start];
		int pos = start + 1;
		int remaining = layerCount;
		int layer = 0;
		int objectId = 0;
		while (remaining > 0) {
			int runLength = data[pos++];
			int id = data[pos++];
			if (id == 0) {
				layer += runLength;
				remaining -= runLength;
			} else {
				for (; runLength > 0; runLength--, layer++, remaining--) {
					if (id < 0) {
						objectId = (id & 0xff) - 128;
					} else {
						Bitmap2 tile = tileImage(id);
						g.drawImage(tile, screenX - tileHalfWidths[id], screenY - layerRise[layer] - tileHeights[id]);
					}
				}
			}
		}
		if (objectId > 0) {
			Bitmap2 object = objectImage(objectId);
			if (object != null) {
				g.drawImage(object, screenX + objectOffX[objectId], screenY - layerRise[layerCount - 1] + objectOffY[objectId]);
			}
		}
	}


	/**
	 * A tile image of the .til pak, decoded once: the pak holds 256 2-byte offsets (65535 for
	 * none), counted from byte 512, each to a 2-byte size and the image bytes.
	 */
	private static Bitmap2 tileImage(int id) {
		Bitmap2 image = tileCache[id];
		if (image == null) {
			if (tilData == null) {
				tilData = InputState.readResource("pak/" + tilPakIndex + ".til");
			}
			int entry = InputState.toUnsigned(InputState.readShort(id << 1, tilData));
			if (entry != 65535) {
				entry += 512;
				int size = InputState.toUnsigned(InputState.readShort(entry, tilData));
				image = tileCache[id] = new Bitmap2(tilData, entry + 2, size);
				tileHalfWidths[id] = (byte) (image.getWidth() / 2);
				tileHeights[id] = (byte) image.getHeight();
			}
		}
		return image;
	}


	/**
	 * An object image of the .obj pak, decoded once; its entries hold the size, then the x and
	 * y offset to draw it at, then the image bytes.
	 */
	private static Bitmap2 objectImage(int id) {
		Bitmap2 image = objectCache[id];
		if (image == null) {
			if (objData == null) {
				objData = InputState.readResource("pak/" + objPakIndex + ".obj");
			}
			int entry = InputState.toUnsigned(InputState.readShort(id << 1, objData));
			if (entry != 65535) {
				entry += 512;
				int size = InputState.toUnsigned(InputState.readShort(entry, objData));
				objectOffX[id] = InputState.readShort(entry + 2, objData);
				objectOffY[id] = InputState.readShort(entry + 4, objData);
				image = objectCache[id] = new Bitmap2(objData, entry + 6, size);
			}
		}
		return image;
	}


	/**
	 * Places the walked window of rows and columns around the cell under the view's centre,
	 * so that render draws cell (col, row) at screen x (col + row + 1) * 32 - camera x and
	 * y (row - col + 1) * 16 - camera y.
	 */
	private static void updateWindow() {
		int unitW = unitWidth();
		int unitH = unitHeight();
		// The centre of the view on the unscrolled board; a whole cell point is its diamond centre.
		int centreX = scrollX * HALF_W / unitW + scrollY * HALF_W / unitH + HALF_W;
		int centreY = scrollY * HALF_H / unitH - scrollX * HALF_H / unitW;
		focusCol = Math.floorDiv(2 * scrollX + unitW, 2 * unitW);
		focusRow = Math.floorDiv(2 * scrollY + unitH, 2 * unitH);
		// 33 rows, 16 above and below the centre, cover the 480 x 320 view with the spans of
		// 20 columns on either side.
		firstRow = focusRow - 16;
		lastRow = firstRow + spanStart.length;
		baseCol = focusCol;
		// The view point lands at (242, 226), which puts a unit standing on a one-layer cell there
		// at (242, 210): render draws the walker at that fixed point while the camera follows it.
		offsetX0 = centreX - 242;
		offsetX1 = -(baseCol + firstRow + 1) * HALF_W;
		offsetY0 = (firstRow - baseCol + 1) * HALF_H;
		offsetY1 = centreY - 226;
	}


	private static int unitWidth() {
		return tileWidth > 0 ? tileWidth : 2 * HALF_W;
	}


	private static int unitHeight() {
		return tileHeight > 0 ? tileHeight : 2 * HALF_H;
	}


	/**
	 * The index of cell (tx, ty) in the per-cell arrays, or -1 off the map.
	 */
	private static int cellOf(int tx, int ty) {
		if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight || cellIndex == null) {
			return -1;
		}
		int cell = ty * mapWidth + tx;
		return cell < cellIndex.length ? cell : -1;
	}


	/**
	 * The layer ids of a cell's stack, bottom first: 0 empty, above 0 a tile, below 0 an object.
	 */
	private static byte[] readStack(int cell) {
		int start = cellIndex[cell];
		int count = tileData[start];
		byte[] ids = new byte[count > 0 ? count : 0];
		int pos = start + 1;
		int layer = 0;
		while (layer < ids.length) {
			int runLength = tileData[pos++];
			byte id = tileData[pos++];
			if (runLength <= 0) {
				break;
			}
			for (; runLength > 0 && layer < ids.length; runLength--) {
				ids[layer++] = id;
			}
		}
		return ids;
	}


	/**
	 * The highest layer holding an object, or -1.
	 */
	private static int objectLayer(byte[] ids) {
		int at = ids.length - 1;
		while (at >= 0 && ids[at] >= 0) {
			at--;
		}
		return at;
	}


	/**
	 * Stores a cell's new stack in an entry of its own and updates its height.
	 */
	private static void writeStack(int cell, byte[] ids) {
		int runs = 0;
		for (int i = 0; i < ids.length; i++) {
			if (i == 0 || ids[i] != ids[i - 1]) {
				runs++;
			}
		}
		int size = 1 + 2 * runs;
		if (ownedData != tileData || ownedSize == null || ownedSize.length != cellIndex.length) {
			ownedSize = new int[cellIndex.length];
			ownedData = tileData;
		}
		int start;
		if (ownedSize[cell] >= size) {
			start = cellIndex[cell];
		} else {
			// Room for two more runs, so the next few changes fit in place.
			int capacity = size + 4;
			start = tileData.length;
			tileData = Arrays.copyOf(tileData, start + capacity);
			ownedData = tileData;
			ownedSize[cell] = capacity;
			cellIndex[cell] = start;
		}
		int pos = start;
		tileData[pos++] = (byte) ids.length;
		for (int i = 0; i < ids.length; ) {
			int runLength = 1;
			while (i + runLength < ids.length && ids[i + runLength] == ids[i]) {
				runLength++;
			}
			tileData[pos++] = (byte) runLength;
			tileData[pos++] = ids[i];
			i += runLength;
		}
		if (heightMap != null && cell < heightMap.length) {
			heightMap[cell] = (byte) ids.length;
		}
	}
}

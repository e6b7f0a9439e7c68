package game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import world.GameTimer;
import engine.Graphics;
import engine.InputState;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {

    public static int offsetX;
    public static int offsetY;
    public static InputState keyInput = new InputState();
    public static Graphics   painter  = new Graphics();
    public static Assets  imageBank   = new Assets();
    public static int backKeyCode = 8;

    public SpriteState bullet = new SpriteState();
    public AdManager gameState2;
    public Cell[] tiles = new Cell[91];
    public ProgressDialog progressDialog;
    public SpriteState activeBlock = null;
    public SpriteState activePiece = null;
    public SpriteState activeField;
    public SpriteState[] players = new SpriteState[3];

    public int currentLevel = 0;
    public int chosenSlot = 0;
    public int state = 0;
    public boolean isBusy = false;
    public int bossCount = 0;
    public int score2 = 0;
    public int animTick2 = 0;
    public int animTick3 = 0;
    public int angleIndex = 0;
    public int drawCount = 0;

    public int posX;
    public int posY;
    public int screenX;
    public int screenY;
    public int[] keyHeld = new int[5];
    public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
    public int cursorRow;
    public int cursorCol;
    public boolean hasPending = false;

    public byte difficulty = 3;
    public byte stepY = 3;

    /**
     * Indexes outside tiles are ignored. A negative level counts as 0, and level 0 or a null
     * sprite empties the cell.
     */
    public final void setCell(int index,int level,int kind, SpriteState sprite) {
        if (index >= tiles.length || index < 0) {
            return;
        }
        if (level < 0) {
            level = 0;
        }
        Cell cell = tiles[index];
        // An emptied cell returns to layer 20 and frame 0. That is the same layer a filled cell
        // gets when its spriteX is 0.
        if (level == 0 || sprite == null) {
            cell.spriteX = 0;
            cell.level = 0;
            cell.flag = 0;
            cell.kind = 0;
            GameTimer.setLayer(cell.cellX, cell.cellY, 20);
            GameTimer.setFrame(cell.cellX, cell.cellY, 0);
            return;
        }
        // A filled cell therefore holds level 1 to 4.
        if (level >= 4) {
            level = 4;
        }
        short spriteX = (short) (cell.spriteX = sprite.xPos);
        cell.level = (byte)level;
        // Level 1 always stores kind 0, whatever kind was passed.
        if (level <= 1) {
            cell.kind = 0x0;
        }
        else{
            cell.kind = kind;
        }
        GameTimer.setLayer(cell.cellX, cell.cellY, spriteX + 20);
        // For levels 2 to 4, kind 1 uses frames 129-131, kind 2 uses 132-134 and kind 3 uses
        // 135-137, so kind 3 at level 4 shows 137. Any other kind keeps the current frame.
        if (level > 1) {
            // Each kind has its own run of frames, offset by the level
            switch (kind) {
                case 1:
                    GameTimer.setFrame(cell.cellX, cell.cellY, level + 127);
                    break;
                case 2:
                    GameTimer.setFrame(cell.cellX, cell.cellY, level + 130);
                    break;
                case 3:
                    GameTimer.setFrame(cell.cellX, cell.cellY, level + 133);
                    break;
            }
        }
        else {
            GameTimer.setLayer(cell.cellX, cell.cellY, cell.spriteX + 20);
            GameTimer.setFrame(cell.cellX, cell.cellY, 0);
        }
    }

    public final void onKeyEvent(int keyCode,SpriteState unit) {
        // Back only sets angleIndex. activeBlock and hasPending keep their values.
        if (keyCode == backKeyCode) {
            angleIndex = 100;
        } else {
            activeBlock = unit;
            hasPending = true;
            angleIndex = 0;
        }
    }

    public final void initTables() {
        int[] codes = {5, 3, 0, 11, 7, 1, 9, 0, 0};
        keyInput.setKeyCodes(codes);
        int[] slotsA = new int[10];
        int[] slotsB = new int[10];
        int[] slotsC = new int[10];
        int[] slotsD = new int[10];
        for (int i=0;i<10; i++) {
            slotsA[i]=-1;
            slotsB[i]=-1;
            slotsC[i]=-1;
            slotsD[i]=-1;
        }
        // painter builds its rows first because keyInput is then handed painter's row fields.
        painter.initRows(slotsA,slotsB,slotsC,slotsD);
        keyInput.setRows(painter.rowsA, painter.rowsB, painter.rowsC, painter.rowsD);
    }

    public final void loadLevel(int level) {
        currentLevel = level;
        chosenSlot = 0;
        // level is 1-based: 1 to 3 pick players[0] to players[2], and any other value throws
        // ArrayIndexOutOfBoundsException.
        this.activePiece = this.players[level-1];
        imageBank.loadAssets();
        imageBank.releaseAssets();
        System.gc();
        state = 0;
    }

    public final void updatePositions() {
        // Both axes share one flags slot, passed with axis 0 for X and 1 for Y.
        int[] flags = new int[1];
        posX = computeScrollDelta(cursorRow, (short)screenX, posX, 0, flags);
        posY = computeScrollDelta(cursorCol, (short)screenY, posY, 1, flags);
        // Positions carry 8 fractional bits
        int mapX = posX >> 8;
        int mapY = posY >> 8;
        // Example: posX 4736 (18 * 256 + 128) gives map column 18.
        offsetX = mapX;
        offsetY = mapY;
        GameTimer.scrollTo(mapX, mapY);
        if ((flags[0] & 3) == 3) {
            offsetX = mapX;
            offsetY = mapY;
        }
    }

}

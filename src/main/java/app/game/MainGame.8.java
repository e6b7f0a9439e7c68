package app.game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.core.GameTimer;
import app.game.data.Point;
import app.game.engine.Graphics;
import app.game.engine.InputState;
import app.game.engine.SoundPlayer;
import app.game.gfx.Bitmap2;
import java.util.Random;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
    public static GameLoopThread gameThread;
    public static int confirmDelay;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyInput = new InputState();
    public static Graphics painter = new Graphics();
    public static GameTimer timer = new GameTimer();
    public static Assets assets = new Assets();
    public static Point effectPoint = new Point(1, 0);
    public static int nextScreen = 0;
    public static int normalMode = 1;
    public static int resumeMode = 8;
    public static int[] slotDaysLeft;
    public static int[] slotTotalScore;
    public static int[] slotHours;
    public static int[] slotMinutes;
    public static int[] slotSeconds;
    public static int[] slotHeroTimer;
    public static String[] messageLines;
    public static final int[] frameTable;
    public AdManager adManager;
    public ProgressDialog progressDialog;
    public int cursorX3;
    public int cursorY4;
    public int speed = 1;
    public byte lifeDisplayY = 3;
    public byte progressDisplayY = 3;
    public byte[] readBuffer = new byte[1];
    public byte[] writeBuffer = new byte[1];
    public int frameCounter = 0;
    public boolean isPaused = false;
    public int score = 0;
    public int healthPercent = 0;
    public int bossHealthPercent = 0;
    public int armor = 0;
    public float[] scale = {1.0f, 1.0f};
    public int score2 = 0;
    public int animTick3 = 0;
    public int hitCount = 0;
    public int comboCount3 = 0;
    public int idleTimer = 0;
    public int offsetX2 = 0;
    public int bossCount = 0;
    public int[] keyHeld = new int[5];
    public int[] keyHeldTimer = new int[5];
    public boolean showBossWarnings = false;
    public boolean loopController = false;
    public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
    public int confirmFlag = 0;
    public boolean isFirstLoop = true;
    public Random random = new Random();
    public StringBuffer str = new StringBuffer(32); // reusable text buffer
    public byte[] tempCfg = { 1, 0, 3 };
    public MenuPanel animator = new MenuPanel();
    public boolean animationsEnabled = true;
    public boolean soundEnabled = false;
    public boolean backgroundsEnabled = false;
    public boolean effectSpawned = false;
    public int coins = 0;
    public int multiplier = 0;
    public int key_flags = 0;
    public int daysLeft = 365;
    public int totalScore = 0;
    public int timeHours = 0;
    public int timeMinutes = 0;
    public int timeSeconds = 0;
    public int bonusPoints = 0;
    public int roundNumber = 0;
    public int stageNumber = 0;
    public int cellCount = 0;
    public byte[] journeyBytes = new byte[16];
    public Cell[] cells = new Cell[91];
    public int pieceCount = 0;
    public SpriteState[] pieces = new SpriteState[3];
    public int activePassengerCount = 0;
    public int pointCount = 0;
    public Point[] points = new Point[3];
    public SpriteState currentGhost = new SpriteState();
    public int[] slotSizes = new int[3];
    public int[] slotStates = new int[3];
    public int menuIndex = 0;
    public int menuOffset = 0;
    public int[] slotMarks = new int[3];
    public int subState = 0;
    public int subTimer = 0;
    public int resumeTime = 0;
    public int healTime = 0;
    public int saveMenuState = 0;
    public int selectedSlot = 0;
    public int confirmChoice = 0;
    public int saveMode = 0;
    public int highlightedSlot = 0;
    public int fireTimer = 0;
    public int effectTimer = 0;
    public SpriteState furthestFire = null;
    public int levelTimer = 0;
    public int levelPhase = 0;
    public int levelStep = 0;
    public int levelTick = 0;
    public int levelCount = 0;
    public int levelFlags = 0;
    public int winDelayMultiplier = 0;
    public int streakMultiplier = 0;
    public int shotSpawnCooldown = 0;
    public int justStaredObjectIndex = 0;
    public SpriteState levelSprite = null;
    public SpriteState levelPartner = null;
    public int spawnedShotCount = 0;
    public int starCounts = 0;
    public int highlightedTreasureHintTime = 0;
    public SpriteState highlightedTreasure = null;
    public int anchorTimer = 0;
    public SpriteState furthestAnchor = null;
    public int titleTime = 0;
    public int titleState = 0;
    public int bonusTimer = 0;
    public SurfaceHolder surfaceHolder;

    public final void enterLevel(int mode, int duration, SpriteState sprite) {
        this.soundEnabled = false;
        this.levelSprite = sprite;
        this.levelPartner = null;
        this.levelPhase = 0;
        this.levelStep = 0;
        this.levelTick = 0;
        this.levelCount = 0;
        this.levelFlags = 0;
        this.starCounts = 0;
        this.justStaredObjectIndex = 0;
        this.streakMultiplier = 0;
        this.shotSpawnCooldown = 0;
        this.spawnedShotCount = 0;
        this.bonusTimer = 0;
        // Each unit of distance beyond 20 adds one to winDelayMultiplier: a distance of 27 gives
        // 7, and 20 or less gives 0.
        int distance = GameTimer.distance(sprite.posX, sprite.posY);
        if (distance > 20) {
            this.winDelayMultiplier = distance - 20;
        } else {
            this.winDelayMultiplier = 0;
        }

        // Resume mode keeps the previous cursor position and uses a fixed 170-tick timer instead
        // of duration.
        if (mode == resumeMode) {
            this.levelTimer = 170;
            return;
        }
        this.cursorX3 = sprite.posX;
        this.cursorY4 = sprite.posY;
        this.levelTimer = duration;
    }

    public final void moveCursor2(int keyCode, int flag) {
        // Input is cleared and that empty state is committed before keyCode is pressed, so no
        // earlier key state carries into the same update.
        keyInput.clear();
        keyInput.update();
        keyInput.press(keyCode, flag);
        keyInput.update();
    }

    public final void selectTarget(int mode, SpriteState sprite) {
        this.furthestFire = sprite;
        // In resume mode the timer starts at 80 and backgroundsEnabled is left as it is. Otherwise
        // backgrounds are turned on and the timer starts at 0.
        if (mode == resumeMode) {
            this.fireTimer = 80;
            return;
        }
        this.backgroundsEnabled = true;
        this.fireTimer = 0;
    }

    public final int nextRandom(int limit) {
        // Masking clears the sign bit, so the remainder is never negative. For example, nextInt -7
        // becomes 2147483641, and 2147483641 % 10 = 1. The result is in [0, limit), so limit must
        // be positive; a limit of 0 throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % limit;
    }

    public final void resetTimer(int mode) {
        if (mode == resumeMode) {
            this.healTime = 80;
            return;
        }
        this.healTime = 0;
    }

    public final void setFocus(int mode, SpriteState sprite) {
        this.furthestAnchor = sprite;
        if (mode == resumeMode) {
            this.anchorTimer = 80;
            return;
        }
        // messageLines needs at least four entries. Only the first four are cleared, and only
        // outside resume mode.
        String[] lines = messageLines;
        lines[0] = null;
        lines[1] = null;
        lines[2] = null;
        lines[3] = null;
        this.anchorTimer = 0;
    }

    /**
     * Writes the three config bytes to "cfg": byte 0 is the animation flag, byte 1 keeps its
     * current value, and byte 2 is lifeDisplayY.
     */
    public final void saveSettings() {
        int length = tempCfg.length;
        InputState.open("cfg");
        if (animationsEnabled) {
            tempCfg[0] = 1;
        } else {
            tempCfg[0] = 0;
        }

        tempCfg[2] = lifeDisplayY;

        InputState.write(tempCfg.length, tempCfg);
    }

    public final void spawnEnemy(int flag, int type, int x, int y) {
        // Only the low five bits pick the effect, so type 35 behaves like 3. Values other than 0,
        // 3, 5, 7, 9 and 12 match no case: they spawn and post nothing and leave effectSpawned
        // unchanged.
        int need = type & 0x1F;
        Message2 effect = new Message2();
        Buffer buffer;
        buffer = new Buffer();
        effect.payload = buffer;
        switch (need) {
            case 0 -> {
                this.effectSpawned = true;
                buffer.kind = 2;
                buffer.value = flag;
                Point.post(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = 0;
                effect.offsetY = 0;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 1;
                this.addEffect(effect);
            }
            case 3 -> {
                this.effectSpawned = true;
                buffer.kind = 2;
                buffer.value = flag;
                Point.post(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = -10;
                effect.offsetY = -260;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 3;
                this.addEffect(effect);
            }
            case 5 -> {
                this.effectSpawned = true;
                buffer.kind = 2;
                buffer.value = flag;
                Point.post(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = -15;
                effect.offsetY = 0;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 5;
                this.addEffect(effect);
            }
            case 7 -> {
                this.effectSpawned = true;
                buffer.kind = 2;
                buffer.value = flag;
                Point.post(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = 0;
                effect.offsetY = 50;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 7;
                this.addEffect(effect);
            }
            case 9 -> {
                this.effectSpawned = true;
                buffer.kind = 2;
                buffer.value = flag;
                Point.post(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = 0;
                effect.offsetY = 0;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 9;
                this.addEffect(effect);
            }
            case 12 -> {
                this.effectSpawned = true;
                buffer.kind = 2;
                buffer.value = flag;
                Point.post(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = 0;
                effect.offsetY = -210;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 12;
                this.addEffect(effect);
            }
        }

    }

    /**
     * Save/load slot menu, advanced one step per call. States are 0 setup, 20 slot choice, 30
     * confirm prompt, 50 save or load, 60 and 80 wait for the one-second timer, 90 start the
     * loaded game, and 100 leave, with nextScreen already set. Bit 0 of saveMode set means saving,
     * clear means loading.
     */
    public final void updateState3() {
        switch(this.saveMenuState) {
            case 0:
                this.animator.duration = 10;
                if ((this.saveMode & 1) != 0) {
                    soundPlayer.playMusic(1, true, false);
                } else {
                    soundPlayer.playMusic(0, true, false);
                    // Only the load menu reads slot sizes here. The save menu uses whatever
                    // slotSizes already holds.
                    this.slotSizes[0] = this.loadGame(0);
                    this.slotSizes[1] = this.loadGame(1);
                    this.slotSizes[2] = this.loadGame(2);
                }

                this.set_game_touch(7);
                this.saveMenuState = 20;
                break;
            case 20:
                // The first press on a slot only highlights it. A second press on the slot that is
                // already highlighted confirms it.
                for(int slot = 0; slot < 3; ++slot) {
                    if (keyInput.isPressed(this.keyCodes[slot], 2)) {
                        this.selectedSlot = slot;
                        if (this.highlightedSlot == slot) {
                            soundPlayer.playSound(9);
                            this.initTables();
                            this.confirmFlag = 1;
                        } else {
                            this.highlightedSlot = slot;
                        }
                    }
                }

                // confirmDelay is static and counts frames after a confirmation. The choice is
                // acted on in the fourth frame, when the count passes 3, and is then reset for the
                // next use.
                if (this.confirmFlag > 0 && ++confirmDelay > 3) {
                    this.confirmFlag = 0;
                    confirmDelay = 0;
                    // Loading an empty slot (size 0 or less) skips the prompt and returns to the
                    // slot list.
                    if ((this.saveMode & 1) == 0 && this.slotSizes[this.selectedSlot] <= 0) {
                        this.set_game_touch(7);
                    } else {
                        this.keyHeld[0] = 0;
                        this.keyHeldTimer[0] = 0;
                        this.confirmChoice = -1;
                        this.set_game_touch(8);
                        this.saveMenuState = 30;
                    }
                }

                if (keyInput.isPressed(this.keyCodes[3], 2)) {
                    soundPlayer.playSound(8);
                    this.keyHeld[3] = 1;
                }

                // The back action fires on the frame after the press: the press frame raises the
                // timer to 1 and the next frame to 2, which passes the > 1 test.
                if (this.keyHeld[3] > 0) {
                    ++this.keyHeldTimer[3];
                    if (this.keyHeldTimer[3] > 1) {
                        this.keyHeldTimer[3] = 0;
                        this.keyHeld[3] = 0;
                        if ((this.saveMode & 1) != 0) {
                            this.setPlayMode(normalMode, false);
                            nextScreen = 20;
                            this.saveMenuState = 100;
                        } else {
                            this.setPlayMode(normalMode, true);
                            nextScreen = 10;
                            this.saveMenuState = 100;
                        }
                    }
                }
                break;
            case 30:
                // Keys 0 and 1 are the two prompt answers. Choice 0 goes on to state 50 and choice
                // 1 returns to the slot list, after the same one-frame hold as the back key.
                for(int choice = 0; choice < 2; ++choice) {
                    if (keyInput.isPressed(this.keyCodes[choice], 2)) {
                        soundPlayer.playSound(9);
                        this.confirmChoice = choice;
                        this.keyHeld[0] = 1;
                        this.initTables();
                    }
                }

                if (this.keyHeld[0] > 0) {
                    ++this.keyHeldTimer[0];
                    if (this.keyHeldTimer[0] > 1) {
                        this.keyHeldTimer[0] = 0;
                        this.keyHeld[0] = 0;
                        if (this.confirmChoice == 0) {
                            this.saveMenuState = 50;
                        } else if ((this.saveMode & 1) != 0) {
                            this.set_game_touch(7);
                            this.saveMenuState = 20;
                        } else {
                            this.set_game_touch(7);
                            this.saveMenuState = 20;
                        }
                    }
                }
                break;
            case 50: {
                int slot = this.selectedSlot;
                // Loading a slot of size 0 pauses for one second in state 60 before returning to
                // the list.
                if (this.slotSizes[slot] == 0 && (this.saveMode & 1) == 0) {
                    GameTimer.start(1000);
                    this.saveMenuState = 60;
                } else if ((this.saveMode & 1) != 0) {
                    try {
                        // A save record must stay under 4096 bytes. Its parts are a 40-byte
                        // header, 88 bytes per piece (plus 22 for kind 1 or 16 for kinds above 1),
                        // 19 bytes for the three points, 4 plus 15 per cell, and a 20-byte tail.
                        // For example, one kind-1 piece, two kind-2 pieces and 10 cells give 40 +
                        // 318 + 19 + 154 + 20 = 551.
                        byte[] data = new byte[4096];
                        this.str.delete(0, this.str.length());
                        // The file name is "save71_" plus the slot number, e.g. "save71_2". str is
                        // emptied first because it is reused.
                        this.str.append("save71_").append(slot);
                        InputState.open(this.str.toString());
                        // the first int is the record size, written once the layout is complete
                        InputState.putInt(0, data, 0);
                        // The slot display arrays are filled while the record is built, so the
                        // menu shows the new values even if the record is never written.
                        InputState.putInt(slotTotalScore[slot] = this.totalScore, data, 4);
                        InputState.putInt(slotHours[slot] = this.timeHours, data, 8);
                        InputState.putInt(slotMinutes[slot] = this.timeMinutes, data, 12);
                        InputState.putInt(slotSeconds[slot] = this.timeSeconds, data, 16);
                        InputState.putInt(slotDaysLeft[slot] = this.daysLeft, data, 20);
                        InputState.putInt(this.coins, data, 24);
                        InputState.putInt(this.multiplier, data, 28);
                        InputState.putInt(this.key_flags, data, 32);
                        InputState.putInt(this.pieceCount, data, 36);
                        int offset = 40;

                        // pieceCount must not exceed 3, the length of pieces, and every entry
                        // below it must be non-null.
                        for(int index = 0; index < this.pieceCount; ++index) {
                            SpriteState piece = this.pieces[index];
                            InputState.putShort(piece.kind, data, offset);
                            offset += 2;
                            InputState.putShort(piece.variant, data, offset);
                            offset += 2;
                            InputState.putInt(piece.posX, data, offset);
                            offset += 4;
                            InputState.putInt(piece.posY, data, offset);
                            offset += 4;
                            InputState.putInt(piece.speedY, data, offset);
                            offset += 4;
                            InputState.putInt(piece.buffer.value, data, offset);
                            offset += 4;
                            InputState.putInt(piece.endX, data, offset);
                            offset += 4;
                            InputState.putInt(piece.startX, data, offset);
                            offset += 4;
                            InputState.putInt(piece.startY, data, offset);
                            offset += 4;
                            data[offset++] = piece.layer;
                            data[offset++] = piece.typeId;
                            InputState.putInt(piece.timer, data, offset);
                            offset += 4;
                            InputState.putInt(piece.lifeSpan, data, offset);
                            offset += 4;
                            InputState.putInt(piece.cursor, data, offset);
                            offset += 4;
                            InputState.putShort(piece.frameIndex, data, offset);
                            offset += 2;

                            for(int i = 0; i < 10; ++i) {
                                InputState.putShort(piece.offsetsX[i], data, offset);
                                offset += 2;
                            }

                            for(int i = 0; i < 2; ++i) {
                                InputState.putInt(piece.pathA[i], data, offset);
                                offset += 4;
                            }

                            for(int i = 0; i < 2; ++i) {
                                InputState.putInt(piece.pathB[i], data, offset);
                                offset += 4;
                            }

                            InputState.putShort(piece.widthHint, data, offset);
                            offset += 2;
                            InputState.putShort(piece.heightHint, data, offset);
                            offset += 2;
                            // Only kind 1 adds frameIndexY and ten Y offsets (22 bytes), and its
                            // timer is what the slot box shows. Kinds above 1 add four ints (16
                            // bytes) instead, and kind 0 adds nothing. A reader must branch on
                            // kind the same way to stay aligned.
                            if (piece.kind == 1) {
                                slotHeroTimer[slot] = piece.timer;
                                InputState.putShort(piece.frameIndexY, data, offset);
                                offset += 2;

                                for(int i = 0; i < 10; ++i) {
                                    InputState.putShort(piece.offsetsY[i], data, offset);
                                    offset += 2;
                                }
                            }

                            if (piece.kind > 1) {
                                InputState.putInt(piece.targetX, data, offset);
                                offset += 4;
                                InputState.putInt(piece.targetY, data, offset);
                                offset += 4;
                                InputState.putInt(piece.accumX, data, offset);
                                offset += 4;
                                InputState.putInt(piece.accumY, data, offset);
                                offset += 4;
                            }
                        }

                        InputState.putInt(this.pointCount, data, offset);
                        offset += 4;

                        // All three points are always written, whatever pointCount is. Each
                        // point's value is zeroed in memory and saved as 0. The stored byte is the
                        // owner's kind minus 1, so every owner must be a SpriteState.
                        for(int index = 0; index < 3; ++index) {
                            this.points[index].value = 0;
                            InputState.putInt(0, data, offset);
                            offset += 4;
                            data[offset++] = (byte)(((SpriteState)this.points[index].owner).kind - 1);
                        }

                        InputState.putInt(this.cellCount, data, offset);
                        offset += 4;

                        // Cells are stored from index 1 and index 0 is never written. With 91
                        // entries, cellCount can be at most 90.
                        for(int index = 1; index <= this.cellCount; ++index) {
                            Cell cell = this.cells[index];
                            InputState.putInt(cell.id, data, offset);
                            offset += 4;
                            InputState.putInt(cell.column, data, offset);
                            offset += 4;
                            InputState.putInt(cell.row, data, offset);
                            offset += 4;
                            data[offset++] = cell.state;
                            data[offset++] = cell.color;
                            data[offset++] = cell.owner;
                        }

                        InputState.putInt(this.currentGhost.posX, data, offset);
                        offset += 4;
                        InputState.putInt(this.currentGhost.posY, data, offset);
                        offset += 4;
                        InputState.putInt(this.bonusPoints, data, offset);
                        offset += 4;
                        InputState.putInt(this.roundNumber, data, offset);
                        offset += 4;
                        InputState.putInt(this.stageNumber, data, offset);
                        offset += 4;
                        // The slot size takes the computed length even when the record is too long
                        // to write.
                        this.slotSizes[slot] = offset;
                        // A record of 4096 bytes or more is not written. A layout that runs past
                        // the buffer end throws instead, and the empty catch absorbs it. Either
                        // way the menu moves on to state 80.
                        if (offset < 4096) {
                            InputState.putInt(offset, data, 0);
                            InputState.write(offset, data);
                        }
                    } catch (Exception e) {
                    }

                    GameTimer.start(1000);
                    this.saveMenuState = 80;
                } else {
                    // Loading stores the size that loadGame returns, then state 90 starts the game
                    // in resume mode.
                    this.slotSizes[slot] = this.loadGame(slot);
                    this.saveMenuState = 90;
                }
                break;
            }
            case 60:
                if (!GameTimer.isRunning()) {
                    this.set_game_touch(7);
                    this.saveMenuState = 20;
                }
                break;
            case 80:
                if (!GameTimer.isRunning()) {
                    this.setPlayMode(normalMode, false);
                    nextScreen = 20;
                    this.saveMenuState = 100;
                }
                break;
            case 90:
                this.checkNetwork();
                this.resumeTime = 150;
                this.setPlayMode(resumeMode, false);
                this.animator.duration = 10;
                this.animator.start(1);
                soundPlayer.playMusic(1, true, false);
                nextScreen = 19;
                this.saveMenuState = 100;
                break;
            default:
                break;
        }

    }

    public final void setHighlight(int mode, SpriteState sprite) {
        this.highlightedTreasure = sprite;
        if (mode == resumeMode) {
            this.highlightedTreasureHintTime = 80;
            return;
        }
        this.highlightedTreasureHintTime = 0;
    }

    public final void drawScreen() {
        GameTimer.drawBackground(painter, assets);

        for (int i = 0; i < 3; i++) {
            // Frame 42 marks the selected slot and 43 marks the others.
            int img7 = (i == this.selectedSlot) ? 42 : 43;
            this.drawTiledFrame(img7, 60, i * 96 + 32, 15, 4);
        }

        if (this.saveMenuState < 100) {
            // The back icon takes keyHeldTimer[3], so it shows the press during the one-frame
            // hold.
            this.drawScaledIcon(415, 220, 2, this.keyHeldTimer[3]);

            // Save/Load title
            int titleIndex = (this.saveMode & 1) != 0 ? 0 : 1;
            Assets.drawString(6, titleIndex, 170, 10, 0);

            // Three slot boxes, each showing its saved data
            int yPos = 42;

            // Rows sit 98 pixels apart, 90 per slot plus the 8 added at the end of each pass,
            // giving y 42, 140 and 238. After the loop yPos is 66, so the cursor lands at
            // selectedSlot * 90 + 66.
            for (int slot = 0; slot < 3; slot++) {
                int rowOffset = slot * 90;
                int slotNumber = slot + 1;
                this.drawNumber(80, yPos + 25 + rowOffset, slotNumber, 0, 0, 2);

                if (this.slotSizes[slot] > 0) {
                    Graphics.canvas.save();
                    // Inside the 2x scale around (60, yPos), a point (x, y) is drawn at (60 + 2(x
                    // - 60), yPos + 2(y - yPos)). That is why offsets use halfOffset, 45 per slot:
                    // for slot 1, text at (220, yPos + 49) lands at (380, yPos + 98).
                    Graphics.canvas.scale(2.0f, 2.0f, 60, yPos);

                    Assets assetsRef = assets;
                    int halfOffset = slot * 45;
                    androidx.activity.d_2.l(yPos, halfOffset, assetsRef, 1, 13, 85, 0);

                    Assets.drawString(1, 12, 220, yPos + 4 + halfOffset, 0);
                    Assets.drawString(1, 1, 125, yPos + 20 + halfOffset, 0);
                    Graphics.canvas.restore();

                    Bitmap2 lvlImg = Assets.getImage(309);
                    painter.drawImage(lvlImg, 115, yPos + 57 + rowOffset);

                    int valueY = yPos + 10 + rowOffset;
                    this.drawLabeledValue(slotHours[slot], slotMinutes[slot], slotSeconds[slot], 200, valueY);

                    this.drawNumber(355, valueY, slotDaysLeft[slot], 1, 0, 2);
                    this.drawNumber(390, yPos + 43 + rowOffset, slotHeroTimer[slot], 0, 0, 2);
                } else {
                    // Empty slot text
                    Assets.drawString(6, 2, 192, yPos + 24 + rowOffset, 0);
                }

                yPos += 8;
            }

            // Cursor on the selected slot
            this.drawIcon(30, this.selectedSlot * 90 + yPos);
        }

        if (this.saveMenuState == 30) {
            // The confirm prompt is drawn over the slot list only in state 30. Its text is entry 3
            // when saving and 4 when loading, and the chosen button gets keyHeldTimer[0] for its
            // pressed look.
            Graphics.fillRect(0, 110, 480, 100, Graphics.rgb(70, 20, 12));
            int promptIndex = (this.saveMode & 1) != 0 ? 3 : 4;

            Assets.drawString(6, promptIndex, 192, 123, 0);
            if (this.confirmChoice == 0) {
                this.drawIconIfPresent(127, 143, 0, this.keyHeldTimer[0]);
                this.drawIconIfPresent(292, 143, 1, 0);
            } else {
                this.drawIconIfPresent(127, 143, 0, 0);
                this.drawIconIfPresent(292, 143, 1, this.keyHeldTimer[0]);
            }
        }

    }

    public void set_caspeed(int i) {}

    public void set_frame(int i) {}

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}

}

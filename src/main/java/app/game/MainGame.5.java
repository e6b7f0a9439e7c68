package app.game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.activity.d_2;
import anim.Animator;
import engine.Graphics;
import engine.InputState;
import image.Image;
import util.GameUtil;

/**
 * Game surface holding the shared static tables and the per-game state. drawPhasePanel and
 * loadSaveData both work on the tables declared below.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
    public static MenuScreen menuScreen;
    public static Graphics painter = new Graphics();
    public static ImageBank imageBank = new ImageBank();
    public static Animator animator2 = new Animator(1, 0);
    public static int frameCounter2 = 0;
    public static final String[] labels;
    public static int[] boardX;
    public static int[] boardY;
    public static byte[] boardFlags;
    public static byte[] byteTableB;
    public static byte[] byteTableC;
    public static byte[] byteTableD;
    public static byte[] byteTableE;
    public static byte[] ambientIds;
    public static byte[] byteTableG;
    public static byte[] byteTableH;
    public static byte[] byteTableI;
    public static byte[] byteTableJ;
    public static byte[] byteTableK;
    public static GameRecord gameRecord;
    public static final int[] valueTable;
    public int cursorX2;
    public AdManager gameState2;
    public int speed = 1;
    public byte difficulty = 3;
    public byte stepY = 3;
    public byte[] bufferA = new byte[1];
    public byte[] bufferB = new byte[1];
    public int score = 0;
    public boolean paused2 = false;
    public int lives = 0;
    public int score2 = 0;
    public int bonus2 = 0;
    public int hitCount = 0;
    public int comboCount3 = 0;
    public int[] keyHeld = new int[5];
    public int[] comboTable = new int[10];
    public Cursor[] cellsA = new Cursor[10];
    public Cursor[] cellsB = new Cursor[10];
    public int bombs = 0;
    public int daysLeft = 365;
    public int coinCount = 0;
    public int stage = 0;
    public int bonusA2 = 0;
    public int colCount2 = 0;
    public Enemy[] tiles = new Enemy[91];
    public Unit[] players = new Unit[3];
    public int activeIndex = 0;
    public Animator[] actionSlots = new Animator[3];
    public byte[] mapData = null;
    public int choiceIdx = 0;
    public int[] cursorX = new int[3];
    public int rankIndex = 0;
    public int[] cardIds = new int[3];
    public int bonus = 0;
    public int animTick = 0;
    public int animTick2 = 0;
    public int skyRedraw = 0;
    public Unit currentPlayer = null;
    public int cursorMode = 0;
    public int lastIndex2 = -1;
    public int lastSlot = -1;
    public int doorState = 0;
    /**
     * Per-particle frame for the weather effect. -1 marks an idle slot. Only the first 8 of the 20
     * entries are touched by drawPhasePanel.
     */
    public byte[] buttonMap = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * bufferA2, buffer, bufferC and bufferD hold each particle's x, y and the steps added to them
     * per frame. They are bytes, so they wrap on overflow.
     */
    public byte[] bufferA2 = new byte[20];
    public byte[] buffer = new byte[20];
    public byte[] bufferC = new byte[20];
    public byte[] bufferD = new byte[20];
    public int bonusTicks3 = 0;
    public int cursorCol2 = 0;
    public int[] bonuses = new int[3];
    public int lastIndex = 0;
    public int barValue2 = 0;
    public int dialogId = 0;
    public int bestScore = 0;
    public int bonusA = 0;
    public Player[] enemies = new Player[5];
    public int drawMode = 0;
    public int bonusB = 0;
    public int bonusTicks = 0;
    public int bonusState = 0;
    public short[] bonusOffsets = new short[3];
    public final int[] keyCodes2 = {1, 14, 5, -1, -1, -1, 11, 14, 28, 10, 23, 25};
    public int clockHour = 0;
    public int clockFrame = 48;
    public SurfaceHolder surfaceHolder;

    /**
     * Draws the weather particles for the current stage, then the side panel. The panel has a wide
     * layout when unit.xPos is 1 and a fixed one otherwise.
     */
    public final void drawPhasePanel() {
        Animator slot = actionSlots[activeIndex];
        Unit unit = (Unit) slot.target;
        int phase = this.stage;
        int percent = 0;
        // weather effect chosen by the current stage
        int weather;
        // Stages 8 to 10 give weather 1, and stages 11, 12 and 1 give 3. Every other stage gives
        // 0, with no particles drawn.
        if (phase != 2 && phase != 3 && phase != 4) {
            if (phase == 8 || phase == 9 || phase == 10) {
                weather = 1;
            } else if (phase == 11 || phase == 12 || phase == 1) {
                weather = 3;
            } else {
                weather = 0;
            }
        } else {
            weather = 0;
        }
        lastIndex2 = weather;
        // A slot in state 60 skips the whole weather pass, and particles keep their positions
        // until it leaves that state.
        if (slot.state != 60) {
            int previousSlot = this.lastSlot;
            // A weather change sets doorState to -1. Live particles keep moving, but idle slots
            // are not respawned until the old weather has run out.
            if (previousSlot != weather) {
                this.doorState = -1;
            }
            int doorState = this.doorState;
            if (doorState != 0) {
                int fallMode;
                // Only previous weather 0 or 2 uses the three-frame drifting mode. Any other
                // previous value uses the two-frame falling mode.
                if (previousSlot != 0 && previousSlot != 2) {
                    fallMode = 1;
                } else {
                    fallMode = 0;
                }
                // Cleared here and restored below only if some particle is still active. It stays
                // 0 only when every slot is idle.
                this.doorState = 0;
                for (int idx = 0; idx < 8; idx++) {
                    byte[] buttonMap = this.buttonMap;
                    int value = buttonMap[idx];
                    if (value >= 0) {
                        if (fallMode == 0) {
                            value++;
                            // Frames cycle 0, 1, 2 in drifting mode and 0, 1 in falling mode.
                            if ((buttonMap[idx] = (byte) value) > 2) {
                                buttonMap[idx] = 0;
                            }
                        }
                        if (fallMode == 1 && ++buttonMap[idx] > 1) {
                            buttonMap[idx] = 0;
                        }
                        if (this.lastSlot != 4) {
                            bufferA2[idx] += bufferC[idx];
                        }
                        if ((buffer[idx] += bufferD[idx]) >= 370) {
                            buttonMap[idx] = -1;
                        }
                        this.doorState = doorState;
                    } else if (doorState != -1) {
                        // A negative result leaves the slot idle for this frame.
                        buttonMap[idx] = (byte) (nextRandom(4) - 1);
                        if (this.lastSlot == 4) {
                            this.buttonMap[idx] = 0;
                        }
                        if (fallMode == 0) {
                            bufferA2[idx] = (byte) ((nextRandom(40) << 2) + 240);
                        } else {
                            bufferA2[idx] = (byte) (nextRandom(16) + (idx * 11 >> 2));
                        }
                        if (fallMode == 0) {
                            buffer[idx] = (byte) (nextRandom(40) - 18 << 3);
                        } else {
                            buffer[idx] = (byte) (((nextRandom(40) << 1) + 10) * -1);
                        }
                        int step = nextRandom(2) + 1;
                        if (fallMode == 0) {
                            bufferC[idx] = (byte) (step * -1);
                        } else {
                            bufferC[idx] = 0;
                        }
                        if (this.lastSlot == 4) {
                            bufferC[idx] = (byte) (nextRandom(4) + 1);
                        }
                        bufferD[idx] = (byte) step;
                    }
                }
                // lastSlot takes the new weather only once no particle of the old one is active.
                // The assignment is skipped by short-circuit otherwise.
                if (this.doorState == 0 && (this.lastSlot = lastIndex2) >= 0) {
                    this.doorState = 1;
                }
                Image img = ImageBank.getImage(38);
                if (this.lastSlot == 2) {
                    img = ImageBank.getImage(38);
                }
                if (this.lastSlot == 3) {
                    img = ImageBank.getImage(39);
                }
                Cursor cloud = cellsB[9];
                cloud.group = 1;
                cloud.frame = 2;
                Animator.refresh(cloud);
                int currentSlot = this.lastSlot;
                if (currentSlot == 0 || currentSlot == 2 || currentSlot == 3) {
                    // The strip holds three frames side by side. A missing image falls back to
                    // width 1 to keep the division defined.
                    int frameWidth = (img == null ? 1 : img.getWidth()) / 3;
                    for (int i = 0; i < 8; i++) {
                        byte frame = this.buttonMap[i];
                        if (frame >= 0) {
                            int x = bufferA2[i] << 1;
                            // Weather 3 draws the cloud sprite from cellsB[9] and spreads x eight
                            // times wider than the strip frames.
                            if (this.lastSlot == 3) {
                                drawObject(cellsB[9], 480 - (x << 3), buffer[i] << 1);
                            } else {
                                int frameHeight = img == null ? 1 : img.getHeight();
                                painter.drawFrame(img, frame, frameWidth, frameHeight, 480 - x - 200, buffer[i] << 1);
                            }
                        }
                    }
                }
                if (this.lastSlot == 4) {
                    // rain streaks
                    for (int i = 0; i < 8; i++) {
                        if (this.buttonMap[i] >= 0) {
                            byte y = buffer[i] += bufferD[i];
                            int x = bufferA2[i] << 2;
                            int top = y << 2;
                            // Streak length is eight times bufferC. For example, bufferC 3 draws a
                            // 24 px line below y*4.
                            int bottom = (bufferC[i] << 3) + top;
                            Graphics.drawLine(x, top, x + 1, bottom, Graphics.rgb(250, 250, 250));
                            Graphics.drawLine(x + 1, top, x + 2, bottom, Graphics.rgb(100, 100, 100));
                        }
                    }
                }
            }
        }
        // The wide layout is shifted right by cursorMode. Both layouts index per-type tables with
        // xPos - 1, so xPos must be 1 to 3.
        if (unit.xPos == 1) {
            int left = cursorMode + 349;
            Image img = ImageBank.getImage(314);
            painter.drawImage(img, left, 0);
            int labelX = left + 10;
            ImageBank.drawString(1, 0, labelX, 2, 0);
            int valueX = left + 50;
            drawShortLabeledValue(this.stage, this.bonusA2, this.colCount2, valueX);
            drawNumber(left + 65, 22, daysLeft, 5, 5, 2);
            ImageBank.drawString(1, 1, labelX, 39, 0);
            int timer = unit.timer;
            // A negative timer is drawn by magnitude with the fifth argument 2 instead of 0.
            if (timer >= 0) {
                drawNumber(cursorMode + 460, 41, timer, 3, 0, 2);
            } else {
                drawNumber(cursorMode + 460, 41, Math.abs(timer), 3, 2, 2);
            }
            int healthLabelX = left + 5;
            ImageBank.drawString(1, 21, healthLabelX, 55, 0);
            drawNumber(valueX, 61, unit.health, 3, 0, 2);
            int[] portraitX = new int[3];
            portraitX[0] = left + 20;
            portraitX[2] = portraitX[1] = left + 30;
            img = d_2.k(unit.xPos, 305, imageBank);
            short type = unit.xPos;
            Graphics.drawScaled(img, portraitX[type - 1], (new int[]{72, 74, 70})[type - 1], 0.9F, 0.9F);
            Cursor icon = cellsA[0];
            icon.group = 1;
            icon.frame = 0;
            Animator.refresh(icon);
            drawObject(cellsA[0], left + 70, 59);
            drawNumber(left + 110, 61, unit.lifeSpan, 3, 0, 2);
            img = d_2.k(unit.xPos, 308, imageBank);
            painter.drawImage(img, left + 68, 125);
            // Left column of three item slots at a 55 px row pitch. The slot equal to bonusTicks
            // gets the highlighted image 313.
            for (int i = 0; i < 3; i++) {
                if (i == bonusTicks) {
                    img = ImageBank.getImage(313);
                    painter.drawImage(img, left + 7, i * 55 + 142);
                } else {
                    img = ImageBank.getImage(312);
                    painter.drawImage(img, left + 7 + 6, i * 55 + 148);
                }
            }
            // the selected item shakes while the slot is in state 10
            int[] offx2 = new int[6];
            // The shake applies only when frameCounter2 is 20. (tick & 3) >> 1 gives 0, 0, 1, 1,
            // so the offset alternates 0 and 3 px every two ticks.
            if (frameCounter2 == 20 && slot.state == 10) {
                for (int i = 0; i < 6; i++) {
                    if (bonusTicks == i) {
                        offx2[i] = ((GameUtil.tick & 3) >> 1) * 3;
                    } else {
                        offx2[i] = 0;
                    }
                }
            }
            img = ImageBank.getImage(262);
            // Each combo step fades by 50 and grows by 10%. A count of 1 gives alpha 205 and scale
            // 1.1, and a count above 5 takes alpha below zero.
            Graphics.setAlpha(255 - comboTable[0] * 50);
            int itemX = left + 7;
            float scale = comboTable[0] * 0.1F + 1.0F;
            Graphics.drawScaled(img, itemX + 10, offx2[0] - 3 + 145 + 10 + 0, scale, scale);
            Graphics.setAlpha(255);
            img = ImageBank.getImage(264);
            Graphics.setAlpha(255 - comboTable[1] * 50);
            scale = comboTable[1] * 0.1F + 1.0F;
            Graphics.drawScaled(img, d_2.a(left, -2, 7, 10), offx2[1] - 3 - 2 + 145 + 10 + 55, scale, scale);
            Graphics.setAlpha(255);
            img = ImageBank.getImage(267);
            Graphics.setAlpha(255 - comboTable[2] * 50);
            scale = comboTable[2] * 0.1F + 1.0F;
            Graphics.drawScaled(img, d_2.a(left, -3, 7, 10), offx2[2] - 3 - 3 + 145 + 10 + 110, scale, scale);
            Graphics.setAlpha(255);
            // Right column for items 3 to 5, 60 px to the right of the left column.
            for (int i = 3; i < 6; i++) {
                if (i == bonusTicks) {
                    img = ImageBank.getImage(313);
                    painter.drawImage(img, itemX + 60, (i - 3) * 55 + 142);
                } else {
                    img = ImageBank.getImage(312);
                    painter.drawImage(img, d_2.a(left, 6, 7, 60), (i - 3) * 55 + 148);
                }
            }
            img = ImageBank.getImage(263);
            Graphics.setAlpha(255 - comboTable[3] * 50);
            healthLabelX += 7;
            scale = comboTable[3] * 0.1F + 1.0F;
            Graphics.drawScaled(img, healthLabelX + 60, offx2[3] - 3 - 7 + 145 + 10 + 0, scale, scale);
            Graphics.setAlpha(255);
            img = ImageBank.getImage(265);
            Graphics.setAlpha(255 - comboTable[4] * 50);
            scale = comboTable[4] * 0.1F + 1.0F;
            Graphics.drawScaled(img, d_2.a(left, 8, 7, 60), offx2[4] - 3 - 5 + 145 + 10 + 55, scale, scale);
            Graphics.setAlpha(255);
            img = ImageBank.getImage(266);
            Graphics.setAlpha(255 - comboTable[5] * 50);
            scale = comboTable[5] * 0.1F + 1.0F;
            Graphics.drawScaled(img, d_2.a(left, 9, 7, 60), -3 + offx2[5] - 2 + 145 + 10 + 110, scale, scale);
            Graphics.setAlpha(255);
        } else {
            Image img = ImageBank.getImage(316);
            painter.drawImage(img, 349, 0);
            ImageBank.drawString(1, 0, 359, 2, 0);
            drawShortLabeledValue(this.stage, this.bonusA2, this.colCount2, 399);
            drawNumber(414, 22, daysLeft, 5, 5, 2);
            ImageBank.drawString(1, 1, 359, 39, 0);
            int timer = unit.timer;
            if (timer >= 0) {
                drawNumber(460, 41, timer, 3, 0, 2);
            } else {
                drawNumber(460, 41, Math.abs(timer), 3, 2, 2);
            }
            ImageBank.drawString(1, 21, 354, 55, 0);
            drawNumber(399, 61, unit.health, 3, 0, 2);
            img = d_2.k(unit.xPos, 305, imageBank);
            short type = unit.xPos;
            int[] xpos = new int[]{369, 379, 379};
            int[] ypos = new int[]{72, 74, 70};
            Graphics.drawScaled(img, xpos[type - 1], ypos[type - 1], 0.9F, 0.9F);
            img = ImageBank.getImage(79);
            painter.drawImage(img, 419, 59);
            Image gauge = ImageBank.getImage(80);
            // Capped at 100 for the gauge only. The number drawn below uses the uncapped value.
            int ratio = percentOf(unit.accumY, unit.accumX);
            if (ratio > 100) {
                ratio = 100;
            }
            if (ratio > 0) {
                percent = ratio;
            }
            // Four bands reveal the gauge from the bottom: 1–24 shows 3 rows, 25–49 shows 6, 50–74
            // shows 9 and 75–100 shows the whole image. Each source offset is added to y 61. For
            // example, source row 8 is drawn at 69.
            if (percent > 0) {
                if (percent >= 25 && percent < 50) {
                    painter.drawRegion(gauge, 0, 5, 12, 6, 421, 66);
                } else if (percent >= 50 && percent < 75) {
                    painter.drawRegion(gauge, 0, 2, 12, 9, 421, 63);
                } else if (percent >= 75 && percent <= 100) {
                    painter.drawImage(gauge, 421, 61);
                } else {
                    painter.drawRegion(gauge, 0, 8, 12, 3, 421, 69);
                }
            }
            drawNumber(459, 61, percentOf(unit.accumY, unit.accumX), 3, 5, 2);
            img = d_2.k(unit.xPos, 308, imageBank);
            painter.drawImage(img, 429, 126);
        }
    }

    /**
     * players[playerIndex + 1] must exist, so playerIndex is at most 1 with three players.
     */
    public final void addPlayerScore(int playerIndex, int points) {
        Unit[] players = this.players;
        players[playerIndex + 1].accumY += points;
        Unit player = players[playerIndex];
        // The clamp to 0..9999 is applied to players[playerIndex].
        if (player.accumY >= 9999) {
            player.accumY = 9999;
        }
        if (player.accumY <= 0) {
            player.accumY = 0;
        }
    }

    /**
     * Rows run from 1 to bonusState, so bonusOffsets[0] is never read and bonusState must stay
     * below 3.
     */
    public final void drawSongList() {
        drawTiledFrame(43, 96, 40, 12, 10);
        ImageBank.drawString(8, 7, 197, 37, 0);
        for (int py = 1; py <= bonusState; py++) {
            // Title and value ids follow from the offset. An offset of 2 gives title 14 and value
            // 17.
            int titleId = bonusOffsets[py] - 2 + 14;
            int rowY = (py - 1) * 40;
            d_2.l(rowY, 60, imageBank, 1, titleId, 50, 0);
            int valueId = bonusOffsets[py] - 2 + 17;
            ImageBank.drawString(1, valueId, 85, rowY + 70, 0);
        }
        // The cursor lines up with row py when clockHour is py - 1, because both use 40 px steps
        // from y 70.
        drawIcon(30, clockHour * 40 + 70);
    }

    /**
     * Fills the static tables from the 256-byte record "chart_71". Any exception is swallowed, and
     * tables filled before the failure keep their new values.
     */
    public final void loadSaveData() {
        try {
            mapData = new byte[256];
            // With no record, the tables keep their current contents and mapData stays allocated.
            if (!InputState.exists("chart_71")) {
                return;
            }
            byte[] readBuffer = mapData;
            InputState.read(readBuffer.length, readBuffer);
            int i = 0;
            // no saved entries yet: fall back to the defaults
            if (InputState.readInt(0, mapData) <= 0) {
                for (; i < 5; i++) {
                    labels[i] = labels[i];
                    boardX[i] = Defaults.versionOffsets[i];
                    boardY[i] = Defaults.versionValues[i];
                }
                mapData = null;
                return;
            }
            // Layout: boardX as 4-byte ints, then boardY as ints, then one byte per entry of each
            // byte table in the order below. Reordering these loops or resizing a table shifts
            // every later field.
            int offset = 0;
            int j = 0;
            while (j < boardX.length) {
                boardX[j] = InputState.readInt(offset, mapData);
                offset += 4;
                j++;
            }
            j = 0;
            while (j < boardY.length) {
                boardY[j] = InputState.readInt(offset, mapData);
                offset += 4;
                j++;
            }
            j = 0;
            while (j < boardFlags.length) {
                boardFlags[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < byteTableB.length) {
                byteTableB[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < byteTableG.length) {
                byteTableG[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < byteTableC.length) {
                byteTableC[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < byteTableH.length) {
                byteTableH[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < byteTableD.length) {
                byteTableD[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < byteTableI.length) {
                byteTableI[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < byteTableE.length) {
                byteTableE[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < byteTableJ.length) {
                byteTableJ[j] = mapData[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < ambientIds.length) {
                ambientIds[j] = mapData[offset];
                offset++;
                j++;
            }
            // i is still 0 here, because only the default branch advances it.
            while (i < byteTableK.length) {
                byteTableK[i] = mapData[offset];
                offset++;
                i++;
            }
            mapData = null;
            return;
        } catch (Exception e) {}
    }
}

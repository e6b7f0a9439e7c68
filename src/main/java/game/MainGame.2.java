package game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.activity.d_2;
import com.wagame.LoveMemoriesCN.LoveMemories;
import engine.Graphics;
import engine.InputState;
import engine.SoundPlayer;
import geometry.Point;
import image.Bitmap2;
import world.GameTimer;

public final class MainGame extends SurfaceView
        implements SurfaceHolder.Callback
{

    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int frameIndex2;
    public static Scene scene;
    public static int holdCounter;
    public static boolean paused4;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyInput = new InputState();
    public static Graphics painter = new Graphics();
    public static Assets imageBank = new Assets();
    public static int[] digitBuffer = new int[10];
    public static int backKeyCode = 8;
    public static final int[] valueTable;
    public int eventTimer;
    public int eventTimerMax;
    public AdManager adManager;
    public ProgressDialog progressDialog;
    public int auxValue;
    public byte gameLevelA = 3;
    public byte gameLevelB = 3;
    public byte[] gfxBufferA = new byte[1];
    public byte[] gfxBufferB = new byte[1];
    public int counter = 0;
    public boolean paused2 = false;
    public int score = 0;
    public int lives = 0;
    public int stepCount = 0;
    public int armor = 0;
    public float[] scale = {1.0F, 1.0F};
    public int holdCount = 0;
    public int score2 = 0;
    public int frameCounter = 0;
    public int waitCounter = 0;
    public int[] markX = new int[5];
    public int[] markY = new int[5];
    public int[] markType = new int[5];
    public boolean paused = false;
    public boolean isBusy = false;
    public int drawCount = 0;
    public boolean finished = false;
    public StateData stateData = new StateData();
    public boolean visible = true;
    public boolean busy = false;
    public boolean ready = false;
    public int modeValue = 0;
    public int optionValue = 0;
    public int[] values = new int[10];
    public int animFrame = 0;
    public Point[] points = new Point[3];
    public int[] pointValues = new int[3];
    public SpriteState selectedSprite = null;
    public int selectedIndex = 0;
    public int selectedValue = 0;
    public SpriteState targetSprite = null;
    public int targetIndex = 0;
    public int[] targetValues = new int[3];
    public int targetValue = 0;
    public int waitTime = 0;
    public int waitFrames = 0;
    public int delayTime = 0;
    public int delayFrames = 0;
    public int fadeLevel = 0;
    public int fadeTimer = 0;
    public int flashTimer = 0;
    public SpriteState activeBlock = null;
    public int gameState = 0;
    public int activeSlotIndex = 0;
    public int[] counters = new int[3];
    public int cursorY3 = 0;
    public int cursorX4 = 0;
    public int bonusB = 0;
    public int lockTimer = 0;
    public int cursorIndex = 0;
    public int dropTimer = 0;
    public int mainState = 2;

    /**
     * Only the first entry equal to val within frameCount is removed. Nothing happens when val is
     * absent.
     */
    public static void removeSlotValue(int val, SpriteState sp) {
        int idx = -1;
        for (int i = 0; i < sp.frameCount; i++) {
            if (sp.offsetsY[i] == val) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            removeAt(idx, sp);
        }
    }


    public static void drawProgressBadge(int index, int active, SpriteState blk) {
        Bitmap2 bagframe = Assets.get(58);
        painter.drawImage(bagframe, index, active);

        Bitmap2 spr = Assets.get(59);
        // The fill height steps with the percentage: 75 and above draws the full image, and 0
        // draws no fill at all.
        int perc = percentOf(blk.accumY, blk.accumX);
        if (perc > 100) perc = 100;
        if (perc <= 0) perc = 0;
        if (perc > 0) {
            if (perc >= 25 && perc < 50) {
                // 25-49: lower 12 rows of the fill
                painter.drawRegion(spr, 0, 0 + 10, 24, 12, 4 + index, 11 + 4 + active);
            } else if (perc >= 50 && perc < 75) {
                // 50-74: lower 17 rows of the fill
                painter.drawRegion(spr, 0, 0 + 5, 24, 17, 4 + index, 10 + active);
            } else if (perc >= 75 && perc <= 100) {
                // 75-100: the whole fill
                painter.drawImage(spr, 4 + index, 5 + active);
            } else {
                // 1-24: lower 6 rows of the fill
                painter.drawRegion(spr, 0, 0 + 16, 24, 6, 4 + index, 21 + active);
            }
        }
    }

    public static void drawScaledIcon(int x, int y, int mode, int zoom) {
        switch (mode) {
            case 0:
                // save and restore keep the scale from reaching the label drawn afterwards. Zoom 1
                // scales by 2.3 and shifts the icon by 2 px. Modes other than 0..2 draw nothing.
                Graphics.canvas.save();
                Graphics.canvas.scale(2 + zoom * 0.3F, 2 + zoom * 0.3F, x, y);
                Assets.draw(1, 24, x - zoom * 2, y - zoom * 2, 0);
                Graphics.canvas.restore();
                d_2.l(y, 70, imageBank, 8, 54, x + 19, 0);
                break;
            case 1:
                Graphics.canvas.save();
                Graphics.canvas.scale(2 + zoom * 0.3F, 2 + zoom * 0.3F, x, y);
                Assets.draw(1, 22, x - zoom * 2, y - zoom * 2, 0);
                Graphics.canvas.restore();
                d_2.l(y, 70, imageBank, 8, 43, x + 5, 0);
                break;
            case 2:
                Graphics.canvas.save();
                Graphics.canvas.scale(2 + zoom * 0.3F, 2 + zoom * 0.3F, x, y);
                Assets.draw(1, 25, x - zoom * 2, y - zoom * 2, 0);
                Graphics.canvas.restore();
                d_2.l(y, 70, imageBank, 8, 56, x + 10, 0);
                break;
        }
    }


    public static void drawPulseEffect(int pos, int variant, int lv) {
        // Only lv of 1 or less is drawn. lv 1 stretches by 1.3 horizontally and 1.2 vertically.
        if (lv > 1) {
            return;
        }

        Bitmap2 cache_bmp = d_2.k(variant, 73, imageBank);
        if (variant == 0) {
            Graphics.drawScaled(cache_bmp, 415, pos, 0.3F * (float) lv + 1.0F, 1.0F + 0.2F * (float) lv);
        } else {
            Graphics.drawScaled(cache_bmp, 415, pos, 0.3F * (float) lv + 1.0F, 1.0F + 0.2F * (float) lv);
        }

    }

    public static void drawFadeEffect(int pos, int variant, int lv) {
        if (lv > 1) {
            return;
        }
        Bitmap2 bitmap = d_2.k(variant, 71, imageBank);
        if (variant == 0) {
            Graphics.drawScaled(bitmap, pos, 128, 0.3F * (float) lv + 1.0F, 1.0F + 0.2F * (float) lv);
        } else {
            Graphics.drawScaled(bitmap, pos, 128, 0.3F * (float) lv + 1.0F, 1.0F + 0.2F * (float) lv);
        }
    }

    // Draws a frame of 24-pixel tiles, width by height tiles: corners, edges, then the middle.
    public static void drawTiledFrame(int image, int x, int y, int width, int height) {

        Bitmap2 spr = Assets.get(image);
        if (spr == null) return;

        int imgSize = 24;
        int width2 = width - 1;
        int Height2 = height - 1;
        int right = x + width2 * imgSize;
        int bottom = y + Height2 * imgSize;

        painter.drawTile(spr, 0, imgSize, imgSize, x, y);               //left up
        painter.drawTile(spr, 2, imgSize, imgSize, right, y);           //right up
        painter.drawTile(spr, 6, imgSize, imgSize, x, bottom);          //left down
        painter.drawTile(spr, 8, imgSize, imgSize, right, bottom);      //right down

        int tx = x + imgSize;
        for (int j = 1; j < width2; j++) {
            painter.drawTile(spr, 1, imgSize, imgSize, tx, y);          //up
            painter.drawTile(spr, 7, imgSize, imgSize, tx, bottom);     //down
            tx += imgSize;
        }

        int tY = y + imgSize;
        for (int j = 1; j < Height2; j++) {
            painter.drawTile(spr, 3, imgSize, imgSize, x, tY);          //left
            painter.drawTile(spr, 5, imgSize, imgSize, right, tY);      //right
            tY += imgSize;
        }

        tY = y + imgSize;

        for (int ti = 1; ti < Height2; ti++) {
            tx = x + imgSize;
            for (int tj = 1; tj < width2; tj++) {
                painter.drawTile(spr, 4, imgSize, imgSize, tx, tY);     //mid
                tx += imgSize;
            }
            tY += imgSize;
        }
    }


    public static void drawLabeledValue(int s_x, int s_y, int len, int x, int y) {
        Bitmap2 bmp = Assets.get(11);

        drawNumber(x, y, s_x, 0, 0, 2);
        painter.drawFrame(bmp, 13, 16, 26, x + 16, y);
        drawNumber(x + 50, y, s_y, 0, 0, 2);
        drawSmallNumber(x + 50 + 20 + 10, y, len - 1, 1);
    }

    public static void drawShortLabeledValue(int s_x, int s_y, int len, int x) {
        int y = 6;
        final Bitmap2 bmp = Assets.get(27);
        drawNumber(x, y, s_x, 3, 0, 2);
        painter.drawFrame(bmp, 13, 8, 13, x + 10, y);
        drawNumber(x + 30, y, s_y, 3, 0, 2);
        drawSmallNumber(x + 30 + 15, y, len - 1, 0);
    }


    /**
     * Converts size to fixed point with 8 fractional bits, so size 4 gives 1024. Moving forward,
     * the result is capped at that limit. For example, pos 1000 and dir 30 give 1030, so 1024 is
     * returned. Moving backward, the limit is returned once pos + dir falls to or below it. A dir
     * of 0 always takes the limit branch. ref needs at least one element.
     */
    public static int computeScrollDelta(int dir, short size, int pos, int axis, int ref[]) {
        int tx = size << 8;
        System.out.println("tx:" + size + ",ShiftFix:" + 8 + ",tx2:" + tx);
        int ahead;
        int bound;
        if (dir > 0) {
            ahead = pos + dir;
            bound = tx;
        } else if (dir < 0) {
            bound = pos + dir;
            ahead = tx;
        } else {
            ahead = 0;
            bound = 0;
        }
        if (ahead >= bound) {
            // the edge is reached: keep the limit and flag the axis
            if (axis == 0) {
                // Bits are OR-ed in, so flags from earlier calls stay set. Axis 0 sets bit 1 and
                // any other axis sets bit 2.
                ref[0] = ref[0] | 1;
            } else {
                ref[0] = ref[0] | 2;
            }
        } else {
            tx = pos + dir;
        }
        System.out.println("fx:" + tx + ",dxy:" + ref[0]);
        return tx;
    }


    /**
     * Returns condition itself when it occurs among the first frameIndex entries of offsetsX, and
     * 0 otherwise. A result of 0 therefore cannot tell "absent" from a match on 0.
     */
    public static int findSlotIndex(final int condition, SpriteState spriteState2) {
        int fx = condition;
        if (spriteState2.frameIndex <= 0) {
            fx = 0;
        } else {
            int i = 0;
            while (true) {
                if (i >= spriteState2.frameIndex) {
                    fx = 0;
                    break;
                }
                if (condition == spriteState2.offsetsX[i]) {
                    break;
                }
                i++;
            }
        }
        return fx;
    }


    /**
     * Both arrays need at least 3 entries. Each value picks a 10 px cell by column and row, and
     * the cells are placed 10 px apart from x = 62.
     */
    public static void drawPairedBytes(byte[] a, byte[] values, int y) {
        Bitmap2 bmp = Assets.get(56);
        for (int i = 0; i < 3; i++) {
            painter.drawRegion(bmp, a[i] * 10, values[i] * 10, 10, 10, 62 + i * 10, y);
        }
    }


    /**
     * Draws up to 10 decimal digits. 0 still draws a single "0" because the loop breaks after the
     * first digit. Negative numbers produce negative frame indices.
     */
    public static void drawNumber(int x, int y, int number, int type, int suffix, int align) {
        int value = number;
        int i = 0;
        int curID = 11;
        int w = 16;
        int h = 26;
        // split into decimal digits, lowest first
        for (int n = 0; n < 10; n++) {
            digitBuffer[i] = value % 10;
            value = value / 10;
            i++;
            if (value == 0) {
                break;
            }
        }

        // digit sheet and glyph size by type
        switch (type) {
        case 0:
            break;
        case 1:
            curID = 12;
            break;
        case 2:
            curID = 13;
            w = 22;
            h = 38;
            break;
        case 3:
            curID = 27;
            w = 8;
            h = 13;
            break;
        case 4:
            curID = 29;
            w = 11;
            h = 19;
            break;
        case 5:
            curID = 315;
            h = 16;
            break;
        // An unknown type loads asset 0 with a zero glyph size.
        default:
            curID = 0;
            w = 0;
            h = 0;
            break;
        }

        Bitmap2 bmp = Assets.get(curID);
        int leftNum;
        int Digits = 0;

        // Align 2 draws right to left with the lowest digit at x. For example, 305 with w 16 puts
        // 5 at x, 0 at x-16 and 3 at x-32. Any other align draws left to right from x, highest
        // digit first.
        switch (align) {
        case 2:
            for (int j = 0; j <= i - 1; j++) {
                leftNum = digitBuffer[j];
                painter.drawFrame(bmp, leftNum, w, h, x - Digits * w, y);
                Digits++;
            }
            break;
        default:
            for (int j = i - 1; j >= 0; j--) {
                leftNum = digitBuffer[j];
                painter.drawFrame(bmp, leftNum, w, h, x + Digits * w, y);
                Digits++;
            }
            break;
        }
        // The suffix glyph is frame 9 + suffix, which follows the ten digit frames. Suffix 5 goes
        // one glyph right of x. Other suffixes go 2 px left of the leftmost digit.
        if (suffix != 0) {
            int leftNum2 = 9 + suffix;
            if (suffix == 5) {
                painter.drawFrame(bmp, leftNum2, w, h, w + x, y);
            } else {
                painter.drawFrame(bmp, leftNum2, w, h, x - Digits * w - 2, y);
            }
        }
    }


    /**
     * Callers pass a count minus one. 10 becomes base-7 "13", so 3 is drawn at x and 1 at x-12.
     */
    public static void drawSmallNumber(int x, int y, int number, int style) {
        int value = number;
        int zeroNum2 = 0;
        Bitmap2 bmp;

        // split into base-7 digits, lowest first
        for (int n = 0; n < 7; n++) {
            digitBuffer[zeroNum2] = value % 7;
            value = value / 7;
            zeroNum2++;
            if (value == 0) {
                break;
            }
        }

        switch (style) {
            case 0: {
                bmp = Assets.get(28);

                int ti = 0;
                for (int j = 0; j <= zeroNum2 - 1; j++) {
                    painter.drawFrame(bmp, digitBuffer[j], 12, 14, x - ti * 12, y);
                    ti++;
                }
                // The bracket pieces sit just after the seven digit frames: 7 * 12 = 84 here, and
                // 7 * 24 = 168 in style 1.
                painter.drawRegion(bmp, 84, 0, 6, 14, x - 3, y);
                painter.drawRegion(bmp, 91, 0, 6, 14, x + 10, y);
                break;
            }
            case 1: {
                bmp = Assets.get(14);

                int ti = 0;
                for (int j = 0; j <= zeroNum2 - 1; j++) {
                    painter.drawFrame(bmp, digitBuffer[j], 24, 28, x - ti * 24, y);
                    ti++;
                }
                painter.drawRegion(bmp, 168, 0, 12, 28, x - 10, y);
                painter.drawRegion(bmp, 180, 0, 12, 28, x + 20, y);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Holds at most 10 items, counted by frameIndex. When full, it returns false and stores
     * nothing. The item is cut to a byte first, so 200 is stored as -56.
     */
    public static boolean addBagItem(int item, SpriteState sprite) {
        short s2 = sprite.frameIndex;
        if (s2 >= 10) {
            return false;
        }
        sprite.offsetsX[s2] = (short) ((byte) item);
        sprite.frameIndex = (short) (s2 + 1);
        return true;
    }


    public static boolean isSpecialUnlocked() {
        if (keyInput.isPressed(9)) {
            return true;
        }
        return false;
    }

    /**
     * A null sprite is ignored. lifeSpan stays within 0..9999.
     */
    public static void addScore(int amount, SpriteState sprite) {
        if (sprite == null) {
            return;
        }
        sprite.lifeSpan += amount;
        if (sprite.lifeSpan <= 0) {
            sprite.lifeSpan = 0;
        }
        if (sprite.lifeSpan >= 9999) {
            sprite.lifeSpan = 9999;
        }
    }

    public static void setEffectTimer(int value, SpriteState sprite) {
        if (sprite == null) {
            return;
        }
        sprite.areaSize = value;
        sprite.kind = 10;
    }

    /**
     * Left cap at x, a fill slots * 34 wide, then the right cap. With 2 slots the fill spans
     * x+34..x+102 and the cap sits at x+102. The coin frame is drawn only when withCoin is exactly
     * 1.
     */
    public static void drawToolbar(int x, int y, int slots, int withCoin) {
        Bitmap2 bg = Assets.get(8);
        painter.drawImage(bg, x, y);
        Graphics.fillRect(x + 34, y, slots * 34, 34, Graphics.rgb(215, 13, 49));
        Bitmap2 bmp = Assets.get(9);
        painter.drawImage(bmp, x + (slots + 1) * 34, y);
        bg = Assets.get(3);
        if (withCoin == 1) {
            painter.drawFrame(bg, 1, 20, 34, x + 5, y);
        }
    }

    /**
     * Only the upper bound of 99999999 is enforced, so a negative amount can take timer below 0.
     * The sprite must not be null.
     */
    public static void addCash(int amount, SpriteState sprite) {
        sprite.timer += amount;
        if (sprite.timer >= 99999999) {
            sprite.timer = 99999999;
        }
    }

    /**
     * Holds at most 10 items, counted by frameCount. When full, it returns false and stores
     * nothing.
     */
    public static boolean addInventoryItem(int item, SpriteState sprite) {
        short s2 = sprite.frameCount;
        if (s2 >= 10) {
            return false;
        }
        sprite.offsetsY[s2] = (short) item;
        sprite.frameCount = (short) (s2 + 1);
        return true;
    }

    public static void addPendingBonus(int amount) {
        SpriteState.frameCountA += amount;
    }

    /**
     * whole must not be 0, or the division throws. part must stay below about 21,474,837, or part
     * * 100 overflows int. The result is clamped to 0..100, so 30 of 40 gives 75.
     */
    public static int percentOf(int part, int whole) {
        int i2 = (part * 100) / whole;
        if (i2 <= 0) {
            i2 = 0;
        }
        return i2 < 100 ? i2 : 100;
    }

    /**
     * The bar has 19 middle pieces of 20 px. The fill is value * 408 / max wide, so 50 of 100
     * gives 204 px. max must not be 0. A value above max draws past the bar.
     */
    public static void drawHealthBar(int x, int y, int max, int value) {
        int barX = x + 6;
        int barY = y + 15 + 1;
        Bitmap2 bg = Assets.get(21);
        int i2 = 0;
        painter.drawImage(bg, barX, barY);
        int start = barX + 5 + 15;
        while (i2 < 19) {
            bg = Assets.get(22);
            painter.drawImage(bg, (i2 * 20) + start, barY);
            i2++;
        }
        Bitmap2 bg2 = Assets.get(23);
        painter.drawImage(bg2, start + (i2 * 20), barY);
        Bitmap2 bmp = Assets.get(26);
        painter.drawRegion(bmp, 0, 0, (value * 408) / max, 20, start - 14, barY + 6);
    }

    public static void addPendingExp(int amount) {
        SpriteState.frameCountB += amount;
    }

    public static void drawIconIfPresent(int x, int y, int variant, int kind) {
        // Only variant and kind of 0 or 1 draw anything.
        if (variant > 1 || kind > 1) {
            return;
        }
        Bitmap2 cur_img;
        if (kind == 0) {
            cur_img = d_2.k(variant, 81, imageBank);
        } else {
            cur_img = d_2.k(variant, 83, imageBank);
        }
        painter.drawImage(cur_img, x, y);
    }

    /**
     * A negative index draws the default image from asset 320 instead of an entry from set.
     */
    public static void drawBubble(int set, int index, int x, int y, int style) {
        Bitmap2 bmp = Assets.get(320);
        if (style == 0) {
            drawToolbar(x - 20, y - 4, 2, 0);
            if (index < 0) {
                painter.drawImage(bmp, x, y);
            } else {
                Assets.draw(set, index, x, y, 0);
            }
            return;
        }
        int left = x - 30;
        int top = y - 7;
        Bitmap2 bg = Assets.get(76);
        painter.drawImage(bg, left, top);
        // The wide style uses 51 px caps around a 102 px fill, so the right cap sits at left +
        // 153.
        Graphics.fillRect(left + 34 + 17, top, 102, 51, Graphics.rgb(215, 13, 49));
        bg = Assets.get(75);
        painter.drawImage(bg, left + 51 + 51 + 34 + 17, top);
        if (index < 0) {
            Graphics.drawScaled(bmp, x + 25, y + 6, 1.5f, 1.5f);
            return;
        }
        Graphics.canvas.save();
        Graphics.canvas.scale(1.5f, 1.5f, x, y);
        Assets.draw(set, index, x, y, 0);
        Graphics.canvas.restore();
    }

    public static void setSlotKind(int kind, SpriteState sprite) {
        sprite.speedY = (byte) kind;
    }

    public final void setPlayMode(int mode, boolean playback) {
        // The back key only clears paused4 and busy, leaving every other field as it was.
        if (mode == backKeyCode) {
            paused4 = false;
            this.busy = false;
            return;
        }

        this.paused = playback;
        this.busy = true;
        this.mainState = 2;
        if (playback) {
            this.isBusy = true;
            soundPlayer.play(0, true, false);
            this.initTables2();
            this.lockTimer = 0;
        } else {
            // adManager must be non-null here. The banner is shown from its own thread.
            AdManager adManager = this.adManager;
            if (adManager.enabled) {
                new BannerShowThread(adManager).start();
            }

            this.isBusy = false;
            paused4 = true;
            this.lockTimer = 20;
            this.set_game_touch(19);
            this.cursorIndex = 0;
            this.dropTimer = 0;
        }
    }


    /**
     * Two columns of three 30x30 touch areas are set at x 385 and 445. Entries 0 and 7..9 stay
     * zero.
     */
    public final void resetSprites() {
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] ws = new int[10];
        int[] hs = new int[10];

        for (int i = 1; i < 4; ++i) {
            xs[i] = 385;
            ys[i] = d_2.p(i, -1, 55, 170);
            ws[i] = 30;
            hs[i] = 30;
        }

        for (int i = 4; i < 7; ++i) {
            xs[i] = 445;
            ys[i] = d_2.p(i, -4, 55, 170);
            ws[i] = 30;
            hs[i] = 30;
        }

        this.cursorIndex = 0;
        this.drawCount = 0;
        holdCounter = 0;
        Graphics.setTouchAreas(xs, ys, ws, hs);
        // Must follow setTouchAreas, since it copies the areas that call just set.
        InputState.setTouchAreas(Graphics.areaX, Graphics.areaY, Graphics.areaW, Graphics.areaH);
    }

    public final void beginEvent(int mode, int slot, SpriteState block) {

        if (mode == backKeyCode) {
            gameState = 80;
            return;
        }

        this.activeBlock = block;
        this.activeSlotIndex = slot;
        soundPlayer.play(1, true, false);
        // The first record is always used, whatever the slot. The timer and its maximum both start
        // at card[1] * 15.
        int[] card = DataTables.battleRecords[0];
        this.eventTimer = this.eventTimerMax = card[1] * 15;
        this.ready = true;
        int first = this.cursorX4 = card[2];
        int second = this.cursorY3 = card[3];
        this.counters[0] = first;
        this.counters[1] = second;
        this.counters[2] = 0;
        this.bonusB = 0;
        this.gameState = 0;
    }

    /**
     * A tile outside the grid reads as 0. After the decrement that is -1, so the level stays 0. A
     * cell holding n > 0 gives level n - 1.
     */
    public final void moveCursor(int tx, int ty) {
        int level = 0;
        int v11;

        if (tx >= 0
                && ty >= 0
                && tx < GameTimer.cols
                && ty < GameTimer.rows) {
            v11 = GameTimer.cells[GameTimer.rowStart[ty] + tx];
        } else {
            v11 = 0;
        }
        if (--v11 >= 0) {
            level = v11;
        }

        // For an in-grid tile, targetX and frameIndex2 recover tx and ty, because px is an exact
        // multiple of tileWidth. They keep the unshifted tile, while offsetX/Y get the shifted
        // point.
        int px = GameTimer.tileWidth * tx;
        offsetX = px;
        int py = GameTimer.tileHeight * ty;
        offsetY = py;
        targetX = px / GameTimer.tileWidth;
        frameIndex2 = py / GameTimer.tileHeight;
        // shift the point by the cell's level before scrolling
        GameTimer.scrollTo(offsetX = GameTimer.heightShiftX * level + px, offsetY = py - level * GameTimer.heightShiftY);
    }


    public final void resetAudioState() {
        this.holdCount = 0;
        this.score2 = 0;
        this.scale[1] = 1.0F;
        this.scale[0] = 1.0F;
        this.counter = 0;
        this.paused2 = this.visible;
        this.score = GameTimer.settingValue;
        // Stream 3 is the Android music stream. With a maximum volume of 15, armor is 20, so
        // volume 7 gives 140, and volume at or above the maximum caps stepCount at 300. A maximum
        // of 0 would throw.
        this.lives = LoveMemories.audioManager.getStreamVolume(3);
        int maxVolume = LoveMemories.audioManager.getStreamMaxVolume(3);
        this.armor = 301 / maxVolume;
        if (this.lives >= maxVolume) {
            this.stepCount = 300;
        } else {
            this.stepCount = this.lives * this.armor;
        }

    }

}

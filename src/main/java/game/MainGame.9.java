package game;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import engine.Graphics;
import engine.SoundPlayer;
import image.Bitmap2;
import util.GameUtil;

/**
 * SurfaceView that draws the game screens.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback
{
    public static GameLoopThread menuScreen;
    public static boolean paused3;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static Graphics painter = new Graphics();
    public static Assets imageBank = new Assets();
    public static TextBubble dataStore = new TextBubble();
    public static int frameCounter2 = 0;
    public static Buffer cursorHelper;
    public static final int[] cardIds2;
    public static long lastNetworkTime;
    public String titleText;
    public String subtitleText;
    public int storedX;
    public int storedY;
    public AdManager gameState2;
    public ProgressDialog progressDialog;
    public int speed = 1;
    public byte difficulty = 3;
    public byte stepY = 3;
    public byte[] bufferA = new byte[1];
    public byte[] bufferB = new byte[1];
    public int animTick3 = 0;
    public boolean toggled = false;
    public int menuIndex = 0;
    public int menuOffset = 0;
    public int stepCount = 0;
    public int stepLimit = 0;
    public float[] scale = {1.0F, 1.0F};
    public int rowCount = 0;
    public int selectIndex = 0;
    public int selectTimer = 0;
    public int hitCount = 0;
    public int comboCount3 = 0;
    public int idleTimer = 0;
    public int offsetX2 = 0;
    public int bossCount = 0;
    public int[] keyHeld = new int[5];
    public int[] holdCounters = new int[5];
    public int[] keyTimers = new int[5];
    public boolean keyLocked = false;
    public boolean isBusy = false;
    public final int[] keyMap = {5, 3, 0, 11, 7, 1, 9};
    public int keyIndex = 0;
    public DialogBox messageBox = new DialogBox();
    public boolean finished = false;
    public Animator animator = new Animator();
    public boolean visible = true;
    public boolean busy = false;
    public boolean ready = false;
    public int logoTimer = 0;
    public int drawPhase = 0;
    public DataStream activeMenu = null;
    public int levelIndex = 0;
    public int roundIndex = 0;
    public int questIndex = 0;
    public Actor currentActor = null;
    public int shopIndex = 0;
    public int mainIndex = 0;
    public int menuTimer = 0;
    public int frameCount = 0;
    public int screenTimer = 0;
    public int stageTimer = 0;
    public int scoreValue = 0;
    public int bonusValue = 0;
    public int[] heightOffsets = {0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15};
    public int[] positionTable = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
    public byte[] saveData = new byte[20];
    public int nextLevel = 0;
    public int bounceFrame = 0;
    public int bounceY = 0;
    public int accelX = 0;
    public int accelY = 0;
    public int accelZ = 0;
    public int hitX = 0;
    public int barY = 0;
    public int hitZ = 0;
    public int hitFlags = 0;
    public int cursorFrame = 0;
    public int hasSecondLine = 0;
    public int bgIndex = 0;
    public int totalScore = 0;
    public int bestScore = 0;
    public int[] scoreDigits = new int[3];
    public int lifeCount = 0;
    public int moneyCount = 0;
    public int itemCount = 0;
    public int stageCount = 0;
    public int bonusCount = 0;
    public Slot[] slots = new Slot[5];
    public int[] slotValues = new int[3];
    public int slotIndex = 0;
    public final int[] stageTable = {1, 14, 5, -1, -1, -1, 11, 14, 28, 10, 23, 25};
    public int tickCount = 0;
    public int clockMinute = 0;
    public int autoSaveEnabled = 0;
    public int clockFrame = 48;
    public SurfaceHolder surfaceHolder;

    /*
     * Draws one frame of the current screen onto the surface.
     */
    public final void drawFrame()
    {
        // A paused frame leaves the surface untouched: nothing is locked, drawn or posted.
        if (paused3) {
            return;
        }
        Graphics graphics = painter;
        SurfaceHolder holder = this.surfaceHolder;
        Canvas canvas;
        // Without a back buffer or a locked canvas nothing is drawn this frame. Exceptions from
        // lockCanvas are swallowed here.
        if (Graphics.bufferCanvas == null) {
            canvas = null;
        } else {
            graphics.holder = holder;

            try {
                graphics.lockedCanvas = holder.lockCanvas(null);
            } catch (Exception e) {
            }

            Canvas locked = graphics.lockedCanvas;
            if (locked != null) {
                int width = locked.getWidth();
                int height = graphics.lockedCanvas.getHeight();
                // Graphics.drawing stays true from here until the canvas is posted at the end of
                // the frame.
                Graphics.drawing = true;
                Graphics.screenCanvas = graphics.lockedCanvas;
                Graphics.screenCanvas.clipRect(0, 0, width, height);
                canvas = graphics.lockedCanvas;
            } else {
                canvas = null;
            }
        }

        if (canvas == null) {
            return;
        }

        // clockMinute 2 replays Graphics.savedBitmap under the new frame. It only becomes 2 after
        // the capture step at the end of a frame that started with clockMinute 1.
        if (clockMinute == 2) {
            Graphics.bufferCanvas.drawBitmap(Graphics.savedBitmap, 0.0F, 0.0F, null);
        }

        // When busy, or on screen 10, only the menu screen is drawn. Screens 0 and 6000 draw
        // nothing in this chain.
        if (!busy) {
            int state = frameCounter2;
            if (state != 10) {
                if (state == 4000) {
                    if (isBusy) {
                        drawMenuScreen();
                    } else {
                        render();
                    }

                    Bitmap2 title = Assets.getImage(288);
                    painter.drawImage(title, 39, 20);
                    Bitmap2 header = Assets.getImage(298);
                    painter.drawImage(header, 128 - 60, 40);
                    Bitmap2 banner = Assets.getImage(287);
                    // Shift binds looser than minus, so this is (480 - width) >> 1, centred on a
                    // 480-wide screen. For example, width 200 gives x 140.
                    painter.drawImage(banner, 480 - banner.getWidth() >> 1, 40);
                    int[] optionX = new int[]{117, 273, 123, 258};
                    int[] optionY = new int[]{44, 44, 79, 79};
                    Bitmap2 label = Assets.getImage(289);
                    painter.drawImage(label, 90 - 8, 80 + 26);
                    Bitmap2 box = Assets.getImage(292);

                    // Only option positions 2 and 3 get a box. For i = 2 the box is at (123 + 39,
                    // 79 + 27) = (162, 106).
                    for (int i = 2; i < 4; ++i) {
                        painter.drawImage(box, optionX[i] + 29 + 10, optionY[i] + 20 + 7);
                    }

                    Bitmap2 check = Assets.getImage(293);
                    // visible picks which of the two boxes gets the check mark, placed 3 pixels
                    // right and 2 down inside it.
                    if (visible) {
                        painter.drawImage(check, optionX[2] + 29 + 10 + 3, optionY[2] + 20 + 7 + 2);
                    } else {
                        painter.drawImage(check, optionX[3] + 29 + 10 + 3, optionY[3] + 20 + 7 + 2);
                    }

                    Bitmap2 onLabel = Assets.getImage(290);
                    painter.drawImage(onLabel, 226 - 7, 80 + 12);
                    Bitmap2 offLabel = Assets.getImage(291);
                    painter.drawImage(offLabel, 363 - 10, 80 + 11);
                    Bitmap2 bar = Assets.getImage(294);
                    painter.drawImage(bar, 86, 80 + 90);
                    Bitmap2 slider = Assets.getImage(295);
                    // The slider x is 106 + stepCount, so stepCount is a pixel offset along the
                    // bar.
                    painter.drawImage(slider, 59 + 52 + stepCount - 5, 80 + 86);
                    Bitmap2 leftButton = Assets.getImage(296);
                    // scale[0] and scale[1] zoom the left and right buttons independently.
                    Graphics.drawScaled(leftButton, 89, 160 + 80, scale[0], scale[0]);
                    Bitmap2 rightButton = Assets.getImage(297);
                    Graphics.drawScaled(rightButton, 309, 160 + 80, scale[1], scale[1]);
                } else if (state == 5000) {
                    Bitmap2 background = Assets.getImage(282);
                    // Centred horizontally and bottom-aligned to the 320-pixel height.
                    painter.drawImage(background, 480 - background.getWidth() >> 1, 320 - background.getHeight());
                    int hits = hitCount;
                    float zoom;
                    // hitCount 1 draws both figures, and a negative hitCount draws only a
                    // different right-hand image. hitCount 0 or above 1 draws just the background.
                    // Each zoom grows 0.1 per count, so comboCount3 = 3 gives 1.3.
                    if (hits == 1) {
                        Bitmap2 leftImage = Assets.getImage(278);
                        zoom = 1.0F + 0.1F * (float) comboCount3;
                        Graphics.drawScaled(leftImage, 0, 260, zoom, zoom);
                        Bitmap2 rightImage = Assets.getImage(281);
                        zoom = 1.2F + 0.1F * (float) idleTimer;
                        Graphics.drawScaled(rightImage, 340, 260, zoom, zoom);
                    } else if (hits < 0) {
                        Bitmap2 rightImage = Assets.getImage(280);
                        zoom = 1.0F + 0.1F * (float) idleTimer;
                        Graphics.drawScaled(rightImage, 340, 260, zoom, zoom);
                    }
                } else if (state != 6000 && state != 0) {
                    if (state == 5) {
                        // drawPhase runs 0 to 3: set up the splash, start the ad loader, wait for
                        // the fade, then load the interstitial and finish. Case 0 and the fade
                        // below run in the same frame because activeMenu is set first.
                        switch (drawPhase) {
                            case 0:
                                Log.d("SplashLogo", "from splash logo:");
                                activeMenu = new DataStream();
                                DataStream.timer = 0;
                                DataStream.state = 0;
                                DataStream.flags = 0;
                                DataStream.alpha = 255;
                                ++drawPhase;
                                break;
                            case 1:
                                soundPlayer.play(28, false, false);
                                if (gameState2.enabled && gameState2.active) {
                                    // AdManager.initialized is static, so the loader thread starts
                                    // at most once while the flag stays set, even if the splash
                                    // runs again.
                                    if (!AdManager.initialized) {
                                        AdManager.initialized = true;
                                        new AdLoaderThread(gameState2).start();
                                    }
                                }
                                drawPhase = 2;
                                break;
                            case 2:
                                // Bit 1 of DataStream.flags is set by the fade once the overlay is
                                // back at full alpha. Until then this phase only waits.
                                if ((DataStream.flags & 1) != 0) {
                                    if (gameState2.enabled && !AdManager.refreshing) {
                                        AdManager.refreshing = true;
                                        new BannerLoadThread(gameState2).start();
                                    }
                                    ++drawPhase;
                                    break;
                                }
                                break;
                            case 3:
                                gameState2.loadInterstitial();
                                // Clearing activeMenu skips the logo drawing below in this same
                                // frame.
                                activeMenu = null;
                                finished = true;
                        }

                        if (activeMenu != null) {
                            Graphics logoPainter = painter;
                            int previousState = DataStream.state;
                            int width = Graphics.screenWidth;
                            int height = Graphics.screenHeight;
                            // 16777215 is 0xFFFFFF, a white fill behind the logo.
                            Graphics.fillRect(0, 0, width, height, 16777215);
                            // fade out, hold, fade in, hold
                            switch (DataStream.state) {
                                // With steps of 30 from 255, each fade takes 9 frames (255 - 9 *
                                // 30 = -15, clamped to 0), and each hold lasts 30 frames. State
                                // 100 matches no case, so the machine stops there.
                                case 0:
                                    DataStream.state = 10;
                                    DataStream.alpha = 255;
                                    break;
                                case 10:
                                    DataStream.alpha -= 30;
                                    if (DataStream.alpha <= 0) {
                                        DataStream.alpha = 0;
                                        DataStream.state = 20;
                                        DataStream.timer = 30;
                                    }
                                    break;
                                case 20:
                                    DataStream.timer -= 1;
                                    if (DataStream.timer <= 0) {
                                        DataStream.state = 30;
                                    }
                                    break;
                                case 30:
                                    DataStream.alpha += 30;
                                    if (DataStream.alpha >= 255) {
                                        DataStream.alpha = 255;
                                        DataStream.state = 35;
                                        DataStream.timer = 30;
                                        DataStream.flags |= 1;
                                    }
                                    break;
                                case 35:
                                    DataStream.timer -= 1;
                                    if (DataStream.timer <= 0) {
                                        DataStream.state = 100;
                                    }
                            }

                            Bitmap2 logo = Assets.getImage(129);
                            logoPainter.drawImage(logo, (Graphics.screenWidth - logo.getWidth()) / 2, (Graphics.screenHeight - logo.getHeight()) / 2);
                            // The overlay is drawn with DataStream.alpha. Alpha is then put back
                            // to 255 so later draws are not faded.
                            Graphics.setAlpha(DataStream.alpha);
                            logoPainter.drawImage(Assets.getImage(180), 0, 0);
                            Graphics.setAlpha(255);
                            int flags = DataStream.flags;
                            // Until bit 2 is set, this steps through DataStream.frames. A zero
                            // entry moves to the next index and restarts a 30-frame timer. A
                            // nonzero entry counts the timer down and drops back to index 0 when
                            // it runs out. Reaching index 8 sets bit 2, so frames needs at least 8
                            // entries.
                            if ((flags & 2) == 0) {
                                int frameIndex = DataStream.frameIndex;
                                int[] frames = DataStream.frames;
                                if (frames[frameIndex] == 0) {
                                    frameIndex = DataStream.frameIndex + 1;
                                    DataStream.frameIndex = frameIndex;
                                    DataStream.frameTimer = 30;
                                    if (frameIndex == 8) {
                                        DataStream.flags = flags | 2;
                                        DataStream.frameIndex = 0;
                                    }
                                } else {
                                    int frameTimer = DataStream.frameTimer;
                                    if (frameTimer > 0) {
                                        frameTimer += -1;
                                        DataStream.frameTimer = frameTimer;
                                    }

                                    if (DataStream.frameTimer == 0) {
                                        DataStream.frameIndex = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        switch (state) {
                            case 18:
                                drawMenu();
                                break;
                            case 300:
                                drawStage2();
                                break;
                            case 350:
                                drawStage();
                                break;
                            case 400:
                                drawMainScreen();
                                break;
                            case 500:
                                drawShop();
                                break;
                            case 600:
                                drawResults();
                                break;
                            case 700:
                                drawRoundScreen();
                                break;
                            case 800:
                                drawScreen();
                                break;
                            case 900:
                                drawStage3();
                                break;
                            default:
                                // Screen 20 uses updateScreen only once ready is set. Before that,
                                // and for any other unlisted screen, it renders and draws the
                                // message box.
                                if (state == 20 && ready) {
                                    updateScreen();
                                } else {
                                    render();
                                    messageBox.draw();
                                }
                                break;
                        }
                    }
                }
            } else {
                drawMenuScreen();
            }
        } else {
            drawMenuScreen();
        }

        int screen = frameCounter2;
        if (screen == 1000) {
            int[] shakeX = new int[]{0, 0, 5, 5, 0};
            int[] shakeY = new int[]{0, -5, -5, 0, 0};
            // bounceFrame indexes the five-entry shake tables, so it must stay within 0..4.
            if (nextLevel > 0) {
                if (accelX == 0) {
                    Bitmap2 marker = Assets.getImage(158);
                    int frame = bounceFrame;
                    painter.drawImage(marker, shakeX[frame] + 102, bounceY + 69 + shakeY[frame]);
                } else {
                    Bitmap2 marker = Assets.getImage(159);
                    int frame = bounceFrame;
                    painter.drawImage(marker, shakeX[frame] + 105, bounceY + 66 + shakeY[frame]);
                }
            }
        } else if (screen == 9999) {
            // On screen 9999, accelY selects the scene: 1..3 draws a tiled background, 4..25 draws
            // the figures with a black bar, and above 25 draws the scrolling text.
            int phase = accelY;
            if (phase > 0 && phase <= 3) {
                // bgIndex wraps back to 0 past 3, so only 0..3 are passed on.
                if (bgIndex > 3) {
                    bgIndex = 0;
                }

                Bitmap2 tile = androidx.activity.d_2.k(bgIndex, 160, imageBank);
                // The 5x5 grid of 124-pixel tiles covers 620x620, more than the 480x320 screen.
                for (int column = 0; column < 5; column++) {
                    for (int row = 0; row < 5; row++) {
                        painter.drawImage(tile, column * 124, row * 124);
                    }
                }
            }

            phase = accelY;
            if (phase > 3 && phase <= 25) {
                Bitmap2 scene = Assets.getImage(149);
                Graphics.drawScaled(scene, -80, 0, 0.8F, 1.0F);
                int frame = cursorFrame;
                if (frame == 0) {
                    Bitmap2 backdrop = Assets.getImage(257);
                    Graphics.drawScaled(backdrop, -28, -100, 0.8F, 0.8F);
                    Bitmap2 figure = Assets.getImage(258);
                    Graphics.drawScaled(figure, accelZ + 13, hitX - 65, 0.8F, 0.8F);
                } else if (frame == 1) {
                    Bitmap2 backdrop = Assets.getImage(257);
                    Graphics.drawScaled(backdrop, -28, -100, 0.8F, 0.8F);
                    Bitmap2 figure = Assets.getImage(259);
                    Graphics.drawScaled(figure, accelZ + 43, hitX - 28, 0.8F, 0.8F);
                } else if (frame == 2) {
                    Bitmap2 backdrop = Assets.getImage(260);
                    Graphics.drawScaled(backdrop, 0, -60, 0.8F, 0.8F);
                    Bitmap2 figure = Assets.getImage(258);
                    Graphics flipPainter = painter;
                    int drawX = accelZ - 300;
                    int drawY = hitX - 40;
                    // horizontally mirrored, scaled draw clipped to 418x572
                    if (figure != null) {
                        int left = drawX + Graphics.translateX;
                        int top = drawY + Graphics.translateY;
                        if (left + 418 > 0 && top + 572 > 0 && left < Graphics.screenWidth && top < Graphics.screenHeight) {
                            // The source is capped at 418x572 and its offset stays 0. For example,
                            // a 500x400 image uses a 418x400 source.
                            int width = figure.getWidth();
                            int height = figure.getHeight();
                            int overWidth = 418 - width;
                            int clipWidth = 418;
                            if (overWidth > 0) {
                                clipWidth = 418 - overWidth;
                                if (clipWidth <= 0) {
                                    clipWidth = 0;
                                }
                            }
                            int overHeight = 572 - height;
                            int clipHeight = 572;
                            if (overHeight > 0) {
                                clipHeight = 572 - overHeight;
                                if (clipHeight <= 0) {
                                    clipHeight = 0;
                                }
                            }
                            int srcX;
                            if (0 + clipWidth >= width) {
                                srcX = width - clipWidth;
                            } else {
                                srcX = 0;
                            }
                            int srcY;
                            if (clipHeight + 0 >= height) {
                                srcY = height - clipHeight;
                            } else {
                                srcY = 0;
                            }
                            if (srcX < 0) {
                                srcX = 0;
                            }
                            if (srcY < 0) {
                                srcY = 0;
                            }
                            if (clipWidth <= width) {
                                width = clipWidth;
                            }
                            if (clipHeight <= height) {
                                height = clipHeight;
                            }
                            // growX and growY are negative ((int)(w * 0.8) - w, halved). The
                            // destination shrinks by that much on each side, giving 80% size
                            // centred on the source rectangle. Width 400 gives growX -40 and a
                            // 320-pixel-wide destination.
                            int growX = (int) (width * 0.8F) - width >> 1;
                            int growY = (int) (height * 0.8F) - height >> 1;
                            flipPainter.srcRect.set(srcX, srcY, srcX + width, srcY + height);
                            flipPainter.dstRect.set(left - growX, top - growY, left + width + growX, top + height + growY);
                            // save and restore keep the mirror from reaching later draws. Under
                            // scale(-1, 1), a destination x of d is drawn at -d.
                            Graphics.bufferCanvas.save();
                            Graphics.bufferCanvas.scale(-1.0F, 1.0F);
                            Graphics.bufferCanvas.drawBitmap((Bitmap) figure.bitmap, flipPainter.srcRect, flipPainter.dstRect, Graphics.bitmapPaint);
                            Graphics.bufferCanvas.restore();
                        }
                    }
                    Bitmap2 partner = Assets.getImage(259);
                    Graphics.drawScaled(partner, accelZ + 200, hitX - 15, 0.8F, 0.8F);
                }
                Graphics.fillBox(0, barY + 250, 480, 70, Graphics.rgb(0, 0, 0));
            }

            if (accelY > 25) {
                String title = titleText;
                String subtitle = subtitleText;
                Graphics.fillBox(0, 0, 480, 320, Graphics.rgb(0, 0, 0));
                int outline = Graphics.rgb(0, 0, 255);
                Graphics.textStyle = 6;
                Graphics.outlineColor = outline;
                // The title rises one pixel for each unit of hitFlags.
                int textY = 320 - hitFlags;
                // hitZ keeps the result of drawing the title. The subtitle is drawn at y 160 only
                // when that result is 0 and hasSecondLine is nonzero.
                if ((hitZ = Graphics.drawTextBlock(title, 480, 0, 80, 0, textY, Graphics.rgb(255, 255, 255), 1)) == 0 && hasSecondLine != 0) {
                    int secondOutline = Graphics.rgb(0, 0, 255);
                    Graphics.textStyle = 6;
                    Graphics.outlineColor = secondOutline;
                    Graphics.drawTextBlock(subtitle, 480, 0, 80, 0, 160, Graphics.rgb(255, 255, 255), 1);
                }
            }
        }

        // Screen 5 skips this pass. The call after the text bubble runs on every screen, so other
        // screens draw effects twice per frame.
        if (frameCounter2 != 5) {
            animator.drawEffects();
        }

        if (!busy) {
            int current = frameCounter2;
            // The text bubble is drawn only on these screens and never while busy.
            if (current == 20 || current == 300 || current == 350 || current == 400 || current == 9999 || current == 18) {
                TextBubble bubble = dataStore;
                int flags = bubble.flags;
                // Bit 0x1000000 hides the bubble. It is set when finished text is dismissed.
                if ((0x1000000 & flags) == 0) {
                    String text = bubble.text;
                    if (text != null) {
                        int color = bubble.textColor;
                        int shadow = bubble.shadowColor;
                        int index = bubble.charIndex;
                        int left = bubble.x;
                        int baseY = bubble.y;
                        // Flag 2 centres horizontally as (bufferWidth - (x + width)) >> 1, so 480
                        // - (0 + 400) gives 40. Flag 4 does the same vertically.
                        if ((flags & 2) != 0) {
                            left = Graphics.bufferWidth - (left + bubble.width) >> 1;
                        }
                        int top = (flags & 4) != 0 ? Graphics.bufferHeight - (baseY + bubble.height) >> 1 : baseY;
                        // Flag 0x20000 opens the box to full width at once.
                        if ((0x20000 & flags) != 0) {
                            bubble.visibleColumns = bubble.maxColumns;
                        }
                        // Flags 0x10/0x20 and 0x40 each widen the box by 2 columns per frame up to
                        // maxColumns, so with both set it grows by 4. With 0x40 the box is
                        // recentred at 12 pixels per column.
                        if ((flags & 0x30) != 0) {
                            int columns = bubble.visibleColumns += 2;
                            int maxColumns = bubble.maxColumns;
                            if (columns >= maxColumns) {
                                bubble.visibleColumns = maxColumns;
                            }
                        }
                        if ((flags & 0x40) != 0) {
                            int columns = bubble.visibleColumns += 2;
                            int maxColumns = bubble.maxColumns;
                            if (columns >= maxColumns) {
                                bubble.visibleColumns = maxColumns;
                            }
                            left = Graphics.bufferWidth - bubble.visibleColumns * 12 >> 1;
                        }
                        // With 0x20 the right edge stays fixed and the box grows leftwards.
                        // maxColumns 20 with visibleColumns 10 puts it 120 pixels right of left.
                        int boxX = (flags & 0x20) != 0 ? left + (bubble.maxColumns - bubble.visibleColumns) * 12 : left;
                        short paddingX = bubble.paddingX;
                        int penX = boxX + paddingX;
                        short paddingY = bubble.paddingY;
                        int penY = top + paddingY;
                        // right is the text limit: the box width minus twice paddingX. bottom
                        // leaves paddingY free at the bottom.
                        int right = bubble.width + boxX - (paddingX << 1);
                        int bottom = bubble.height + top - paddingY;
                        bubble.frameTime = GameUtil.tick;
                        int boxFlags = bubble.flags;
                        // Flags 0x8000000 and 0x80 change only the last drawBox argument. An
                        // unframed bubble draws the cursor at a fixed offset from its own x and y
                        // rather than from boxX.
                        if ((boxFlags & 0x8000000) == 0 && (boxFlags & 0x80) == 0) {
                            if (bubble.framed) {
                                bubble.drawBox(boxX + 4, top, bubble.visibleColumns, bubble.rows, 1);
                            } else {
                                TextBubble.drawCursor(bubble.x + bubble.width - 20, bubble.y + bubble.height - 57);
                            }
                        } else if (bubble.framed) {
                            bubble.drawBox(boxX + 4, top, bubble.visibleColumns, bubble.rows, 0);
                        } else {
                            TextBubble.drawCursor(bubble.x + bubble.width - 20, bubble.y + bubble.height - 57);
                        }

                        char[] chars = text.toCharArray();
                        int length = text.length();
                        // Each frame restarts at charIndex, the first character of the current
                        // page, and redraws everything up to revealIndex at once. Past revealIndex
                        // it reveals at most one new character per delayReset frames.
                        while (true) {
                            // reveal one more character only after the delay runs out
                            if (index > bubble.revealIndex) {
                                // Zeroing the delay makes the decrement reach -1, so every
                                // remaining character is revealed in the same frame.
                                if ((bubble.flags & 0x20000) != 0) {
                                    bubble.delay = 0;
                                }
                                if (--bubble.delay > 0) {
                                    break;
                                }
                                bubble.delay = bubble.delayReset;
                                bubble.revealIndex = index;
                            }
                            // 0x4000000 means the page is full and waiting, which ends instant
                            // mode (0x20000). If 0x8000000 is also set, the next page starts at
                            // revealIndex with the pen back at the padded top-left. The mask
                            // 0xf3ffffff clears both 0x4000000 and 0x8000000.
                            int pageFlags = bubble.flags;
                            if ((0x4000000 & pageFlags) != 0) {
                                int cleared = pageFlags & ~0x20000;
                                bubble.flags = cleared;
                                if ((cleared & 0x8000000) != 0) {
                                    index = bubble.charIndex = bubble.revealIndex;
                                    penX = bubble.paddingX + boxX;
                                    penY = bubble.paddingY + top;
                                    bubble.lastFrameTime = bubble.frameTime;
                                    bubble.flags = cleared & 0xf3ffffff;
                                }
                            }
                            int endFlags = bubble.flags;
                            // The end-of-text bit is swapped for 0x10000000 plus the instant bit
                            // 0x20000. revealIndex is pulled back to charIndex so the next frame
                            // redraws the whole last page at once.
                            if ((endFlags & 0x2000000) != 0) {
                                bubble.revealIndex = bubble.charIndex;
                                bubble.flags = 0xfdffffff & endFlags | 0x10020000;
                                break;
                            }
                            // While finished, 0x20000 is forced every frame. The text is dropped
                            // only when 0x8000000 is set and 0x200000 is clear. The mask
                            // 0xe5fdffff then clears 0x10000000, 0x8000000, 0x2000000 and 0x20000.
                            if ((0x10000000 & endFlags) != 0) {
                                int raised = 0x20000 | endFlags;
                                bubble.flags = raised;
                                if ((raised & 0x8000000) != 0 && (0x200000 & raised) == 0) {
                                    bubble.text = null;
                                    bubble.lastFrameTime = bubble.frameTime;
                                    bubble.flags = (raised | 0x1000000) & 0xe5fdffff;
                                    break;
                                }
                            }
                            char ch;
                            if (index < length) {
                                ch = chars[index];
                            } else {
                                ch = '\0';
                            }
                            // Running past the text, or a literal '\0' inside it, sets the end
                            // bit. The next pass of the loop handles it and stops.
                            if (ch == '\0') {
                                bubble.flags |= 0x2000000;
                                continue;
                            }
                            // Tab, backspace and U+FEFF are skipped without drawing or moving the
                            // pen.
                            if (ch != '\t' && ch != '\b' && ch != '\ufeff') {
                                if (ch == '%') {
                                    // markup code: %N/%Q new line, %I/%T consumed once, %C colour, %P page break
                                    bubble.delay = 0;
                                    // A '%' as the last character ends the loop before the end bit
                                    // is set.
                                    int codeIndex = index + 1;
                                    if (codeIndex >= length) {
                                        break;
                                    }
                                    char code = chars[codeIndex];
                                    if (code != 'N' && code != 'Q') {
                                        int skip;
                                        if (code == 'I') {
                                            // chars is a fresh copy from toCharArray, so the
                                            // lowercase rewrite never reaches bubble.text. The
                                            // next frame sees the uppercase code again.
                                            chars[codeIndex] = 'i';
                                            index += 2;
                                            char digitHigh = chars[index];
                                            char digitLow = chars[index + 1];
                                            skip = 2;
                                        } else if (code != 'i') {
                                            if (code == 'T') {
                                                chars[codeIndex] = 't';
                                                index += 2;
                                                // %T spans three characters, and its digit sets
                                                // pendingCount, so "%T3" gives 3.
                                                TextBubble.pendingCount = chars[index] - 48;
                                                skip = 1;
                                            } else {
                                                if (code != 't') {
                                                    if (code == 'C') {
                                                        int colorIndex = index + 2;
                                                        if (colorIndex >= length) {
                                                            break;
                                                        }
                                                        char digit = chars[colorIndex];
                                                        int[] palette = TextBubble.palette;
                                                        int paletteIndex = digit - 48;
                                                        // %C spans three characters, and its digit picks the
                                                        // same index in palette and paletteAlt, so "%C2"
                                                        // uses index 2.
                                                        color = palette[paletteIndex];
                                                        shadow = TextBubble.paletteAlt[paletteIndex];
                                                        index += 3;
                                                        continue;
                                                    }
                                                    if (code == 'P') {
                                                        int pauseFlags = bubble.flags;
                                                        // %P ends the page even with room left. The first
                                                        // time, it puts revealIndex just past the code and
                                                        // marks the page full. While waiting it only breaks.
                                                        if ((pauseFlags & 0x4000000) == 0) {
                                                            index += 2;
                                                            bubble.revealIndex = index;
                                                            bubble.flags = pauseFlags | 0x4000000;
                                                        }
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                skip = 2;
                                            }
                                        } else {
                                            // %i and %t skip only the two code characters.
                                            skip = 2;
                                        }
                                        index += skip;
                                        continue;
                                    }
                                    // %N and %Q start a new line. If another line would not fit
                                    // above bottom, the page is marked full with revealIndex after
                                    // the code.
                                    penX = boxX + bubble.paddingX;
                                    int lineHeight = bubble.lineHeight;
                                    penY += lineHeight;
                                    index += 2;
                                    if (penY >= bottom - lineHeight) {
                                        bubble.revealIndex = index;
                                        bubble.flags |= 0x4000000;
                                        break;
                                    }
                                } else {
                                    int outline = bubble.outline;
                                    int drawX = Graphics.translateX + penX;
                                    int drawY = Graphics.translateY + penY;
                                    int charX = drawX + 0;
                                    int charY = drawY + Graphics.fontAscent;
                                    // Style 3 shadows below and below-right. Style 6 shadows
                                    // above, left and along the row below. Style 8 draws the glyph
                                    // at x and x+1 inside a shadow ring. Any other value draws the
                                    // plain glyph.
                                    if (outline == 3) {
                                        // Only the RGB bits of color and shadow are used; alpha
                                        // comes from Graphics.alphaMask.
                                        Graphics.textPaint.setColor(shadow & 0xffffff | Graphics.alphaMask);
                                        int shadowY = charY + 1;
                                        Graphics.drawChar(ch, charX, shadowY);
                                        Graphics.drawChar(ch, charX + 1, shadowY);
                                        Graphics.textPaint.setColor(0xffffff & color | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY);
                                    } else if (outline == 6) {
                                        Graphics.textPaint.setColor(shadow & 0xffffff | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY - 1);
                                        int leftX = charX - 1;
                                        Graphics.drawChar(ch, leftX, charY);
                                        int belowY = charY + 1;
                                        Graphics.drawChar(ch, leftX, belowY);
                                        Graphics.drawChar(ch, charX, belowY);
                                        Graphics.drawChar(ch, charX + 1, belowY);
                                        Graphics.textPaint.setColor(0xffffff & color | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY);
                                    } else if (outline == 8) {
                                        Graphics.textPaint.setColor(shadow & 0xffffff | Graphics.alphaMask);
                                        int rightX = charX + 1;
                                        Graphics.drawChar(ch, rightX, charY);
                                        int leftX = charX - 1;
                                        Graphics.drawChar(ch, leftX, charY);
                                        int aboveY = charY - 1;
                                        Graphics.drawChar(ch, leftX, aboveY);
                                        Graphics.drawChar(ch, charX, aboveY);
                                        Graphics.drawChar(ch, charX + 2, charY);
                                        int belowY = charY + 1;
                                        Graphics.drawChar(ch, charX, belowY);
                                        Graphics.drawChar(ch, rightX, belowY);
                                        Graphics.textPaint.setColor(0xffffff & color | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY);
                                        Graphics.drawChar(ch, rightX, charY);
                                    } else {
                                        Graphics.textPaint.setColor(color & 0xffffff | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY);
                                    }
                                    index++;
                                    int advance = (int) Graphics.textPaint.measureText("" + ch);
                                    // If the glyph just drawn reached right, the pen moves to the
                                    // next line instead of advancing. The last glyph on a line can
                                    // therefore cross right.
                                    if (penX >= right - advance) {
                                        penX = bubble.paddingX + boxX;
                                        int lineHeight = bubble.lineHeight;
                                        penY += lineHeight;
                                        // A wrap that leaves no room for another line marks the
                                        // page full.
                                        if (penY >= bottom - lineHeight) {
                                            bubble.revealIndex = index;
                                            bubble.flags |= 0x4000000;
                                            break;
                                        }
                                    } else {
                                        penX = advance + penX;
                                    }
                                }
                            } else {
                                index++;
                            }
                        }
                    }
                }
            }
        }

        animator.drawEffects();
        // The capture runs after all drawing, so it includes the text and effects. From the next
        // frame on, clockMinute 2 replays it.
        if (clockMinute == 1) {
            Graphics.saveCanvas.drawBitmap(Graphics.frameBitmap, 0.0F, 0.0F, null);
            clockMinute = 2;
        }

        Graphics output = painter;
        // The bufferWidth x bufferHeight frame is scaled to targetWidth x targetHeight and shifted
        // down by offsetY. The black fill covers the bands the image leaves.
        if (Graphics.bufferCanvas != null && output.lockedCanvas != null) {
            output.srcRect.set(0, 0, Graphics.bufferWidth, Graphics.bufferHeight);
            int targetWidth = Graphics.targetWidth;
            int targetHeight = Graphics.targetHeight;
            int offsetY = Graphics.offsetY;
            output.dstRect.set(0, offsetY, targetWidth + 0, targetHeight + offsetY);
            if (Graphics.frameBitmap != null) {
                Graphics.screenCanvas.drawRGB(0, 0, 0);
                Graphics.screenCanvas.drawBitmap(Graphics.frameBitmap, output.srcRect, output.dstRect, null);
            }

            // Graphics.drawing is cleared only after this post.
            output.holder.unlockCanvasAndPost(output.lockedCanvas);
            Graphics.drawing = false;
        }

        if (autoSaveEnabled != 0) {
            // clockFrame takes the banner height to use as the screen offset.
            clockFrame = gameState2.bannerHeight;
            // Elapsed seconds are taken modulo 60, so this is true from 11 to 59 seconds after
            // lastNetworkTime. It is false for 0..10 and again for 60..70.
            if ((System.currentTimeMillis() - lastNetworkTime) / 1000L % 60L > 10L) {
                AdManager ads = gameState2;
                boolean shown = ads.enabled && ads.bannerShown;

                if (!shown) {
                    // A bannerLoadState below 3 shows the banner and shifts the screen by its
                    // height. 3 or more hides it and restores offset 0. Resetting lastNetworkTime
                    // makes the next toggle wait at least 11 seconds.
                    if (ads.bannerLoadState < 3) {
                        ads.showBannerAsync();
                        Graphics.setBannerOffset(clockFrame);
                    } else {
                        ads.hideBannerAsync();
                        Graphics.setBannerOffset(0);
                    }

                    lastNetworkTime = System.currentTimeMillis();
                }
            }

            AdManager ads = gameState2;
            // The offset is reapplied every frame so it follows the banner state between toggles.
            boolean showing = ads.enabled && ads.active && ads.bannerLoadState != 0 && ads.bannerVisible;

            if (showing) {
                if (ads.bannerLoadState < 3) {
                    Graphics.setBannerOffset(clockFrame);
                } else {
                    ads.hideBannerAsync();
                    Graphics.setBannerOffset(0);
                }
            } else {
                Graphics.setBannerOffset(0);
            }
        }
    }

}

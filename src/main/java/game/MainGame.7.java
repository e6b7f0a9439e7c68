package game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import anim.Animator;
import gfx.Graphics;
import gfx.ResourcePack;
import image.Bitmap2;
import java.util.Random;
import util.GameUtil;

/**
 * Surface-backed game view. The painter and the image and text banks are static and shared by
 * every instance.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
    public static GameTimer gameTimer;
    public static Graphics painter = new Graphics();
    public static ImageBank imageBank = new ImageBank();
    public static Animator animator2 = new Animator(1, 0);
    public static TextBank textBank = new TextBank();
    public static final int highlightColor;
    public static int[] boardX;
    public static final int[] levelRewards;
    public static byte[] kickBall;
    public static byte[] kickBall3;
    public static byte[] kickBall4;
    public static byte[] kickBall5;
    public static byte[] ChooseTile;
    public static byte[] kickBall2;
    public static byte[] kickBall32;
    public static byte[] kickBall42;
    public static byte[] kickBall52;
    public static byte[] fighter;
    public static int linesPerPage;
    public static int oneValue;
    public String hintText;
    public String[] menuItems;
    public int scoreSizeW;
    public int scoreSizeY;
    public GameState gameState2;
    public int speed = 1;
    public byte difficulty = 3;
    public byte[] readBuffer = new byte[1];
    public byte[] writeBuffer = new byte[1];
    public int tickCount = 0;
    public int subState = 0;
    public float[] zoom = {1.0F, 1.0F};
    public int scrollX = 0;
    public int scrollY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int[] holdCounters = new int[5];
    public int[] releaseCounters = new int[5];
    public boolean firstRun = false;
    public int[] comboTable = new int[10];
    public boolean compactMenu = true;
    public Random random = new Random();
    public int world = -1;
    public Cursor cursor = new Cursor();
    public Cursor[] cursors = new Cursor[10];
    public int gold = 0;
    public int cursorCount = 0;
    /**
     * Fixed board of 91 units, indexed by the i passed to the unit getters.
     */
    public Unit[] tiles = new Unit[91];
    public int comboCount = 0;
    public int cursorY = 0;
    public int choice = 0;
    public int choiceIdx = 0;
    public int[] cardIds = new int[3];
    public int selectedRow = 0;
    public int lockTimer = 0;
    public int selectedColumn = 0;
    public int frameCount = 0;
    public int blinkTimer = 0;
    public int turnCount = 1;
    public int stageIndex = 0;
    /**
     * Ascending thresholds, one per stage, indexed by stageIndex.
     */
    public int[] stageThresholds = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
    public int score = 0;
    public int bonus = 0;
    public int streak = 0;
    public int highScore = 0;
    public int gameState3 = 0;
    public int cellIndex2 = 0;
    public int cursorX = 0;
    public int cursorDirection = 0;
    public int pageSelection = -1;
    public int baseY = 0;
    /**
     * One y offset per world step 0..6. The length must stay 7 to match the cap on world.
     */
    public int[] offsets = {-35, -25, 5, 15, 5, 10, 15};
    public int screenId = 0;
    public int dropTimer = 0;
    /**
     * Starts at 2 so the first menu frame builds the hint pages.
     */
    public int mainState = 2;

    public final int getUnitDamage(int i) {
        // Only the upper bound is checked. i must be non-negative.
        if (i >= this.tiles.length) {
            return 0;
        }

        int i2 = this.tiles[i].kind;
        int i3 = this.tiles[i].baseValue;
        int i4 = this.tiles[i].grade;

        if (i4 > 0) {
            if (i2 <= 1) {
                i3 = sumGroupBonus(i);
            } else if (i2 == 2) {
                int damage = 0;

                if (i < this.tiles.length) {
                    int variant = this.tiles[i].variant;
                    // Grade picks a percent (grade must be 0..4 or this index throws), then a
                    // fixed 150%. Each division truncates. Base 200 at grade 3: 200*30/100 = 60,
                    // then 90.
                    damage = (i3 * (new int[]{100, 100, 20, 30, 40})[i4] / 100) * 150 / 100;

                    if (i4 == 2) {
                        ;
                    } else if (i4 == 3) {
                        // Grade 3 adds another 150%: 90 becomes 135. Grade 4 applies it twice:
                        // 200*40/100 = 80, then 120, 180 and 270.
                        damage = (damage * 150) / 100;
                    } else if (i4 == 4) {
                        damage = ((damage * 150) / 100 * 150) / 100;
                    }
                }

                i3 = damage;
            } else if (i2 == 3) {
                // A flat 10% before the 150%, truncated first, so any base below 10 gives 0. Base
                // 200: 20, then 30. Grade 3 gives 45, grade 4 gives 45 and then 67.
                int base = (i3 * 10 / 100) * 150 / 100;
                i3 = (i4 == 3) ? (base * 150) / 100 : base;

                if (i4 == 4) {
                    i3 = ((base * 150) / 100 * 150) / 100;
                }
            }
        } else {
            // Grade 0 or below returns -1 instead of a damage value. A kind above 3 with a
            // positive grade returns baseValue unchanged.
            i3 = -1;
        }

        return i3;
    }

    public final int getUnitPrice(int i) {
        if (i >= this.tiles.length) {
            return 0;
        }

        int i2 = this.tiles[i].kind;
        int i3 = this.tiles[i].baseValue;
        int i4 = this.tiles[i].grade;
        int price = 0;

        // Grade 0 sells at baseValue, and grade 4 falls through to 0. Kinds 1..3 read rateTable
        // rows grade, 3+grade and 6+grade, so grades 1..3 use rows 1..9. Base 200 at a rate of 50
        // gives 100.
        if (i4 == 0) {
            price = i3;
        } else if (i4 != 4) {
            switch (i2) {
                case 1:
                    price = (i3 * ItemTable.rateTable[i4][0]) / 100;
                    break;

                case 2:
                    price = (i3 * ItemTable.rateTable[3 + i4][0]) / 100;
                    break;

                case 3:
                    price = (i3 * ItemTable.rateTable[6 + i4][0]) / 100;
                    break;

                default:
                    price = 0;
                    break;
            }
        }

        return price;
    }

    public final void drawMainScreen() {
        render();

        if (this.comboCount == 20) {
            drawBorders();
            drawScaledIcon(415, 220, 2, this.holdCounters[3]);
            MainGame.imageBank.draw(1, 24, 136, 5, 0);
            MainGame.imageBank.draw(8, 11, 181, 0, 0);

            // Drawn only on odd turns, so the highlight blinks.
            if (this.turnCount % 2 != 0) {
                drawToolbar(85, (this.choice * 60) + 53, 7, 1);
            }

            Graphics.canvas.save();
            // Scales by 2 around (60, 53) for the three icons only. restore() must follow, or
            // every later draw would stay doubled.
            Graphics.canvas.scale(2.0F, 2.0F, 60, 53);

            for (int i = 0; i < 3; i += 1) {
                MainGame.imageBank.draw(1, 1, 150, (i * 30) + 53, 0);
            }

            Graphics.canvas.restore();

            for (int j = 0; j < 3; j += 1) {
                // cardIds index cardTable directly but cardNames as id - 1, so card ids are
                // 1-based.
                MainGame.imageBank.draw((1 * 64) + 1, ItemTable.cardTable[this.cardIds[j]][0] - 1, 125, (j * 60) + 56, 0);
                // Card cost is gold times a percent: gold 500 at 20 costs 100.
                drawNumber(360, (j * 60) + 56, (this.gold * ItemTable.cardTable[this.cardIds[j]][3]) / 100, 0, 0, 2);
            }

            String s = ItemTable.cardNames[this.cardIds[this.choice] - 1];
            painter.textWidth(s);
            // The shadow size and colour are static and stay set for every later wrapped text
            // until changed.
            Graphics.shadowSize = 6;
            Graphics.shadowColor =
                painter.rgb(0, 0, 255);
            painter.drawWrappedText(s, 240, 0, 80, 120, 249, painter.rgb(255, 255, 255), 1);
        }

        if (this.comboCount == 30) {
            drawButtons(this.choiceIdx);
        }

        animator2.draw(cursor);

        if ((this.comboCount >= 40) && (this.comboCount < 80)) {
            int k = 7;

            if (this.lockTimer <= 0) {
                k = 1;
            }

            // Image ids are offset from cursorY 2, so cursorY must be at least 2 while comboCount
            // is 40..79. lockTimer above 0 picks frame 7, otherwise frame 1.
            MainGame.imageBank.draw((this.cursorY - 2) + 41, k, 240, 400, 0);
            drawTiledFrame(43, 12, 176, 19, 6);
            Bitmap2 icon = MainGame.imageBank.get((this.cursorY - 2) + 310);
            painter.drawScaled(icon, 12, 171, 1.5F, 1.5F);
        }

        if (this.comboCount == 45) {
            MainGame.imageBank.draw(8, 61, 142, 238, 0);
        } else if (this.comboCount == 60) {
            MainGame.imageBank.draw(8, 62, 125, 238, 0);
        }
    }

    public final int getUnitUpgradeValue(int i) {
        if (i >= this.tiles.length) {
            return 0;
        }

        Unit unit = this.tiles[i];

        // This getter writes back: reading a grade below 1 raises the stored grade to 1.
        if (unit.grade < 1) {
            unit.grade = 1;
        }

        // The "*100/100" leaves the value unchanged, so this is (100 + 50*grade)% of baseValue.
        // Grade 2, base 80: 200*80/100 = 160.
        return (unit.grade * 50 + 100) * 100 / 100 * unit.baseValue / 100;
    }

    public final void drawMenuScreen() {
            if (this.screenId == 50) {
                if (this.firstRun) {
                    ResourcePack pack = ImageBank.pack;
                    Bitmap2 background = MainGame.imageBank.get(2051);
                    MainGame.painter.drawImage(background, 0, 0);
                } else {
                    render();
                }

                drawTiledFrame(43, 120, 100, 10, 5);

                if (this.mainState > 2) {
                    // Line offset of the first page, always 0.
                    int l1 = MainGame.linesPerPage * 0;
                    // The subtraction binds tighter than the shift, so this is (480 - width) / 2,
                    // centring the text within 480 px.
                    int l2 = 480 - MainGame.painter.textWidth(this.menuItems[0]) >> 1;
                    MainGame.painter.drawOutlinedString(this.menuItems[0], l2, 130, MainGame.painter.rgb(255, 255, 255),
                            MainGame.painter.rgb(0, 0, 255));
                    Graphics.shadowSize = 6;
                    Graphics.shadowColor =
                        MainGame.painter.rgb(0, 0, 255);
                    MainGame.painter.drawWrappedText(this.hintText, 192, l1, MainGame.linesPerPage, 144, 160, MainGame.painter.rgb(255, 255, 255), 0);
                } else {
                    if (this.mainState == 2) {
                        this.hintText = TextBank.getText(3);
                        int i1 = 0;
                        MainGame.linesPerPage = 11;

                        // Count the lines of the hint text, split at "%Q" and wrapped to a width of 576.
                        if (this.hintText != null) {
                            int start = 0;
                            int next;

                            do {
                                next = this.hintText.indexOf("%Q", start);
                                int len = (next != -1 ? next : this.hintText.length()) - start;
                                int k1 = MainGame.painter.fitChars(start, len, this.hintText, 576);

                                if (k1 >= 0) {
                                    // fitChars returning k1 >= 0 means only k1 chars fit in 576.
                                    // next is set so that start = next + 2 advances by exactly k1,
                                    // and the loop goes on wrapping the same segment.
                                    next = start + k1 - 2;
                                    len = k1;
                                }

                                if (len >= 0) {
                                    // "%Q" is two chars, so the next segment starts two past the
                                    // marker.
                                    start = next + 2;
                                    i1++;
                                }
                            } while (next != -1);
                        }

                        // Page count is lines / linesPerPage rounded up, e.g. 23 lines at 11 per
                        // page gives 2 pages plus a remainder, so 3. It is then capped at 1 below.
                        MainGame.oneValue = i1 / MainGame.linesPerPage;

                        if ((i1 % MainGame.linesPerPage) > 0) {
                            MainGame.oneValue = MainGame.oneValue + 1;
                        }

                        if (MainGame.oneValue > 1) {
                            MainGame.oneValue = 1;
                        }

                        this.menuItems = new String[MainGame.oneValue];

                        for (int j2 = 0; j2 < MainGame.oneValue; j2++) {
                            this.menuItems[j2] = ("\u64CD\u4F5C\u8AAA\u660E <" + (j2 + 1) + "/" + MainGame.oneValue) + ">";
                        }
                    }

                    // Moves past the setup state so the block above runs once. mainState 2 becomes
                    // 6, and later frames take the mainState > 2 branch. The cap keeps it at 13.
                    this.mainState = this.mainState + 4;

                    if (this.mainState > 13) {
                        this.mainState = 13;
                    }
                }
            } else if (this.screenId == 120) {
                render();
                drawTiledFrame(43, 120, 124, 10, 3);
                int i = 480 - MainGame.painter.textWidth("Lite\u7248\u672c\u7121\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd!") >> 1;
                MainGame.painter.drawOutlinedString("Lite\u7248\u672c\u7121\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd!", i,
                        163, MainGame.painter.rgb(255, 255, 255),
                        MainGame.painter.rgb(0, 0, 255));
            } else if (this.screenId == 61) {
                MainGame.textBank.drawPanel(156, 118, 14, 7, 0);

                MainGame.painter.drawOutlinedString("正在連線至", (480 - MainGame.painter.textWidth("正在連線至")) / 2, 140, MainGame.painter.rgb(255, 255, 255), MainGame.painter.rgb(0, 0, 0));
                MainGame.painter.drawOutlinedString("http://portal.example", (480 - MainGame.painter.textWidth("http://portal.example")) / 2, 160,
                        MainGame.painter.rgb(255, 255, 255), MainGame.painter.rgb(0, 0, 0));
            } else if (this.screenId == 65) {
                drawTiledFrame(42, 12, -20, 19, 15);

                Graphics.shadowSize = 6;
                Graphics.shadowColor =
                    MainGame.painter.rgb(0, 0, 255);
                String s = TextBank.getText(4);
                MainGame.painter.drawWrappedText(s, 432, 0, 30, 24, 10, MainGame.highlightColor, 1);
            } else if (this.screenId == 70) {
                Bitmap2 frame = MainGame.imageBank.get(9);
                Bitmap2 bitmap = MainGame.imageBank.get(101);

                if (this.gameState3 > 10) {
                    if (this.gameState3 == 12) {
                        Bitmap2 overlay = MainGame.imageBank.get(43);
                        MainGame.painter.drawImage(overlay, 0, 0);
                    } else {
                        Bitmap2 overlay = MainGame.imageBank.get(43);
                        MainGame.painter.drawImage(overlay, 0, 0);

                        // world starts at -1, so the first frame uses offsets[0]. It then steps
                        // once per frame and stops at 6, the last index of offsets, where the
                        // board below appears.
                        if (++this.world >= 6) {
                            this.world = 6;
                        }

                        MainGame.painter.drawImage(bitmap, 26, this.offsets[this.world] - 10);

                        if (this.world == 6) {
                            int k2 = 0 + 30 + this.baseY;

                            if (this.pageSelection >= 0) {
                                if (this.cursorDirection == 0) {
                                    switch (this.pageSelection) {
                                        case 0:
                                            // Normalizes one pair after a step down. The first
                                            // array holds 0..11 and the second counts its wraps,
                                            // so the pair runs from 0:0 to 3:3. Stepping below 0:0
                                            // wraps to 3:3, and this check must come before the
                                            // borrow below, or 0:-1 would borrow into -1.
                                            if ((this.kickBall[this.cellIndex2] < 0) && (this.kickBall2[this.cellIndex2] <= 0)) {
                                                this.kickBall[this.cellIndex2] = 3;
                                                this.kickBall2[this.cellIndex2] = 3;
                                            }

                                            if (this.kickBall[this.cellIndex2] < 0) {
                                                this.kickBall[this.cellIndex2] = 11;
                                                this.kickBall2[this.cellIndex2] = (byte) (this.kickBall2[this.cellIndex2] - 1);
                                            }
                                            break;

                                        case 1:
                                            if ((this.kickBall3[this.cellIndex2] < 0) && (this.kickBall32[this.cellIndex2] <= 0)) {
                                                this.kickBall3[this.cellIndex2] = 3;
                                                this.kickBall32[this.cellIndex2] = 3;
                                            }

                                            if (this.kickBall3[this.cellIndex2] < 0) {
                                                this.kickBall3[this.cellIndex2] = 11;
                                                this.kickBall32[this.cellIndex2] = (byte) (this.kickBall32[this.cellIndex2] - 1);
                                            }
                                            break;

                                        case 2:
                                            if ((this.kickBall4[this.cellIndex2] < 0) && (this.kickBall42[this.cellIndex2] <= 0)) {
                                                this.kickBall4[this.cellIndex2] = 3;
                                                this.kickBall42[this.cellIndex2] = 3;
                                            }

                                            if (this.kickBall4[this.cellIndex2] < 0) {
                                                this.kickBall4[this.cellIndex2] = 11;
                                                this.kickBall42[this.cellIndex2] = (byte) (this.kickBall42[this.cellIndex2] - 1);
                                            }
                                            break;

                                        case 3:
                                            if ((this.kickBall5[this.cellIndex2] < 0) && (this.kickBall52[this.cellIndex2] <= 0)) {
                                                this.kickBall5[this.cellIndex2] = 3;
                                                this.kickBall52[this.cellIndex2] = 3;
                                            }

                                            if (this.kickBall5[this.cellIndex2] < 0) {
                                                this.kickBall5[this.cellIndex2] = 11;
                                                this.kickBall52[this.cellIndex2] = (byte) (this.kickBall52[this.cellIndex2] - 1);
                                            }
                                            break;

                                        case 4:
                                            if ((this.ChooseTile[this.cellIndex2] < 0) && (this.fighter[this.cellIndex2] <= 0)) {
                                                this.ChooseTile[this.cellIndex2] = 3;
                                                this.fighter[this.cellIndex2] = 3;
                                            }

                                            if (this.ChooseTile[this.cellIndex2] < 0) {
                                                this.ChooseTile[this.cellIndex2] = 11;
                                                this.fighter[this.cellIndex2] = (byte) (this.fighter[this.cellIndex2] - 1);
                                            }
                                            break;
                                    }
                                }

                                if (this.cursorDirection == 1) {
                                    switch (this.pageSelection) {
                                        case 0:
                                            // Mirror of the step-down case: 12 carries into the
                                            // second array, and 3:4 wraps back to 0:0. Keep the
                                            // carry check first so 3:11 plus one becomes 4:0
                                            // before the wrap test sees it.
                                            if (this.kickBall[this.cellIndex2] > 11) {
                                                this.kickBall2[this.cellIndex2] = (byte) (this.kickBall2[this.cellIndex2] + 1);
                                                this.kickBall[this.cellIndex2] = 0;
                                            }

                                            if ((this.kickBall[this.cellIndex2] == 4) && (this.kickBall2[this.cellIndex2] == 3)) {
                                                this.kickBall[this.cellIndex2] = 0;
                                                this.kickBall2[this.cellIndex2] = 0;
                                            }
                                            break;

                                        case 1:
                                            if (this.kickBall3[this.cellIndex2] > 11) {
                                                this.kickBall32[this.cellIndex2] = (byte) (this.kickBall32[this.cellIndex2] + 1);
                                                this.kickBall3[this.cellIndex2] = 0;
                                            }

                                            if ((this.kickBall3[this.cellIndex2] == 4) && (this.kickBall32[this.cellIndex2] == 3)) {
                                                this.kickBall3[this.cellIndex2] = 0;
                                                this.kickBall32[this.cellIndex2] = 0;
                                            }
                                            break;

                                        case 2:
                                            if (this.kickBall4[this.cellIndex2] > 11) {
                                                this.kickBall42[this.cellIndex2] = (byte) (this.kickBall42[this.cellIndex2] + 1);
                                                this.kickBall4[this.cellIndex2] = 0;
                                            }

                                            if ((this.kickBall4[this.cellIndex2] == 4) && (this.kickBall42[this.cellIndex2] == 3)) {
                                                this.kickBall4[this.cellIndex2] = 0;
                                                this.kickBall42[this.cellIndex2] = 0;
                                            }
                                            break;

                                        case 3:
                                            if (this.kickBall5[this.cellIndex2] > 11) {
                                                this.kickBall52[this.cellIndex2] = (byte) (this.kickBall52[this.cellIndex2] + 1);
                                                this.kickBall5[this.cellIndex2] = 0;
                                            }

                                            if ((this.kickBall5[this.cellIndex2] == 4) && (this.kickBall52[this.cellIndex2] == 3)) {
                                                this.kickBall5[this.cellIndex2] = 0;
                                                this.kickBall52[this.cellIndex2] = 0;
                                            }
                                            break;

                                        case 4:
                                            if (this.ChooseTile[this.cellIndex2] > 11) {
                                                this.fighter[this.cellIndex2] = (byte) (this.fighter[this.cellIndex2] + 1);
                                                this.ChooseTile[this.cellIndex2] = 0;
                                            }

                                            if ((this.ChooseTile[this.cellIndex2] == 4) && (this.fighter[this.cellIndex2] == 3)) {
                                                this.ChooseTile[this.cellIndex2] = 0;
                                                this.fighter[this.cellIndex2] = 0;
                                            }
                                            break;
                                    }
                                }

                                // The selected row is drawn again at the same y as its fixed row
                                // below (23 + 25*row).
                                switch (this.pageSelection) {
                                    case 0:
                                        drawPairedBytes(this.kickBall, this.kickBall2, (k2 + 23) + (this.pageSelection * 25));
                                        break;

                                    case 1:
                                        drawPairedBytes(this.kickBall3, this.kickBall32, (k2 + 23) + (this.pageSelection * 25));
                                        break;

                                    case 2:
                                        drawPairedBytes(this.kickBall4, this.kickBall42, (k2 + 23) + (this.pageSelection * 25));
                                        break;

                                    case 3:
                                        drawPairedBytes(this.kickBall5, this.kickBall52, (k2 + 23) + (this.pageSelection * 25));
                                        break;

                                    case 4:
                                        drawPairedBytes(this.ChooseTile, this.fighter, (k2 + 23) + (this.pageSelection * 25));
                                        break;
                                }

                                // (2 & tick) alternates the cursor frame between 0 and 2.
                                MainGame.painter.drawFrame(frame, (2 & GameUtil.tick), 8, 8, this.cursorX + 63, (k2 + 32) + (this.pageSelection * 26));

                            }

                            drawPairedBytes(this.kickBall, this.kickBall2, k2 + 23);
                            drawPairedBytes(this.kickBall3, this.kickBall32, k2 + 48);
                            drawPairedBytes(this.kickBall4, this.kickBall42, k2 + 73);
                            drawPairedBytes(this.kickBall5, this.kickBall52, k2 + 98);
                            drawPairedBytes(this.ChooseTile, this.fighter, k2 + 123);

                            // Both tables are indexed 0..4, one entry per row.
                            for (int j = 0; j < 5; j++) {
                                drawNumber(20, (k2 + 23) + (j * 25), MainGame.levelRewards[j], 5, 0, 2);
                                drawNumber(151, (k2 + 24) + (j * 25), MainGame.boardX[j], 0, 0, 2);
                            }
                        }
                    }
                }
            } else if (this.screenId == 20) {
                if (this.firstRun) {
                    ResourcePack pack = ImageBank.pack;
                    Bitmap2 background = MainGame.imageBank.get(2051);
                    MainGame.painter.drawImage(background, 0, 0);
                    int[] ai = {
                            40, 45, 41, 43, 44
                    };
                    int[] ai2 = {
                            46, 51, 47, 49, 50
                    };

                    // The compact layout shows 4 items from 60 px apart at y 48. The other layout
                    // shows 5 from y 17, using ai for normal and ai2 for highlighted images.
                    if (this.compactMenu) {
                        for (int l = 0; l < 4; l++) {
                            if (this.dropTimer == l) {
                                // Alpha is 255 - 100*n with n = comboTable[dropTimer], and scale
                                // is 1 + 0.1*n. n = 1 gives alpha 155 at 1.1x. n must stay at most
                                // 2 to keep alpha non-negative (55).
                                MainGame.painter.setAlpha(0xff - (this.comboTable[this.dropTimer] * 100));
                                Bitmap2 bitmap1 = androidx.activity.d_2.k(l, 174, MainGame.imageBank);
                                MainGame.painter.drawScaled(bitmap1, 50 + 260, 48 + (l * 60), 1.0F + (this.comboTable[this.dropTimer] * 0.1F), 1.0F + (this.comboTable[this.dropTimer] * 0.1F));
                                // Restores full opacity so the items drawn after the selected one
                                // are not faded.
                                MainGame.painter.setAlpha(0xff);
                            } else {
                                Bitmap2 bitmap2 = androidx.activity.d_2.k(l, 168, MainGame.imageBank);
                                MainGame.painter.drawImage(bitmap2, 50 + 260, 48 + (l * 60));
                            }
                        }
                    } else {
                        for (int i1 = 0; i1 < 5; i1++) {
                            if (this.dropTimer == i1) {
                                MainGame.painter.setAlpha(0xff - (this.comboTable[this.dropTimer] * 100));
                                Bitmap2 bitmap3 = androidx.activity.d_2.k(ai2[i1], 128, MainGame.imageBank);
                                MainGame.painter.drawScaled(bitmap3, 50 + 260, 17 + (i1 * 60), 1.0F + (this.comboTable[this.dropTimer] * 0.1F), 1.0F + (this.comboTable[this.dropTimer] * 0.1F));
                                MainGame.painter.setAlpha(0xff);
                            } else {
                                Bitmap2 bitmap2 = androidx.activity.d_2.k(ai[i1], 128, MainGame.imageBank);
                                MainGame.painter.drawImage(bitmap2, 50 + 260, 17 + (i1 * 60));
                            }
                        }
                    }
                } else {
                    render();
                    drawTiledFrame(43, -12, 8, 21, 12);
                    int ai1[] = {
                            1, 2, -1, 8, 7, 3, 5
                    };
                    MainGame.imageBank.draw(2, 0, 25, 0, 0);

                    // Unselected bubbles are drawn first and the selected one last so it lands on
                    // top. Only ai1[0..3] are used, so dropTimer must be 0..3 here.
                    for (int j1 = 0; j1 < 4; j1++) {
                        if (j1 != this.dropTimer) {
                            drawBubble(2, ai1[j1], 40, 66 + (j1 * 60), 0);
                        }
                    }

                    // A non-zero hold counter draws the selected bubble further left, at x 15,
                    // with the counter passed along.
                    if (this.holdCounters[0] == 0) {
                        drawBubble(2, ai1[this.dropTimer], 40, 66 + (this.dropTimer * 60), 0);
                    } else {
                        drawBubble(2, ai1[this.dropTimer], 15, 66 + (this.dropTimer * 60), this.holdCounters[0]);
                    }
                }
            }

    }
}

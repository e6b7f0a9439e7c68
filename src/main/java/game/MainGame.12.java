package game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import engine.Graphics;
import engine.KeyInput;
import engine.SoundPlayer;
import util.GameUtil;

/**
 * Per-frame state machine for a mini-game. While activeSlotIndex is 0 it runs a fee prompt and
 * then a catching game (5, 7-10, 25, 50, 60, 100-120); otherwise it runs a three-racer race (7-10,
 * 25, 30, 40, 80, 100-120). Static fields are shared by every instance.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback
{
    public static MenuScreen menuScreen;

    public static SoundPlayer soundPlayer = new SoundPlayer();

    public static KeyInput keyInput = new KeyInput();

    public static Graphics painter = new Graphics();

    public static GameUtil timer = new GameUtil();

    public static GameSettings dataStore = new GameSettings();

    public static String[] dialogLines;

    public static final int[] cardIds2;

    public int boardWidth;

    public int cursorX2;

    public int cursorY2;

    public GameHost gameState2;

    public ProgressDialog progressDialog;

    public int speed = 1;

    public byte difficulty = 3;

    public byte stepY = 3;

    public byte[] bufferA = new byte[1];

    public byte[] bufferB = new byte[1];

    public int counter = 0;

    public int score = 0;

    public int stepCount = 0;

    public int armor = 0;

    public int score2 = 0;

    public int offsetX2 = 0;

    public int[] keyHeld = new int[5];

    public int[] holdCounters = new int[5];
    /**
     * Only entries 0 and 1 are read here: in state 5 each selects a menu choice, in state 30 entry
     * 0 is the tap key, and in state 50 entry 1 moves right and entry 0 moves left.
     */
    public final int[] keyCodes =
    {
        5, 3, 0, 11, 7, 1, 9
    };

    public Animator animator = new Animator();

    public boolean inputBlocked = false;

    public int gold = 0;

    public int bonusA3 = 0;

    public Enemy[] tiles = new Enemy[91];
    public Unit[] players = new Unit[3];

    public Unit bullet = new Unit();
    public int drawPhase = 0;
    public int state = 0;

    public int count = 0;

    public int bonusTicks3 = 0;
    public int cursorCol2 = 0;
    public int lastIndex = 0;
    /**
     * Indexed by racer index 0..2, the same index used for players and the per-racer arrays, so
     * all must keep length 3.
     */
    public String[] characterNames =
    {
        "李子杰", "琳琳", "劉若華"
    };

    public int dialogId = 0;

    public int amount = 0;
    public int bonusA = 0;
    public Unit activeBlock = null;
    public int gameState = 0;

    public int choice = 0;

    public int iconCount = 0;
    public int frameCounter = 0;

    public int[] bulletCounts = new int[3];

    public int[] heartCounts = new int[3];

    public int[] atkValues = new int[3];

    public int[] ammoOffsets = new int[3];

    public int[] spdValues = new int[3];

    public int[] limits = new int[3];

    public int[] expValues = new int[3];

    public int[] baseValues = new int[3];

    public int[] itemValues = new int[3];

    public int saveSlot = 0;

    public int bonusTicks2 = 0;

    public int bonusFrame = 0;

    public int[] bonusAmounts = new int[3];

    public int activeSlotIndex = 0;

    public Player cursor2 = new Player();
    public Player[] enemies = new Player[5];
    /**
     * Fall speed in pixels per frame, indexed by item kind, so kind must stay in 0..2.
     */
    public final int[] roleTable =
    {
        6, 5, 7
    };

    public int selectedSlot = 0;

    public int lastInput = 0;

    public int drawMode = 0;

    public int penaltyPerItem = 0;

    public int rewardPerItem = 0;

    public int iconY = 0;

    public SurfaceHolder surfaceHolder;

    /**
     * Returns true only from state 120. gameState is left at 120, so later calls keep returning
     * true until something else resets it. An unknown state returns false and never advances.
     */
    public final boolean run()
    {
        switch (gameState)
        {
            case 0:
                for (int i = 0; i < 3; i++)
                {
                    // Start with the identity order 0,1,2. State 40 sorts it by atkValues and then
                    // reads entry 2 as the winner, so the sort must leave the index with the
                    // highest atkValues last.
                    heartCounts[i] = i;
                    atkValues[i] = 0;
                    bulletCounts[i] = 0;
                    ammoOffsets[i] = 0;
                    spdValues[i] = 0;
                    limits[i] = 0;
                    expValues[i] = 0;
                    baseValues[i] = 0;
                    itemValues[i] = 0;
                    bonusAmounts[i] = 0;
                }
                iconCount = Defaults.menuRecords[0][0];
                frameCounter = 0;
                baseValues[1] = Defaults.menuRecords[0][2];
                itemValues[1] = Defaults.menuRecords[0][3];
                // Only racers 1 and 2 get a step interval, fixed for the whole race. Racer 0
                // advances on key taps instead.
                limits[1] = nextRandom(itemValues[1]) + baseValues[1];
                baseValues[2] = Defaults.menuRecords[0][4];
                itemValues[2] = Defaults.menuRecords[0][5];
                limits[2] = nextRandom(itemValues[2]) + baseValues[2];

                cursor2.x = 240;
                cursor2.y = 225;
                cursor2.hitKind = -1;
                cursor2.shownKind = 99;

                for (int i = 0; i < 5; i++)
                {
                    enemies[i] = new Player();
                    enemies[i].x = (100 + nextRandom(380));
                    enemies[i].y = -20;

                    // pick the item kind from the weight table
                    int roll = nextRandom(100);
                    if ((roll >= 0) &&
                            (roll <= Defaults.battleRecords[0][5]))
                    {
                        enemies[i].kind = 0;
                    }
                    else if ((roll >= Defaults.battleRecords[0][5] + 1) && (roll <= Defaults.battleRecords[0][6]))
                    {
                        enemies[i].kind = 1;
                    }
                    else if ((roll >= Defaults.battleRecords[0][6] + 1) && (roll <= Defaults.battleRecords[0][7]))
                    {
                        enemies[i].kind = 2;
                    }
                }
                saveSlot = 0;
                bonusTicks2 = 0;
                bonusFrame = 0;
                choice = 0;
                selectedSlot = 0;
                lastInput = 2;
                drawMode = 0;
                if (activeSlotIndex == 0)
                {
                    set_game_touch(15);
                    gameState = 5;
                }
                else
                {
                    if (Defaults.modeFlags[1] != 0)
                    {
                        if ((activeBlock.flags & 2) != 0)
                        {
                            gameState = 120;
                        }
                        else
                        {
                            gameState = 7;
                        }
                    }
                    // The race path always continues at state 7 from here.
                    gameState = 7;
                }
                break;

            case 5:
                // With flag bit 2 set, the fee is charged and a payout is drawn without waiting
                // for input.
                if ((activeBlock.flags & 0x2) != 0)
                {
                    // The fee is a percentage of gold: 10 with 5000 gold gives 500.
                    int fee =
                        (Defaults.battleRecords[0][0]
                         * gold) / 100;
                    // Cash must be strictly greater than the fee. Equal cash is refused.
                    if (activeBlock.cash > fee)
                    {
                        addCash( -fee, activeBlock);
                        // The payout is a whole number of thousands. If nextRandom returns 2, the
                        // payout is 3000, paid in state 115 after the delay.
                        iconY =
                            (1 +
                             nextRandom(Defaults.battleRecords[0][8])) *
                            1000;
                        saveSlot = iconY;
                        timer.startDelay(1000);
                        gameState = 115;
                    }
                    else
                    {
                        timer.startDelay(1000);
                        gameState = 6;
                    }
                }
                else
                {
                    // If both keys register in one frame, the later index wins.
                    for (int i = 0; i < 2; i++)
                    {
                        if (keyInput.hasKeyState(keyCodes[i], 2))
                        {
                            soundPlayer.play(9);
                            choice = i;
                            keyHeld[0] = 1;
                            initTables();
                        }
                    }
                    if (keyHeld[0] > 0)
                    {
                        // Acts one frame after the press: the press frame brings the counter to 1,
                        // and the next frame reaches 2.
                        if (++holdCounters[0] > 1)
                        {
                            holdCounters[0] = 0;
                            keyHeld[0] = 0;
                            if (choice == 0)
                            {
                                int fee =
                                    (Defaults.battleRecords[0][0]
                                     * gold) / 100;
                                if (activeBlock.cash > fee)
                                {
                                    addCash( -fee, activeBlock);

                                    gameState = 7;
                                }
                                else
                                {
                                    timer.startDelay(1000);
                                    gameState = 6;
                                }
                            }
                            else
                            {
                                gameState = 120;
                            }
                        }
                    }
                }
                break;

            // Reached when cash cannot cover the fee. It shows nothing further and exits after the
            // delay.
            case 6:
                if (!timer.isDelayActive())
                {
                    gameState = 120;
                }
                break;

            case 7:
                animator.start(6);

                gameState ++ ;
                break;

            case 8:
                if (animator.isFinished())
                {
                    animator.start(5);
                    gameState ++ ;
                }
                break;

            case 9:
                if (animator.isFinished())
                {
                    gameState ++ ;
                }
                break;

            case 10:
                dataStore.textColor = Graphics.rgb(255, 255, 255);
                dataStore.outlineColor = Graphics.rgb(0, 0, 255);
                int requestCode = 0;
                int columnIndex = 0;
                // The two modes use different message ids.
                if (activeSlotIndex == 0)
                {
                    columnIndex = 16;
                    requestCode = 140;
                }
                else
                {
                    columnIndex = 17;
                    requestCode = 110;
                }

                dataStore.textColor = Graphics.rgb(255, 255, 255);
                dataStore.outlineColor = Graphics.rgb(0, 0, 255);
                dataStore.showMessage(columnIndex, 116, requestCode, 240, 192, 536);

                initLayout();
                gameState = 20;
                break;
            case 20:
                if (dataStore.isFinished())
                {
                    dataStore.close();
                    gameState = 25;
                }
                break;

            case 25:
                // expValues[0] serves as a 20-frame lead-in counter. The state 30 loop only
                // touches indices 1 and 2, so it stays at 19.
                expValues[0] ++ ;
                if (expValues[0] > 19)
                {
                    expValues[0] = 19;
                    if (activeSlotIndex == 0)
                    {
                        set_game_touch(14);
                        gameState = 50;
                    }
                    else
                    {
                        initTableRow(430, 270, 80, 80);
                        gameState = 30;
                    }
                }
                break;
            case 30:
                if (keyInput.hasKeyState(keyCodes[0], 2))
                {
                    soundPlayer.play(9);
                    // Racer 0 moves one step per iconCount+1 taps. With iconCount 2, every third
                    // tap counts.
                    if (++frameCounter > iconCount)
                    {
                        ammoOffsets[0] += 1;
                        frameCounter = 0;
                        atkValues[0] += 1;
                        if (ammoOffsets[0] >= 4)
                        {
                            bulletCounts[0] += 1;
                        }
                    }
                }

                // An AI racer steps each time its frame counter reaches limits[i]. With limits 7,
                // it steps every 7 frames.
                for (int i = 2; i > 0; i--)
                {
                    expValues[i] += 1;
                    if (expValues[i] >= limits[i])
                    {
                        expValues[i] = 0;
                        ammoOffsets[i] += 1;
                        atkValues[i] += 1;
                        // The fourth step counts once in bulletCounts. The state 30 steps then
                        // keep counting while the next loop holds ammoOffsets at 4 or more for 5
                        // frames before resetting it to 0.
                        if (ammoOffsets[i] >= 4)
                        {
                            bulletCounts[i] += 1;
                        }
                    }
                }

                for (int i = 0; i < 3; i++)
                {
                    if (ammoOffsets[i] >= 4)
                    {
                        spdValues[i] ++ ;
                        if (spdValues[i] >= 5)
                        {
                            ammoOffsets[i] = spdValues[i] = 0;
                        }
                    }
                }

                // boardWidth is the remaining time in frames. The race ends when it reaches 0,
                // clamped so it never goes negative.
                boardWidth -= 1;
                if (boardWidth <= 0)
                {
                    boardWidth = 0;
                    gameState = 40;
                }
                break;

            case 40:
                GameUtil.sortIndices(0, 2, atkValues, heartCounts);

                dataStore.textColor = Graphics.rgb(255, 255, 255);
                dataStore.outlineColor = Graphics.rgb(0, 0, 255);
                // Evaluates to gold * 100.
                int prize = this.gold * 10000 / 100;
                dataStore.showText(
                    characterNames[heartCounts[2]] +
                    "第一名，獲得獎金$" + prize +
                    "，獲得卡片x2。", 133, 105, 216, 240, 512);

                initLayout();
                gameState = 80;
                break;

            case 50:
                // hitKind 2 freezes movement. The cursor can still catch items while frozen.
                if (cursor2.hitKind < 2)
                {
                    if (keyInput.isDown(keyCodes[1]))
                    {
                        soundPlayer.play(9);
                        drawMode = 1;
                        lastInput = 1;
                        keyHeld[2] = 1;
                        selectedSlot ++ ;
                    }
                    if (keyInput.isDown(keyCodes[0]))
                    {
                        soundPlayer.play(9);
                        drawMode = 2;
                        lastInput = 2;
                        keyHeld[1] = 1;
                        selectedSlot ++ ;
                    }
                    if (selectedSlot > 3)
                    {
                        selectedSlot = 0;
                    }
                    // drawMode persists while either key is held. It also takes the value of the
                    // last key checked, so holding both moves left.
                    if ((!keyInput.isDown(keyCodes[0])) &&
                            (!keyInput.isDown(keyCodes[1])))
                    {
                        drawMode = 0;
                    }

                    if (drawMode == 1)
                    {
                        // Moves 24 px per frame while held, clamped below to 32..448.
                        cursor2.x += 24;
                    }

                    else if (drawMode == 2)
                    {
                        cursor2.x -= 24;
                    }

                    if (keyHeld[1] > 0)
                    {
                        if (++holdCounters[1] > 1)
                        {
                            holdCounters[1] = 0;
                            keyHeld[1] = 0;
                        }
                    }
                    if (keyHeld[2] > 0)
                    {
                        if (++holdCounters[2] > 1)
                        {
                            holdCounters[2] = 0;
                            keyHeld[2] = 0;
                        }
                    }
                }

                if (cursor2.x <= 32)
                {
                    cursor2.x = 32;
                }
                if (cursor2.x >= 448)
                {
                    cursor2.x = 448;
                }

                if (cursor2.hitKind == 2)
                {
                    bonusTicks2 += 1;
                    if (++bonusFrame > 4)
                    {
                        bonusFrame = 0;
                    }
                    // The freeze lasts battleRecords[0][4] * 15 frames: 4 gives 60 frames.
                    // bonusFrame cycles 0..4 meanwhile.
                    if (bonusTicks2 > Defaults.battleRecords[0][4] * 15)
                    {
                        bonusTicks2 = 0;
                        cursor2.hitKind =  -1;
                    }
                }
                else
                {
                    if (cursor2.hitKind == 0)
                    {
                        // A kind 0 or 1 catch is shown for 5 frames through shownKind. 99 means
                        // nothing is shown. hitKind is cleared so the display restarts only on a
                        // new catch.
                        cursor2.shownKind =  cursor2.hitKind;

                        cursor2.hitKind =  -1;
                    }

                    if (cursor2.hitKind == 1)
                    {
                        cursor2.shownKind =  cursor2.hitKind;
                        cursor2.hitKind =  -1;
                    }
                }

                if (cursor2.shownKind < 2)
                {
                    if (++frameCounter > 4)
                    {
                        frameCounter = 0;
                        cursor2.shownKind = 99;
                    }
                }

                cursor2.left = (cursor2.x - 80);
                cursor2.top = (cursor2.y - 120);

                cursor2.right = (cursor2.x + 80);
                cursor2.bottom = (cursor2.y + 120);

                for (int i = 0; i < 5; i++)
                {
                    enemies[i].left = enemies[i].x;
                    enemies[i].top = enemies[i].y;

                    enemies[i].right = (enemies[i].x + 22);
                    enemies[i].bottom = (enemies[i].y + 31);

                    enemies[i].y += roleTable[enemies[i].kind];

                    // bounds are offsets that are added to each sprite's position
                    boolean bool = false;
                    // This is a non-overlap test: edges that merely touch do not count as a catch.
                    if (cursor2 != enemies[i])
                    {
                        bool = (
                                   (enemies[i].x + enemies[i].right <=
                                    cursor2.x + cursor2.left) ||
                                   (enemies[i].y + enemies[i].bottom <=
                                    cursor2.y + cursor2.top) ||
                                   (enemies[i].x + enemies[i].left >=
                                    cursor2.x + cursor2.right) ||
                                   (enemies[i].y + enemies[i].top >=
                                    cursor2.y + cursor2.bottom)) ?
                               false :
                               true;
                    }

                    if (bool)
                    {
                        enemies[i].x = (100 + nextRandom(380));
                        enemies[i].y =  -20;
                        // The caught kind is taken before the item is re-rolled. bonusAmounts is
                        // then indexed by it, which needs kind in 0..2.
                        cursor2.hitKind = enemies[i].kind;

                        int roll = nextRandom(100);
                        if ((roll >= 0) &&
                                (roll <= Defaults.battleRecords[0][5]))
                        {
                            enemies[i].kind = 0;
                        }
                        else if ((roll >= Defaults.battleRecords[0][5] + 1) && (roll <= Defaults.battleRecords[0][6]))
                        {
                            enemies[i].kind = 1;
                        }
                        else if ((roll >= Defaults.battleRecords[0][6] + 1) && (roll <= Defaults.battleRecords[0][7]))
                        {
                            enemies[i].kind = 2;
                        }
                        bonusAmounts[cursor2.hitKind] += 1;
                    }
                    else if (enemies[i].y > 315)
                    {
                        enemies[i].x = (22 + nextRandom(140));
                        enemies[i].y =  -20;

                        int roll = nextRandom(100);
                        if ((roll >= 0) &&
                                (roll <= Defaults.battleRecords[0][5]))
                        {
                            enemies[i].kind = 0;
                        }
                        else if ((roll >= Defaults.battleRecords[0][5] + 1) && (roll <= Defaults.battleRecords[0][6]))
                        {
                            enemies[i].kind = 1;
                        }
                        else if ((roll >= Defaults.battleRecords[0][6] + 1) && (roll <= Defaults.battleRecords[0][7]))
                        {
                            enemies[i].kind = 2;
                        }
                    }
                }

                boardWidth -= 1;
                if (boardWidth <= 0)
                {
                    boardWidth = 0;
                    // Only kinds 0 and 1 affect the payout. For example, 5 good × 100 − 2 bad × 50
                    // = 400. The result can be negative, and addCash then receives a negative
                    // amount.
                    saveSlot = (bonusAmounts[0] * rewardPerItem
                                + bonusAmounts[1] * -penaltyPerItem);

                    addCash(saveSlot, players[0]);
                    timer.startDelay(2000);
                    gameState = 60;
                }
                break;

            case 60:
                if (!timer.isDelayActive())
                {
                    animator.start(6);
                    gameState = 100;
                }
                break;

            case 80:
                if (dataStore.isFinished())
                {
                    dataStore.close();

                    // The winner receives menuRecords[0][6] percent of gold.
                    addCash(Defaults.menuRecords[0][6] * gold / 100,
                            players[heartCounts[2]]);

                    for (int i = 0; i < Defaults.menuRecords[0][7]; i++)
                    {
                        // cardIds2 must hold an entry for every value nextRandom(31) can return.
                        int randomValue = nextRandom(31);

                        addBagItem(cardIds2[randomValue],
                                   players[heartCounts[2]]);
                    }
                    animator.start(6);
                    gameState = 100;
                }
                break;
            case 100:
                if (animator.isFinished())
                {
                    animator.start(5);
                    inputBlocked = false;
                    gameState = 110;
                }
                break;

            case 110:
                if (animator.isFinished())
                {
                    gameState = 120;
                }
                break;
            case 115:
                if (!timer.isDelayActive())
                {
                    addCash(iconY, activeBlock);
                    gameState = 120;
                }
                break;

            case 120:
                inputBlocked = false;
                // dialogLines must already exist with at least three entries, or this throws.
                dialogLines[0] = null;
                dialogLines[1] = null;
                dialogLines[2] = null;
                return true;
            }


        return false;
    }
}

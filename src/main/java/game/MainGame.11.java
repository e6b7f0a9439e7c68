package game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import core.GameTimer;
import engine.Graphics;
import engine.InputState;
import engine.SoundPlayer;

/**
 * Game view whose static fields are shared by every instance. update and updateCombatPhase each
 * advance one step per call.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {

    public static GameLoopThread _game;
    public static SoundPlayer _sound = new SoundPlayer();
    public static InputState _input = new InputState();
    public static Graphics _gm = new Graphics();
    public static GameTimer _t = new GameTimer();
    public static TextBubble _l = new TextBubble();
    public static int g_a = 0;
    public static int g_m = 1;
    public static int limit = 8;
    public static ShuffleIndex g_s;

    public SpriteState panel;
    public int viewWidth;
    public int viewHeight;
    public GameHost host;
    public String message;
    public int stepSize = 1;
    public byte difficulty = 3;
    public byte gameSpeed = 3;
    public byte[] rv = new byte[1];
    public int my_hand = 0;
    public int my_point = 0;
    public int dice1 = 0;
    public int dice2 = 0;
    public int tmp_n = 0;
    public int nUp = 0;
    public int nDown = 0;
    public int[] keyHeld = new int[5];
    public int[] holdCounters = new int[5];
    public int[] isReleased = new int[5];
    public boolean bHit = false;
    /**
     * Indices 0 to 2 are the option keys and index 3 is cancel.
     */
    public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
    public Buffer buf = new Buffer();
    public Buffer[] bufs = new Buffer[10];
    public int pPer = 0;
    public int month = 0;
    public int day = 0;
    /**
     * Slot loops scan indices below 91, and the rent count starts at 1.
     */
    public DeckSlot[] deck = new DeckSlot[91];
    public int[] o_test = new int[10];
    public SpriteState[] players = new SpriteState[3];
    public int drawPhase = 0;
    public int nGame = 0;
    public int curPlayer = 0;
    public int msgId = 0;
    public int selectCoin = 0;
    public int msgBase = 0;
    public int[] cc = new int[3];
    public int ii = 0;
    public SpriteState winSprite = null;
    public int sE = 0;
    public int sT = 0;
    public SpriteState nowSprite = null;
    public SpriteState turnSprite = null;
    public int[] choices = new int[3];
    public int choiceCount = 0;
    public int shopPhase = 0;
    public int shopCount = 0;
    public int shopPlayer = 0;
    public int shopCursor = 0;
    public SpriteState shopSprite = null;
    public int waitCount = 1;
    public int[] extraValues = new int[3];
    public int subState = 0;
    public int subTimer = 0;
    public int PFace = 0;
    public int answer = 0;
    public int cellIndex = 0;
    public int price = 0;
    public SpriteState actor = null;
    public SpriteState ownerSprite = null;
    public int blockReason = 0;
    public int kindChoice = 0;
    public int newKind = 0;
    public int blinkCount = 0;
    public int touchState = 0;
    public SurfaceHolder sHolder;

    /**
     * State machine on nGame. It runs 0 → 5 → 10 → 20/30 → 40 → 50 → 80 → 100, then resets to 0
     * and returns true.
     */
    public final boolean update() {
        switch (nGame) {
            case 0:
                msgId = 0;
                buf.index = curPlayer + 20;
                buf.position = 0;
                for (int n = 0; n < 10; n++) {
                    o_test[n] = 0;
                }
                ii = 250;
                nGame = 5;
                break;

            case 5:
                // ii falls from 250 by 50 per call, so this state lasts five calls.
                if ((ii -= 50) <= 0) {
                    ii = 0;
                    nGame = 10;
                }
                break;

            case 10: {
                // Only players 2 and 3 set msgBase. Any other player keeps whatever value it held
                // before.
                if (curPlayer == 2) {
                    msgBase = 256;
                } else if (curPlayer == 3) {
                    msgBase = 384;
                }
                SpriteState sprite = winSprite;
                int count = sprite.eventCount;
                // The first three visits show messages msgBase+101 to +103 in order. After that,
                // one of the three topic entries in cc is picked at random.
                if (count < 3) {
                    msgId = msgBase + 101 + count;
                    sprite.eventCount = count + 1;
                    nGame = 20;
                } else {
                    // The percentage truncates and is capped at 100. Below 25 gives 0, otherwise
                    // 1, 2 or 3 per quarter. For example, 30 of 40 points is 75%, so cc[0] is 3
                    // and the message is msgBase+107.
                    int percent = sprite.points * 100 / sprite.maxPoints;
                    if (percent > 100) {
                        percent = 100;
                    }
                    cc[0] = percent >= 25 && percent < 50 ? 1 : percent >= 50 && percent < 75 ? 2 : percent >= 75 && percent <= 100 ? 3 : 0;
                    cc[1] = players[0].money <= sprite.money ? 4 : 5;
                    // months grouped by season
                    int season = 9;
                    // Months 11, 12 and 1 keep 9. Values outside 1 to 12 give 0.
                    if (month == 2 || month == 3 || month == 4) {
                        season = 6;
                    } else if (month == 5 || month == 6 || month == 7) {
                        season = 7;
                    } else if (month == 8 || month == 9 || month == 10) {
                        season = 8;
                    } else if (month != 11 && month != 12 && month != 1) {
                        season = 0;
                    }
                    cc[2] = season;
                    int pick = nextRandom(3);
                    msgId = msgBase + 104 + cc[pick];
                    nGame = 30;
                }
                break;
            }

            case 20:
            case 30:
                _l.textColor = _gm.rgb(255, 255, 255);
                _l.shadowColor = _gm.rgb(0, 0, 255);
                _l.setupFromId(msgId, 22, 220, 432, 120, 536);
                choiceCount = 0;
                for (int n = 0; n < 3; n++) {
                    choices[n] = 0;
                }
                initLayout();
                nGame = 40;
                break;

            case 35:
                if (_l.isHidden()) {
                    _l.clear();
                    nGame = 100;
                }
                break;

            case 40:
                if (_l.isHidden()) {
                    _l.clear();
                    // the first option that belongs to this month
                    for (int n = 0; n < 9; n++) {
                        int[] row = DataTables.specialOptions[n];
                        if (row[1] == month && row[2] == 0) {
                            // At most one special option is taken, and only from rows whose third
                            // column is 0.
                            choices[choiceCount] = row[0];
                            choiceCount = choiceCount + 1;
                            break;
                        }
                    }
                    // one random option from the rows that list this month
                    int[] candidates = new int[15];
                    int found = 0;
                    for (int row = 0; row < 11; row++) {
                        for (int col = 0; col < 11; col++) {
                            int[] list = DataTables.optionTable[row];
                            if (list[col] == month) {
                                candidates[found] = list[0];
                                found++;
                            }
                        }
                    }
                    if (found > 0) {
                        int pick = nextRandom(found);
                        choices[choiceCount] = candidates[pick];
                        choiceCount = choiceCount + 1;
                    }
                    // the remaining slots get shuffled default options
                    for (int n = choiceCount; n < 3; n++) {
                        int idx = g_s.next();
                        choices[n] = DataTables.defaultOptions[idx];
                    }
                    set_game_touch(10);
                    nGame = 50;
                }
                break;

            case 50:
                for (int n = 0; n < 3; n++) {
                    if (_input.isKey(keyCodes[n], 2)) {
                        selectCoin = n;
                        holdCounters[0] = 1;
                    }
                }
                // waitCount starts at 1, so the first confirmation is immediate. After the reset
                // to 0, later confirmations need two ticks.
                if (holdCounters[0] > 0 && ++waitCount > 1) {
                    waitCount = 0;
                    holdCounters[0] = 0;
                    if (selectCoin == 0) {
                        SpriteState first = players[0];
                        int player = curPlayer;
                        // When g_m has reached limit, the sub-state starts at 80 instead of taking
                        // the current player. Either way, g_a is switched and nGame stays at 50.
                        if (g_m == limit) {
                            sE = 80;
                        } else {
                            nowSprite = first;
                            sT = player;
                            // curPlayer is 1-based here, so it must be between 1 and 3.
                            turnSprite = players[player - 1];
                            sE = 0;
                        }
                        g_a = 400;
                    } else if (selectCoin == 1) {
                        SpriteState first = players[0];
                        int player = curPlayer;
                        if (g_m == limit) {
                            shopPhase = 80;
                        } else {
                            shopSprite = first;
                            shopPlayer = player;
                            shopPhase = 0;
                        }
                        g_a = 300;
                    } else if (selectCoin == 2) {
                        nGame = 80;
                    }
                }
                break;

            case 80:
                // ii climbs by 50 per call and is capped at 280. Starting from 0, this takes six
                // calls.
                if ((ii += 50) >= 280) {
                    ii = 280;
                    nGame = 100;
                }
                break;

            case 100:
                nGame = 0;
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * State machine on PFace that returns true once it reaches 100. Unlike update, it does not
     * reset PFace, so the caller must set it back to 0 before the next use.
     */
    public final boolean updateCombatPhase() {
        switch (PFace) {
            case 0: {
                kindChoice = 0;
                newKind = 0;
                answer = 0;
                blockReason = 0;
                DeckSlot slot = deck[cellIndex];
                int owner = slot.owner;
                // A cell owned by another player leads to rent. A free or own cell at rank 1 asks
                // for a kind, rank 4 or more only shows a message, and any other rank offers an
                // upgrade.
                if (owner > 0 && actor.id != owner) {
                    blinkCount = 0;
                    PFace = 50;
                } else {
                    byte rank = slot.rank;
                    if (rank == 1) {
                        set_game_touch(13);
                        PFace = 30;
                    } else if (rank >= 4) {
                        message = "\u5df2\u70ba\u6700\u9ad8\u7b49\u7d1a";
                        _t.start(1000);
                        PFace = 81;
                    } else {
                        // For example, a unit price of 2000 at pPer 80 costs 1600. The integer
                        // division truncates.
                        price = getUnitPrice(cellIndex) * pPer / 100;
                        set_game_touch(12);
                        PFace = 20;
                    }
                }
                break;
            }

            case 20:
                if ((actor.controlFlags & 2) != 0) {
                    // Money must be strictly greater than the price, so an actor holding exactly
                    // the price is refused.
                    if (actor.money > price) {
                        _t.start(1000);
                        // A computer purchase is decided here but carried out in state 90 once the
                        // timer ends.
                        PFace = 90;
                    } else {
                        _t.start(1000);
                        PFace = 80;
                    }
                } else {
                    for (int n = 0; n < 2; n++) {
                        if (_input.isKey(keyCodes[n], 2)) {
                            _sound.play(9);
                            // On days 7, 14, 21 and 28, every accepted key press starts a new
                            // HostThread while the host is enabled.
                            if (day == 7 || day == 14 || day == 21 || day == 28) {
                                GameHost gameHost = host;
                                if (gameHost.enabled) {
                                    new HostThread(gameHost).start();
                                }
                            }
                            answer = n;
                            keyHeld[0] = 1;
                        }
                    }
                    if (keyHeld[0] > 0 && ++holdCounters[0] > 1) {
                        holdCounters[0] = 0;
                        keyHeld[0] = 0;
                        if (answer == 0) {
                            if (actor.money > price) {
                                DeckSlot slot = deck[cellIndex];
                                setCell(cellIndex, slot.rank + 1, slot.kind, actor);
                                addCash(-price, actor);
                                PFace = 100;
                            } else {
                                _t.start(1000);
                                PFace = 80;
                            }
                        } else {
                            answer = 0;
                            PFace = 100;
                        }
                    }
                }
                break;

            case 30:
                if ((actor.controlFlags & 2) != 0) {
                    // the computer picks the new kind from its odds table
                    int roll = nextRandom(100);
                    newKind = 1;
                    // The odds row is cumulative percentages, with columns 2, 3 and 4 ending kinds
                    // 1, 2 and 3. A roll above column 4 keeps kind 1. Rows are indexed by actor.id
                    // - 2, so a computer actor's id must be at least 2.
                    if (roll >= 0 && roll <= DataTables.upgradeOdds[actor.id - 2][2]) {
                        newKind = 1;
                    } else {
                        int[] odds = DataTables.upgradeOdds[actor.id - 2];
                        if (roll >= odds[2] + 1 && roll <= odds[3]) {
                            newKind = 2;
                        } else if (roll >= odds[3] + 1 && roll <= odds[4]) {
                            newKind = 3;
                        }
                    }
                    // The kind is stored on the cell before the money check, so it stays changed
                    // even when the purchase fails and goes to 80.
                    deck[cellIndex].kind = newKind;
                    price = getUnitPrice(cellIndex) * pPer / 100;
                    if (actor.money > price) {
                        DeckSlot slot = deck[cellIndex];
                        slot.kind = newKind;
                        setCell(cellIndex, slot.rank + 1, newKind, actor);
                        addCash(-price, actor);
                        PFace = 100;
                    } else {
                        _t.start(1000);
                        PFace = 80;
                    }
                } else {
                    for (int n = 0; n < 3; n++) {
                        if (_input.isKey(keyCodes[n], 2)) {
                            _sound.play(9);
                            kindChoice = n;
                            holdCounters[0] = 1;
                        }
                    }
                    // The first confirmation needs several ticks. Setting waitCount to 5 lets
                    // every later one pass on the next tick.
                    if (holdCounters[0] > 0 && ++waitCount > 4) {
                        waitCount = 5;
                        holdCounters[0] = 0;
                        newKind = kindChoice + 1;
                        // The chosen kind is written to the cell before confirmation in state 40.
                        // Declining there goes back to 30 without restoring the old kind.
                        deck[cellIndex].kind = newKind;
                        price = getUnitPrice(cellIndex) * pPer / 100;
                        answer = 0;
                        set_game_touch(9);
                        PFace = 40;
                    }
                    if (_input.isKey(keyCodes[3], 2)) {
                        _sound.play(8);
                        keyHeld[3] = 1;
                    }
                    if (keyHeld[3] > 0 && ++holdCounters[3] > 1) {
                        holdCounters[3] = 0;
                        keyHeld[3] = 0;
                        PFace = 100;
                    }
                }
                break;

            case 40:
                for (int n = 0; n < 2; n++) {
                    if (_input.isKey(keyCodes[n], 2)) {
                        _sound.play(9);
                        answer = n;
                        keyHeld[0] = 1;
                    }
                }
                if (keyHeld[0] > 0 && ++holdCounters[0] > 1) {
                    holdCounters[0] = 0;
                    keyHeld[0] = 0;
                    if (answer == 0) {
                        if (actor.money > price) {
                            DeckSlot slot = deck[cellIndex];
                            slot.kind = newKind;
                            setCell(cellIndex, slot.rank + 1, newKind, actor);
                            addCash(-price, actor);
                            PFace = 100;
                        } else {
                            _t.start(1000);
                            PFace = 80;
                        }
                    } else {
                        answer = 0;
                        set_game_touch(13);
                        PFace = 30;
                    }
                }
                break;

            case 50: {
                // Rent is settled once, on the call where blinkCount reaches 5. PFace leaves 50 in
                // every branch, so it is not charged again.
                if (++blinkCount >= 5) {
                    blinkCount = 5;
                    DeckSlot slot = deck[cellIndex];
                    int owner = slot.owner;
                    int flags = (ownerSprite = players[owner - 1]).statusFlags;
                    // The owner's status bits 0x100, 0x200 and 0x40 each waive the rent, recorded
                    // as blockReason 1, 2 and 3 in that priority.
                    if ((flags & 0x100) != 0) {
                        blockReason = 1;
                        _t.start(1000);
                        PFace = 82;
                    } else if ((flags & 0x200) != 0) {
                        blockReason = 2;
                        _t.start(1000);
                        PFace = 82;
                    } else if ((flags & 0x40) != 0) {
                        blockReason = 3;
                        _t.start(1000);
                        PFace = 82;
                    } else {
                        int rent;
                        if (cellIndex < deck.length) {
                            int kind = slot.kind;
                            rent = slot.baseValue;
                            byte rank = slot.rank;
                            if (rank <= 0) {
                                rent = -1;
                            } else if (kind <= 1) {
                                rent = sumGroupBonus(cellIndex);
                            } else if (kind != 2) {
                                if (kind == 3) {
                                    int base = rent * 10 / 100 * 150 / 100;
                                    // Ranks 2 and anything other than 3 take the base value, rank
                                    // 3 takes one further 150% step, and rank 4 is then
                                    // overwritten with two steps. For example, baseValue 1000
                                    // gives base 1000*10/100*150/100 = 150, so rank 3 pays 225 and
                                    // rank 4 pays 337, with each division truncating.
                                    if (rank == 2 || rank != 3) {
                                        rent = base;
                                    } else {
                                        rent = base * 150 / 100;
                                    }
                                    if (rank == 4) {
                                        rent = base * 150 / 100 * 150 / 100;
                                    }
                                }
                            } else if (cellIndex < deck.length) {
                                // The percentage is picked by rank from {100,100,20,30,40}, so
                                // rank must be 0 to 4. For example, baseValue 1000 at rank 3 gives
                                // 1000*30/100 = 300, then *150/100 = 450.
                                rent = rent * (new int[]{100, 100, 20, 30, 40})[rank] / 100 * 150 / 100;
                                int scaled;
                                if (rank != 2) {
                                    if (rank == 3) {
                                        scaled = rent * 150 / 100;
                                    } else if (rank == 4) {
                                        scaled = rent * 150 / 100 * 150 / 100;
                                    } else {
                                        scaled = rent;
                                    }
                                } else {
                                    scaled = rent;
                                }
                                // rent grows with the number of such cells the owner holds
                                int sameKind = 0;
                                // Slot 0 is never counted. With two such cells, the 675 rent for
                                // rank 3 becomes 1350. If the count is zero, the unscaled rent
                                // from the table step stands.
                                for (int n = 1; n < 91; n++) {
                                    DeckSlot other = deck[n];
                                    if (other.owner == owner && other.kind == 2) {
                                        sameKind++;
                                    }
                                }
                                if (sameKind > 0) {
                                    rent = scaled * sameKind;
                                }
                            } else {
                                rent = 0;
                            }
                        } else {
                            rent = 0;
                        }
                        // The owner is credited first and the lander then debited by the same
                        // pPer-scaled amount, so the total cash moved is zero.
                        addCash(price = rent * pPer / 100, ownerSprite);
                        addCash(-price, actor);
                        _t.start(1000);
                        PFace = 83;
                    }
                }
                // blink the owner's cells of this group
                int group = deck[cellIndex].group;
                int start = DataTables.groupRanges[group][2];
                // At most ten cells are scanned, starting at the group's first index from
                // groupRanges. The scan stops at the first cell of another group.
                for (int n = start; n < start + 10 && n < 91; n++) {
                    DeckSlot cell = deck[n];
                    if (cell.group != group) {
                        return false;
                    }
                    int cellOwner = cell.owner;
                    int landedOwner = deck[cellIndex].owner;
                    if (cellOwner == landedOwner) {
                        // Odd counts draw the tile offset by the owner id and even counts draw
                        // tile 20, so the cells alternate while blinkCount climbs to 5.
                        if (blinkCount % 2 != 0) {
                            GameTimer.drawTile(cell.x, cell.y, landedOwner + 20);
                        } else {
                            GameTimer.drawTile(cell.x, cell.y, 20);
                        }
                    }
                }
                return false;
            }

            case 90:
                if (!_t.isRunning()) {
                    DeckSlot slot = deck[cellIndex];
                    setCell(cellIndex, slot.rank + 1, slot.kind, actor);
                    addCash(-price, actor);
                    PFace = 100;
                }
                break;

            case 80:
            case 81:
            case 82:
            case 83:
                if (!_t.isRunning()) {
                    PFace = 100;
                }
                break;

            case 100:
                return true;

            default:
                break;
        }
        return false;
    }
}
